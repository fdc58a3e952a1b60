/*
 * Serves as the common base for the app's activities: it wraps each subclass layout in a shared
 * frame with a top action bar, back and home buttons and an optional overflow quick-action menu,
 * and it runs shared lifecycle work. onCreate must run first, because it sets up the navigation
 * engine reference, the QuickAction, a background handler thread and the brightness observer that
 * setContentView, onResume and the route flow depend on. onResume registers the itinerary-sharing
 * and license callbacks and the brightness observer, and onPause unregisters the observer. Result
 * code 1001 is passed back through each finishing activity until the task root restarts the
 * application. A country picker groups the engine's countries so that all China regions share one
 * menu entry and all USA regions share another.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.flurry.android.FlurryAgent;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.BrightnessObserver;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.RouteItem;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.DialogManager;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItinerarySharingManager;
import com.dorritec.polnav.mobile.manager.MultiRouteManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.LogTagStack;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

import toolbar.ToolBarAction;

import java.util.ArrayList;

/**
 * Subclasses get the wrapped layout only through setContentView while basicLayoutEnabled is true.
 * As the ActionBar.HomeActionListener, this class answers the bar's go-home request in
 * onHomeAction.
 */
public abstract class BasicActivity extends AppCompatActivity implements
		ActionBar.HomeActionListener {

	/**
	 * Uses the runtime class, so each subclass logs under its own simple name rather than
	 * BasicActivity.
	 */
	protected final String logTag = getClass().getSimpleName();

	/**
	 * Runs on handlerThread, which is started in onCreate and quit in onDestroy; it is the handler
	 * passed to MultiRouteManager.startRoute in checkRouteAndRoute.
	 */
	private Handler workHandler;
	/**
	 * Bound to the main looper and given to the brightness observer, so the observer's change
	 * callbacks are delivered on the main thread.
	 */
	private Handler mainHandler;
	private HandlerThread handlerThread;
	/**
	 * Registered for SCREEN_BRIGHTNESS in onResume and unregistered in onPause, so it only listens
	 * while the activity is in front.
	 */
	private BrightnessObserver brightnessObserver;

	/**
	 * Wall-clock milliseconds of the last touch. dispatchTouchEvent refreshes it on every event
	 * and onResume resets it, so idle time counts from whichever of the two happened later.
	 */
	private long lastTouchTime;
	protected PolnavAndroidApplication navEngine = null;
	protected MobileApplication application = null;
	protected final ActivityLauncher navigator = ActivityLauncher.getInstance();
	/**
	 * A subclass sets this to false before calling setContentView to install its layout directly.
	 * Then no frame and no action bar are created, and actionBar stays null unless the subclass
	 * calls setActionBar, which is what hasActionBar reports.
	 */
	protected boolean basicLayoutEnabled = true;
	/**
	 * Created in onCreate. Subclasses add items to it in onSetupQuickActions, and it is opened
	 * from the overflow button that setupQuickAction adds.
	 */
	protected QuickAction quickActionBar = null;
	private ToolBarAction quickActionItem = null;
	protected ActionBar actionBar = null;

	/**
	 * One params object shared by both setContentView overloads; it makes the subclass content
	 * fill the frame's content area.
	 */
	private final LinearLayout.LayoutParams contentLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.MATCH_PARENT,
			LinearLayout.LayoutParams.MATCH_PARENT);

	/**
	 * Filled by setupCountryQuickAction. countryNames holds one key per menu entry, with every
	 * China region merged into "china" and every USA region into "usa". countryIndexes holds, at
	 * the same position, the engine index of the first country in that entry. chinaCountryNames
	 * and usCountryNames keep the engine names of each grouped region.
	 */
	protected final ArrayList<String> countryNames = new ArrayList<>();
	private final ArrayList<Integer> countryIndexes = new ArrayList<>();
	protected final ArrayList<String> chinaCountryNames = new ArrayList<>();
	private final ArrayList<String> usCountryNames = new ArrayList<>();

	/**
	 * Back button for the bar; it routes through goBack, so a subclass that overrides goBack or
	 * onBackPressed changes what it does.
	 */
	private final ActionBar.Action backAction = new ActionBar.Action() {
		@Override
		public void performAction(View view) {
			goBack();
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_back_selector;
		}
	};

	/**
	 * Installed on the bar only when isHomeButtonEnabled answers true.
	 */
	private final ActionBar.Action homeAction = new ActionBar.Action() {
		@Override
		public void performAction(View view) {
			goHome();
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			return R.drawable.actionbar_home_selector;
		}
	};

	/**
	 * Hides the whole bar container if the current layout has one; a missing view is ignored.
	 */
	private void hideActionBarLayout() {
		View actionBarLayout = findViewById(R.id.basic_activity_actionbar_layout);
		if (actionBarLayout != null) {
			actionBarLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Needs the basic_activity frame to be installed already, so it runs from setContentView after
	 * super.setContentView. onSetupQuickActions must fill quickActionBar before setupQuickAction
	 * counts its items, which is why the two calls come in this order.
	 */
	private void setupActionBar() {
		actionBar = (ActionBar) findViewById(R.id.basic_activity_actionbar);
		actionBar.setBackAction(backAction);
		if (isHomeButtonEnabled()) {
			actionBar.setHomeAction(homeAction);
		}
		// The bar's go-home request lands in onHomeAction through this listener.
		actionBar.setGoHomeAction(this);
		setActionBar(actionBar);
		onSetupQuickActions(quickActionBar);
		setupQuickAction();
	}

	private final DialogInterface.OnClickListener dialogClickListener = (dialog, which) -> onPurchaseDialogClick(dialog, which);

	/**
	 * The positive button opens the user's itinerary list with the itinerary_from_route_function
	 * flag. The negative button only logs, and any other button is ignored.
	 */
	private void onPurchaseDialogClick(DialogInterface dialog, int which) {
		switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				Bundle bundle = new Bundle();
				bundle.putInt("TopActionBarId", R.string.itinerary_mine);
				bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.itineraryContextName);
				bundle.putBoolean("itinerary_from_route_function", true);
				navigator.startActivityForTask(this, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				AppLogger.error2("InitialLog", "negative:onClick: cancel");
				break;
		}
	}

	/**
	 * Registered with ItinerarySharingManager in onResume; each update leads to the
	 * received-itinerary dialog.
	 */
	ItinerarySharingManager.UpdateCallback itineraryListener = () -> onItineraryChanged();

	private void onItineraryReceived() {
		showItineraryReceivedDialog(52);
	}

	/**
	 * runOnUiThread moves the dialog onto the main thread whichever thread the sharing manager
	 * calls from.
	 */
	private void onItineraryChanged() {
		runOnUiThread(() -> onItineraryReceived());
	}


	/**
	 * Pads the root view by the system-bar insets so the content does not sit under the status or
	 * navigation bars. It returns the insets unconsumed so child views still receive them.
	 */
	private static WindowInsetsCompat applyWindowInsets(View target, WindowInsetsCompat insets) {
		Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		target.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
		return insets;
	}

	/**
	 * Reads the display rotation constant and passes it to the engine's config manager. onResume
	 * and onConfigurationChanged call it, so the engine follows every turn of the device.
	 */
	private void updateRotation() {
		WindowManager mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		int currentRotation = mWindowManager.getDefaultDisplay().getRotation();
		navEngine.getConfigManager().SetDeviceRotation(currentRotation);
	}

	/**
	 * Does nothing if the planner already has a route. Otherwise it starts the multi-route flow
	 * with workHandler, and only onResult and onComplete act on the outcome.
	 */
	public void checkRouteAndRoute() {
		if (!navEngine.getRoutePlanner().HasRoute()) {
			final Activity that = this;
			MultiRouteManager.getInstance().startRoute(new MultiRouteManager.RouteFlowCallback() {
				@Override
				public void onStart() {}

				@Override
				public void onCancel() {}

				@Override
				public void onError(int error) {}

				@Override
				public void onResult(boolean success, int scene) {
					// On success, POI display mode 2 turns POIs on and the flagged itinerary is
					// cleared. On failure, alert dialog 1 from DialogManager is dismissed and a
					// cannot-route message is shown.
					if (success) {
						if (2 == navEngine.getCommonConfigures().getPoiDisplayMode()) {
							navEngine.getCommonConfigures().setPoiEnabled(true);
						}

						ItineraryManager.getInstance().clearFlaggedItinerary();
					} else {
						DialogHelper.dismissDialog(that, DialogManager.getInstance().getAlertDialog(1));
						DialogHelper.showOneButtonDialog(that, R.string.message_title, R.string.itinerary_can_not_route);
					}
				}

				@Override
				public void onFinish2() {}

				@Override
				public void onComplete(boolean showMultiRoute) {
					// Speed cameras are enabled on every completion, whether or not the
					// multi-route screen is requested.
					BasicActivity.this.navEngine.getCommonConfigures().setSpeedCamEnabled(true);
					if (showMultiRoute) {
						that.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// When no multi-route screen is shown, the planner skips once for
								// each visible itinerary item. For example, three items with two
								// visible lead to two BypassNext calls. After that the home
								// activity starts, unless this activity is already home.
								if (!MultiRouteManager.getInstance().showMultiRouteIfNeeded(that)) {
									ActivityLauncher navigator = ActivityLauncher.getInstance();
									for (RouteItem routeItem : ItineraryManager.getInstance().getWorkingItinerary().getItems()) {
										if (routeItem.getVisible()) {
											navEngine.getRoutePlanner().BypassNext();
										}
									}
									// Package name plus the local class name gives the fully
									// qualified class name, which is compared with the home class
									// constant.
									if (!ActivityLauncher.HOME_CLASS_NAME.equals(that.getPackageName() + "." + that.getLocalClassName())) {
										navigator.startHomeActivity(that);
									}
								}
							}
						});
					}
				}
			}, this, workHandler);
		}
	}

	/**
	 * The overflow button is added only when the menu has at least two items. With zero or one
	 * item there is no button and quickActionItem stays null.
	 */
	private void setupQuickAction() {
		if (quickActionBar.getActionItemCount() > 1) {
			QuickActionBtnAction quickActionAction = new QuickActionBtnAction(quickActionBar);
			this.quickActionItem = quickActionAction;
			actionBar.addAction(quickActionAction);
		}
	}

	/**
	 * Toolbar button that opens the quick-action menu. It uses the menu's own icon and background
	 * when they are set and falls back when they return -1.
	 */
	private class QuickActionBtnAction extends ToolBarAction {

		private final QuickAction quickAction;

		public QuickActionBtnAction(QuickAction quickAction) {
			this.quickAction = quickAction;
		}

		@Override
		public int getDrawable() {
			if (this.quickAction.getIconResId() != -1) {
				return this.quickAction.getIconResId();
			} else {
				return R.drawable.actionbar_more_selector;
			}
		}

		@Override
		public int getBackgroundResId() {
			if (this.quickAction.getBackgroundResId() != -1) {
				return this.quickAction.getBackgroundResId();
			} else {
				return 0;
			}
		}

		@Override
		public void performAction(View view) {
			// Anchors the popup on the tapped button view.
			this.quickAction.show(view);
		}

		@Override
		public String getText() {
			return "";
		}
	}

	/**
	 * Sets the bar's flag icon and the arrow icon shown next to it.
	 */
	private void setActionBarIcon(int flagResourceId, int arrorResourceId) {
		actionBar.setActionIcon(flagResourceId, arrorResourceId);
	}

	/**
	 * Marks the menu entry at this position as selected; the position is an index into
	 * countryNames.
	 */
	private void selectQuickActionItem(int index) {
		quickActionBar.setSelectedItem(index);
	}

	/**
	 * Returns the grouped region names for the current country: the China list for a China region,
	 * the USA list for a USA region, and null for any other country. The lists are only filled
	 * after setupCountryQuickAction has run.
	 */
	protected ArrayList<String> getCountryNames() {

		int curCountryId = this.navEngine.getDbFinder().GetCountryId();

		if (this.navEngine.getDbFinder().IsCountryChinaAt(curCountryId)) {
			return this.chinaCountryNames;
		} else if (this.navEngine.getDbFinder().IsCountryUSAAt(curCountryId)) {
			return this.usCountryNames;
		}
		return null;
	}

	/**
	 * Picks the first screen in this order: the home screen when FeatureGate is supported, then
	 * the purchased list when force_download_map has a non-blank value, then the purchase shopping
	 * cart when no countries are installed, and otherwise the home screen. prepareLaunch always
	 * runs first.
	 */
	protected void checkLicenseAndStart(Activity activity) {
		MobileApplication application = (MobileApplication) getApplication();
		application.prepareLaunch();
		if (FeatureGate.getInstance().isSupported()) {
			ActivityLauncher.getInstance().startHomeActivity(activity);
			return ;
		}
		Config forceDownloadMapConfig = ConfigManager.getInstance().findConfig("Configuration", "force_download_map");
		if (forceDownloadMapConfig != null) {
			String content = forceDownloadMapConfig.getValue();
			// A missing config, a null value and a value of only whitespace all fall through to
			// the country check.
			if (content != null && !content.trim().isEmpty()) {
				ActivityLauncher navigator = ActivityLauncher.getInstance();
				Bundle bundle = new Bundle();
				bundle.putInt("TopActionBarId", R.string.purchased);
				bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchasedContextName);
				bundle.putString("element_group_name", "Root");
				bundle.putString("element_pair_name", "Purchased");
				bundle.putBoolean("launch_from_loading", true);
				navigator.startActivityForTask(activity, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
				return;
			}
		}

		if (navEngine.hasNoCountries()) {
			ActivityLauncher navigator = ActivityLauncher.getInstance();
			Bundle bundle = new Bundle();
			bundle.putInt("TopActionBarId", R.string.purchase_menu);
			bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
			bundle.putString("element_group_name", "Root");
			bundle.putString("element_pair_name", "Purchase");
			navigator.startActivityForTask(activity, bundle, ActivityLauncher.SHOPPING_CART_CLASS_NAME);
		} else {
			ActivityLauncher.getInstance().startHomeActivity(activity);
		}
	}

	/** Subclasses hide the home button by answering false. */
	public boolean isHomeButtonEnabled() {
		return true;
	}

	public boolean hasActionBar() {
		return actionBar != null;
	}

	/**
	 * Goes through the standard back handling, so the bar's back button acts like the system back
	 * key.
	 */
	public void goBack() {
		onBackPressed();
	}

	public void goHome() {
		navigator.startHomeActivity(this);
	}

	/**
	 * Maps the current engine country to its menu entry and shows that flag. For example, a China
	 * region maps to the "china" entry and looks up the drawable "china_flag_icon". An
	 * out-of-range country id or a name not found in countryNames leaves the icon and the
	 * selection unchanged.
	 */
	protected void updateCountryFlag() {
		int curCountryId = this.navEngine.getDbFinder().GetCountryId();
		String[] countries = this.navEngine.getCountryNames();

		if (curCountryId >= 0 && curCountryId < countries.length) {
			int curResourceIndex = 0;
			String country = "";
			if (this.navEngine.getDbFinder().IsCountryChinaAt(curCountryId)) {
				curResourceIndex = this.countryNames.indexOf("china");
			} else if (this.navEngine.getDbFinder().IsCountryUSAAt(curCountryId)) {
				curResourceIndex = this.countryNames.indexOf("usa");
			} else {
				country = this.navEngine.getCurrentCountryName();
				curResourceIndex = this.countryNames.indexOf(country);
			}

			if (curResourceIndex >= 0 && curResourceIndex < this.countryNames.size()) {
				int resourceId = ResourceHelper.getInstance().getResourceId(this.countryNames.get(curResourceIndex) + "_flag_icon", "drawable");
				updateFlagIcon(this, resourceId, R.drawable.flag_more_icon_selector);
				selectQuickActionItem(curResourceIndex);
			}
		}
	}

	/**
	 * Passes the background resource through to the bar.
	 */
	public void setActionItemBackground(int resourceId) {
		actionBar.setActinItemBackground(resourceId);
	}

	protected void setActionBar(final ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	protected void setTitleResource(int resourceId) {
		actionBar.setTitle(resourceId);
	}

	protected void setTitleText(String title) {
		actionBar.setTitle(title);
	}

	/**
	 * The pair lets other code read or reset the idle clock that dispatchTouchEvent and onResume
	 * keep up to date.
	 */
	public void setLastTouchTime(long lastTouchTime) {
		this.lastTouchTime = lastTouchTime;
	}

	public long getLastTouchTime() {
		return this.lastTouchTime;
	}

	/**
	 * Builds the country menu. For example, engine countries [A, B(China), C(China), D(USA)] give
	 * countryNames [A, china, usa], countryIndexes [0, 1, 3], chinaCountryNames [B, C] and
	 * usCountryNames [D]. Each entry's icon is the drawable named "<key>_flag_icon", and its label
	 * is the localized string for the key.
	 */
	public void setupCountryQuickAction(QuickAction quickAction) {
		String[] countries = this.navEngine.getCountryNames();

		for (int i = 0; i < countries.length; i++) {
			AppLogger.debug2("COUNTRY_FLAG", "countryNames => " + countries[i]);
			if (this.navEngine.getDbFinder().IsCountryChinaAt(i)) {
				AppLogger.debug2("CountryQuickAction", "China " + countries[i]);
				if (!this.countryNames.contains("china")) {
					this.countryNames.add("china");
					this.countryIndexes.add(i);
				}
				this.chinaCountryNames.add(countries[i]);
			} else if (this.navEngine.getDbFinder().IsCountryUSAAt(i)) {
				AppLogger.debug2("CountryQuickAction", "USA " + countries[i]);
				if (!this.countryNames.contains("usa")) {
					this.countryNames.add("usa");
					this.countryIndexes.add(i);
				}
				this.usCountryNames.add(countries[i]);
			} else {
				AppLogger.debug2("CountryQuickAction", "Not China " + countries[i]);
				this.countryNames.add(countries[i]);
				this.countryIndexes.add(i);
			}
		}

		ActionItem[] items = new ActionItem[this.countryNames.size()];
		for (int i = 0; i < this.countryNames.size(); i++) {
			AppLogger.debug2("COUNTRY_FLAG", "COUNTRY[ " + this.countryNames.get(i) + " ]");
			Drawable flagImage = ResourceHelper.getInstance().getDrawableByName(this.countryNames.get(i) + "_flag_icon");
			String countryName = ResourceHelper.getInstance().getLocalizedString(this.countryNames.get(i));
			items[i] = new ActionItem(i, countryName, flagImage, ContextCompat.getDrawable(this, R.drawable.quick_action_item_selector));
		}

		// An engine country id of -1 is treated as the first country, so the lookups below still
		// get a valid index.
		int currentCountryId = this.navEngine.getDbFinder().GetCountryId();
		if (currentCountryId == -1) {
			currentCountryId = 0;
		}

		int currentCountryIndex;
		if (this.navEngine.getDbFinder().IsCountryChinaAt(currentCountryId)) {
			currentCountryIndex = this.countryNames.indexOf("china");
		} else if (this.navEngine.getDbFinder().IsCountryUSAAt(currentCountryId)) {
			currentCountryIndex = this.countryNames.indexOf("usa");
		} else {
			currentCountryIndex = this.countryNames.indexOf(countries[currentCountryId]);
		}
		// The current country's entry is marked selected, and its flag becomes the bar icon with
		// the more-arrow beside it.
		items[currentCountryIndex].setSelected(true);
		quickAction.setIcons(ResourceHelper.getInstance().getResourceId(this.countryNames.get(currentCountryIndex) + "_flag_icon", "drawable"), R.drawable.flag_more_icon_selector);

		for (int i = 0; i < this.countryNames.size(); i++) {
			quickAction.addActionItem(items[i]);
		}

		// A tap maps the menu position back to the engine index through countryIndexes. Choosing
		// the "china" entry in the example above selects engine country 1. The handler then resets
		// the city list, notifies the application, and finally calls the subclass hook.
		quickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
			@Override
			public void onItemClick(QuickAction quickActionMenu, int position, int actionId) {
				String selectedCountryName = BasicActivity.this.countryNames.get(position);
				int flagResourceId = ResourceHelper.getInstance().getResourceId(selectedCountryName + "_flag_icon", "drawable");
				updateFlagIcon(BasicActivity.this, flagResourceId, R.drawable.flag_more_icon_selector);
				int countryIndex = (Integer) BasicActivity.getCountryIndexes(BasicActivity.this).get(position);
				BasicActivity.this.navEngine.selectCountry(countryIndex, true, false);
				BasicActivity.this.navEngine.getDbFinder().City_ResetCityList();
				MobileApplication.getInstance().onCountryChanged();

				BasicActivity.this.onCountrySelected(quickActionMenu, position, actionId);
			}
		});
	}

	/**
	 * Hook called after the engine has switched country; it is empty by default.
	 */
	protected void onCountrySelected(QuickAction quickActionMenu, int position, int actionId) {
	}

	/**
	 * Hook for subclasses to add items to the quick-action menu before setupQuickAction decides
	 * whether to show the overflow button.
	 */
	protected void onSetupQuickActions(QuickAction quickActions) {
	}

	/**
	 * Shows a confirm dialog with fixed text whose buttons are handled by onPurchaseDialogClick.
	 */
	public void showItineraryReceivedDialog(int dialogId) {
		DialogHelper.showConfirmTextDialog(this, "收到轉拋路線", "您要立即前往[我的行程]查看內容嗎？", dialogClickListener);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Records the time before dispatching, so it is updated even for events that a child view
		// consumes.
		this.lastTouchTime = System.currentTimeMillis();
		return super.dispatchTouchEvent(event);
	}

	@Override
	public Resources getResources() {
		Resources res = super.getResources();
		Configuration configuration = new Configuration();
		configuration.setToDefaults();
		res.updateConfiguration(configuration, res.getDisplayMetrics());
		return res;
	}

	@Override
	public boolean onHomeAction() {
		AppLogger.trace2(logTag, "doHomeAction");
		LogTagStack.clearTags();
		if (FeatureGate.getInstance().isSupported()) {
			ItineraryManager.getInstance().setSelectedMode(0);
			return true;
		}
		if (navEngine.hasNoCountries()) {
			DialogHelper.showOneButtonDialog(BasicActivity.this, R.string.map_not_installed_title, R.string.map_not_installed_message);
		} else {
			ItineraryManager.getInstance().setSelectedMode(0);
			return true;
		}
		return false;
	}

	/**
	 * The loading dialog shared by the license callbacks. onBusy creates it once, and the other
	 * callbacks dismiss it; it is never reset to null, so later onBusy calls show the same
	 * instance again.
	 */
	private Dialog dialog = null;

	/**
	 * Static accessors let the anonymous listeners reach the private dialog field.
	 */
	static Dialog getDialog(BasicActivity basicActivity) {
		return basicActivity.dialog;
	}

	static void setDialog(BasicActivity basicActivity, Dialog dialog) {
		basicActivity.dialog = dialog;
	}

	/**
	 * Every callback switches to the UI thread and dismisses the shared loading dialog before
	 * showing its own result. Registered in onResume.
	 */
	BusinessPartnerManager.Callback licenseListener = new BusinessPartnerManager.Callback() {

		@Override
		public void onResult(int accountStatus) {
			BasicActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (BasicActivity.getDialog(BasicActivity.this) != null) {
						DialogHelper.dismissDialog(BasicActivity.this, BasicActivity.getDialog(BasicActivity.this));
					}
					boolean foundRedeem = false;
					// Statuses 1 and 8 lead to a restart prompt. Its button either restarts the
					// application from the task root or returns 1001 so that the activity below
					// continues the unwinding.
					if (1 == accountStatus) {
						DialogHelper.showOneButtonDialogWithListener(BasicActivity.this,
								R.string.restart_application,
								R.string.authorization_successful,
								new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if (BasicActivity.this.isTaskRoot()) {
											BasicActivity.this.finish();
											MobileApplication.getInstance().restartApplication();
										} else {
											BasicActivity.this.setResult(1001);
											BasicActivity.this.finish();
										}
									}
								});
					} else if (8 == accountStatus) {
						DialogHelper.showOneButtonDialogWithListener(BasicActivity.this,
								R.string.restart_application,
								R.string.redeem_code_auth_content_update,
								new View.OnClickListener() {
									@Override
									public void onClick(View view) {
										if (BasicActivity.this.isTaskRoot()) {
											BasicActivity.this.finish();
											MobileApplication.getInstance().restartApplication();
										} else {
											BasicActivity.this.setResult(1001);
											BasicActivity.this.finish();
										}
									}
								});
					} else {
						// Other statuses get a redeem-code message. Status 5 alone shows a confirm
						// and cancel dialog whose confirm button starts a new login. A status not
						// listed here shows an empty message.
						String title = BasicActivity.this.getString(R.string.redeem_code);
						String context = "";
						if (0 == accountStatus) {
							context = BasicActivity.this.getString(R.string.redeem_code_auth_fail);
						} else if (7 == accountStatus) {
							context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_unsupport);
						} else if (3 == accountStatus) {
							context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_no_exist);
						} else if (4 == accountStatus) {
							context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_expire);
						} else if (5 == accountStatus) {
							context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_duplicate_confirm);
							foundRedeem = true;
						} else if (9 == accountStatus) {
							context = "LICENSE_NOT_GRANTED";
						} else if (10 == accountStatus) {
							context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_with_grant);
						}
						if (foundRedeem) {
							DialogHelper.showTwoButtonTextDialog(BasicActivity.this, title, context, BasicActivity.this.getString(R.string.confirm), BasicActivity.this.getString(R.string.cancel), (dialogInterface, which) -> onRedeemConfirm(dialogInterface, which));
						} else {
							DialogHelper.showOneButtonTextDialogWithListener(BasicActivity.this, title, context, (v) -> onRedeemDismiss(v));
						}
					}
				}
			});
		}

		private void onRedeemDismiss(View v) {
		}

		// Only the positive button triggers login again; cancel just closes the dialog.
		private void onRedeemConfirm(DialogInterface dialogInterface, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				BusinessPartnerManager.getInstance().login();
			}
		}

		@Override
		public void onError(int accountStatus) {
			BasicActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (BasicActivity.getDialog(BasicActivity.this) != null) {
						DialogHelper.dismissDialog(BasicActivity.this, BasicActivity.getDialog(BasicActivity.this));
					}
					DialogHelper.showOneButtonDialogWithListener(BasicActivity.this,
							R.string.message_title,
							R.string.restart_application,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									if (BasicActivity.this.isTaskRoot()) {
										BasicActivity.this.finish();
										MobileApplication.getInstance().restartApplication();
									} else {
										BasicActivity.this.setResult(1001);
										BasicActivity.this.finish();
									}
								}
							});
				}
			});
		}

		@Override
		public void onBusy() {
			BasicActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (BasicActivity.getDialog(BasicActivity.this) == null) {
						BasicActivity.setDialog(BasicActivity.this, DialogHelper.createLoadingDialog(BasicActivity.this, R.string.verifying_wait));
					}
					DialogHelper.showDialog(BasicActivity.this, BasicActivity.getDialog(BasicActivity.this));
				}
			});
		}

		@Override
		public void onRetry(int accountStatus) {
			BasicActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (BasicActivity.getDialog(BasicActivity.this) != null) {
						DialogHelper.dismissDialog(BasicActivity.this, BasicActivity.getDialog(BasicActivity.this));
					}
					if (2 == accountStatus) {
						return;
					}
					String title = BasicActivity.this.getString(R.string.redeem_code);
					String context = BasicActivity.this.getString(R.string.redeem_code_auth_fail);
					if (5 == accountStatus) {
						context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_duplicate);
					} else if (4 == accountStatus) {
						context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_expire);
					} else if (8 == accountStatus) {
						context = BasicActivity.this.getString(R.string.redeem_code_auth_content_update);
					} else if (10 == accountStatus) {
						context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_with_grant);
					} else if (3 == accountStatus) {
						context = BasicActivity.this.getString(R.string.redeem_code_auth_fail_no_exist);
					}
					DialogHelper.showOneButtonTextDialogWithListener(BasicActivity.this,
							title,
							context,
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									DialogHelper.showOneButtonDialogWithListener(BasicActivity.this,
											R.string.message_title,
											R.string.restart_application,
											new View.OnClickListener() {
												@Override
												public void onClick(View view) {
													if (BasicActivity.this.isTaskRoot()) {
														BasicActivity.this.finish();
														MobileApplication.getInstance().restartApplication();
													} else {
														BasicActivity.this.setResult(1001);
														BasicActivity.this.finish();
													}
												}
											});
								}
							});
				}
			});
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		super.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.application = (MobileApplication) getApplication();
		// Only the home activity may start on a restored or uninitialized application
		if ((savedInstanceState != null || !this.application.isInitialized()) && !(this instanceof HomeActivity)) {
			setResult(1001);
			finish();
		}
		this.navEngine = this.application.getNavEngine();
		// Must exist before setContentView, because setupActionBar passes it to
		// onSetupQuickActions and counts its items.
		this.quickActionBar = new QuickAction(this);

		// Keeps the screen on while any of these activities is showing.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		View rootView = findViewById(android.R.id.content);
		if (rootView != null) {
			ViewCompat.setOnApplyWindowInsetsListener(rootView, BasicActivity::applyWindowInsets);
		}

		// Each activity instance gets its own looper thread; onDestroy quits it, and quit drops
		// any messages still pending.
		handlerThread = new HandlerThread("BasicActivity Handler msg");
		handlerThread.start();
		workHandler = new Handler(handlerThread.getLooper());
		mainHandler = new Handler(Looper.getMainLooper());

		ContentResolver resolver = getContentResolver();
		brightnessObserver = new BrightnessObserver(mainHandler, resolver);
	}

	@Override
	protected void onDestroy() {
		if (handlerThread != null) {
			handlerThread.quit();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
		Log.e("BrightnessObserver", "unregisterContentObserver");
		getContentResolver().unregisterContentObserver(brightnessObserver);
	}

	@Override
	protected void onResume() {
		super.onResume();

		final ActionBar actionBar = this.actionBar;
		if (actionBar != null) {
			actionBar.setProgressBarVisibility(View.INVISIBLE);
		}

		AppLogger.debug2("Object", "" + this);

		this.lastTouchTime = System.currentTimeMillis();
		// The page a map button opened has shown (or the map is back in front): the buttons may open pages again.
		MobileApplication.getInstance().setPageOpening(false);
		ItinerarySharingManager.INSTANCE.setCallback(itineraryListener);
		BusinessPartnerManager.getInstance().setCallback(licenseListener);
		Log.e("BrightnessObserver", "registerContentObserver");

		getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS),
				true,
				brightnessObserver);

		// The current brightness is only read and logged; a missing setting is logged and
		// otherwise ignored.
		try {
			int currentSystemBrightness = Settings.System.getInt(
					getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS);
			Log.i("BrightnessObserver", "Successfully read system brightness: " + currentSystemBrightness);
		} catch (Settings.SettingNotFoundException e) {
			Log.e("BrightnessObserver", "Error: Screen brightness setting not found.", e);
		}

		// Brings the engine's rotation up to date in case the device was turned while another
		// activity was in front.
		updateRotation();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1001 asks every activity down to the task root to close and reopen the application
		if (resultCode == 1001) {
			// Each non-root activity passes 1001 to the one below it. A chain of three activities
			// therefore finishes two of them before the root restarts the application.
			if (isTaskRoot()) {
				finish();
				application.restartApplication();
			} else {
				setResult(1001);
				finish();
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onStart() {
		// Analytics sessions open in onStart and close in onStop, so a session spans the time the
		// activity is visible.
		super.onStart();
		FlurryAgent.onStartSession(getBaseContext());
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(getBaseContext());
	}

	@Override
	public void setContentView(int layoutResId) {
		if (!this.basicLayoutEnabled) {
			super.setContentView(layoutResId);
			return;
		}

		Context applicationContext = getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(applicationContext);

		// show basic layout
		RelativeLayout basicCView = (RelativeLayout) inflater.inflate(R.layout.basic_activity, null);

		LinearLayout contentView = (LinearLayout) basicCView.findViewById(R.id.basic_linear_layout);
		contentView.addView(inflater.inflate(layoutResId, null), this.contentLayoutParams);

		// finish basic layout
		super.setContentView(basicCView);

		setupActionBar();
	}

	@Override
	public void setContentView(View view) {
		if (!this.basicLayoutEnabled) {
			super.setContentView(view);
			return;
		}

		Context applicationContext = getApplicationContext();
		LayoutInflater inflater = LayoutInflater.from(applicationContext);

		// show basic layout
		RelativeLayout basicCView = (RelativeLayout) inflater.inflate(R.layout.basic_activity, null);

		LinearLayout contentView = (LinearLayout) basicCView.findViewById(R.id.basic_linear_layout);
		contentView.addView(view, this.contentLayoutParams);

		// finish basic layout
		super.setContentView(basicCView);

		setupActionBar();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (quickActionBar != null && quickActionBar.isShowing()) {
			(new Handler()).postDelayed(new Runnable() {
				@Override
				public void run() {
					quickActionBar.reposition(getQuickAction(BasicActivity.this).getAnchorView());
				}
			}, 250L);
		}
		updateRotation();
	}

	/**
	 * Static accessors let the anonymous listeners reach private state and methods.
	 */
	static ToolBarAction getQuickAction(BasicActivity basicActivity) {
		return basicActivity.quickActionItem;
	}

	static ArrayList getCountryIndexes(BasicActivity basicActivity) {
		return basicActivity.countryIndexes;
	}

	static void updateFlagIcon(BasicActivity basicActivity, int flagResourceId, int arrorResourceId) {
		basicActivity.setActionBarIcon(flagResourceId, arrorResourceId);
	}

	/**
	 * Replaces the itinerary destinations with the records received from the sharing manager,
	 * clears the itinerary flag, and syncs the planner with the working itinerary's items. The
	 * first steps only log the count and the names.
	 */
	private void generateItineraryFromApi() {
		ArrayList<RouteItem> routeItems = ItinerarySharingManager.INSTANCE.getItineraryRecords();
		AppLogger.error2("InitialLog", "generateItineraryFromApi: " + routeItems.size());
		for (RouteItem routeItem : routeItems) {
			AppLogger.error2("InitialLog", "generateItineraryFromApi: " + routeItem.getName());
		}
		ItineraryManager itineraryManager = ItineraryManager.getInstance();
		itineraryManager.replaceItineraryDestinations(routeItems);
		itineraryManager.setItineraryFlag(false);
		itineraryManager.syncRoutePlanner(itineraryManager.getWorkingItinerary().getItems());
	}

}
