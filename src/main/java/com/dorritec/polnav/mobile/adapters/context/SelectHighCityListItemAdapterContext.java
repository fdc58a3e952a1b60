/*
 * Lists the high cities from the database finder, with an optional "current city" row at position
 * 0. That row appears when show_current_city is set, a current city id exists and the navigation
 * engine is not off-road. getCount2 decides whether the row exists, so bindItemView and
 * handleItemClick depend on it having run first. Picking a high city selects it in the database
 * and then either opens the low-city list or, with one low city or none, selects low city 0 and
 * finishes. The quick-action menu marks city as the current mode; choosing postcode opens a
 * postcode search without the current-city row.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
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
import com.dorritec.polnav.mobile.keyboards.InputMethod;
import com.dorritec.polnav.mobile.keyboards.inputs.PolnavInput;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class SelectHighCityListItemAdapterContext extends BaseListItemAdapterContext implements ActionBarAndMenuCallbacks {

    /**
     * Double as the current-city row's list position and as the menu item positions and action
     * ids.
     */
    private static final int ROW_CURRENT_CITY = 0;
    private static final int ROW_POSTCODE = 1;

    private boolean hasCurrentCity = false;

    @Override
    public void setActionBar(ActionBar actionBar) {
    }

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
    public void setQuickAction(QuickAction quickAction) {
        if (!appContext.getDbFinder().IsPostcodeAsCitySupport()) return;

        ActionItem[] menuItems = new ActionItem[2];

        menuItems[0] = new ActionItem(ROW_CURRENT_CITY, adapter.getActivity().getResources().getString(R.string.city), null, ContextCompat.getDrawable(adapter.getActivity(), 2131231862));
        menuItems[1] = new ActionItem(ROW_POSTCODE, adapter.getActivity().getResources().getString(R.string.postcode), null, ContextCompat.getDrawable(adapter.getActivity(), 2131231862));

        menuItems[0].setSelected(true);

        quickAction.setPopupBackground(R.drawable.popup_side_right);

        for (int i = 0; i < menuItems.length; i++) {
            quickAction.addActionItem(menuItems[i]);
        }

        quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                if (pos == ROW_POSTCODE) {
                    openPostcodeSearch();
                }
            }

            private void openPostcodeSearch() {
                Bundle args = new Bundle();
                args.putString("list_item_adapter_context_name", ListItemAdapterContext.selectCityContextName);
                args.putInt("TopActionBarId", R.string.city_road_postcode);
                args.putString("polnav_search_type", PolnavInput.postcodeClassName);
                args.putString("input_method_type", InputMethod.POLNAV_INPUT_METHOD_CLASS);
                args.putBoolean("show_current_city", false);
                args.putInt("search_bar_hint", R.string.hint_input_postcode);

                ActivityLauncher launcher = ActivityLauncher.getInstance();
                launcher.startActivityWithBundleAndFlags(adapter.getActivity(), args, ActivityLauncher.SEARCH_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
        });
    }

    @Override
    public int getCount2() {
        // Recomputed on every count request, so the off-road state is re-read each time the list
        // asks for its size.
        hasCurrentCity = arguments.getBoolean("show_current_city") && -1 != appContext.getCurrentCityId() && !appContext.getNaviEngine().IsOffRoad();

        int size = appContext.getDbFinder().GetHighCityCount();

        // For example, 10 high cities plus the current-city row gives 11 rows.
        return hasCurrentCity ? (size + 1) : size;
    }

    @Override
    public void setListLayout(LinearLayout listLayout) {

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
     * Returns 1 when args are ready for the low-city list, and 2 when the choice is complete: a
     * city with one low city or none, or the current-city row. With the extra row, position 4
     * selects high city 3.
     */
    @Override
    public int handleItemClick(View view, View rowMainView, int pos, Bundle args) {
        boolean isCurrentCity = (pos == ROW_CURRENT_CITY);
        boolean started = appContext.isEngineStarted();

        if (hasCurrentCity) --pos;

        if (!hasCurrentCity || !isCurrentCity) {
            // The name is read before the selection and becomes the next screen's title.
            String highCityName = appContext.getDbFinder().GetHighCityAt(pos).getString();

            appContext.getDbFinder().SelectHighCity(pos);

            args.putString("top_action_bar_name", highCityName);
            args.putString("list_item_adapter_context_name", ListItemAdapterContext.selectLowCityContextName);
            // The low-city list reads this index back and reselects the high city if the database
            // points elsewhere.
            args.putInt("selected_highcity_idx", pos);

            if (appContext.getDbFinder().GetLowCityCount() > 1) {
                return 1;
            } else {
                // With one low city or none, index 0 is selected directly instead of showing a
                // list.
                appContext.getDbFinder().SelectLowCity(0);
            }
        } else {
            // The current-city row starts the engine if needed, then lets the database select the
            // current city.
            if (!started) appContext.startEngine();
            appContext.getDbFinder().City_SelectCurrentCity();
        }

        return 2;
    }

    @Override
    public void setFooter(LinearLayout footer) {
    }

    @Override
    public void bindItemView(View view, int pos) {
        ListItemView itemView = (ListItemView) view;
        boolean isCurrentCity = (pos == ROW_CURRENT_CITY);
        boolean cityExists = (appContext.getDbFinder().City_GetCurrentCityName() != null);
        if (hasCurrentCity) --pos;

        String text;
        // The forward arrow is set by default and hidden for the current-city row and the
        // whole-region row.
        itemView.setAccessoryImage(R.drawable.forward_arrow);

        if (hasCurrentCity && isCurrentCity) {
            text = ResourceHelper.getInstance().getString(R.string.current_city) + (cityExists ? "( " + appContext.getDbFinder().City_GetCurrentCityName().getString() + " )" : "");
            itemView.setAccessoryImageResourceWithVisibility(R.drawable.forward_arrow, View.INVISIBLE);
        } else {
            text = appContext.getDbFinder().GetHighCityAt(pos).getString();
        }

        // "@" and "全部" stand for the whole region
        if (text.contentEquals("@") || text.contentEquals("全部")) {
            text = ResourceHelper.getInstance().getString(R.string.all_city);
            itemView.setAccessoryImageResourceWithVisibility(R.drawable.forward_arrow, View.INVISIBLE);
        }
        itemView.setTextLabelString(text);
    }
}
