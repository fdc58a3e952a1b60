/*
 * Defines the contract between ContextListAdapter and the objects that own a list's data and
 * behaviour. The adapter asks the context for the row count through getCount2 and for view types,
 * and has it bind each item view. Item clicks go to handleItemClick, whose return code the adapter
 * acts on. The context also receives the surrounding widgets through its setters and answers host
 * events such as key presses, activity results and back navigation. The string constants hold the
 * fully qualified class names of the known context implementations.
 */
package com.dorritec.polnav.mobile.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.adapters.context.AddressListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.BusinessRedeemContentListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.ConfigurationListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.DeviceStorgeDCIMListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.DirectionWithEventAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.EmergencyListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.FavoriteListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.FavoriteSearchListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.ItineraryDestinationEditListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.ItineraryDestinationListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.ItineraryListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.MapPointMoreInfoListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.ModifyCurrentItineraryDestinationEditListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.MyItineraryDestinationListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PeripheryCategoryListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PeripheryResultListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PeripheryResultSearchListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PeripherySubCategoryListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PhoneNumberListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PictureListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PurchaseListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.PurchasedListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.RecordListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.RouteOptionListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.RouteOptionRoutePlanListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.RouteScenicPointsListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.RouteScenicPointsSubCatListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SearchListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SelectCityListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SelectHighCityListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SelectIntersectionStreetListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SelectLowCityListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.SelectProvinceListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.TREListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.WhereToGoListItemAdapterContext;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

public interface ListItemAdapterContext {

	/**
	 * View type ids run from 0 to 3 without gaps, matching BaseAdapter's rule that getItemViewType
	 * returns values from 0 to getViewTypeCount() minus 1.
	 */
	int VIEW_TYPE_0 = 0;
	int VIEW_TYPE_1 = 1;
	int VIEW_TYPE_2 = 2;
	int VIEW_TYPE_3 = 3;

	int MODE_0 = 0;
	int MODE_1 = 1;
	int MODE_2 = 2;

	/**
	 * Ends with a dot, so a simple class name can be appended directly.
	 */
	String ACTIVITY_CLASS_PREFIX = "com.dorritec.polnav.mobile.activities.";

	/**
	 * Each name comes from Class.getName(), so it is the fully qualified class name and follows
	 * any rename or move of that class. As interface fields these are implicitly public static
	 * final.
	 */
	String emergencyListItemContextName = EmergencyListItemAdapterContext.class.getName();
	String peripheryCategoryContextName = PeripheryCategoryListItemAdapterContext.class.getName();
	String peripherySubCategoryContextName = PeripherySubCategoryListItemAdapterContext.class.getName();
	String peripheryResultContextName = PeripheryResultListItemAdapterContext.class.getName();
	String peripheryResultSearchContextName = PeripheryResultSearchListItemAdapterContext.class.getName();
	String phoneNumberContextName = PhoneNumberListItemAdapterContext.class.getName();
	String selectProvinceContextName = SelectProvinceListItemAdapterContext.class.getName();
	String selectHighCityContextName = SelectHighCityListItemAdapterContext.class.getName();
	String selectLowCityContextName = SelectLowCityListItemAdapterContext.class.getName();
	String selectCityContextName = SelectCityListItemAdapterContext.class.getName();
	String searchContextName = SearchListItemAdapterContext.class.getName();
	String selectIntersectionStreetContextName = SelectIntersectionStreetListItemAdapterContext.class.getName();
	String configurationContextName = ConfigurationListItemAdapterContext.class.getName();
	String recordContextName = RecordListItemAdapterContext.class.getName();
	String favoriteContextName = FavoriteListItemAdapterContext.class.getName();
	String pictureContextName = PictureListItemAdapterContext.class.getName();
	String directionWithEventContextName = DirectionWithEventAdapterContext.class.getName();
	String mapPointMoreInfoContextName = MapPointMoreInfoListItemAdapterContext.class.getName();
	String treContextName = TREListItemAdapterContext.class.getName();
	String itineraryDestinationContextName = ItineraryDestinationListItemAdapterContext.class.getName();
	String myItineraryDestinationContextName = MyItineraryDestinationListItemAdapterContext.class.getName();
	String itineraryContextName = ItineraryListItemAdapterContext.class.getName();
	String itineraryDestinationEditContextName = ItineraryDestinationEditListItemAdapterContext.class.getName();
	String modifyItineraryDestinationEditContextName = ModifyCurrentItineraryDestinationEditListItemAdapterContext.class.getName();
	String favoriteSearchContextName = FavoriteSearchListItemAdapterContext.class.getName();
	String purchaseContextName = PurchaseListItemAdapterContext.class.getName();
	String purchasedContextName = PurchasedListItemAdapterContext.class.getName();
	String addressContextName = AddressListItemAdapterContext.class.getName();
	String routeOptionContextName = RouteOptionListItemAdapterContext.class.getName();
	String routeOptionRoutePlanContextName = RouteOptionRoutePlanListItemAdapterContext.class.getName();
	String deviceStorageDcimContextName = DeviceStorgeDCIMListItemAdapterContext.class.getName();
	String routeScenicPointsContextName = RouteScenicPointsListItemAdapterContext.class.getName();
	String routeScenicPointsSubCatContextName = RouteScenicPointsSubCatListItemAdapterContext.class.getName();
	String whereToGoContextName = WhereToGoListItemAdapterContext.class.getName();
	String businessRedeemContentContextName = BusinessRedeemContentListItemAdapterContext.class.getName();

	void onCreateView();
	/**
	 * Read once by the ContextListAdapter constructor, which keeps the returned Bundle.
	 */
	Bundle getArguments();
	void setActionButton(Button button);
	void setSearchEditText(WhereToGoCleanEditText editText);
	void setScrollView(HorizontalScrollView scrollView);
	void setAppContext(PolnavAndroidApplication application);
	void setImageView(ImageView imageView);
	/**
	 * Returned by ContextListAdapter.getCount as the list's row count.
	 */
	int getCount2();
	boolean hasMore();
	void setArguments(Bundle bundle);
	void setListLayout(LinearLayout linearLayout);
	void refresh();
	/**
	 * ContextListAdapter forwards its onItemRangeChanged and onItemRemoved calls here unchanged.
	 */
	void onItemRangeChanged(int startPosition, int count);
	void onItemRemoved(int position);
	void reload();
	void clearState();
	/**
	 * Must stay within 0 to getViewTypeCount() minus 1. ContextListAdapter also uses it to choose
	 * which BaseItemView to create for a new row.
	 */
	int getItemViewType(int position);
	/**
	 * ContextListAdapter returns this from its own getViewTypeCount, and BaseAdapter expects it
	 * not to change while the adapter is attached.
	 */
	int getViewTypeCount();
	boolean canNavigateBack();
	void setTitleView(TextView textView);
	void setBottomBar(LinearLayout linearLayout);
	/**
	 * Passed with the bundle to ActivityLauncher when handleItemClick returns 1.
	 */
	String getRecordType();
	void setToolBar(ToolBar toolBar);
	void onActivityResult(int requestCode, int resultCode, Intent data);
	int onKeyDown(int keyCode, KeyEvent event);
	void selectItem(int position);
	/**
	 * Called from the ContextListAdapter constructor with the new adapter, before any getView
	 * call.
	 */
	void setListAdapter(ContextListAdapter adapter);
	/**
	 * Return 1 to start an activity with the filled bundle, 2 to finish the host activity or 3 to
	 * refresh the list; other values make ContextListAdapter do nothing. It is called only when
	 * clickedView is enabled, and the bundle arrives empty from onItemClick and
	 * onItemClickWithBar.
	 */
	int handleItemClick(View clickedView, View secondView, int position, Bundle bundle);
	void setFooter(LinearLayout footer);
	/**
	 * Called on every ContextListAdapter.getView after the adapter and position are set on the
	 * view. It must overwrite all row content that a recycled view may still show.
	 */
	void bindItemView(View itemView, int position);
}
