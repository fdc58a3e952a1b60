/*
 * Builds a four-row menu for finding a place inside the selected city: city center, street center,
 * intersection and house address. bindItemView enables each row from the selected city and
 * country, and handleItemClick dispatches on the row to one handler. The city-center handler looks
 * up the center through the finder and opens the map itself. The other three handlers only fill
 * the caller's Bundle for a search screen and switch recordType, which getRecordType then reports.
 * The rows exist only after onCreateView has filled findTypes.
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
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;

public class CityRoadListItemAdapterContext extends BaseListItemAdapterContext
{
	/**
	 * Row positions; they match the order in which addFindTypes adds entries and the cases in
	 * handleItemClick.
	 */
	private static final int CITY_CENTER = 0;
	private static final int STREET_CENTER = 1;
	private static final int INTERSECTION_ROAD = 2;
	private static final int HOUSE_ADDRESS = 3;

	/**
	 * Output slots passed to GetCityCenter, which writes the center coordinates into them; they
	 * are read back with get() only after a nonzero result.
	 */
	private final IntPointer centerX = new IntPointer();
	private final IntPointer centerY = new IntPointer();
	private final ArrayList<CityRoadFindType> findTypes = new ArrayList<>();

	private final ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
	/**
	 * Starts as the list-item class and becomes the search class after a street, intersection or
	 * house-address click; nothing in this class sets it back.
	 */
	private String recordType = ActivityLauncher.LIST_ITEM_CLASS_NAME;

	/**
	 * When GetCityCenter returns 0, nothing is written to the Bundle and no activity starts.
	 * Otherwise the center becomes a record, which is passed by its id, and the map opens with a
	 * title such as "<city center label>(Springfield)" for a city named Springfield.
	 */
	private void handleCityCenter(final Bundle arguments3)
	{
		if (this.appContext.getDbFinder().GetCityCenter(centerX, centerY) != 0)
		{
			final String selectedCityName = this.appContext.getSelectedCityName();
			final PoiMarker cityCenter = this.appContext.findOrCreateNamedRecord(selectedCityName, 1, centerX.get(), centerY.get());
			// Only markers of status 2 or 3 are relabeled with the city name and saved. Others are
			// passed on as found.
			if (cityCenter.getStatus() == 2 || cityCenter.getStatus() == 3)
			{
				cityCenter.setLabel(selectedCityName);
				this.appContext.saveHistory(cityCenter);
			}

			arguments3.putLong("primary_key", cityCenter.getId());
			arguments3.putString("map_action_bar_title", ResourceHelper.getInstance().getString(R.string.city_road_city_center) + "(" + selectedCityName + ")");
			this.activityLauncher.startActivityForTask(this.adapter.getActivity(), arguments3, ActivityLauncher.POLNAV_MAP_CLASS_NAME);
		}
	}

	/**
	 * Prepares a house-address search: the title joins the label with the city name in
	 * parentheses, and the search type and input method select the address input.
	 */
	private void handleHouseAddress(final Bundle arguments3)
	{
		arguments3.putString("top_action_bar_name", ResourceHelper.getInstance().getString(R.string.city_road_house_address) + "(" + this.appContext.getSelectedCityName() + ")");
		arguments3.putString("list_item_adapter_context_name", ListItemAdapterContext.searchContextName);
		arguments3.putString("polnav_search_type", PolnavInput.houseAddressClassName);
		// The street hint is used outside Taiwan and for postcode cities; only a non-postcode city
		// in Taiwan gets the address hint. For example, country "taiwan" with
		// City_SelectedCityIsPostcode() false takes the else branch.
		if (!this.appContext.getCurrentCountryName().equals("taiwan") || this.appContext.getDbFinder().City_SelectedCityIsPostcode())
		{
			arguments3.putInt("search_bar_hint", R.string.hint_input_street);
		}
		else
		{
			arguments3.putInt("search_bar_hint", R.string.hint_input_address);
		}
		arguments3.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);
		// getRecordType reports this value, so the click leads to the search screen instead of the
		// list-item screen.
		this.recordType = ActivityLauncher.SEARCH_CLASS_NAME;
	}

	/**
	 * Same Bundle layout as the house-address case, with the intersection search type and hint.
	 */
	private void handleIntersection(final Bundle arguments3)
	{
		arguments3.putString("top_action_bar_name", ResourceHelper.getInstance().getString(R.string.city_road_intersection_road) + "(" + this.appContext.getSelectedCityName() + ")");
		arguments3.putString("list_item_adapter_context_name", ListItemAdapterContext.searchContextName);
		arguments3.putString("polnav_search_type", PolnavInput.intersectionClassName);
		arguments3.putInt("search_bar_hint", R.string.hint_input_intersection_street);
		arguments3.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);
		this.recordType = ActivityLauncher.SEARCH_CLASS_NAME;
	}

	/**
	 * Same Bundle layout for a street search; the hint here is always the street hint.
	 */
	private void handleStreetCenter(final Bundle arguments3)
	{
		arguments3.putString("top_action_bar_name", ResourceHelper.getInstance().getString(R.string.city_road_street_center) + "(" + this.appContext.getSelectedCityName() + ")");
		arguments3.putString("list_item_adapter_context_name", ListItemAdapterContext.searchContextName);
		arguments3.putString("polnav_search_type", PolnavInput.streetClassName);
		arguments3.putInt("search_bar_hint", R.string.hint_input_street);
		arguments3.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);
		this.recordType = ActivityLauncher.SEARCH_CLASS_NAME;
	}

	/**
	 * Adds one entry per row in position order, each with a label, an enabled icon and a disabled
	 * icon resource. The list is never cleared, so each further call appends four more rows and
	 * getCount2 grows with it.
	 */
	private void addFindTypes()
	{
		this.findTypes.add(new CityRoadFindType(R.string.city_road_city_center, 2131230921, 2131230922));
		this.findTypes.add(new CityRoadFindType(R.string.city_road_street_center, 2131230927, 2131230928));
		this.findTypes.add(new CityRoadFindType(R.string.city_road_intersection_road, 2131230925, 2131230926));
		this.findTypes.add(new CityRoadFindType(R.string.city_road_house_address, 2131230923, 2131230924));
	}

	@Override
	public void bindItemView(final View view, final int position)
	{
		// Label image name and accessory text are cleared first, so a view bound earlier does not
		// keep another row's values.
		final ListItemView textTextItemView = (ListItemView)view;
		textTextItemView.setTextLabelImageName(null);
		textTextItemView.setAccessoryTextLabelString("");
		final CityRoadFindType cityRoadFindType = this.findTypes.get(position);
		textTextItemView.setTextLabel(cityRoadFindType.textResId);
		// Both flags are read on every bind, so a row's state follows the city selection at the
		// time the row is drawn.
		final boolean selectedCityIsEmpty = this.appContext.getSelectedCityName().isEmpty();
		final boolean selectedCityHasCityCenter = this.appContext.getDbFinder().City_SelectedCityHasCityCenter();
		boolean enabled = false;
		boolean clickable = false;
		// Row 0 needs a selected city that has a center, row 3 needs a selected city outside
		// China, and rows 1 and 2 need only a selected city. In every case clickable is the
		// negation of enabled; for example, a selected city without a center gives row 0 enabled
		// false and clickable true.
		switch (position)
		{
			case 0:
			{
				enabled = (!selectedCityIsEmpty & selectedCityHasCityCenter);
				clickable = (selectedCityIsEmpty || !selectedCityHasCityCenter);
				break;
			}
			case 3:
			{
				// The country counts as China when its name is exactly "china" or contains "ch.".
				final boolean china = this.appContext.getCurrentCountryName().equals("china") || this.appContext.getCurrentCountryName().contains("ch.");
				enabled = (!selectedCityIsEmpty && !china);
				clickable = (selectedCityIsEmpty || china);
				break;
			}
			default:
			{
				enabled = !selectedCityIsEmpty;
				clickable = selectedCityIsEmpty;
				break;
			}
		}
		textTextItemView.setEnabled(enabled);
		textTextItemView.setClickable(clickable);

		// icon and label color follow the enabled state
		textTextItemView.setTextLabelDefaultColor();
		if (textTextItemView.isEnabled())
		{
			textTextItemView.setTextLabelImage(cityRoadFindType.iconResId);
		}
		else if ((textTextItemView.isEnabled() == false))
		{
			// Disabled rows get the disabled icon and then the disabled color, which replaces the
			// default color set above.
			textTextItemView.setTextLabelImage(cityRoadFindType.disabledIconResId);
			textTextItemView.setTextLabelDisabledColor();
		}
	}

	@Override
	public void onCreateView()
	{
		addFindTypes();
		// Logs under a "CityRoad" tag once the rows exist.
		LoggerManager.getInstance().pushTagAndLog("CityRoad");
	}

	@Override
	public void setActionButton(final Button actionButton)
	{
	}

	@Override
	public void setBottomBar(final LinearLayout bottomBar)
	{
	}

	@Override
	public int getCount2()
	{
		// Four after onCreateView, zero before it.
		return this.findTypes.size();
	}

	@Override
	public void setFooter(final LinearLayout footer)
	{
	}

	@Override
	public void setImageView(final ImageView imageView)
	{
	}

	@Override
	public void setListLayout(final LinearLayout listLayout)
	{
	}

	@Override
	public String getRecordType()
	{
		return this.recordType;
	}

	@Override
	public void setScrollView(final HorizontalScrollView scrollView)
	{
	}

	@Override
	public void selectItem(final int selectedIndex)
	{
	}

	@Override
	public void setSearchEditText(final WhereToGoCleanEditText searchEditText)
	{
	}

	@Override
	public void setTitleView(final TextView title)
	{
	}

	/**
	 * The switch runs on the value passed as itemViewType. A value of 0 opens the map through
	 * handleCityCenter and returns 0; values 1 to 3 fill arguments and return 1. Any other value
	 * returns 1 without touching arguments or recordType.
	 */
	@Override
	public int handleItemClick(final View view, final View view2, final int itemViewType, final Bundle arguments) {
        switch (itemViewType) {
            case CITY_CENTER: {
                handleCityCenter(arguments);
                return 0;
            }
            case STREET_CENTER: {
                handleStreetCenter(arguments);
                return 1;
            }
            case INTERSECTION_ROAD: {
                handleIntersection(arguments);
                return 1;
            }
            case HOUSE_ADDRESS: {
                handleHouseAddress(arguments);
                return 1;
            }
            default:
        }
        return 1;
    }

	/**
	 * Immutable triple of resource ids for one row; the constructor takes the label, the enabled
	 * icon and the disabled icon in that order.
	 */
	private class CityRoadFindType
	{
		public final int disabledIconResId;
		public final int iconResId;
		public final int textResId;

		public CityRoadFindType(final int textResId, final int iconResId, final int disabledIconResId)
		{
			this.textResId = textResId;
			this.iconResId = iconResId;
			this.disabledIconResId = disabledIconResId;
		}
	}
}
