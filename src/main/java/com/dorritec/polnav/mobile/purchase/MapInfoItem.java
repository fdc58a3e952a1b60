/*
 * Describes one purchasable map read from XML, with its map codes and an optional list of
 * sub-maps, and turns it into dialog elements for the map list and for the purchase, download and
 * option screens. Most builders and finders handle this map first and then walk the sub-maps. The
 * loops type the sub-maps as MapInfoItem, so each sub-map is itself a MapInfoItem and the walk
 * recurses through their own sub-maps. Visibility, purchase and download checks combine the
 * integer score and rank of the ScheduleEntry from getRecord() with the primary item's
 * availability, and updateState writes a new rank back through the purchase DAO.
 */
package com.dorritec.polnav.mobile.purchase;

import android.content.Context;

import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItem;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItemMapSelect;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;
import com.dorritec.polnav.mobile.quickdialog.ElementSection;
import com.dorritec.polnav.mobile.quickdialog.ElementTextText;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementAboutMapInfoItem;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementMapInfoItem;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementPurchase;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class MapInfoItem extends PurchaseInfoItem {

	/**
	 * Read from inline MapCode entries and required by the parser; findByMapCode reads entry 0, so
	 * at least one code is expected.
	 */
	@ElementList(inline = true, type = MapCode.class, entry = "MapCode")
	private List<MapCode> mapCodeList;
	
	/**
	 * Optional, so this stays null when no SubMapInfoItem entries are present, which is why every
	 * use checks for null first.
	 */
	@ElementList(inline = true, type = SubMapInfoItem.class, entry = "SubMapInfoItem", required = false)
	private List<SubMapInfoItem> subMapInfoItemList;
	
	/**
	 * Compares the vendor against five fixed names, and addPurchaseGroup adds nothing for these
	 * vendors. Each comparison calls equals on getVendor(), so the vendor attribute must be set.
	 */
	private boolean isBuiltInVendor() {
		return getVendor().equals("tomtom") || getVendor().equals("osm") || getVendor().equals("nvgs") || getVendor().equals("mfm") || getVendor().equals("faradid");
	}
	
	@Override
	public boolean isCollapsible() {
		return false;
	}

	@Override
	public void attachContext(Context context) {
		super.attachContext(context);
		// Passes the same context down, so each sub-map, and through recursion its own sub-maps,
		// receives it too.
		if (subMapInfoItemList != null)
			for (MapInfoItem i : subMapInfoItemList)
				i.attachContext(context);
	}

	@Override
	public int getViewType() {
		// PurchaseInfoGroup returns 0 here, while a map item returns 1.
		return 1;
	}
	
	@Override
	public void addElements(ElementGroup group) {
		// Without a record there is no score to test, so nothing is added.
		if (getRecord() == null)
			return;
		int state = getRecord().getScore();
		// Only scores 1, 4 and 5 can show the entry, and then only if the primary item's
		// availability is non-zero; for example score 4 with availability 0 adds nothing.
		boolean visible = state == 1 || state == 4 || state == 5;
		// the availability is read before the state is taken into account
		visible = getPrimaryItem().getPurchase().getAvailability().intValue() != 0 && visible;
		if (!visible)
			return;

		// A map with sub-maps shows a text row followed by each sub-map's own elements, but only
		// when at least one sub-map is downloadable; with none downloadable, nothing at all is
		// added.
		if (hasSubInfos()) {
			if (hasActiveSubItem()) {
				ElementTextText text = new ElementTextText();
				text.setName(getUniqueName());
				group.addElement(text);
				if (subMapInfoItemList != null)
					for (PurchaseInfo info : subMapInfoItemList)
						info.addElements(group);
			}
		}
		else {
			// A map without sub-maps gets a root keyed by its unique name, holding one about
			// element labelled with the map area.
			ElementRoot root = new ElementRoot();
			root.setName(getUniqueName());
			root.setKey(getUniqueName());
			root.setMode(0);

			ElementAboutMapInfoItem elementAbout = new ElementAboutMapInfoItem();
			elementAbout.setName(getMapArea());
			elementAbout.setPurchaseInfo(this);
			elementAbout.setMode(0);
			root.addElement(elementAbout);
			group.addElement(root);
		}
	}

	@Override
	public void addPurchaseGroup(ElementGroup group) {
		// Built-in vendors get no purchase entry at all.
		if (isBuiltInVendor())
			return;
		ElementPurchase purchase = new ElementPurchase();
		purchase.setName(getUniqueName());
		purchase.setPurchaseInfo(this);
		group.addElement(purchase);
		
		ElementMapInfoItem section = new ElementMapInfoItem();
		section.setName(getMapArea());
		section.setPurchaseInfo(this);
		purchase.addElement(section);
		
		// Each item adds its own elements to the purchase element, after the map-area section.
		for (PurchaseItem i : getItems())
			i.constructMapItems(purchase, this);
		// This checks only for null, so an empty sub-map list still adds an empty download
		// section.
		if (subMapInfoItemList != null) {
			ElementSection downloadSection = new ElementSection();
			downloadSection.setName("purchase_download");
			downloadSection.setMode(0);
			purchase.addElement(downloadSection);
			for (SubMapInfoItem i : subMapInfoItemList)
				i.addMainMapElements(downloadSection, this);
		}
	}

	@Override
	public void collectInfos(List<PurchaseInfo> list) {
		// The base handling runs first; then each sub-map is registered with this map passed as
		// its main map.
		super.collectInfos(list);
		if (subMapInfoItemList != null)
			for (SubMapInfoItem m : subMapInfoItemList)
				m.registerMainMap(list, this);
	}

	@Override
	public void addMapCodeOptions(ElementGroup group) {
		
		if (getRecord() == null)
			return;
		
		int state = getRecord().getScore();
		// Scores 0 and 6 give no map-code options.
		if (state == 0 || state == 6)
			return;
		
		// With sub-maps, options appear only if one of them is downloadable; without sub-maps this
		// check is skipped.
		boolean subscribble = hasSubInfos();
		if (subscribble) {
			boolean downloadable = hasActiveSubItem();
			if (!downloadable)
			return;
		}
			
		for (MapCode code : mapCodeList) {
			ElementOptionItemMapSelect select = new ElementOptionItemMapSelect();
			// The option name and value join the unique name and the code name with an underscore,
			// so unique name m_en and code A give m_en_A. The key is the plain name, so all
			// options of this map share one key.
			String key = getUniqueName() + "_" + code.getName();
			select.setName(key);
			select.setKey(getName());
			select.setOptionValue(key);
			select.setMode(0);
			// Every option carries the full sub-map list, with the sub-maps passed in list order.
			if (subMapInfoItemList != null)
				for (SubMapInfoItem i : subMapInfoItemList)
					select.buildSubMapList(i);
			group.addElement(select);
		}
	}

	@Override
	public void addAboutElements(ElementGroup group) {
		super.addAboutElements(group);
		// After this map's own about elements, each sub-map adds its own recursively.
		if (subMapInfoItemList != null)
			for (MapInfoItem i : subMapInfoItemList)
				i.addAboutElements(group);
	}

	@Override
	public void addRegionOptions(ElementGroup group) {

		for (PurchaseItem i : getItems()) {
			String name = getUniqueName();
			// Only a map whose unique name is exactly map_taiwan_rm adds region options; the
			// option's name and value are that unique name, and its key is copied from the group.
			if (name.equals("map_taiwan_rm")) {
				ElementOptionItem item = new ElementOptionItem();
				item.setName(getUniqueName());
				item.setValue(getUniqueName());
				item.setKey(group.getKey());
				item.setMode(0);
				group.addElement(item);
			}
		}
	
	}

	@Override
	public void addPreview(ElementGroup group) {
		super.addPreview(group);
		if (subMapInfoItemList != null)
			for (MapInfoItem i : subMapInfoItemList)
				i.addPreview(group);
	}

	@Override
	public void addPurchaseItems(ElementGroup group) {
		
		for (PurchaseItem i : getItems()) {
			// Map name, area and vendor are stamped on each item before it builds its view
			// elements, so the builder can read them.
			i.setMapName(getName());
			i.setMapArea(getMapArea());
			i.setMapVendor(getVendor());
			i.constructMapViewItems(group, this);
		}
	
	}

	@Override
	public void addDownloadItems(ElementGroup group) {
		
		for (PurchaseItem i : getItems()) {
			// Uses the same stamping as addPurchaseItems, after which each item builds its
			// download elements.
			i.setMapName(getName());
			i.setMapArea(getMapArea());
			i.setMapVendor(getVendor());
			i.constructDrabeFenItems(group, this);
		}
	
	}

	@Override
	public void addPurchaseSection(ElementGroup group) {
		
		for (PurchaseItem i : getItems()) {
			// Uses the same stamping again before each item builds its speed-camera elements.
			i.setMapName(getName());
			i.setMapArea(getMapArea());
			i.setMapVendor(getVendor());
			i.constructSpeedCameraItems(group, this);
		}
		
	}

	@Override
	public void addSubscriptionElements(ElementGroup group) {
		super.addSubscriptionElements(group);
		if (subMapInfoItemList != null)
			for (MapInfoItem i : subMapInfoItemList)
				i.addSubscriptionElements(group);
	}

	@Override
	public int updateState() {
		
		// Sets the record's rank to 4 and saves it through the purchase DAO. The record must not
		// be null, and the result is always 1, where PurchaseInfoGroup returns 0.
		ScheduleEntry record = getRecord();
		record.setRank(4);
		DatabaseManager.getInstance().getPurchaseDataDao().update(record);
		return 1;
	}

	public boolean hasActiveSubItem() {
		// A missing or empty sub-map list gives false; otherwise the first downloadable sub-map
		// ends the scan with true.
		if (subMapInfoItemList == null || subMapInfoItemList.size() == 0)
			return false;
		
		for (SubMapInfoItem i : subMapInfoItemList) {
			if (i.isDownloadable())
				return true;
		}
		return false;
	}
	
	public boolean isVisible() {
		ScheduleEntry record = getRecord();
		// Unlike the other checks, this one reads the rank as well as the score. Visible needs a
		// rank other than 0, a score that is neither 6 nor 4, and a non-zero availability; rank 2,
		// score 1 and availability 1 is visible, while score 4 is not.
		int state = record.getRank();
		boolean visible = state != 0;
		visible = visible && record.getScore() != 6;
		visible = visible && record.getScore() != 4;
		visible = visible && getPrimaryItem().getPurchase().getAvailability().intValue() != 0;
		return visible;
	}

	public boolean isPurchasable() {
		int state = getRecord().getScore();
		// Scores 0, 6 and 5 are not purchasable, and any other score is.
		if (state == 0 || state == 6 || state == 5)
			return false;
		return true;
	}

	/**
	 * Uses the same scan as hasActiveSubItem, but tests isVisible on each sub-map.
	 */
	public boolean hasVisibleSubItem() {
		
		if (subMapInfoItemList == null || subMapInfoItemList.size() == 0)
			return false;
		
		for (SubMapInfoItem i : subMapInfoItemList) {
			if (i.isVisible())
				return true;
		}
		return false;
	}

	/**
	 * Uses the same scan again, testing isPurchasable on each sub-map.
	 */
	public boolean hasPurchasableSubItem() {
		
		if (subMapInfoItemList == null || subMapInfoItemList.size() == 0)
			return false;
		
		for (SubMapInfoItem i : subMapInfoItemList) {
			if (i.isPurchasable())
				return true;
		}
		return false;
	
	}

	public boolean hasSubscriptionSubItem() {
		if (subMapInfoItemList == null || subMapInfoItemList.size() == 0)
			return false;
		
		for (SubMapInfoItem i : subMapInfoItemList) {
			if (i.isSubscription())
				return true;
		}
		return false;
	}
	
	public boolean isSubscription() {
		// A subscription needs a score of exactly 6 and a non-zero availability on the primary
		// item.
		return getRecord().getScore().intValue() == 6 && getPrimaryItem().getPurchase().getAvailability().intValue() != 0;
	}

	/**
	 * A paid map is one whose primary item has a price other than "0".
	 */
	public boolean isPaid() {
		// The price is compared as text, so only the exact string 0 counts as free, and a null
		// price counts as paid.
		return !"0".equals(getPrimaryItem().getPrice());
	}

	/**
	 * Active while the primary item is bought and available.
	 */
	public boolean isActive() {
		// The result comes from the primary item's purchased flag alone.
		return getPrimaryItem().isPurchased();
	}

	public boolean isDownloadable() {
		// Every score except 0 and 6 counts as downloadable.
		int state = getRecord().getScore();
		if (state == 0 || state == 6)
			return false;
		return true;
	}

	@Override
	public List<MapCode> getMapCodes() {
		return mapCodeList;
	}

	@Override
	public PurchaseInfo findByMapCode(String code) {
		// Only the first map code is compared, so later codes in the list never match here.
		// Sub-maps are then searched in order, and the first hit wins.
		if (mapCodeList.get(0).getName().equals(code))
			return this;
		if (subMapInfoItemList != null)
			for (MapInfoItem i : subMapInfoItemList) {
				PurchaseInfo found = i.findByMapCode(code);
				if (found != null)
					return found;
			}
		return null;
	}

	@Override
	public PurchaseInfo findByName(String name) {
		// This map is tried first through the base lookup. Sub-maps are searched only on a miss,
		// depth-first, and the result is null when nothing matches.
		PurchaseInfo found = super.findByName(name);
		if (found == null && subMapInfoItemList != null) {
			for (MapInfoItem i : subMapInfoItemList) {
				found = i.findByName(name);
				if (found != null)
					return found;
			}
		}
		return found;
	}

	@Override
	public PurchaseInfo findByUniqueMapArea(String unique) {
		// Follows the same search order as findByName.
		PurchaseInfo found = super.findByUniqueMapArea(unique);
		if (found == null && subMapInfoItemList != null) {
			for (MapInfoItem i : subMapInfoItemList) {
				found = i.findByUniqueMapArea(unique);
				if (found != null)
					return found;
			}
		}
		return found;
	}

	@Override
	public PurchaseInfo findByUniqueName(String unique) {
		// Follows the same search order as findByName.
		PurchaseInfo found = super.findByUniqueName(unique);
		if (found == null && subMapInfoItemList != null) {
			for (MapInfoItem i : subMapInfoItemList) {
				found = i.findByUniqueName(unique);
				if (found != null)
					return found;
			}
		}
		return found;
		
	}

	@Override
	public PurchaseItem findItem(String name) {
		// Follows the same search order as findByName, here for single purchase items.
		PurchaseItem found = super.findItem(name);
		if (found == null && subMapInfoItemList != null) {
			for (MapInfoItem i : subMapInfoItemList) {
				found = i.findItem(name);
				if (found != null)
					return found;
			}
		}
		return found;
	}

	@Override
	public boolean hasSubInfos() {
		// True only for a non-null, non-empty sub-map list.
		return subMapInfoItemList != null && subMapInfoItemList.size() != 0;
	}
	
	
}
