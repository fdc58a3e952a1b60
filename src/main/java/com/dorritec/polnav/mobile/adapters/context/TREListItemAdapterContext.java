/*
 * Shows a live list of reported events, reloaded from EventManager on each tick of a repeating
 * CountdownTimer started in onCreateView. Ticks do nothing until setToolBar has inflated the
 * toolbar and found its state view. After that, each tick sets that view's enabled flag from
 * network connectivity, replaces the row list and notifies the adapter. refresh restarts the timer
 * and reload stops it. Each row shows the event's type, place, distance and direction from the
 * car, and a click packs the event into the bundle for the map screen.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.googlecode.javacpp.IntPointer;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.EventManager;
import com.dorritec.polnav.mobile.manager.TREListItemContent;
import com.dorritec.polnav.mobile.util.SdkUtil;
import com.dorritec.polnav.mobile.views.EventListItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;
import java.util.Locale;

import net.londatiga.android.QuickAction;

public class TREListItemAdapterContext extends BaseListItemAdapterContext
        implements CountdownTimer.TimeoutListener, ActionBarAndMenuCallbacks {
    /**
     * Repeating timer whose ticks call onTimeout. It is started in onCreateView and refresh, and
     * stopped in reload.
     */
    private CountdownTimer eventLoader = null;
    /**
     * Replaced as a whole on each tick. Until the first tick it is the empty list set in
     * onCreateView.
     */
    private ArrayList<TREListItemContent> eventList = null;
    /**
     * Stays null until setToolBar finds the state view, and while it is null onTimeout returns at
     * once.
     */
    View toolbarStateView = null;

    @Override
    public void onCreateView() {
        super.onCreateView();

        this.eventList = new ArrayList<>();

        // Timer with a 1000 ms interval that refreshes the event list
        this.eventLoader = new CountdownTimer(1000, this);
        this.eventLoader.start();
    }

    @Override
    public void setActionBar(ActionBar actionBar) {
    }

    @Override
    public void setActionButton(Button btnRight) {
    }

    @Override
    public void setSearchEditText(WhereToGoCleanEditText etxChar) {
    }

    @Override
    public void setScrollView(HorizontalScrollView sclView) {
    }

    @Override
    public void setImageView(ImageView imgTop) {
    }

    @Override
    public void setQuickAction(QuickAction menu) {
    }

    @Override
    public int getCount2() {
        // The row count follows the last reload, so it can change between ticks.
        return this.eventList.size();
    }

    @Override
    public void onTimeout(CountdownTimer timer) {
        if (null == this.toolbarStateView) {
            return;
        }
        
        // Show connection status
        this.toolbarStateView.setEnabled(ConnectionUtils.isNetworkConnected(this.adapter.getActivity()));

        // Reload the event rows
        this.eventList = EventManager.INSTANCE.getEventRows();

        // Update view
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean hasMore() {
        // All events come from one reload, so the list never asks for more rows.
        return false;
    }

    @Override
    public void setListLayout(LinearLayout lytListLayout) {
    }

    @Override
    public void refresh() {
        super.refresh();

        // Restarts the timer (it repeats) only when it is not already running.
        if(null != eventLoader && !eventLoader.isRunning()) {
            eventLoader.start();
        }
    }

    @Override
    public void reload() {
        // Stop the timer
        if(null != eventLoader && this.eventLoader.isRunning()) {
            // The timer is stopped before the base reload runs; refresh starts it again.
            eventLoader.stop();
        }

        super.reload();
    }

    @Override
    public void clearState() {
    }

    @Override
    public void setTitleView(TextView txvTitle) {
    }

    @Override
    public void setBottomBar(LinearLayout lytBottomBar) {
    }

    @Override
    public String getRecordType() {
        return ActivityLauncher.POLNAV_MAP_CLASS_NAME;
    }


    @Override
    public void setToolBar(ToolBar toolbar) {
        // Without an inflater the toolbar is left unchanged and toolbarStateView stays null, so
        // ticks never reload the list.
        LayoutInflater inflater = (LayoutInflater) adapter.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (null != inflater) {
            View toolbarViewContainer = inflater.inflate(R.layout.event_list_toolbar, null);
            this.toolbarStateView = toolbarViewContainer.findViewById(R.id.event_list_toolbar_state);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            toolbar.addView(toolbarViewContainer, layoutParams);

            toolbar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void selectItem(int position) {
    }

    @Override
    public void setFooter(LinearLayout lytFooter) {
    }

    @Override
    public int getItemViewType(int position) {
        // Every row uses the same view type, 13.
        return 13;
    }

    @Override
    public void bindItemView(View view, int position) {
        EventListItemView eventItemView = (EventListItemView) view;

        // A NullPointerException, such as from a missing coordinate or lookup result, is printed.
        // The row keeps whatever fields were set before it.
        try {
            // Lookup event type by code
            EventManager eventManager = EventManager.INSTANCE;
            // The same label also serves as the key for the type icon lookup further down.
            String eventTypeLabel = eventManager.getEventTypeLabel(this.eventList.get(position).getType());
            eventItemView.setTitleLabelText(eventTypeLabel);

            // Look up city and street at the event location
            String city = appContext.getDbFinder().GetLocCity(this.eventList.get(position).getCoordinate().getRow(), this.eventList.get(position).getCoordinate().getColumn()).getString();
            eventItemView.setCityLabelText(city);
            String street = SdkUtil.translateRoadName(appContext.getDbFinder().GetLocStreetName(this.eventList.get(position).getCoordinate().getRow(), this.eventList.get(position).getCoordinate().getColumn()).getString());
            eventItemView.setStreetLabelText(street);

            // Get current car position to calculate the distance and direction to the reported event
            IntPointer carPosX = new IntPointer();
            IntPointer carPosY = new IntPointer();
            // The car position is written into the two pointers, then used for both distance and
            // direction.
            appContext.getNaviEngine().GetCurrentCarPos(carPosX, carPosY);

            float distance = appContext.getNaviEngine().CalcDistance(carPosX.get(), carPosY.get(), this.eventList.get(position).getCoordinate().getRow(), this.eventList.get(position).getCoordinate().getColumn());
            String formattedDistance = appContext.formatDistance(distance);
            eventItemView.setDistanceLabelText(formattedDistance);

            eventItemView.setTypeIcon(eventManager.getEventIconRes(eventTypeLabel));
            // Builds a drawable name of the form list_vehicle_<azimuth>_selector. Locale.US keeps
            // the lowercasing independent of the device language.
            eventItemView.setDirectionIcon("list_vehicle_" +
                    appContext.getAzimuthWithOffset(appContext.getConfigManager().GetCarOrientation(), carPosX.get(), carPosY.get(),
                            this.eventList.get(position).getCoordinate().getRow(), this.eventList.get(position).getCoordinate().getColumn()).toLowerCase(Locale.US) + "_selector");

            eventItemView.setDescription(this.eventList.get(position).getDescription());
            eventItemView.setTime(this.eventList.get(position).getUpdateTime());
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public int handleItemClick(View parentView, View view, int position, Bundle bundle) {
        // Clears the bundle first, so no earlier keys travel with the event. The coordinate's row
        // goes under lngOfSelectedItem and its column under latOfSelectedItem, and the method
        // returns 1.
        bundle.clear();
        bundle.putString("map_action_bar_title", "Event POI");
        bundle.putBoolean("event_poi_selected", true);
        bundle.putInt("lngOfSelectedItem", this.eventList.get(position).getCoordinate().getRow());
        bundle.putInt("latOfSelectedItem", this.eventList.get(position).getCoordinate().getColumn());
        bundle.putInt("event_poi_type", this.eventList.get(position).getType());
        bundle.putString("event_poi_desc", this.eventList.get(position).getDescription());
        bundle.putString("event_poi_time", this.eventList.get(position).getUpdateTime());
        bundle.putBoolean("is_event_source_usr", false);
        return 1;
    }
}
