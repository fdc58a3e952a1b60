/*
 * Composite node of the purchase catalogue that holds a list of child nodes, which may be further
 * groups or items built from five XML entry kinds. It forwards almost every builder call to each
 * child in list order. Finders return the first non-null child result, which makes the search
 * depth-first, and the group checks itself for findByName and findByUniqueName before looking at
 * its children. Methods that need a single item's data, such as getRecord, getItems and
 * getPrimaryItem, return null here, so callers that reach a group must handle that.
 */
package com.dorritec.polnav.mobile.purchase;

import android.app.Activity;
import android.content.Context;

import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;
import com.dorritec.polnav.mobile.quickdialog.ElementSection;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementListUnion;
import org.simpleframework.xml.Root;

@Root
public class PurchaseInfoGroup extends PurchaseInfo {
	
	/**
	 * The entry tag picks the class built for each child. The field starts as an empty list, and
	 * the loops below iterate it without a null check.
	 */
	@ElementListUnion({
		@ElementList(inline = true, entry = "PurchaseInfoGroup", type = PurchaseInfoGroup.class, required = false),
		@ElementList(inline = true, entry = "PurchaseInfoItem", type = PurchaseInfoItem.class, required = false),
		@ElementList(inline = true, entry = "MapInfoGroupArea", type = MapInfoGroupArea.class, required = false),
		@ElementList(inline = true, entry = "MapInfoGroupMap", type = MapInfoGroupMap.class, required = false),
		@ElementList(inline = true, entry = "MapInfoItem", type = MapInfoItem.class, required = false)
	})
	private List<PurchaseInfo> purchaseInfoList = new ArrayList<PurchaseInfo>();
	
	@Override
	public boolean isCollapsible() {
		return false;
	}

	@Override
	public void attachContext(Context context) {

		for (PurchaseInfo i : purchaseInfoList)
			i.attachContext(context);
	}

	@Override
	public int getViewType() {
		// MapInfoItem returns 1, while a group returns 0.
		return 0;
	}

	@Override
	public void refresh() {
		
		for (PurchaseInfo i : purchaseInfoList)
			i.refresh();
	}

	@Override
	public void addElements(ElementGroup group) {
		
		// Children's elements go into a new section named by the group's unique name, not into the
		// caller's group directly.
		ElementSection section = new ElementSection();
		section.setName(getUniqueName());
		section.setMode(0);
		group.addElement(section);
		for (PurchaseInfo i : purchaseInfoList)
			i.addElements(section);
	}

	@Override
	public void addItemElements(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addItemElements(group);
	}

	@Override
	public void collectAddOns(List<AddOnPurchaseItem> list) {
		for (PurchaseInfo i : purchaseInfoList)
			i.collectAddOns(list);
	}
	
	@Override
	public void addDetails(ElementGroup element) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addDetails(element);
	}

	@Override
	public void addSummary(ElementGroup element) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addSummary(element);
	}

	@Override
	public void addMapCodeOptions(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addMapCodeOptions(group);
	}

	@Override
	public void addAboutElements(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addAboutElements(group);
	}

	@Override
	public void addRegionOptions(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addRegionOptions(group);
	}

	@Override
	public void addPreview(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addPreview(group);
	}

	@Override
	public void addPurchaseItems(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addPurchaseItems(group);
		
	}

	@Override
	public void addDownloadItems(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addDownloadItems(group);
	}

	@Override
	public void addAddOnsPreview(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addAddOnsPreview(group);
	}

	@Override
	public void collectNames(List<String> nameList) {
		for (PurchaseInfo i : purchaseInfoList)
			i.collectNames(nameList);
	}

	@Override
	public void addPurchaseGroup(ElementGroup group) {
		// The group named STRING_ELEMENT_PURCHASE_INFO_GROUP adds no element of its own, so its
		// children attach straight to the caller's group. Any other group wraps its children in a
		// root that carries its name and icon.
		if (getName().equals(STRING_ELEMENT_PURCHASE_INFO_GROUP)) {
			for (PurchaseInfo i : purchaseInfoList)
				i.addPurchaseGroup(group);
		}
		else {
			ElementRoot root = new ElementRoot();
			root.setName(getName());
			root.setMode(0);
			root.setIconName(getIconName());
			group.addElement(root);
			for (PurchaseInfo i : purchaseInfoList)
				i.addPurchaseGroup(root);
		}
	}

	@Override
	public void collectInfos(List<PurchaseInfo> list) {
		// The group is added to the list before any child is visited.
		list.add(this);
		for (PurchaseInfo i : purchaseInfoList)
			i.collectInfos(list);
	}

	@Override
	public void addDownloadElements(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addDownloadElements(group);
	}

	@Override
	public void addPurchaseSection(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addPurchaseSection(group);
	}

	@Override
	public void addUpgradeElements(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addUpgradeElements(group);
	}

	@Override
	public void addSubscriptionElements(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addSubscriptionElements(group);
	}

	@Override
	public int updateState() {
		// A group has no state to update, so it returns 0 where MapInfoItem returns 1.
		return 0;
	}

	@Override
	public void startPurchase(Activity activity) {
	}

	@Override
	public void reset() {
	}

	@Override
	public void addLinkElements(ElementGroup group) {
		for (PurchaseInfo i : purchaseInfoList)
			i.addLinkElements(group);
	}
	
	@Override
	public AddOnPurchaseItem findAddOn(String name) {
		// The first add-on found in any child wins, and the result is null when none matches.
		for (PurchaseInfo i : purchaseInfoList) {
			AddOnPurchaseItem item = i.findAddOn(name);
			if (item != null)
				return item;
		}
		return null;
	}

	@Override
	public boolean hasItemType(int type) {
		// True as soon as any child, searched recursively, reports the item type.
		for (PurchaseInfo i : purchaseInfoList)
			if (i.hasItemType(type))
				return true;
		return false;
	}

	public List<PurchaseInfo> getChildren() {
		// Returns the field itself, so changes made through the returned list change this group's
		// children.
		return purchaseInfoList;
	}

	@Override
	public List<MapCode> getMapCodes() {
		// A group holds no map codes, record, items or download of its own, so these getters
		// return null and callers must check.
		return null;
	}

	@Override
	public ScheduleEntry getRecord() {
		return null;
	}

	@Override
	public PurchaseInfo findByMapCode(String code) {
		// For map codes and unique map areas the group's own fields are not compared; only its
		// children can match.
		for (PurchaseInfo i : purchaseInfoList) {
			PurchaseInfo found = i.findByMapCode(code);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public PurchaseInfo findByName(String name) {
		// The group matches by its own name before any child is searched.
		if (getName().equals(name))
			return this;
		for (PurchaseInfo i : purchaseInfoList) {
			PurchaseInfo found = i.findByName(name);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public PurchaseInfo findByUniqueMapArea(String unique) {
		for (PurchaseInfo i : purchaseInfoList) {
			PurchaseInfo found = i.findByUniqueMapArea(unique);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public PurchaseInfo findByUniqueName(String unique) {
		// The same applies to the unique name, which for a group is built from its own attributes
		// as in PurchaseInfo.getUniqueName.
		if (getUniqueName().equals(unique))
			return this;
		for (PurchaseInfo i : purchaseInfoList) {
			PurchaseInfo found = i.findByUniqueName(unique);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public PurchaseItem getPrimaryItem() {
		return null;
	}

	@Override
	public PurchaseItem getItemAt(int index) {
		return null;
	}

	@Override
	public PurchaseItem findItem(String name) {
		for (PurchaseInfo i : purchaseInfoList) {
			PurchaseItem found = i.findItem(name);
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public List<PurchaseItem> getItems() {
		return null;
	}

	@Override
	public PurchaseItem findDefaultItem() {
		// Returns the first default item that any child reports.
		for (PurchaseInfo i : purchaseInfoList) {
			PurchaseItem found = i.findDefaultItem();
			if (found != null)
				return found;
		}
		return null;
	}

	@Override
	public boolean hasSubInfos() {
		// A group reports no sub-infos, even when it has children.
		return false;
	}

	@Override
	public Polnav6.CDownload getDownload() {
		return null;
	}
}
