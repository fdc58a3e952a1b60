/*
 * Lists the low cities under the high city whose index arrived in the selected_highcity_idx
 * argument. getCount2 reselects that high city in the database when a different one is current, so
 * the count and every row come from the right high city. Row 0 carries an all-area suffix. A click
 * selects the low city and launches the city-road screen with clear-top, returning 2, and
 * getRecordType names that same screen.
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

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.ListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

public class SelectLowCityListItemAdapterContext extends BaseListItemAdapterContext {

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
    public int getCount2() {
        // Bundle.getInt returns 0 when the key is absent, so a missing index falls back to the
        // first high city.
        int selectHighCityIndex = arguments.getInt("selected_highcity_idx");

        if (appContext.getDbFinder().GetHighCity() != selectHighCityIndex) {
            appContext.getDbFinder().SelectHighCity(selectHighCityIndex);
        }

        return appContext.getDbFinder().GetLowCityCount();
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
    public String getRecordType() {
        return ActivityLauncher.CITY_ROAD_CLASS_NAME;
    }

    @Override
    public void selectItem(int pos) {

    }

    @Override
    public int handleItemClick(View view, View rowMainView, int pos, Bundle args) {
        // The clicked position indexes the database's low cities directly; this list has no extra
        // rows.
        appContext.getDbFinder().SelectLowCity(pos);

        ActivityLauncher.getInstance().startActivityWithBundleAndFlags(adapter.getActivity(), args, ActivityLauncher.CITY_ROAD_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return 2;
    }

    @Override
    public void setFooter(LinearLayout footer) {
    }

    @Override
    public void bindItemView(View view, int pos) {
        ListItemView itemView = (ListItemView) view;
        String text = appContext.getDbFinder().GetLowCityAt(pos).getString();
        // Row 0 gets the localized all-area text in parentheses, so a first entry "X" is shown as
        // "X(" + all_area + ")".
        text = (pos == 0) ? (text + "(" + ResourceHelper.getInstance().getString(R.string.all_area) + ")") : text;
        itemView.setTextLabelString(text);
        itemView.setAccessoryImageResourceWithVisibility(R.drawable.forward_arrow, View.INVISIBLE);

    }
}
