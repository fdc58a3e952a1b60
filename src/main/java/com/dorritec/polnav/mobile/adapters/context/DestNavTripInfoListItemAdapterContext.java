/*
 * Binds the rows of a navigation trip-info list, one per itinerary point, in which the last row is
 * the destination and the others are waypoints. Each row shows the name and address from the
 * itinerary list that refresh loads. It then shows either an arrived text or the remaining
 * distance and time, which the route planner writes into four shared native wide-char buffers. The
 * expected order of calls is refresh, then getCount2, then bindItemView for each row.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.os.Bundle;
import android.view.View;

import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.views.ListItemView;

import java.util.ArrayList;
import java.util.List;

public class DestNavTripInfoListItemAdapterContext extends MapNaviTripInfoListItemAdapterContext {
	/**
	 * Waypoint icons append the row's 1-based number to this prefix, e.g. the second row uses
	 * "iti_waypoint2".
	 */
	private final String waypointImage = "iti_waypoint";
	private final String destinationImage = "iti_destination";

	/**
	 * Indexed by row position in bindItemView, so it must hold at least as many items as getCount2
	 * reports.
	 */
	List<RouteItem> itineraries = new ArrayList<RouteItem>();

	ItineraryManager manager = ItineraryManager.getInstance();

	private int visitedCount = 0;
	private boolean itemClickable;
	// Filled by GetTripInfo2 for each row, as the turn buffers of the turn list.
	private final WCharPointer remainDistance = new WCharPointer(24);
	private final WCharPointer remainDistanceUnit = new WCharPointer(24);
	private final WCharPointer remainTime = new WCharPointer(24);
	private final WCharPointer remainTimeUnit = new WCharPointer(24);

	/**
	 * Recounts the visited itinerary points into visitedCount and returns the total itinerary
	 * count, so visitedCount is current only after getCount2 has run.
	 */
	private int refreshVisitedCount() {
		visitedCount = 0;
		int nCount = appContext.getNaviEngine().GetRoutePlanner().GetItineraryCount();
		for (int index = 0; index < nCount; index++) {
			if (appContext.getNaviEngine().GetRoutePlanner()
					.IsItineraryVisited(index))
				visitedCount++;
		}
		// Returns the total itinerary count, read again from the planner, and not the number of
		// visited points.
		return appContext.getNaviEngine().GetRoutePlanner().GetItineraryCount();
	}

	/**
	 * Visited points show the arrived text and clear the first detail label; other points show the
	 * remaining values that GetTripInfo2 filled in bindItemView.
	 */
	private void bindArrivalState(ListItemView itemView, int index) {
		if (appContext.getNaviEngine().GetRoutePlanner().IsItineraryVisited(index)) {
			itemView.setAccessoryDetailTextLabel_1String(null);
			itemView.setAccessoryDetailTextLabelString(adapter
					.getContext().getResources()
					.getString(R.string.dest_arrived));
		} else {
			itemView.setAccessoryDetailTextLabel_1String(remainDistance
					.getString()
					+ remainDistanceUnit.getString());
			itemView.setAccessoryDetailTextLabelString(remainTime.getString() + remainTimeUnit.getString());
		}
	}

	@Override
	public int handleItemClick(View selectedView, View view, int position,
			Bundle extra) {
		return 0;
	}

	@Override
	public void bindItemView(View view, int position) {
		ListItemView itemView = (ListItemView) view;
		// Row taps do nothing either way, since handleItemClick only returns 0.
		itemView.setClickable(itemClickable);

		
		int pos = itemView.getPosition();
		// A 1-based row number, used both for the waypoint icon suffix and for comparing against
		// the count of points already passed.
		int realPos = pos + 1;
		// Points already passed are the total minus the remaining count, e.g. 4 total with 2
		// remaining gives 2.
		int nCurrentVistedIndex = appContext.getRoutePlanner().GetItineraryCount() - appContext.getRoutePlanner().GetRemainingTripCount();
		// 扣除已访问的行程点，得到行程信息索引
		if (appContext.getNaviEngine().IsSimulate() && nCurrentVistedIndex > 0)
			pos = pos - nCurrentVistedIndex - visitedCount;
		else
			pos = pos - visitedCount;
		// This fills the four buffers that bindArrivalState reads later in this same call, so it
		// must run before those labels are set.
		appContext.getNaviEngine().GetRoutePlanner().GetTripInfo2(pos, remainDistance, remainDistanceUnit, remainTime, remainTimeUnit);
		
		// 设置图标
		if (itemView.getPosition() == (getCount2() - 1)) {
			itemView.setTextLogoImageName(destinationImage);
		} else {
			itemView.setTextLogoImageName(waypointImage + realPos);
		}
		itemView.setTextLabelString(itineraries.get(itemView.getPosition())
				.getName());
		itemView.setDetailTextLabelString(itineraries.get(
				itemView.getPosition()).getAddress());
		
		
		// 设置到达状态或行程信息
		if (appContext.getNaviEngine().IsSimulate() && nCurrentVistedIndex > 0) {
			// While simulating, every row up to the passed count shows arrived without asking the
			// planner, e.g. with 2 passed, rows 1 and 2.
			if (realPos <= nCurrentVistedIndex) {
				itemView.setAccessoryDetailTextLabel_1String(null);
				itemView.setAccessoryDetailTextLabelString(adapter
						.getContext().getResources()
						.getString(R.string.dest_arrived));
			} else {
				bindArrivalState(itemView, itemView.getPosition());
			}
		} else {
			bindArrivalState(itemView, itemView.getPosition());
		}
	}

	
	@Override
	public void refresh() {
		// Replaces the whole row list with the current search results.
		itineraries = manager.searchItinerary(true).getItems();
	}

	@Override
	public int getCount2() {
		return refreshVisitedCount();
	}


}
