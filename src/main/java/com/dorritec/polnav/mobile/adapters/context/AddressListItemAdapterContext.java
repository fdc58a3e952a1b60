/*
 * Builds a three-row menu (street center, intersection, house address) for the address currently
 * selected in the database finder, and turns a tap on a row into Bundle arguments for the next
 * screen. onCreateView reads the search type, address and city from the arguments and fills
 * findTypes. bindItemView enables or disables each row from searchType and from finder queries.
 * handleItemClick sends the tapped position to a setup method, which writes its keys into the
 * Bundle and sets contextName. getRecordType returns contextName, so it names the screen to open
 * only after a click has run.
 */
package com.dorritec.polnav.mobile.adapters.context;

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
import com.dorritec.polnav.mobile.dao.PoiMarker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.freeinputs.FreeInput;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;

public class AddressListItemAdapterContext extends BaseListItemAdapterContext {
	
	/**
	 * These positions must match the order in which addFindTypes adds rows, because the same index
	 * selects both the AddressFindType and the click action.
	 */
	private final static int FIND_STREET_CENTER = 0;
	private final static int FIND_INTERSECTION = 1;
	private final static int FIND_HOUSE_ADDRESS = 2;
	
	/**
	 * Output holders reused on every call; GetStreetCenter writes the center coordinates into the
	 * first two, and GetHouseNoRange writes the house-number range into the last two.
	 */
	private final IntPointer centerPointX = new IntPointer();
    private final IntPointer centerPointY = new IntPointer();
    private final IntPointer houseNoRangeLow = new IntPointer();
    private final IntPointer houseNoRangeHigh = new IntPointer();

    private final ArrayList<AddressFindType> findTypes = new ArrayList<AddressFindType>();
	/**
	 * Starts as the list-item screen name; each setup method replaces it with the screen the click
	 * should open.
	 */
	private String contextName = ActivityLauncher.LIST_ITEM_CLASS_NAME;
	private int searchType;
	private String searchAddress = "";
	private String searchCity = "";

	@Override
    public void onCreateView() {
		// getArguments must already be set through setArguments. A missing string key leaves the
		// field null; searchCity is null-checked later.
		this.searchType = getArguments().getInt("FtsSearchType");
 		this.searchAddress = getArguments().getString("FtsSearchAddress");
 		this.searchCity = getArguments().getString("FtsSearchCity");
 		// Appends the three rows on each call, so getCount2 reports 3 after one onCreateView.
 		addFindTypes();
    }
	
	@Override
    public void setActionButton(Button actionButton) {
    }
    
    @Override
    public void setSearchEditText(WhereToGoCleanEditText searchEdittext) {
    }
    
    @Override
    public void setScrollView(HorizontalScrollView scrollView) {
    }
    
    @Override
    public void setImageView(ImageView imageView) {
    }
    
	@Override
    public int getCount2() {
        return findTypes.size();
    }
	
	@Override
    public boolean hasMore() {
		// Pops the log tag and returns false without finishing the activity, which the base
		// version would do.
		LogTagStack.popTag();
		return false;
    }

	@Override
    public void setListLayout(LinearLayout layout) {
    }

	@Override
    public void setTitleView(TextView titleView) {
    }

	@Override
    public void setBottomBar(LinearLayout bottomBar) {
    }

	@Override
    public String getRecordType() {
		return contextName;
	}
	
	@Override
    public void selectItem(int position) {
	}
	
	@Override
	public int handleItemClick(View clickedView, View clickedContentView, int position, Bundle argument) {
		// A position outside 0 to 2 changes no arguments and leaves contextName as it was, but 1
		// is still returned.
		switch (position) {
		case FIND_STREET_CENTER:
			setupStreetCenterSearch(argument);
			break;
		case FIND_INTERSECTION:
			setupIntersectionSearch(argument);
			break;
		case FIND_HOUSE_ADDRESS:
			setupHouseAddressSearch(argument);
			break;
		}
		return 1;
	}
	
	private void setupHouseAddressSearch(Bundle argument) {
		LoggerManager.getInstance().pushTagAndLog("HouseAddress");
		String address = searchAddress;
		// Search types 2 and 3 pass the typed address and the city to a house-address input. Other
		// types read the address from the finder's current selection and use a house-number input.
		if (searchType == 3 || searchType == 2){
			argument.putString("polnav_search_type", PolnavInput.houseAddressClassName);
			argument.putString("FtsSearchAddress", address);
			if (searchCity != null && !searchCity.isEmpty()) {
				// the city is given as "low city, high city"
				String [] city = searchCity.split(", ");
				// For "A, B" the split gives city[0] = "A" (low city) and city[1] = "B" (high
				// city). Each index is selected only if it is not -1 and lies below the finder's
				// count, so an unknown name changes nothing.
				int index = appContext.findHighCityIndex(city[1]);
				if (index != -1 && index < appContext.getDbFinder().GetHighCityCount()) {
					appContext.getDbFinder().SelectHighCity(index);
				}
				index = appContext.findLowCityIndex(city[0]);
				if (index != -1 && index < appContext.getDbFinder().GetLowCityCount()) {
					appContext.getDbFinder().SelectLowCity(index);
				}
			}				
		} else {
			Polnav6.sdkAddrId addrId = appContext.getDbFinder().GetSelectedAddress();
			// A null name falls back to an empty string, so the title becomes "<house address
			// label>()" and not "(null)".
			if (appContext.getDbFinder().GetAddressName(addrId) != null) {
				address = appContext.getDbFinder().GetAddressName(addrId).getString();
			} else {
				address = "";
			}
			argument.putString("polnav_search_type", PolnavInput.houseNumberClassName);
		}
		argument.putString("top_action_bar_name", ResourceHelper.getInstance().getString(R.string.city_road_house_address) + "(" + address +")");
		argument.putInt("TopActionBarId", R.string.city_road_house_address);
		argument.putString("list_item_adapter_context_name", ListItemAdapterContext.searchContextName);
		argument.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);
		argument.putInt("search_bar_hint", R.string.hint_input_house_number);
		contextName = ActivityLauncher.SEARCH_CLASS_NAME;
	}

	private void setupIntersectionSearch(Bundle argument) {
		// The pushed log tag stays on the stack here; the street-center path pops its tag straight
		// away.
		LoggerManager.getInstance().pushTagAndLog("IntersectionRoad");
		Polnav6.sdkAddrId addrId = appContext.getDbFinder().GetSelectedAddress();
		String address = "";
		if (appContext.getDbFinder().GetAddressName(addrId) != null) {
			address = appContext.getDbFinder().GetAddressName(addrId).getString();
		}
        argument.putString("top_action_bar_name", ResourceHelper.getInstance().getString(R.string.city_road_intersection_road) + "(" + address +")");
		argument.putString("polnav_search_type", PolnavInput.intersectionClassName);
		// This path uses the free keyboard with the Taiwan free-input class, while the
		// house-address path uses the Polnav input method.
		argument.putString("free_search_type", FreeInput.taiwanClassName);
		argument.putBoolean("free_keyboard", true);
		argument.putString("list_item_adapter_context_name", ListItemAdapterContext.selectIntersectionStreetContextName);
		argument.putString("input_method_type", InputMethod.FREE_INPUT_METHOD_CLASS);
		argument.putInt("search_bar_hint", R.string.hint_input_intersection_street);
		contextName = ActivityLauncher.SEARCH_CLASS_NAME;
	}

	private void setupStreetCenterSearch(Bundle argument) {
		LoggerManager.getInstance().pushTagAndLog("RoadCenter");
		// The tag is popped right after being pushed, so this path leaves the log tag stack as it
		// found it.
		LogTagStack.popTag();
		Polnav6.sdkAddrId addrId = appContext.getDbFinder().GetSelectedAddress();
		String cityName = "", sName = "";
		PoiMarker poi;
		if(appContext.getDbFinder().GetAddressName(addrId) != null){
			sName = appContext.getDbFinder().GetAddressName(addrId).getString();
		}
		if (appContext.getDbFinder().GetAddressCity(addrId) != null) {
			cityName = appContext.getDbFinder().GetAddressCity(addrId).getString();
		}

		// Fills centerPointX and centerPointY, which are read straight after to place the marker.
		appContext.getDbFinder().GetStreetCenter(centerPointX, centerPointY);
		// The marker is created with type 2; history is saved only if the returned marker has status
		// 2 or 3.
		poi = appContext.findOrCreateNamedRecord(sName, 2, centerPointX.get(), centerPointY.get());
		// The map title carries the city name, not the street name; the street name goes into the
		// marker.
		argument.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.city_road_street_center) + "(" + cityName + ")");
		if(poi.getStatus() == 2 || poi.getStatus() == 3 ) {
			poi.setLabel(cityName);
			poi.setName(sName);
			appContext.saveHistory(poi);
		}
		// The map screen receives only the marker id and not the coordinates.
		argument.putLong("primary_key", poi.getId());
		contextName = ActivityLauncher.POLNAV_MAP_CLASS_NAME;
	}

	@Override
    public void setFooter(LinearLayout footer) {
   }

	@Override
	public void bindItemView(View convertView, int position) {
		ListItemView view = (ListItemView)convertView;
		// Views are recycled, so the image name and accessory text are cleared before the new row
		// is filled.
		view.setTextLabelImageName(null);
		view.setAccessoryTextLabelString("");
		AddressFindType type = findTypes.get(position);
		view.setTextLabel(type.titleRes);

        boolean isDisableItem = false;

        if (position == FIND_HOUSE_ADDRESS) {
            // For search types 2 and 3 the row is disabled only when the current country is
            // "taiwan" and the selected city is not a postcode; otherwise it stays enabled.
            if(searchType == 3 || searchType == 2) {
                if (appContext.getCurrentCountryName().equals("taiwan") && !appContext.getDbFinder().City_SelectedCityIsPostcode()) {
                    isDisableItem = true;
                }
                view.setEnabled(!isDisableItem);
                view.setClickable(isDisableItem);
            }else {
                // Here the result of GetHouseNoRange becomes the enabled state directly: true
                // enables the row, and clickable is set to its opposite.
                isDisableItem = appContext.getDbFinder().GetHouseNoRange(houseNoRangeLow, houseNoRangeHigh);
                view.setEnabled(isDisableItem);
                view.setClickable(!isDisableItem);
            }
		} else if (position == FIND_INTERSECTION) {
			// Enabled only when searchType is not 3 and the finder reports at least one
			// intersection. For example, type 1 with 0 intersections gives a disabled row, and
			// type 3 is disabled without asking the finder.
			isDisableItem = searchType != 3;
			if(isDisableItem) {
				isDisableItem = (appContext.getDbFinder().GetIntersectionCount() > 0);
			}
			view.setClickable(!isDisableItem);
			view.setEnabled(isDisableItem);
		} else { // FIND_STREET_CENTER
			// Street center is enabled for every search type except 3.
			isDisableItem = searchType != 3;
			view.setClickable(!isDisableItem);
			view.setEnabled(isDisableItem);
		}
		
		// Text label part
		view.setTextLabelDefaultColor();
        // The icon follows the enabled state set above. Disabled rows also get the disabled text
        // color, after the default color has been reset for recycled views.
        if (view.isEnabled()) {
			view.setTextLabelImage(type.enabledIconRes);
		} else if (!view.isEnabled()) {
			view.setTextLabelImage(type.disabledIconRes);
			view.setTextLabelDisabledColor();
		}
	}
	
	/**
	 * Holds the string resource for a row's title and the drawable resources for its enabled and
	 * disabled icons, read by bindItemView.
	 */
	private class AddressFindType {
		public final int titleRes;
		public final int enabledIconRes;
		public final int disabledIconRes;
		
		public AddressFindType(int titleRes, int enabledIconRes, int disabledIconRes) {
			this.titleRes = titleRes;
			this.enabledIconRes = enabledIconRes;
			this.disabledIconRes = disabledIconRes;
		}
	}
	
	/**
	 * The order here defines positions 0, 1 and 2 and must stay in line with FIND_STREET_CENTER,
	 * FIND_INTERSECTION and FIND_HOUSE_ADDRESS.
	 */
	private void addFindTypes() {
		findTypes.add(new AddressFindType(R.string.city_road_street_center, R.drawable.ic_search_puzzle, R.drawable.ic_search_puzzle_n));
		findTypes.add(new AddressFindType(R.string.city_road_intersection_road, R.drawable.ic_search_crossroad, R.drawable.ic_search_crossroad_n));
		findTypes.add(new AddressFindType(R.string.city_road_house_address, R.drawable.ic_address, R.drawable.ic_address_n));
	}
}
