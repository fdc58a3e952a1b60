/*
 * Shows a city-road screen made of a list and a city button. onCreate builds the list from a
 * ContextListAdapter whose rows come from a CityRoadListItemAdapterContext, fed with the launching
 * intent's extras. The button opens a separate picker activity, passing its settings in a Bundle.
 * When the user comes back, onResume rewrites the button text from the engine's selected city and
 * redraws the list. Picking a new country in the quick-action menu does the same refresh.
 */
package com.dorritec.polnav.mobile.activities.itinerary;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.adapters.context.CityRoadListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;

import net.londatiga.android.QuickAction;

public class CityRoadActivity extends BasicActivity {

    private Bundle intentExtras;
    private Button selectCityButton;
    private ListView cityListView;
    private ContextListAdapter adapter;

    private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Row taps go straight to the adapter, which gets the tapped row from its item
            // context.
            adapter.onItemClick(view, position);
        }
    };

    private final View.OnClickListener selectCityClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            openCitySelector();
        }
    };

    /**
     * Picks the picker screen by country. For China it shows a province list built from
     * chinaCountryNames. Otherwise it shows a high-city list when the engine offers one. Failing
     * both, it opens the search screen with a city input and hint, which is the only branch that
     * changes activityClass.
     */
    private void openCitySelector() {
        String activityClass;
        Bundle extras = new Bundle();
        activityClass = ActivityLauncher.LIST_ITEM_CLASS_NAME;
        extras.putInt("TopActionBarId", R.string.city_road_select_city);
        extras.putBoolean("show_current_city", true);
        extras.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);

        int countryId = navEngine.getDbFinder().GetCountryId();
        if (navEngine.getDbFinder().IsCountryChinaAt(countryId)) {
            extras.putString("list_item_adapter_context_name", ListItemAdapterContext.selectProvinceContextName);
            extras.putStringArrayList("province_list", chinaCountryNames);
        } else if (navEngine.isHighCityAvailable()) {
            extras.putString("list_item_adapter_context_name", ListItemAdapterContext.selectHighCityContextName);
        } else {
            extras.putString("list_item_adapter_context_name", ListItemAdapterContext.selectCityContextName);
            extras.putString("polnav_search_type", PolnavInput.cityClassName);
            extras.putInt("search_bar_hint", R.string.hint_input_city);
            activityClass = ActivityLauncher.SEARCH_CLASS_NAME;
        }
        // FLAG_ACTIVITY_CLEAR_TOP is passed with every launch, whichever screen was chosen.
        navigator.startActivityWithBundleAndFlags(this, extras, activityClass, Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }

    private void setupList() {
        // The context needs its arguments and engine set, and onCreateView called, before the
        // adapter that reads from it is built.
        ListItemAdapterContext itemContext = new CityRoadListItemAdapterContext();
        itemContext.setArguments(intentExtras);
        itemContext.setAppContext(navEngine);
        itemContext.onCreateView();
        adapter = new ContextListAdapter(this, this, itemContext);
        cityListView.setAdapter(adapter);
        cityListView.setOnItemClickListener(itemClickListener);
        cityListView.setFocusable(true);
    }

    private void refreshList() {
        adapter.notifyDataSetChanged();
    }

    /**
     * An empty name triggers a reset and a second read. If the reset does not select the all-city
     * entry, the database city list is reset as well and the button shows the generic select-city
     * label. In every other case the button shows whatever name was read last.
     */
    private void updateSelectCityButton() {
        String cityName = navEngine.getSelectedCityName();
        if (cityName.isEmpty()) {
            navEngine.resetCityList();
            cityName = navEngine.getSelectedCityName();
            if (!navEngine.getDbFinder().City_SelectedCityIsAllCity()) {
                navEngine.getDbFinder().City_ResetCityList();
                selectCityButton.setText(R.string.city_road_select_city);
                return;
            }
        }
        selectCityButton.setText(cityName);
    }

    @Override
    protected void onSetupQuickActions(QuickAction quickAction) {
        setupCountryQuickAction(quickAction);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are built only on a fresh start with the application ready. In other cases the
        // list, adapter and button fields stay null.
        if (savedInstanceState == null && application.isReady()) {
            intentExtras = getIntent().getExtras();
            setContentView(R.layout.city_road_activity);
            setTitleResource(R.string.city_road);
            cityListView = (ListView) findViewById(R.id.city_road_activity_find_type_listview);
            setupList();
            selectCityButton = (Button) findViewById(R.id.city_road_activity_select_city_button);
            selectCityButton.setOnClickListener(selectCityClickListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return from the picker, so a newly chosen city shows up on the button and
        // in the list.
        updateSelectCityButton();
        refreshList();
        updateCountryFlag();
    }

    @Override
    protected void onCountrySelected(QuickAction quickAction, int position, int index) {
        updateSelectCityButton();
        refreshList();
    }
}
