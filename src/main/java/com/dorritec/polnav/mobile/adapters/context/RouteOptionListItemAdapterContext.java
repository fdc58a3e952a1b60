/*
 * Backs the route options list: a route-plan-style row plus four avoid-toggle rows, each tied to a
 * config entry with its loaded value and its edited value. Switch clicks and the result from the
 * style picker update the edited values, and updateApplyState enables Apply only while some value
 * differs from what was loaded. Apply writes every row back to its config, then either
 * recalculates the existing route on a private HandlerThread or opens the route functions screen.
 * refresh registers a progress dialog and a weak-referencing handler with the DialogManager
 * singleton, reload removes that registration, and clearState stops the thread; setToolBar must
 * run before refresh, since both use the tool bar.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.views.BaseItemView;
import com.dorritec.polnav.mobile.views.SwitchItemView;
import com.dorritec.polnav.mobile.views.TextTextItemView;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import toolbar.ToolBarAction;

public class RouteOptionListItemAdapterContext extends BaseListItemAdapterContext{
	private Activity activity;
	private ToolBar toolBar = null;
	private ApplyAction applyAction;
	private Dialog dialog = null;
	/**
	 * Created once in configureDialogManager and kept, so repeated refreshes reuse the same
	 * handler and dialog.
	 */
	private Handler dialogHandler = null;
	/**
	 * Background thread started in onCreateView; its looper drives handler, which calculateRoute
	 * passes to startRoute, and clearState quits it.
	 */
	private HandlerThread handlerThread;
	private Handler handler;
	
	protected RouteOptionItem routePlanStyleItem = null;
	/**
	 * When true, getCount2 reports one row; it is recomputed from the style value at load and
	 * after each pick from the style picker.
	 */
	protected boolean usesCustomRoutePlan = false;
	/**
	 * The style item must stay at index 0: when only one row is reported, position 0 is the only
	 * row bound or clicked.
	 */
	protected final ArrayList<RouteOptionItem> optionItems = new ArrayList<RouteOptionItem>();

	/**
	 * One list row tied to a config key: originalValue is the value read at construction, and
	 * currentValue is the edited value that saveValue writes back.
	 */
	protected class RouteOptionItem{
		public String title = null;
		public String key = null;
		public final int titleResId;
		public final int viewType;
		public String originalValue = null;
		public String currentValue = null;
		
		/**
		 * Needs the outer activity already set, which is why onCreateView assigns it before
		 * initOptionItems; the starting value comes from getConfigValueByMode for the key's
		 * config.
		 */
		public RouteOptionItem(final int titleId, final int type, final String key){
			this.titleResId = titleId;
			this.title = RouteOptionListItemAdapterContext.this.activity.getResources().getString(titleId);
			this.viewType = type;
			this.key = key;
			
			final Config config = RouteOptionListItemAdapterContext.this.appContext.findConfig(key);
			this.originalValue = RouteOptionListItemAdapterContext.this.appContext.getConfigValueByMode(config);
			this.currentValue = this.originalValue;
		}
		
		/**
		 * A null on either side counts as unchanged, so a row whose config yields null never
		 * enables Apply; original "0" with current "1" gives true, and "1" with "1" gives false.
		 */
		public boolean isChanged(){
			if (this.originalValue!=null && this.currentValue!=null){
				return !this.originalValue.equals(this.currentValue);
			}
			return false;
		}
		
		/**
		 * Writes the edited value even when it equals the loaded one, and marks the config with
		 * dirty state 3.
		 */
		public void saveValue() {
			final Config config = RouteOptionListItemAdapterContext.this.appContext.findConfig(this.key);
			config.setValue(this.currentValue);
			config.setDirtyState(3);
		}
	}
	
	
	private void initOptionItems() {
		// The style row is added first on purpose; see optionItems.
		this.routePlanStyleItem = new RouteOptionItem(R.string.route_plan_style, 2, "route_plan_style");
		this.optionItems.add(this.routePlanStyleItem);
		this.optionItems.add(new RouteOptionItem(R.string.avoid_trail, 1, "avoid_trail"));
		this.optionItems.add(new RouteOptionItem(R.string.avoid_waterway, 1, "avoid_waterway"));
		this.optionItems.add(new RouteOptionItem(R.string.avoid_toll_station, 1, "avoid_toll_station"));
		this.optionItems.add(new RouteOptionItem(R.string.avoid_highway, 1, "avoid_highway"));

		// with route plan style 7 only the style item is listed
		this.usesCustomRoutePlan = String.valueOf(7).equals(this.routePlanStyleItem.currentValue);
	}

	@Override
	public void onCreateView() {
		super.onCreateView();
		// activity must be set before initOptionItems, because each RouteOptionItem reads its
		// title through it.
		this.activity = this.adapter.getActivity();
		
		this.initOptionItems();
		
		// The thread is started before its looper is taken, because an unstarted HandlerThread has
		// no looper to give.
		this.handlerThread = new HandlerThread("Handler msg");
		this.handlerThread.start();
		
		this.handler = new Handler(this.handlerThread.getLooper());
	}
	

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {}

	@Override
	public void setActionButton(Button actionButton) {}
	
	@Override
	public void setToolBar(ToolBar toolBar) {
		// Adds Cancel and then Apply, and sets Apply's enabled state at once, so it starts
		// disabled when nothing differs.
		toolBar.setVisibility(View.VISIBLE);
		this.toolBar = toolBar;
		
		this.applyAction = new ApplyAction();
		this.toolBar.addAction(new Cancel());
		this.toolBar.addAction(this.applyAction);
		this.updateApplyState();
	}

	@Override
	public void setBottomBar(LinearLayout bottonBar) {}

	@Override
	public void setListLayout(LinearLayout resultLayout) {}

	@Override
	public String getRecordType() {
		return ActivityLauncher.LIST_ITEM_CLASS_NAME;
	}

	@Override
	public void setFooter(LinearLayout footer) {}

	@Override
	public int getCount2() {
		return this.usesCustomRoutePlan ? 1 : this.optionItems.size();
	}

	@Override
	public int getItemViewType(final int position) {
		// Position indexes optionItems directly; bindItemView binds type 1 rows as SwitchItemView
		// and type 2 rows as TextTextItemView.
		int result = this.optionItems.get(position).viewType;
		return result;
	}

	@Override
	public void setImageView(ImageView poiLowerBarLayout) {}

	@Override
	public void setScrollView(HorizontalScrollView scrollView) {}

	@Override
	public void setTitleView(TextView titleView) {}

	@Override
	public void selectItem(final int position) {}

	@Override
	public void bindItemView(final View view,final int position) {
		final BaseItemView item = (BaseItemView) view;
		
		final RouteOptionItem optionItem = this.optionItems.get(position);
		
		final String title = optionItem.title;
		final int viewType = optionItem.viewType;
		final String value = optionItem.currentValue;
		
		// Each case casts without checking, so the view's class must match the item's viewType.
		switch(viewType){
		case 1:
		{
			final SwitchItemView switchItem = (SwitchItemView)item;
			
			switchItem.clearPadding();
			switchItem.setPadding(12, 0, 0, 0);
			switchItem.setTextLabelString(title);
			switchItem.setAccessorySwitchOnOrOff(value);
		}
		break;
		
		case 2:
		{
			final TextTextItemView textItem = (TextTextItemView)item;
			
			textItem.setTextPadding(12, 0, 0, 0);
			textItem.setAccessoryTextLabelImage(R.drawable.list_item_indicator_selector);
			textItem.setTextLabelString(title);
			
			// Shows the strategy name for the numeric style value, so the stored value must parse
			// as an int.
			textItem.setAccessoryTextLabelString(this.appContext.getRouteStrategyName(Integer.parseInt(optionItem.currentValue)));
		}
		break;
		
		default:
			break;
		}
		
	}

	@Override
	public int handleItemClick(final View itemView,final View parentView,final int position,final Bundle config) {
		final RouteOptionItem optionItem = this.optionItems.get(position);

		// Identity comparison: only the single style item opens the picker, and every other row is
		// treated as a switch.
		if (optionItem == this.routePlanStyleItem){
			this.openRoutePlanStyle();
		} else{
			// The switch view reports its new state under "switch_is_checked"; a missing entry
			// leaves the value as it was, but Apply is still re-evaluated.
			final String item2 = config.getString("switch_is_checked");
			
			if (item2!=null){
				optionItem.currentValue = item2;
			}
			this.updateApplyState();
		}
		
		return 0;
	}
	
	/**
	 * Stops at the first changed row; it needs toolBar and applyAction from setToolBar, so it must
	 * not run before that.
	 */
	protected void updateApplyState() {
		boolean changed = false;
		for (RouteOptionItem optionItem : this.optionItems){
			if (optionItem.isChanged()){
				changed = true;
				break;
			}
		}
		
		this.toolBar.setActionEnabled(this.applyAction, changed);
	}
	
	@Override
	public void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
		switch (requestCode){
		// On success the home screen is opened through openNavigation.
		case 1006:
			if (resultCode==Activity.RESULT_OK){
				this.openNavigation();
			}
			break;
			
		// Result of the picker launched by openRoutePlanStyle with this request code; if the extra
		// is missing the current value is kept, so current "1" with no extra stays "1".
		case 1007:
			if (resultCode==Activity.RESULT_OK && data!=null){
				final String defaultMethod = this.routePlanStyleItem.currentValue;
				final int selectedValue = data.getIntExtra("selected_route_plan", Integer.parseInt(defaultMethod));
				this.routePlanStyleItem.currentValue = String.valueOf(selectedValue);
				
				// Recomputed because the row count depends on it; notifyDataSetChanged then makes
				// the list query getCount2 again.
				this.usesCustomRoutePlan = String.valueOf(7).equals(this.routePlanStyleItem.currentValue);
				
				this.adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	/**
	 * Passes the current style as "route_method" so the picker can mark it, and names the list
	 * context for the launched screen.
	 */
	protected void openRoutePlanStyle() {
		final Activity activity = this.adapter.getActivity();
		final Bundle bundles = new Bundle();
		
		bundles.putInt("TopActionBarId", R.string.route_plan_style);
		bundles.putString("list_item_adapter_context_name", ListItemAdapterContext.routeOptionRoutePlanContextName);
		
		final RouteOptionItem optionItem = this.routePlanStyleItem;
		bundles.putInt("route_method", Integer.parseInt(optionItem.currentValue));
		
		ActivityLauncher.getInstance().startActivityByClassName(activity, bundles,
				1007, ActivityLauncher.LIST_ITEM_CLASS_NAME);
	}

	/** Confirming the screen does what Apply does. */
	public boolean onConfirm() {
		this.applyAction.performAction(null);
		return true;
	}

	protected void openNavigation() {
		ActivityLauncher.getInstance().startHomeActivity(this.adapter.getActivity());
	}
	
	protected void closeActivity(){
		this.adapter.getActivity().finish();
	}
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that builds it, here
	 * the caller of configureDialogManager; the weak reference means a message for a collected
	 * activity is dropped.
	 */
	private static class DialogHandler extends Handler{
		private final WeakReference<Activity> activityRef;
		
		public DialogHandler(final Activity activity){
			super();
			this.activityRef = new WeakReference<Activity>(activity);
		}

		@Override
		public void handleMessage(final Message msg) {
			final Activity activity = this.activityRef.get();
			
			if (activity==null)
				return;
			
			switch (msg.what){
			// Message type 1 carries the progress dialog in obj and the progress in arg1: 0 shows
			// the dialog, a value above getMaxProgress dismisses it, and anything in between only
			// updates it; with a maximum of 100, arg1 101 closes it.
			case 1:
				final DialogHelper.ProgressDialog2 dialog = (DialogHelper.ProgressDialog2) msg.obj;
				
				dialog.setProgress(msg.arg1);
				
				if (msg.arg1==0){
					DialogHelper.showDialog(activity, dialog);
				} else if (msg.arg1 > dialog.getMaxProgress()) {
					DialogHelper.dismissDialog(activity, dialog);
				}
				break;
			}
		}
	}
	
	@Override
	public void refresh(){
		// Registers the dialog again on every refresh, so the DialogManager points at this screen
		// whenever it is refreshed.
		super.refresh();
		
		this.updateApplyState();
		
		this.configureDialogManager();
	}

	/**
	 * The dialog is registered under id 1, the same id that onResult in calculateRoute reads back
	 * to dismiss it on failure.
	 */
	private void configureDialogManager(){
		if (this.dialog==null)
			this.dialog = DialogHelper.createProgressDialog(this.adapter.getActivity(), R.string.routing);
		if (this.dialogHandler==null)
			this.dialogHandler = new DialogHandler(this.adapter.getActivity());
		
		DialogManager manager = DialogManager.getInstance();
		manager.setHandler(this.dialogHandler);
		manager.setAlertDialog(1, this.dialog);
		
		this.appContext.set_dialog_manager(null, manager);
	}
	
	
	@Override
	public void reload(){
		super.reload();
		
		// Undoes the registration that refresh makes in configureDialogManager.
		this.appContext.set_dialog_manager(null, null);
	}
	
	@Override
	public void clearState(){
		// Null if onCreateView never ran.
		if (this.handlerThread!=null){
			this.handlerThread.quit();
		}
		
		super.clearState();
	}

	/**
	 * Closes the screen without saving, so edited values are dropped.
	 */
	private class Cancel extends ToolBarAction {
		@Override
		public String getText() {
			return RouteOptionListItemAdapterContext.this.activity.getResources().getString(R.string.cancel);
		}

		@Override
		public void performAction(View view) {
			RouteOptionListItemAdapterContext.this.closeActivity();
		}

		@Override
		public int getDrawable() {
			return 0;
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}
	};

	private class ApplyAction extends ToolBarAction {
		@Override
		public String getText() {
			return RouteOptionListItemAdapterContext.this.activity.getResources().getString(R.string.apply);
		}
		
		/**
		 * Saves every row, changed or not, and then refreshes the "Configuration" config set.
		 */
		private void saveAndApply(){
			for (RouteOptionItem optionItem : optionItems){
				optionItem.saveValue();
			}
			
			ConfigManager.getInstance().getConfigs("Configuration").refresh();
		}
		
		private void calculateRoute(){
			// The route flow is started with the background handler created in onCreateView.
			MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
				@Override
				public void onStart(){
				}
				
				@Override
				public void onCancel() {
				}

				@Override
				public void onError(int errorFlag) {
				}

				@Override
				public void onResult(final boolean result, final int resultFlag) {
					// On failure the planner is reset and progress dialog 1 is dismissed; the
					// cannot-route dialog appears only when the calculation was not interrupted.
					if (!result) {
						appContext.getRoutePlanner().Reset();
						
						DialogHelper.dismissDialog(RouteOptionListItemAdapterContext.this.adapter.getActivity(), 
								DialogManager.getInstance().getAlertDialog(1));

						if (!appContext.getRoutePlanner().IsInterruptRouteCalculate())
							ApplyAction.this.showCannotRouteDialog();
					}
				}

				@Override
				public void onFinish2() {
				}

				@Override
				public void onComplete(final boolean completed) {
					// Marked as updated whether or not the calculation completed.
					appContext.getCommonConfigures().setRouteUpdated(true);
					
					if (completed){
						final Activity activity = RouteOptionListItemAdapterContext.this.adapter.getActivity();
						activity.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								final MultiRouteManager routeManager = MultiRouteManager.getInstance();
								final boolean consumed = routeManager.showMultiRouteIfNeeded(activity);
								
								// If the multi-route view takes over, navigation is not opened;
								// otherwise the home screen is opened.
								if (!consumed){
									RouteOptionListItemAdapterContext.this.openNavigation();
								}
							}
						});
					}
				}
				
			}, RouteOptionListItemAdapterContext.this.adapter.getActivity(), RouteOptionListItemAdapterContext.this.handler);

		}
		
		private void showCannotRouteDialog(){
			// The dialog's single button leads home through openNavigation.
			DialogHelper.showOneButtonDialogWithListener(RouteOptionListItemAdapterContext.this.adapter.getActivity(), 
					R.string.itinerary_can_not_route, R.string.dilog_can_not_route_btw_destinations, 
					new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							RouteOptionListItemAdapterContext.this.openNavigation();
						}
					});
		}

		@Override
		public void performAction(View view) {
			// Values are saved before the branch, so both paths see the new options.
			this.saveAndApply();
			
			if (RouteOptionListItemAdapterContext.this.appContext.getRoutePlanner().HasRoute())
				this.calculateRoute();
			else
				RouteOptionListItemAdapterContext.this.openRouteFunctions();
		}

		@Override
		public int getDrawable() {
			return 0;
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}
	};

	protected void openRouteFunctions(){
		final ActivityLauncher launcher = ActivityLauncher.getInstance();
		final Bundle bundle1 = new Bundle();
		
		bundle1.putInt("TopActionBarId", R.string.map_route_functions);
		
		// FLAG_ACTIVITY_CLEAR_TOP brings an existing route functions screen forward and closes the
		// screens above it.
		launcher.startActivityWithBundleAndFlags(this.adapter.getActivity(), bundle1, ActivityLauncher.ROUTE_FUNCTION_CLASS_NAME, 
				Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}
}
