/*
 * Lists the point-of-interest categories held by the app's native finder, whose count comes from
 * InitPoiCat in onCreateView. Each category string is lower-cased and has spaces, slashes and
 * hyphens turned into underscores; that key sets the row label, and with a "periphery_" prefix it
 * names the row image. A click forwards the category position, the key's string id and the
 * periphery longitude and latitude from this context's arguments. Position 0 goes to the result
 * context with a sub-category digit, and every other position goes to the sub-category context. A
 * flag set by the click decides which class getRecordType reports.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

public class PeripheryCategoryListItemAdapterContext extends BaseListItemAdapterContext{
	private static final String PERIPHERY_PREFIX = "periphery_";
	@Override
	public void selectItem(int position) {
	}
	@Override
	public void setTitleView(TextView titleView) {
	}
	@Override
	public void setFooter(LinearLayout footerView) {
	}
	@Override
	public void bindItemView(View view2, int position) {
		// A missing category or a category without a string leaves the row unbound.
		if (appContext.getDbFinder().GetPoiCatAt(position) == null || appContext.getDbFinder().GetPoiCatAt(position).getString() == null) {
			return;
		}
		TextTextItemView textTextItemView = (TextTextItemView) view2;
		if (appContext.getDbFinder().GetPoiCatAt(position) == null)
			return;
		// A category such as "Gas Station/Shop" becomes "gas_station_shop", and its image name
		// becomes "periphery_gas_station_shop".
		String categoryName = appContext.getDbFinder().GetPoiCatAt(position).getString().toLowerCase(Locale.ROOT).replaceAll("[ /-]", "_");
		textTextItemView.setTextLabel(categoryName);
		textTextItemView.setTextLabelImageName(PERIPHERY_PREFIX + categoryName);
		textTextItemView.setAccessoryTextLabelImage(R.drawable.list_item_indicator_selector);
		// Long labels are cut at the start, so their ends stay visible.
		textTextItemView.setEllipsize(TextUtils.TruncateAt.START);
	}
	@Override
	public int getItemViewType(int position) {
		return 2;
	}
	@Override
	public int getCount2() {
		Log.i("PERIPHERY","getItemCount( "+poiCategoryCount+" )");
		return poiCategoryCount;
	}
	@Override
	public void onCreateView() {
		super.onCreateView();
		// The category count is read once here; getCount2 keeps returning it until the view is
		// created again.
		poiCategoryCount = this.appContext.getDbFinder().InitPoiCat();
	}
	@Override
	public String getRecordType() {
		if(inSubCategory) {
			return ActivityLauncher.PERIPHERY_RESULT_CLASS_NAME;
		}
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}
	@Override
	public void setImageView(ImageView imageView) {
	}
	@Override
	public void setScrollView(HorizontalScrollView pagerView) {
	}
	@Override
	public void setBottomBar(LinearLayout address_result_bottombar) {
	}
	@Override
	public void setListLayout(LinearLayout detail_listLayout) {
	}
	@Override
	public int handleItemClick(View v, View item, int position, Bundle arguments) {
		// Returns 0 with no arguments filled when the category or its string is missing.
		if(appContext.getDbFinder().GetPoiCatAt(position)==null || appContext.getDbFinder().GetPoiCatAt(position).getString()==null)
			return 0;
		String category = appContext.getDbFinder().GetPoiCatAt(position).getString().toLowerCase(Locale.ROOT).replaceAll("[ /-]", "_");
		LoggerManager.getInstance().pushTagAndLog(category);
		// The coordinates are read from this context's own arguments and copied into the new
		// bundle.
		int lon = getArguments().getInt("PeripheryLongitude");
		int lat = getArguments().getInt("PeripheryLatitude");
		arguments.putInt("PeripheryCategory", position);
		// Only the first category goes straight to results, carrying the finder's last hex digit
		// for index 0 as its sub-category.
		if(position == 0){
			//Proceed to Sub Category
			inSubCategory = true;
			arguments.putInt("PeripherySubCategory", appContext.getLastHexDigit(0));
			arguments.putInt("TopActionBarId", ResourceHelper.getInstance().getStringId(category));
			arguments.putString("list_item_adapter_context_name", ListItemAdapterContext.peripheryResultContextName);
		} else {
			inSubCategory = false;
			arguments.putInt("TopActionBarId", ResourceHelper.getInstance().getStringId(category));
			arguments.putString("list_item_adapter_context_name", ListItemAdapterContext.peripherySubCategoryContextName);
		}
		arguments.putInt("PeripheryLongitude", lon);
		arguments.putInt("PeripheryLatitude", lat);
		return 1;
	}
	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
	}
	@Override
	public void setActionButton(Button sortButton) {
		
	}
	/**
	 * False until a click on position 0, and set back to false by a click on any other row.
	 */
	private boolean inSubCategory = false;
	private int poiCategoryCount = 0;
}
