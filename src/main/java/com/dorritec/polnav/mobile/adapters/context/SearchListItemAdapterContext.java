/*
 * Lists the completion results of a PolnavInput keyboard input and turns a tapped row into the
 * next step. The next step is either a follow-up search screen for house numbers or intersections,
 * or a map screen whose bundle carries a named record found or created for the chosen place.
 * onCreateView caches the row count from the input, getCount2 reports it, and bindItemView reads
 * each row's text back from the input. handleItemClick stores the chosen screen in targetScreen,
 * which getRecordType returns. prepareAddressBundle pulls names from the database finder and the
 * input's selection, so the input must have a selected object and a center point first.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavSmartInputHouseAddress;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavSmartInputHouseNumber;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavSmartInputIntersectionStreet;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;
import com.dorritec.polnav.mobile.dao.PoiMarker;

public class SearchListItemAdapterContext extends BaseListItemAdapterContext {

    /**
     * Source of rows, selection state and coordinates. Only onCreateView checks it for null; the
     * other methods that use it call it directly, so setKeyboardInput must run before rows are
     * bound or clicked.
     */
    protected PolnavInput keyboardInput = null;

    /**
     * Starts as the list screen. handleItemClick replaces it with the search or map screen it
     * prepared arguments for, and getRecordType returns the latest value.
     */
    protected String targetScreen = ActivityLauncher.LIST_ITEM_CLASS_NAME;

    /**
     * While true, onCreateView reports zero rows even if the input already holds results. It
     * starts true, so the list stays empty until setSearchPending(false) is called.
     */
    protected boolean searchPending = true;

    /**
     * Row count computed by onCreateView. getCount2 returns it without asking the input again, so
     * it only changes when onCreateView or refresh runs.
     */
    protected int itemCount = 0;

    @Override
    public void setActionButton(Button actionButton) {
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
    }

    @Override
    public void setScrollView(HorizontalScrollView scrollView) {

    }

    @Override
    public void setImageView(ImageView imageView) {

    }

    @Override
    public void setListLayout(LinearLayout listLayout) {

    }

    /**
     * The text argument is not read here, because the input holds the typed text. The count is
     * recomputed and the adapter is notified so rows are rebound from the input.
     */
    public void onSearchTextChanged(String searchText) {
        onCreateView();
        adapter.notifyDataSetChanged();
    }

    /**
     * Does nothing unless the input supports completion and has a center point. In that case the
     * map is opened directly, using 0 as the address-point index for prepareAddressBundle.
     */
    public void showInputMethod(final InputMethod inputMethod) {
        if (!keyboardInput.supportsCompletion()) {
            return;
        }
        if (keyboardInput.getCenter() != null) {
            Bundle args = new Bundle();
            prepareAddressBundle(args, 0);
            ActivityLauncher launcher = ActivityLauncher.getInstance();
            launcher.startActivityForTask(adapter.getActivity(), args, ActivityLauncher.POLNAV_MAP_CLASS_NAME);
        }
    }

    @Override
    public void onCreateView() {
        super.onCreateView();
        if (keyboardInput != null && !searchPending) {
            itemCount = keyboardInput.getObjectCount();
        } else {
            itemCount = 0;
        }
    }

    @Override
    public int getCount2() {
        return itemCount;
    }

    /**
     * A null input is logged at debug level and is still stored.
     */
    public void setKeyboardInput(PolnavInput keyboardInput) {
        if (keyboardInput == null) {
            AppLogger.debug2("phoneNum", "setKeyboardInput = null");

        }
        this.keyboardInput = keyboardInput;
    }

    public void setSearchPending(boolean v) {
        searchPending = v;
    }

    /**
     * Forwards raw text to the input's debugKeys, not through the keyboard path.
     */
    public void setKeyboardText(String text) {
        keyboardInput.debugKeys(text);
    }

    /**
     * Classifies the input by class name as city, house address, house number, intersection (only
     * when it has intersections), or otherwise street. It then finds or creates a record with
     * poiType 1, 4, 4, 3 or 2 at the input's center, or at the selected intersection point for
     * intersections, and writes a localized map title and the record id into args. selectIndex is
     * used only for the Taiwan house-address route point.
     */
    protected void prepareAddressBundle(Bundle args, int selectIndex) {
        boolean isCityName = keyboardInput.getClassName().contentEquals(PolnavInput.cityClassName);
        boolean isHouseAddress = keyboardInput.getClassName().contentEquals(PolnavInput.houseAddressClassName);
        boolean isHouseNumber = keyboardInput.getClassName().contentEquals(PolnavInput.houseNumberClassName);
        // An intersection input with zero intersections does not count as an intersection, so it
        // falls through to the street branch with type 2.
        boolean isIntersectionStreet = (keyboardInput.getClassName().contentEquals(PolnavInput.intersectionClassName) && ((PolnavSmartInputIntersectionStreet) keyboardInput).getIntersectionCount() > 0);

        String regionName = "";
        String cityName = "";
        String highCityName;
        String lowCityName;
        String streetName;
        String selectIntersection = "";
        String addressName;

        Point point = null;
        PoiMarker poiMarker = null;
        // Each database-finder name may be null and is then replaced by an empty string, so the
        // setters below never receive null from these calls.
        regionName = (appContext.getDbFinder().GetRegionName() != null) ? appContext.getDbFinder().GetRegionName().getString() : "";
        cityName = keyboardInput.getSelectedCity();
        String selectProvinceName = (appContext.getDbFinder().GetSelectProvince() != null) ? appContext.getDbFinder().GetSelectProvince().getString() : "";
        highCityName = (appContext.getDbFinder().GetSelectHighCity() != null) ? appContext.getDbFinder().GetSelectHighCity().getString() : "";
        lowCityName = (appContext.getDbFinder().GetSelectLowCity() != null) ? appContext.getDbFinder().GetSelectLowCity().getString() : "";
        streetName = keyboardInput.getSelectedName();
        addressName = (appContext.getDbFinder().Addr_GetSelectAddressName() != null) ? appContext.getDbFinder().Addr_GetSelectAddressName().getString() : "";

        point = keyboardInput.getCenter();
        int poiType = Integer.MAX_VALUE;
        if (isCityName) {
            poiType = 1;
            poiMarker = appContext.findOrCreateNamedRecord(cityName, poiType, point.x, point.y);

            args.putString("map_action_bar_title", (ResourceHelper.getInstance().getString(R.string.city_road_city_center) + '(' + cityName + ')'));
        } else if (isHouseAddress) {
            poiType = 4;
            // Outside address mode the record is named after the selected street; in address mode
            // it takes the selected address name.
            if (!((PolnavSmartInputHouseAddress) keyboardInput).updateAddressMode()) {
                poiMarker = appContext.findOrCreateNamedRecord(streetName, poiType, point.x, point.y);
            } else {
                poiMarker = appContext.findOrCreateNamedRecord(addressName, poiType, point.x, point.y);
            }

            args.putString("map_action_bar_title", (ResourceHelper.getInstance().getString(R.string.city_road_house_address) + '(' + cityName + ')'));
        } else if (isHouseNumber) {
            poiType = 4;
            int houseNo = ((PolnavSmartInputHouseNumber) keyboardInput).getHouseNumber();

            // Drops everything from the last "(" onward before appending the house number. For
            // example, "Main Rd (North)" with house number 12 becomes "Main Rd , 12", keeping the
            // space before the bracket; a name with no "(" is kept whole.
            int parenthesesIndex = streetName.lastIndexOf("(");
            if (parenthesesIndex != -1) {
                streetName = streetName.substring(0, parenthesesIndex);
            }

            String houseAddr = streetName + ", " + houseNo;
            poiMarker = appContext.findOrCreateNamedRecord(houseAddr, poiType, point.x, point.y);

            args.putString("map_action_bar_title", (ResourceHelper.getInstance().getString(R.string.city_road_house_address) + '(' + cityName + ')'));
        } else if (isIntersectionStreet) {
            poiType = 3;
            // The intersection point of the input's selected index replaces the center, so the
            // record and the stored coordinates refer to the crossing itself.
            point = ((PolnavSmartInputIntersectionStreet) keyboardInput).getIntersectionPoint(((PolnavSmartInputIntersectionStreet) keyboardInput).getSelectedIndex());
            selectIntersection = ((PolnavSmartInputIntersectionStreet) keyboardInput).getSelectedIntersection();
            poiMarker = appContext.findOrCreateNamedRecord(streetName + "-" + selectIntersection, poiType, point.x, point.y);
            args.putString("map_action_bar_title", (ResourceHelper.getInstance().getString(R.string.city_road_intersection_road) + '(' + cityName + ')'));
        } else {
            poiType = 2;
            poiMarker = appContext.findOrCreateNamedRecord(streetName, poiType, point.x, point.y);
            args.putString("map_action_bar_title", (ResourceHelper.getInstance().getString(R.string.city_road_street_center) + '(' + cityName + ')'));
        }

        // Location fields are copied into the record and it is saved to history only when its
        // status is 2 or 3. For any other status only the id reaches the bundle.
        if (poiMarker.getStatus() == 2 || poiMarker.getStatus() == 3) {
            // The record's generic fields hold the address parts: region in summary, city in
            // label, province in name, high city in provider, low city in iconName, street in
            // imageUrl, address in title and intersection in subtitle.
            poiMarker.setSummary(regionName);
            poiMarker.setLabel(cityName);
            poiMarker.setName(selectProvinceName);
            poiMarker.setProvider(highCityName);
            poiMarker.setIconName(lowCityName);
            poiMarker.setImageUrl(streetName);
            poiMarker.setTitle(addressName);
            poiMarker.setSubtitle(selectIntersection);

            // For house numbers, popularity holds the number and level and score hold the center's
            // x and y.
            if (isHouseNumber) {
                poiMarker.setPopularity(((PolnavSmartInputHouseNumber) keyboardInput).getHouseNumber());
                poiMarker.setLevel(point.x);
                poiMarker.setScore(point.y);
            } else { // 顯示精準導航點
                // For Taiwan house addresses, level and score take the route point of the address
                // point at selectIndex, which is read through two IntPointer outputs. Other kinds
                // leave level and score untouched.
                if (isHouseAddress && appContext.getCurrentCountryName().equals("taiwan")) {
                    IntPointer routePt_x = new IntPointer();
                    IntPointer routePt_y = new IntPointer();
                    Polnav6.sdkAddressPointId addressPointId = appContext.getDbFinder().Addr_GetAddressPointIdAt(selectIndex);
                    appContext.getDbFinder().GetAddressPointRoutePt(addressPointId, routePt_x, routePt_y);
                    poiMarker.setLevel(routePt_x.get());
                    poiMarker.setScore(routePt_y.get());

                }
            }

            appContext.saveHistory(poiMarker);
        }

        // The id is written whether or not the record's fields were updated above.
        args.putLong("primary_key", poiMarker.getId());

    }

    /**
     * Only recomputes itemCount; unlike onSearchTextChanged it does not notify the adapter.
     */
    @Override
    public void refresh() {
        onCreateView();
    }

    @Override
    public void setTitleView(TextView titleView) {
    }

    @Override
    public void setBottomBar(LinearLayout bottomBar) {
    }

    @Override
    public String getRecordType() {
        return targetScreen;
    }

    @Override
    public void selectItem(int pos) {

    }

    /**
     * Selects the clicked object first, so the mode, house-number range and intersection checks
     * below describe that row. Returns 1 when args are filled for another screen and targetScreen
     * is set, and 0 when the input has no center; in that case targetScreen keeps its previous
     * value.
     */
    @Override
    public int handleItemClick(View view, View rowMainView, int pos, Bundle args) {
        keyboardInput.selectObject(pos);


        // A house address outside address mode that has a house-number range leads to a
        // house-number search in this same search context.
        if ((keyboardInput.getClassName().contentEquals(PolnavInput.houseAddressClassName)) && !((PolnavSmartInputHouseAddress)keyboardInput).updateAddressMode() && ((PolnavSmartInputHouseAddress)keyboardInput).hasHouseNoRange()) {
            // Despite the variable name, this is the clicked row's text, shown in parentheses in
            // the next screen's title.
            String cityName = keyboardInput.getObjectAt(pos);
            args.putString("top_action_bar_name", ResourceHelper.getInstance().getString(R.string.city_road_house_address) + '(' + cityName + ')');
            args.putInt("TopActionBarId", R.string.city_road_house_address);
            args.putString("polnav_search_type", PolnavInput.houseNumberClassName);
            args.putString("list_item_adapter_context_name", ListItemAdapterContext.searchContextName);
            args.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);
            args.putInt("search_bar_hint", R.string.hint_input_house_number);
            targetScreen = ActivityLauncher.SEARCH_CLASS_NAME;
            return 1;
        } else if ((keyboardInput.getClassName().contentEquals(PolnavInput.intersectionClassName)) && ((PolnavSmartInputIntersectionStreet) keyboardInput).getIntersectionCount() > 0) {
            String name = keyboardInput.getObjectAt(pos);
            args.putString("top_action_bar_name", ResourceHelper.getInstance().getString(R.string.city_road_intersection_road) + '(' + name + ')');
            args.putString("polnav_search_type", PolnavInput.intersectionClassName);
            args.putString("free_search_type", FreeInput.taiwanClassName);
            args.putBoolean("free_keyboard", true);
            args.putString("list_item_adapter_context_name", ListItemAdapterContext.selectIntersectionStreetContextName);
            args.putString("input_method_type", InputMethod.FREE_INPUT_METHOD_CLASS);
            args.putInt("search_bar_hint", R.string.hint_input_intersection_street);
            targetScreen = ActivityLauncher.SEARCH_CLASS_NAME;
            return 1;
        } else {
            // Any other row goes straight to the map, but only when a center point exists.
            if (keyboardInput.getCenter() != null) {

                prepareAddressBundle(args, pos);
                targetScreen = ActivityLauncher.POLNAV_MAP_CLASS_NAME;
                return 1;
            }
        }
        return 0;
    }

    @Override
    public void setFooter(LinearLayout footer) {
    }

    /**
     * Row text and detail come from the input. The forward arrow is visible only for intersection
     * streets that have intersections, and for house addresses with a house-number range outside
     * address mode. For those two kinds, binding calls selectObject, so the input's selection
     * follows the most recently bound row.
     */
    @Override
    public void bindItemView(View view, int pos) {
        ListItemView itemView = (ListItemView) view;
        String text = keyboardInput.getObjectAt(pos);
        String sub = keyboardInput.getSubObjectAt(pos);

        itemView.setTextLabelString(text);
        itemView.setDetailTextLabelString(sub);

        int accessoryVisibility = View.INVISIBLE;
        if (keyboardInput.getClassName().contentEquals(PolnavInput.intersectionClassName)) {
            // The intersection count is read for the selected street, as in handleItemClick.
            keyboardInput.selectObject(pos);
            accessoryVisibility = (((PolnavSmartInputIntersectionStreet) keyboardInput).getIntersectionCount() > 0) ? View.VISIBLE : View.INVISIBLE;
        }

        if (keyboardInput.getClassName().contentEquals(PolnavInput.houseAddressClassName)) {
            keyboardInput.selectObject(pos);
            // In address mode, or without a house-number range, a click goes to the map rather
            // than a further search, so no arrow is shown.
            if (((PolnavSmartInputHouseAddress)keyboardInput).updateAddressMode() || !((PolnavSmartInputHouseAddress)keyboardInput).hasHouseNoRange()) {
                accessoryVisibility = View.INVISIBLE;
            } else {
                accessoryVisibility = View.VISIBLE;
            }
        }
        itemView.setAccessoryImageResourceWithVisibility(R.drawable.forward_arrow, accessoryVisibility);
    }

}
