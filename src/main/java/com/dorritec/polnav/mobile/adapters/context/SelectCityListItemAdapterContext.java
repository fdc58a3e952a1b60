/*
 * Extends the search list for city or postcode choice with an optional "current city" row at
 * position 0. The row appears when the show_current_city argument is true and the app has a
 * current city id other than -1. onCreateView adds one to the count for that row, and
 * handleItemClick and bindItemView shift positions down by one to index the input's objects. When
 * the database supports postcodes as cities, a quick-action menu offers city and postcode, with
 * postcode marked as the current mode; choosing city reopens the high-city list with clear-top.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SelectCityListItemAdapterContext extends SearchListItemAdapterContext implements ActionBarAndMenuCallbacks {

    /**
     * These values serve both as the list position of the current-city row and as the positions
     * and action ids of the two menu items.
     */
    private static final int ROW_CURRENT_CITY = 0;
    private static final int ROW_POSTCODE = 1;

    /**
     * Set in onCreateView and read by handleItemClick and bindItemView to decide whether position
     * 0 is the extra row.
     */
    private boolean hasCurrentCity = false;

    @Override
    public void onCreateView() {
        super.onCreateView();
        // arguments are read on every view creation, so a changed show_current_city value takes
        // effect on refresh.
        hasCurrentCity = arguments.getBoolean("show_current_city") && -1 != appContext.getCurrentCityId();

        if (keyboardInput != null && !searchPending) {
            itemCount = keyboardInput.getObjectCount();
        } else {
            itemCount = 0;
        }

        // For example, 5 input results plus the current-city row gives 6 rows. While a search is
        // pending this is 1, showing only the current-city row.
        if (hasCurrentCity)
            itemCount += 1;
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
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
    public void setQuickAction(QuickAction quickAction) {
        if (!appContext.getDbFinder().IsPostcodeAsCitySupport()) return;

        ActionItem[] menuItems = new ActionItem[2];

        menuItems[0] = new ActionItem(ROW_CURRENT_CITY, adapter.getActivity().getResources().getString(R.string.city), null, ContextCompat.getDrawable(adapter.getActivity(), 2131231862));
        menuItems[1] = new ActionItem(ROW_POSTCODE, adapter.getActivity().getResources().getString(R.string.postcode), null, ContextCompat.getDrawable(adapter.getActivity(), 2131231862));

        menuItems[1].setSelected(true);

        quickAction.setPopupBackground(R.drawable.popup_side_right);

        for (int i = 0; i < menuItems.length; i++) {
            quickAction.addActionItem(menuItems[i]);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                // Only the city item acts. The postcode item is the mode this screen is already
                // in.
                if (pos == ROW_CURRENT_CITY) {
                    openSelectHighCity();
                }
            }

            private void openSelectHighCity() {
                Bundle args = new Bundle();
                args.putString("list_item_adapter_context_name", ListItemAdapterContext.selectHighCityContextName);

                ActivityLauncher launcher = ActivityLauncher.getInstance();
                launcher.startActivityWithBundleAndFlags(adapter.getActivity(), args, ActivityLauncher.LIST_ITEM_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        });

    }

    @Override
    public int getCount2() {
        return itemCount;
    }

    @Override
    public void setListLayout(LinearLayout listLayout) {

    }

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
    public void selectItem(int pos) {

    }

    /**
     * isCurrentCity is taken from the unshifted position. With the extra row, position 3 selects
     * input object 2, and position 0 starts the engine if needed and selects the current city in
     * the database. Without the row, position 0 is an ordinary object. Every path returns 2.
     */
    @Override
    public int handleItemClick(View view, View rowMainView, int pos, Bundle args) {
        boolean isCurrentCity = (pos == ROW_CURRENT_CITY);
        boolean started = appContext.isEngineStarted();

        if (hasCurrentCity) --pos;

        if (!hasCurrentCity || !isCurrentCity) keyboardInput.selectObject(pos);
        else {
            if (!started) appContext.startEngine();
            appContext.getDbFinder().City_SelectCurrentCity();
        }

        return 2;
    }

    @Override
    public void setFooter(LinearLayout footer) {
    }

    /**
     * The current-city row reads "current_city( name )", or just the label when the database has
     * no current city name. Other rows use the shifted position into the input.
     */
    @Override
    public void bindItemView(View view, int pos) {
        ListItemView itemView = (ListItemView) view;
        boolean isCurrentCity = (pos == ROW_CURRENT_CITY);
        boolean cityExists = (appContext.getDbFinder().City_GetCurrentCityName() != null);

        if (hasCurrentCity) --pos;

        String text = (hasCurrentCity && isCurrentCity) ?
                (cityExists ? (ResourceHelper.getInstance().getString(R.string.current_city) + "( " + appContext.getDbFinder().City_GetCurrentCityName().getString() + " )")
                        : ResourceHelper.getInstance().getString(R.string.current_city))
                : keyboardInput.getObjectAt(pos);
        itemView.setTextLabelString(text);
    }
}
