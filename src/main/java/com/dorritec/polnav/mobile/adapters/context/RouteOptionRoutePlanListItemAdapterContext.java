/*
 * Lists route plan strategies for the route options screen to pick from, one row per plan method,
 * with a check mark on the selected one. The first selection comes from the "route_method"
 * argument and falls back to the stored "route_plan_style" config. Clicking a row, or the list
 * asking for more rows, finishes the activity with RESULT_OK and the chosen method under
 * "selected_route_plan".
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.purchase.MapInfoItem;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.util.ArrayList;

public class RouteOptionRoutePlanListItemAdapterContext extends BaseListItemAdapterContext{
	/**
	 * Stays 0 until onCreateView reads the argument.
	 */
	private int selectedRouteMethod = 0;
	private final ArrayList<RoutePlan> routePlans = new ArrayList<RoutePlan>();
	
	private class RoutePlan {
		private final int routeMethod;
		
		public RoutePlan(final int routeMethod){
			this.routeMethod = routeMethod;
		}

		public int getRouteMethod() {
			return this.routeMethod;
		}
	}

	@Override
	public void onCreateView() {
		final Bundle args = this.getArguments();
		
		// The fallback is parsed even when "route_method" is present, so the stored config value
		// must always be a valid int.
		this.selectedRouteMethod = args.getInt("route_method", 
				Integer.parseInt(this.appContext.getConfigValueByMode(this.appContext.findConfig("route_plan_style"))));

		this.loadRoutePlans();
	}

	private void loadRoutePlans() {
		// Methods 3 and 4 are listed only when this purchase entry is a MapInfoItem that reports
		// isDownloadable; otherwise the list holds three plans, 7, 1 and 0, in that order.
		final PurchaseInfo purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm");
		final boolean supportsMultiPlan = (purchaseInfo instanceof MapInfoItem) && 
				((MapInfoItem) purchaseInfo).isDownloadable();
		
		this.routePlans.add(new RoutePlan(7));
		this.routePlans.add(new RoutePlan(1));
		this.routePlans.add(new RoutePlan(0));
		
		if (supportsMultiPlan){
			this.routePlans.add(new RoutePlan(3));
			this.routePlans.add(new RoutePlan(4));
		}
	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {}

	@Override
	public void setActionButton(Button actionButton) {}

	@Override
	public void setBottomBar(LinearLayout bottonBar) {}

	@Override
	public void setListLayout(LinearLayout resultLayout) {}

	@Override
	public void setFooter(LinearLayout footer) {}

	@Override
	public int getCount2() {
		return this.routePlans.size();
	}

	@Override
	public int getItemViewType(int position) {
		return 2;
	}

	@Override
	public void setImageView(ImageView poiLowerBarLayout) {}

	@Override
	public void setScrollView(HorizontalScrollView scrollView) {}

	@Override
	public void setTitleView(TextView titleView) {}

	/**
	 * Always reports RESULT_OK; the receiving screen reads the extra with its own current value as
	 * the default.
	 */
	private void finishWithResult() {
		final Intent intent = new Intent();
		
		intent.putExtra("selected_route_plan", this.selectedRouteMethod);
		
		final Activity activity = this.adapter.getActivity();
		activity.setResult(Activity.RESULT_OK, intent);
		activity.finish();
	}

	@Override
	public void selectItem(int position) {}

	@Override
	public void bindItemView(View view, int position) {
		final TextTextItemView item = (TextTextItemView) view;
		final int method = this.routePlans.get(position).getRouteMethod();
		
		item.setTextLabelString(this.appContext.getRouteStrategyName(method));
		
		// One row is checked when the selection is in the list; a selection such as 3 on a device
		// without the extra plans checks no row.
		if (this.selectedRouteMethod==method){
			final ResourceHelper resourceHelper = ResourceHelper.getInstance();
			item.setAccessoryTextLabelImage(resourceHelper.getDrawable(R.drawable.list_item_check_selector));
		} else {
			item.setAccessoryTextLabelImage(null);
		}
	}

	@Override
	public int handleItemClick(View itemView, View parentView,
			int position, Bundle config) {
		this.selectedRouteMethod = this.routePlans.get(position).getRouteMethod();
		this.finishWithResult();
		return 0;
	}

	/**
	 * Closes the screen and returns false, so the current selection, possibly unchanged, becomes
	 * the result.
	 */
	@Override
	public boolean hasMore() {
		this.finishWithResult();
		return false;
	}

}
