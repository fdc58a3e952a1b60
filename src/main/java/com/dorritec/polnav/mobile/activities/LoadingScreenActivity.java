/*
 * Shows the startup progress screen and drives the app's start sequence. A permission screen is
 * launched first, and its result starts a background HandlerThread that runs GPS, storage and
 * database checks before it loads data or sends the user to the setup wizard. Worker code reports
 * progress through ProgressMsgHandler messages 200 to 203, which update the bar and labels on the
 * main thread. A failed check goes to showStartupError, whose dialog listeners exit, restart, or
 * repost setupRunnable to retry. The worker can block on waitLock until a dialog or launched
 * screen calls notify, and continueStartup then routes to a disclaimer, the car screen, or the
 * home or purchase screens.
 */
package com.dorritec.polnav.mobile.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.app.SystemPropertyReader;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageChecker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.logObject.RouteInfo;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.EventManager;
import com.dorritec.polnav.mobile.manager.FeatureGate;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ItinerarySharingManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.LuxgenVipManager;
import com.dorritec.polnav.mobile.manager.MapSelectionManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.ToggleState;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.ShareLocationManager;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingScreenActivity extends ComponentActivity
{
	/**
	 * Views bound in onCreate and rebound in onConfigurationChanged after setContentView.
	 * ProgressMsgHandler uses them without null checks, so they must be bound before any progress
	 * message arrives.
	 */
	private ProgressBar progressBar;
	private MobileApplication mobileApplication;
	private TextView titleText;
	private TextView percentText;
	private final String logTag = "InitialLog";
	/**
	 * Created only in startSetupThread's non-car path. workHandler runs setupRunnable and storage
	 * cleanup off the main thread, and retry listeners repost to it, so they depend on that path
	 * having run.
	 */
	private HandlerThread workThread;
	private Handler workHandler;
	/**
	 * Base message code: the handler's cases 200 to 203 are this value plus 0 to 3, so changing it
	 * also means changing those case labels.
	 */
	private final int progressCode = 200;
	/**
	 * Selects the progress mapping in case 201. STAGE_0 scales straight up to arg2, and any other
	 * stage starts from 50.
	 */
	private int downloadStage = STAGE_0;
	private static final int STAGE_0 = 0;
	private static final int STAGE_1 = 1;
	private static final int STAGE_2 = 2;
	private final boolean initialized = false;
	/**
	 * Set by checkGpsProvider when the GPS provider is on, or forced true by the retry and
	 * settings paths. runStartupChecks posts setupRunnable only once it is true.
	 */
	private boolean gpsReady = false;
	/**
	 * Guards case 0 of setupRunnable, so loadPolnav runs at most once even when setupRunnable is
	 * posted again by a retry.
	 */
	private boolean alreadyLoading = false;
	/**
	 * Set from getApplication() at the start of onCreate. mobileApplication is set later, from
	 * getApplicationContext(), only in the task-root branch, and the two are used side by side
	 * below.
	 */
	private MobileApplication mainApplication = null;
	/**
	 * True when onCreate found the car session already waiting. startSetupThread then takes the
	 * phone-waiting path instead of running setup, and goNextProcess launches the car screen only
	 * when this is set.
	 */
	private boolean androidAutoReady = false;

	/**
	 * Codes accepted by showStartupError. checkStorage, checkGpsProvider and continueStartup also
	 * pass some of them as bare literals (27, 26, 31, 5, 50), so these values must stay in step
	 * with those calls.
	 */
	private static final int STARTUP_ERROR_GPS_DISABLED = 5;
	private static final int STARTUP_ERROR_LOW_STORAGE = 26;
	private static final int STARTUP_ERROR_STORAGE_NOT_FOUND = 27;
	private static final int STARTUP_ERROR_FORCE_GPU = 28;
	private static final int STARTUP_ERROR_DATA_DIR = 31;
	private static final int STARTUP_ERROR_DATABASE = 32;
	private static final int STARTUP_ERROR_UNZIP = 35;
	private static final int STARTUP_ERROR_STORAGE_READ_ONLY = 38;
	private static final int STARTUP_ERROR_32BIT_APK = 39;
	private static final int STARTUP_ERROR_FORCE_DOWNLOAD = 50;

	/**
	 * Compared against the wizard's result_action_code extra. The literal 1001 passed to setResult
	 * elsewhere has the same value.
	 */
	private static final int RESULT_EXIT_APP = 1001;
	/**
	 * onSettingsResult switches the returned result code against these same request values.
	 * REQUEST_CODE_LOCATION_SETTINGS and RESULT_CODE_LOCATION_SETTINGS are both 1008.
	 */
	private static final int REQUEST_CODE_LOCATION_SETTINGS = 1008;
	private static final int RESULT_CODE_LOCATION_SETTINGS = 1008;
	private static final int REQUEST_CODE_WIZARD = 1009;

	/**
	 * Runs on the main looper, because the plain Handler() constructor binds to the looper of the
	 * constructing thread and activities are constructed on the main thread. It holds the activity
	 * only weakly, so messages handled after the activity is collected are dropped.
	 */
	private static class ProgressMsgHandler extends Handler
	{
		private final WeakReference<LoadingScreenActivity> activityRef;

		public ProgressMsgHandler(LoadingScreenActivity activity)
		{
			activityRef = new WeakReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg)
		{
			LoadingScreenActivity activity = activityRef.get();
			if (activity == null) return;

			switch (msg.what)
			{
				case 200: // "progressCode"
					// Case 200 takes arg1 as an absolute percentage and ignores arg2. For example,
					// arg1 42 shows " 42%".
					int progress = msg.arg1;
					activity.progressBar.setProgress(progress);
					activity.percentText.setText(String.format(" %d%%", progress));
					break;

				case 201: // "progressCode + 1"
					// The base is 0 in STAGE_0 and 50 otherwise.
					int baseProgress = 0;
					if (activity.downloadStage != STAGE_0)
					{
						baseProgress = 50;
					}
					// Maps arg1 (0 to 100) onto the range from the base up to arg2. In STAGE_0
					// with arg1 40 and arg2 100 the result is 40. In another stage it is
					// 40/100*(100-50)+50 = 70. The cast truncates the fraction.
					int finalProgress = (int) (msg.arg1 / 100.0 * (msg.arg2 - baseProgress)) + baseProgress;
					activity.progressBar.setProgress(finalProgress);
					activity.percentText.setText(String.format(" %d%%", finalProgress));
					break;

				case 202: // "progressCode + 2"
					// Case 202 replaces the percent label with free text. setupRunnable sends an
					// empty string here to clear the label.
					String percentMessage = (String) msg.obj;
					activity.percentText.setText(percentMessage);
					break;

				case 203: // "progressCode + 3"
					// Case 203 replaces the title line, for example with the wizard notice.
					String titleMessage = (String) msg.obj;
					activity.titleText.setText(titleMessage);
					break;
			}
		}
	}

	public LoadingScreenActivity()
	{
		// The constructor runs on the main thread, so the handler is bound to the main looper
		// here.
		progressHandler = new ProgressMsgHandler(this);
	}

	private final Handler progressHandler;

	/**
	 * The setup body, run on workThread through workHandler. It can be posted more than once
	 * (retry buttons, GPS settings, storage cleanup), and alreadyLoading keeps the data load
	 * itself from running twice.
	 */
	private final Runnable setupRunnable = new Runnable()
	{
		public void run()
		{
			// The storage state is read first but acted on only after the writability test, so an
			// unwritable path reports STARTUP_ERROR_STORAGE_READ_ONLY whatever state checkStorage
			// would have reported.
			int storageState = MobileApplication.getInstance().checkStorageState(LoadingScreenActivity.this);

			if (!new StorageChecker().isWritable(LoadingScreenActivity.this, MobileApplication.storagePath))
			{
				showStartupError(STARTUP_ERROR_STORAGE_READ_ONLY);
				return;
			}
			// checkStorage returns true only for state 0. For state 3 it queues cleanup that
			// restarts the checks by itself, so in every false case this run just stops here.
			if (!checkStorage(storageState))
			{
				return;
			}

			// Native download init happens before getPolnavDirState, which receives
			// progressHandler so it can report progress.
			Polnav6.CDownload.globalInit();

			int polnavDirState = mobileApplication.getPolnavDirState(progressHandler);
			// Dir state 3 is treated as a database failure. States 0, 1 and 2 go on to database
			// setup and are dispatched by the switch below.
			if (polnavDirState == 3)
			{
				showStartupError(STARTUP_ERROR_DATABASE);
				return;
			}
			boolean bSetupDatabase = mobileApplication.setupDatabase();
			Log.i(logTag, "LoadingScreenActivity::setupPolnavMobile polnavDirState=" + polnavDirState + ", setupDatabase=" + bSetupDatabase + ", bAlreadyLoading=" + alreadyLoading);
			if (!bSetupDatabase)
			{
				showStartupError(STARTUP_ERROR_DATABASE);
				return;
			}
			// Either the live flag or the stored state (default false) switches the logo image.
			// The view change is posted with runOnUiThread because this code runs on workThread.
			if (LuxgenVipManager.getInstance().isEnabled() || LuxgenVipManager.getInstance().readStoredState(false))
			{
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						ImageView logo = findViewById(R.id.loading_logo);
						if (logo != null)
						{
							logo.setBackgroundResource(R.drawable.loading_polnav_logo_luxgen);
						}
					}
				});
			}

			// These run before the dir-state switch, so the database and services are up on every
			// continuing path, including the wizard and low-storage cases.
			mainApplication.onDatabaseReady();
			mainApplication.startServices();

			switch (polnavDirState)
			{
				case 0:
					// Case 0 loads the data, and a second pass through this runnable returns here
					// without reloading.
					if (alreadyLoading) return;

					alreadyLoading = true;
					// Any exception from loadPolnav is folded into ToggleState. The finally block
					// reads the toggle whether or not loadPolnav threw, so a toggle that was
					// already enabled also leads to the unzip dialog.
					try
					{
						mobileApplication.loadPolnav(LoadingScreenActivity.this, resultLauncher, progressHandler);
					}
					catch (Exception e)
					{
						ToggleState.getInstance().setEnabled(true);
					}
					finally
					{
						if (ToggleState.getInstance().isEnabled())
						{
							// The unzip dialog's button (unzipFailListener) calls continueStartup
							// itself, so the worker does not continue on this branch.
							showStartupError(STARTUP_ERROR_UNZIP);
						}
						else
						{
							// When a disclaimer is pending, the dialog is shown on the UI thread
							// and this worker blocks on waitLock. The dialog's positive button
							// calls notify, and only then does continueStartup run here on
							// workThread.
							if (hasPendingDisclaimer())
							{
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										showStartupError(STARTUP_ERROR_32BIT_APK);
									}
								});
								synchronized (waitLock)
								{
									try
									{
										waitLock.wait();
									}
									catch (InterruptedException e)
									{
										e.printStackTrace();
									}
								}
							}
							continueStartup();
						}
					}
					break;

				case 1:
					// Case 1 is the first-install path. The billing restore and connection are
					// queued on workThread to run after this runnable, and the wizard's result
					// comes back through settingsLauncher to onSettingsResult.
					workHandler.post(new Runnable()
					{
						public void run()
						{
							Log.i("BillingClientManager", "Sync Play Store in first install!");
							BillingClientManager.getInstance().restoreTransactionByFirstInstallation();
							BillingClientManager.getInstance().startConnection(LoadingScreenActivity.this);
						}
					});

					// Message code 200 with arg1 0 sets the bar to 0, because case 200 ignores
					// arg2. The next two messages clear the percent label and set the title.
					progressHandler.obtainMessage(progressCode, 0, 100).sendToTarget();
					progressHandler.obtainMessage(progressCode + 2, "").sendToTarget();
					progressHandler.obtainMessage(progressCode + 3, "go to wizard setting ... ").sendToTarget();
					launchResultIntent(REQUEST_CODE_WIZARD);
					break;

				case 2:
					// This Handler is created on workThread, so it binds to that looper, and the
					// low-storage dialog is queued to run after this runnable returns.
					new Handler().post(new Runnable()
					{
						public void run()
						{
							showStartupError(STARTUP_ERROR_LOW_STORAGE);
						}
					});
					break;
			}
		}
	};

	/**
	 * Logs an exit status and finishes only this activity. Callers that must stop the process also
	 * call terminate or restartApplication.
	 */
	void exitApp()
	{
		LoggerManager.getInstance().logStatusAction("App", null, "Exit");
		finish();
	}

	/**
	 * Final startup stage, reached from the load path on workThread and from dialog callbacks
	 * (unzip, redeem result, purchase failure). It can stop early at the map-overflow dialog or
	 * the force-download dialog, and it can block for the vehicle-type screen before it routes on.
	 */
	private void continueStartup()
	{
		// With the feature gate active and too many maps loaded, startup stops at a dialog. Its
		// only button finishes and terminates when this is the task root, and otherwise returns
		// result 1001 to the caller.
		if (FeatureGate.getInstance().isActive() && PolnavAndroidApplication.getInstance().isMapLoadedOverflow())
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(LoadingScreenActivity.this);
					builder.setTitle(getString(R.string.select_map_activity_toast_over_max) + ", 請移除部分圖資");
					builder.setPositiveButton("關閉程式",  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							LoadingScreenActivity activity = LoadingScreenActivity.this;
							dialog.cancel();
							if (activity.isTaskRoot()) {
								activity.finish();
								MobileApplication.getInstance().terminate();
							} else {
								activity.setResult(1001);
								activity.finish();
							}
						}
					});
					builder.show();
				}
			});
			return;
		}
		// The freeway record update and callback registration both need the data directory, so
		// they are skipped when it is not ready.
		if (PolnavAndroidApplication.getInstance().isDataDirReady())
		{
			ItineraryManager.getInstance().updateDailyFreewayRecord();
			PolnavAndroidApplication.getInstance().registerEtcCallback();
		}
		// When the feature is unsupported and there is no data directory, billing is connected
		// with the application context and the force-download dialog (code 50) is shown. Its
		// positive button leads to checkSubscriptionAndDownload.
		if (!FeatureGate.getInstance().isSupported() && !PolnavAndroidApplication.getInstance().isDataDirReady())
		{
			BillingClientManager.getInstance().startConnection(getApplicationContext());
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					showStartupError(50);
				}
			});
			return;
		}
		if (PurchaseInfoManager.getInstance().isAnyPurchased() && PolnavAndroidApplication.getInstance().isShowVehicleTypeSetting())
		{
			// The vehicle-type screen is launched inside the synchronized block. onWaitResult
			// needs waitLock to notify, and it can only get the lock once wait() releases it, so
			// the result cannot slip in between the launch and the wait.
			synchronized (waitLock)
			{
				Bundle extras = new Bundle();
				extras.putBoolean("show_home_action", false);
				extras.putBoolean("show_back_action", false);
				extras.putBoolean("show_check_box", true);
				extras.putBoolean("show_cancel_button", false);
				extras.putBoolean("truck_dialog_two_option_dialog", true);
				ActivityLauncher.getInstance().launchActivityWithLauncher(LoadingScreenActivity.this, extras, waitLauncher, ActivityLauncher.VEHICLE_TYPE_CLASS_NAME);
				try
				{
					waitLock.wait();
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
		}
		// From here the load counts as finished: config is marked loaded, the logger and off-road
		// monitor start, and any incoming intent is handled.
		PolnavAndroidApplication.getInstance().getCommonConfigures().setLoaded(true);
		LoggerManager.init(PolnavAndroidApplication.getInstance());
		RouteInfo.startOffRoadMonitor();
		Log.d(logTag, "LoadingScreenActivity::goNextProcess into check3rdAppRequest");
		handleIncomingIntent(true, PolnavAndroidApplication.getInstance());

		// A quick menu containing "camera" is rewritten through normalizeCategories before
		// addQuickMenuItem runs.
		String quickMenu = PolnavAndroidApplication.getInstance().getQuickMenuValue();
		if (quickMenu != null && quickMenu.contains("camera"))
		{
			String updated = ConfigManager.getInstance().normalizeCategories(quickMenu);
			PolnavAndroidApplication.getInstance().setConfigValue("quick_menu", updated);
		}
		PolnavAndroidApplication.getInstance().addQuickMenuItem();
		// An auto day/night value that is null or empty is stored as "0". A missing config entry
		// is left alone.
		Config autoDayNight = ConfigManager.getInstance().findConfig("Configuration", "auto_day_night_mode");
		if (autoDayNight != null)
		{
			String value = autoDayNight.getValue();
			if (value == null || value.isEmpty())
			{
				PolnavAndroidApplication.getInstance().setConfigValue("auto_day_night_mode", String.valueOf(0));
			}
		}
		Config warrantyDisclaimer = PolnavAndroidApplication.getInstance().findConfig("warranty_disclaimer");
		boolean hasWarrantyDisclaimer = PolnavAndroidApplication.getInstance().getConfigBool(warrantyDisclaimer);
		Config privacyDisclaimer = PolnavAndroidApplication.getInstance().findConfig("privacy_disclaimer");
		boolean hasPrivacyDisclaimer = PolnavAndroidApplication.getInstance().getConfigBool(privacyDisclaimer);
		// The warranty disclaimer takes precedence over the privacy one. Launching either one ends
		// this method without calling onStartupCompleted.
		if (hasWarrantyDisclaimer)
		{
			ActivityLauncher.getInstance().startActivityWithFlags(LoadingScreenActivity.this, ActivityLauncher.WARRANTY_DISCLAIMER_CLASS_NAME,  Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else if (hasPrivacyDisclaimer)
		{
			ActivityLauncher.getInstance().startActivityWithFlags(LoadingScreenActivity.this, ActivityLauncher.PRIVACY_DISCLAIMER_CLASS_NAME,  Intent.FLAG_ACTIVITY_CLEAR_TOP);
		}
		else
		{
			Log.d(logTag, "LoadingScreenActivity::goNextProcess");
			// When the prohibited-roads entry exists, it is set to "ON" on every start, overriding
			// any stored value.
			Config checkProhibitedRoad = PolnavAndroidApplication.getInstance().findConfig("on_prohibited_roads_alert");
			if (null != checkProhibitedRoad)
			{
				PolnavAndroidApplication.getInstance().setConfigValue("on_prohibited_roads_alert", "ON");
			}
			MobileApplication.getInstance().onStartupCompleted();
			// With a car connected, the car lock is notified to wake a waiting thread, and the car
			// lock screen is posted to the main looper with the car session paused. This activity
			// is not finished on this path.
			if (AndroidAutoManager.getInstance().isConnected2())
			{
				Log.d(logTag, "LoadingScreenActivity::goNextProcess isCarconnected");
				synchronized (MobileApplication.getInstance().getCarLock())
				{
					Log.d(logTag, "LoadingScreenActivity::goNextProcess postDelayed notify");
					MobileApplication.getInstance().getCarLock().notify();
				}
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
				{
					public void run()
					{
						Log.d(logTag, "LoadingScreenActivity::goNextProcess postDelayed run");
						ActivityLauncher.getInstance().startActivityWithFlags(LoadingScreenActivity.this, ActivityLauncher.ANDROID_AUTO_MAIN_LOCK_CLASS_NAME,  Intent.FLAG_ACTIVITY_CLEAR_TOP);
						AndroidAutoManager.getInstance().pauseCarSession();
					}
				}, 0L);
				EventManager.MainScreenLauncher.notifyLoaded(LoadingScreenActivity.this);
			}
			else
			{
				// Without a car, goHomePage chooses the next screen and this activity finishes.
				goHomePage();
				EventManager.MainScreenLauncher.notifyLoaded(LoadingScreenActivity.this);
				finish();
			}
		}
	}

	/**
	 * Run on its own thread by startSetupThread on the car path. If car setup is not done, it
	 * blocks on the car lock until another thread notifies it, then hands goNextProcess to the
	 * main looper.
	 */
	private Runnable phoneWaitingRunnable = new Runnable()
	{
		// Acts only when androidAutoReady is set. It notifies the car lock to wake any other
		// waiter, then opens the car lock screen and pauses the car session.
		private void goNextProcess()
		{
			Log.d(logTag, "LoadingScreenActivity::goNextProcess");
			if (androidAutoReady)
			{
				synchronized (MobileApplication.getInstance().getCarLock())
				{
					MobileApplication.getInstance().getCarLock().notify();
				}
				ActivityLauncher.getInstance().startActivityWithFlags(LoadingScreenActivity.this, ActivityLauncher.ANDROID_AUTO_MAIN_LOCK_CLASS_NAME, Intent.FLAG_ACTIVITY_CLEAR_TOP);
				AndroidAutoManager.getInstance().pauseCarSession();
			}
		}

		public void run()
		{
			if (!MobileApplication.getInstance().isCarSetupDone())
			{
				synchronized (MobileApplication.getInstance().getCarLock())
				{
					try
					{
						MobileApplication.getInstance().getCarLock().wait();
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
			final Runnable goNextProcess = new Runnable()
			{
				public void run()
				{
					goNextProcess();
				}
			};
			new Handler(Looper.getMainLooper()).postDelayed(goNextProcess, 0L);
		}
	};

	private final ReentrantLock stateLock = new ReentrantLock();

	/**
	 * Called from onFirstResult once the permission screen returns. When the car state refreshes
	 * true and the car session was already waiting, no setup thread is created and workHandler
	 * stays null. Otherwise a HandlerThread starts, the GPS check runs, and onSetupStarted is
	 * called after that check.
	 */
	private void startSetupThread()
	{
		getWindow().addFlags(128);
		if (AndroidAutoManager.getInstance().refreshCarState() && androidAutoReady)
		{
			new Thread(phoneWaitingRunnable, "Phone_Waiting_Runnable").start();
			return;
		}
		workThread = new HandlerThread("setup_polnav6");
		workThread.start();
		workHandler = new Handler(workThread.getLooper());
		runStartupChecks();
		MobileApplication.getInstance().onSetupStarted();
	}

	/**
	 * Monitor the worker waits on for results from dialogs or screens. The 32-bit dialog's
	 * positive button and onWaitResult are its notifiers.
	 */
	private final Object waitLock = new Object();

	/**
	 * The negative button closes the activity and terminates the app. The positive button starts
	 * the subscription check and map download.
	 */
	private final android.content.DialogInterface.OnClickListener forceDownloadListener = new android.content.DialogInterface.OnClickListener() {
		public void onClick(android.content.DialogInterface dialog, int action)
		{
			switch (action)
			{
				case DialogInterface.BUTTON_NEGATIVE:
					LoadingScreenActivity.this.finish();
					MobileApplication.getInstance().terminate();
					return;
				case DialogInterface.BUTTON_POSITIVE:
					LoadingScreenActivity.this.checkSubscriptionAndDownload();
					return;
			}
		}
	};

	/**
	 * Built in checkSubscriptionAndDownload before the network check. The mobile-download callback
	 * reads it later and returns early if it is null.
	 */
	private PurchaseInfoItemContainer purchaseContainer = null;

	private final BillingClientManager.PurchaseCallback billingListener = new BillingClientManager.PurchaseCallback()
	{
		// On success, the purchase's first product id selects the map area to start, purchase info
		// is refreshed, and the subscription check runs again. On failure, startup continues
		// without a download.
		public void onPurchaseResult(boolean success, final com.android.billingclient.api.Purchase purchase)
		{
			if (success)
			{
				PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueMapArea((String) purchase.getProducts().get(0)).startPurchase(LoadingScreenActivity.this);
				PurchaseInfoManager.getInstance().getPurchaseInfo().refresh();
				PurchaseInfoManager.getInstance().updatePurchaseElements();
				checkSubscriptionAndDownload();
				return;
			}
			continueStartup();
		}
	};

	private void checkSubscriptionAndDownload()
	{
		// Without a map-update subscription, a two-button dialog is shown. Confirm launches the
		// subscription purchase through billingListener, and the other button opens a redeem-code
		// input whose outcome returns through partnerCallback.
		if (!MobileApplication.getInstance().hasMapUpdateSubscription())
		{
			Log.d("DIALOG", "20260318 WizardActivity doDownload");
			DialogHelper.showTwoButtonDialog(this,
					R.string.message_title, R.string.msg_no_subscribe_map_update_service,
					R.string.confirm, R.string.redeem_code_license,
					new android.content.DialogInterface.OnClickListener()
					{
						public void onClick(android.content.DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									// The callback is set before the input dialog is shown, so
									// startRedeem's results reach this activity.
									BusinessPartnerManager.getInstance().setCallback(partnerCallback);
									DialogHelper.showEditTextDialog(LoadingScreenActivity.this,
											ResourceHelper.getInstance().getString(R.string.redeem_code),
											"", R.string.check_business_partner_license_msg,
											R.string.redeem,
											new DialogHelper.TextInputCallback()
											{
												public void onResult(android.content.DialogInterface dialog, int which, String input)
												{
													if (which == DialogInterface.BUTTON_POSITIVE)
													{
														BusinessPartnerManager.getInstance().startRedeem(input, 0);
													}
												}
											}, false);
									break;
								case DialogInterface.BUTTON_POSITIVE:
									// When the item is not in the purchase info, the dialog closes
									// with nothing launched.
									PurchaseItem item = PurchaseInfoManager.getInstance().getPurchaseInfo().findItem("taiwan_map_update_sub_1y");
									if (item != null)
									{
										BillingClientManager.getInstance().launchPurchase(LoadingScreenActivity.this, item, billingListener);
									}
									return;
							}
						}
					});
			return;
		}
		final PurchaseInfo mapInfo = PurchaseInfoManager.getInstance().getPurchaseInfo().findByUniqueName("map_taiwan_rm");
		purchaseContainer = new PurchaseInfoItemContainer(mapInfo);
		// Offline, a toast is shown and the purchased list opens with launch_from_loading, then
		// this activity finishes without downloading.
		if (!ConnectionUtils.isOnlineAndReady(this))
		{
			ToastManager.getInstance().showResToastWithDuration(this, R.string.no_internet, 1);
			final ActivityLauncher launcher = ActivityLauncher.getInstance();
			Bundle extras = new Bundle();
			extras.putInt("TopActionBarId", R.string.purchased);
			extras.putString("list_item_adapter_context_name", ListItemAdapterContext.purchasedContextName);
			extras.putString("element_group_name", "Root");
			extras.putString("element_pair_name", "Purchased");
			extras.putBoolean("launch_from_loading", true);
			launcher.startActivityForTask(this, extras, ActivityLauncher.LIST_ITEM_CLASS_NAME);
			finish();
			return;
		}
		// Online, the user confirms mobile-data use first. The download starts and the purchased
		// list opens only if the storage check passes for the container. Cancel does nothing and
		// leaves this screen open.
		ConnectionUtils.confirmMobileDownload(this, new ConnectionUtils.NetworkChoiceCallback()
		{
			public void onProceed()
			{
				if (purchaseContainer == null) return;

				if (PurchaseInfoManager.checkStorageForContainer(LoadingScreenActivity.this, purchaseContainer, 0L))
				{
					UpdateManager.getInstance().startDownload(purchaseContainer);
					final ActivityLauncher launcher = ActivityLauncher.getInstance();
					Bundle extras = new Bundle();
					extras.putInt("TopActionBarId", R.string.purchased);
					extras.putString("list_item_adapter_context_name", ListItemAdapterContext.purchasedContextName);
					extras.putString("element_group_name", "Root");
					extras.putString("element_pair_name", "Purchased");
					extras.putBoolean("launch_from_loading", true);
					launcher.startActivityForTask(LoadingScreenActivity.this, extras, ActivityLauncher.LIST_ITEM_CLASS_NAME);
					finish();
				}
			}

			public void onCancel() {}
		});
	}

	/**
	 * All four launchers are registered as fields during construction, which
	 * registerForActivityResult requires before the activity is started.
	 */
	ActivityResultLauncher<Intent> setupLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onFirstResult(result));
	ActivityResultLauncher<Intent> waitLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onWaitResult(result));
	/**
	 * Handed to loadPolnav; its results are forwarded to MapSelectionManager.
	 */
	ActivityResultLauncher<Intent> resultLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), output -> MapSelectionManager.getInstance().onActivityResultCompat(output));
	ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));

	/**
	 * Any result from the permission screen, cancel included, starts setup.
	 */
	private void onFirstResult(ActivityResult result)
	{
		startSetupThread();
	}

	/**
	 * Wakes the worker blocked in continueStartup's vehicle-type wait, whatever the result was.
	 */
	private void onWaitResult(ActivityResult result)
	{
		synchronized (waitLock)
		{
			waitLock.notify();
		}
	}

	/**
	 * Serves both the location settings screen and the wizard, told apart only by the result code.
	 * A canceled result or 1008 marks GPS as ready and reposts setup after 200 ms, whatever the
	 * real GPS state is. A result of 1009 with result_action_code 1001 exits and restarts.
	 */
	private void onSettingsResult(ActivityResult result)
	{
		int resultCode = result.getResultCode();
		Log.e("DIALOG", "LoadingScreen onActivityResult: resultCode[ " + resultCode + " ]");
		Intent data = result.getData();

		switch (resultCode)
		{
			case RESULT_CANCELED:
			case REQUEST_CODE_LOCATION_SETTINGS: gpsReady = true;
				workHandler.postDelayed(setupRunnable, 200L);
				break;

			case REQUEST_CODE_WIZARD:
				if (data != null && RESULT_EXIT_APP == data.getIntExtra("result_action_code", -9999))
				{
					exitApp();
					mainApplication.restartApplication();
				}
				break;
		}
	}

	/**
	 * Kept so retryListener can dismiss it. It is replaced whenever showLocationFeatureDialog
	 * receives one of its three known feature names.
	 */
	Dialog locationDialog = null;

	/**
	 * Pads the view by the system bar insets and returns the insets unconsumed.
	 */
	private static WindowInsetsCompat applyWindowInsets(View v, WindowInsetsCompat insets)
	{
		Insets systemBar = insets.getInsets(WindowInsetsCompat.Type.systemBars());
		v.setPadding(systemBar.left, systemBar.top, systemBar.right, systemBar.bottom);
		return insets;
	}

	/**
	 * Retry button of the location-feature dialogs. It treats GPS as ready and reposts setup, so
	 * startup goes on without the feature.
	 */
	private final View.OnClickListener retryListener = new View.OnClickListener() {
		public void onClick(View view)
		{
			if (locationDialog != null && locationDialog.isShowing())
			{
				locationDialog.dismiss();
			}
			gpsReady = true;
			workHandler.postDelayed(setupRunnable, 200L);
		}
	};

	/**
	 * Splits a geo URI into {first value, second value, decoded query}, with "" for any part that
	 * is not found. For example, "geo:25.03,121.56?q=Taipei%20101" gives {"25.03", "121.56",
	 * "Taipei 101"}.
	 */
	private String[] parseGeoUri(String geoUri)
	{
		String[] result = {"", "", ""};
		// Concatenating with "" turns null into "null", which has no colon and falls into the
		// geoSplit error branch. All spaces are removed before splitting.
		String trimmed = ("" + geoUri).replace(" ", "");
		String[] geoSplit = trimmed.split(":");
		// Exactly one colon is required, so a colon anywhere in the query makes the whole URI
		// fail.
		if (geoSplit.length == 2)
		{
			String[] tmpSplit = geoSplit[1].split("\\?");
			// A length of 1 means no query and 2 means one query. Three or more parts, from a
			// second question mark, are rejected.
			if (tmpSplit.length < 3)
			{
				String[] latiLongiSplit = tmpSplit[0].split(",");
				if (latiLongiSplit.length == 2)
				{
					result[0] = latiLongiSplit[0];
					result[1] = latiLongiSplit[1];
				}
				else
				{
					AppLogger.debug2("DrabeFen", "latiLongiSplit error");
				}
				if (tmpSplit.length == 2)
				{
					// Only a single key=value is accepted, and only the value is kept whatever the
					// key is. An extra "=" in the value rejects the query and leaves result[2]
					// empty.
					String[] querySplit = tmpSplit[1].split("=");
					if (querySplit.length == 2)
					{
						try
						{
							result[2] = querySplit[1];
							// URLDecoder turns "%20" and "+" into spaces, and line breaks are then
							// replaced so the query stays on one line.
							result[2] = URLDecoder.decode(result[2], "UTF-8");
							result[2] = result[2].replace("\n", " ").replace("\r", " ");
						}
						catch (UnsupportedEncodingException e)
						{
						}
					}
					else
					{
						AppLogger.debug2("DrabeFen", "querySplit error");
					}
				}
			}
			else
			{
				AppLogger.debug2(logTag, "tmpSplit error");
			}
		}
		else
		{
			AppLogger.debug2(logTag, "geoSplit error");
		}
		return result;
	}

	/**
	 * Only the three location feature names create a dialog. For any other name, locationDialog
	 * keeps its previous value and is shown again if it is not already showing.
	 */
	private void showLocationFeatureDialog(String feature)
	{
		if ("android.hardware.location".equals(feature))
		{
			locationDialog = DialogHelper.createOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.title_location_not_support_message, R.string.location_feature_not_support_message, retryListener);
		}
		else if ("android.hardware.location.gps".equals(feature))
		{
			locationDialog = DialogHelper.createOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.title_location_not_support_message, R.string.location_gps_not_support_message, retryListener);
		}
		else if ("android.hardware.location.network".equals(feature))
		{
			locationDialog = DialogHelper.createOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.title_location_not_support_message, R.string.location_network_not_support_message, retryListener);
		}
		if (locationDialog != null && !locationDialog.isShowing())
		{
			locationDialog.show();
		}
	}

	/**
	 * Maps an error code to a dialog and its listener. Any code without a case shows nothing, and
	 * the caller has already returned, so startup just stops.
	 */
	private void showStartupError(int errorCode)
	{
		switch (errorCode)
		{
			case STARTUP_ERROR_DATA_DIR:
				DialogHelper.showConfirmDialog(LoadingScreenActivity.this, R.string.message_title, R.string.storage_reinstall_message, storageReinstallListener);
				break;

			case STARTUP_ERROR_GPS_DISABLED:
				DialogHelper.showConfirmDialog(LoadingScreenActivity.this, R.string.setting_gps_asking, R.string.setting_gps_asking_message, gpsSettingsListener);
				break;

			case STARTUP_ERROR_LOW_STORAGE:
				DialogHelper.showOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.message_title, R.string.low_storage_message, lowStorageListener);
				break;

			case STARTUP_ERROR_STORAGE_NOT_FOUND:
				DialogHelper.showOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.message_title, R.string.storage_not_find_message, exitDialogListener);
				break;

			case STARTUP_ERROR_DATABASE:
				DialogHelper.showConfirmDialog(LoadingScreenActivity.this, R.string.message_title, R.string.database_setup_fail_message, databaseFailListener);
				break;

			case STARTUP_ERROR_STORAGE_READ_ONLY:
				// The storage path fills the format placeholder in the read-only message.
				String readOnlyMsg = String.format(getResources().getString(R.string.storage_read_only_message), MobileApplication.storagePath);
				DialogHelper.showOneButtonTextDialogWithListener(LoadingScreenActivity.this, getString(R.string.message_title), readOnlyMsg, readOnlyListener);
				break;

			case STARTUP_ERROR_UNZIP:
				String unzipMsg = getString(R.string.download_during_unzip_fail_message);
				DialogHelper.showOneButtonTextDialogWithListener(LoadingScreenActivity.this, getString(R.string.message_title), unzipMsg, unzipFailListener);
				break;

			case STARTUP_ERROR_32BIT_APK:
				DialogHelper.showCheckBoxDialog(LoadingScreenActivity.this, R.string.message_title, R.string.istts_not_support_64_bit_message, R.string.confirm,
						new DialogHelper.CheckBoxCallback() {
							// Ticking the box stores versionName + "-0" in the 32-bit disclaimer
							// config. For a versionName without hyphens, the second part is then
							// "0", so hasPendingDisclaimer returns false on later launches. The
							// positive button wakes the worker waiting in setupRunnable whether or
							// not the box was ticked.
							public void onCheckResult(DialogInterface dialog, int which, boolean checked) {
								if (checked) {
									Config config = mobileApplication.getPolnavApp().findConfig("download_32_bit_apk_disclaimer");
									String packageVerCode = "";

									// 獲取 versionName
									try {
										packageVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
									} catch (PackageManager.NameNotFoundException e) {
									}

									mobileApplication.getPolnavApp().setConfigValue(config.getKey(), packageVerCode + "-" + 0);
								}

								if (which == DialogInterface.BUTTON_POSITIVE) {
									synchronized (waitLock) {
										waitLock.notify();
									}
								}
							}
						});
				break;

			case STARTUP_ERROR_FORCE_GPU:
				DialogHelper.showOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.message_title, R.string.hardware_ui_enable, exitDialogListener);
				break;

			case STARTUP_ERROR_FORCE_DOWNLOAD:
				DialogHelper.showConfirmDialog(LoadingScreenActivity.this, R.string.force_download_map, R.string.force_download_tw_rm_map, forceDownloadListener);
				break;
		}
	}

	/**
	 * The negative button skips GPS and reposts setup. The positive button opens location
	 * settings, and the return from that screen reaches onSettingsResult, which reposts setup.
	 * Other buttons do nothing.
	 */
	private final android.content.DialogInterface.OnClickListener gpsSettingsListener = new android.content.DialogInterface.OnClickListener() {
		public void onClick(android.content.DialogInterface dialog, int which)
		{
			switch (which)
			{
				default:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					gpsReady = true;
					workHandler.postDelayed(setupRunnable, 200L);
					break;
				case DialogInterface.BUTTON_POSITIVE:
					launchResultIntent(REQUEST_CODE_LOCATION_SETTINGS);
					setResult(RESULT_CODE_LOCATION_SETTINGS);
			}
		}
	};

	/**
	 * Finishes and terminates the process. The low-storage path has no retry.
	 */
	private final View.OnClickListener lowStorageListener = new View.OnClickListener() {
		public void onClick(View view)
		{
			AppLogger.trace2(logTag, "LoadingScreenActivity::lowStorageSizeDialogListener");
			LoadingScreenActivity.this.exitApp();
			mainApplication.terminate();
		}
	};

	/**
	 * Used for missing storage and the forced-GPU property. Both of these end the process.
	 */
	private final View.OnClickListener exitDialogListener = new View.OnClickListener() {
		public void onClick(View view)
		{
			AppLogger.trace2(logTag, "LoadingScreenActivity::exitDialogListener");
			LoadingScreenActivity.this.exitApp();
			mainApplication.terminate();
		}
	};

	/**
	 * The positive button reruns the GPS check and setup from the start, including the storage
	 * check that led to this dialog. The negative button quits.
	 */
	private final DialogInterface.OnClickListener storageReinstallListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialogInterface, int action)
		{
			switch (action)
			{
				default:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					mainApplication.terminate();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					runStartupChecks();
					break;
			}
		}
	};

	/**
	 * Finishes and terminates only on the negative button; other buttons just close the dialog.
	 */
	private final android.content.DialogInterface.OnClickListener exitListener = new android.content.DialogInterface.OnClickListener() {
		public void onClick(android.content.DialogInterface dialog, int which)
		{
			if (which == DialogInterface.BUTTON_NEGATIVE)
			{
				LoadingScreenActivity.this.finish();
				mainApplication.terminate();
			}
		}
	};

	/**
	 * The negative button quits. The positive button finishes and restarts the application so
	 * setup runs again from scratch.
	 */
	private final android.content.DialogInterface.OnClickListener databaseFailListener = new android.content.DialogInterface.OnClickListener() {
		public void onClick(android.content.DialogInterface dialog, int which)
		{
			switch (which)
			{
				default:
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					finish();
					mainApplication.terminate();
					break;
				case DialogInterface.BUTTON_POSITIVE:
					exitApp();
					mainApplication.restartApplication();
					break;
			}
		}
	};

	private final View.OnClickListener readOnlyListener = new View.OnClickListener() {
		public void onClick(View view)
		{
			finish();
			mainApplication.terminate();
		}
	};

	/**
	 * Startup continues past a failed unzip; here continueStartup runs on the main thread rather
	 * than on workThread.
	 */
	private final View.OnClickListener unzipFailListener = new View.OnClickListener() {
		public void onClick(View view)
		{
			continueStartup();
		}
	};

	/**
	 * The GPS check runs first, and setup is posted after 200 ms only when it set gpsReady.
	 * Otherwise a dialog listener posts setup later.
	 */
	private void runStartupChecks()
	{
		checkGpsProvider();
		if (gpsReady)
		{
			workHandler.postDelayed(setupRunnable, 200L);
		}
	}

	/**
	 * The parameter is a request code; any other code launches nothing. Both launches go through
	 * settingsLauncher, so both results arrive at onSettingsResult.
	 */
	private void launchResultIntent(int resultCode)
	{
		Intent intent = null;
		switch (resultCode)
		{
			case REQUEST_CODE_LOCATION_SETTINGS:
				intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				intent.putExtra("result_action_code", RESULT_CODE_LOCATION_SETTINGS);
				break;
			case REQUEST_CODE_WIZARD:
				intent = new Intent(LoadingScreenActivity.this, WizardActivity.class);
				intent.putExtra("intent_request_code", REQUEST_CODE_WIZARD);
				break;
		}
		if (intent != null)
		{
			Log.e("DIALOG", "2.launch(intent)");
			settingsLauncher.launch(intent);
		}
	}

	/**
	 * Receives redeem-code outcomes from BusinessPartnerManager. Each UI change is posted with
	 * runOnUiThread, and the verifying dialog is dismissed before any result is shown.
	 */
	BusinessPartnerManager.Callback partnerCallback = new BusinessPartnerManager.Callback()
	{
		@Override
		public void onResult(final int result)
		{
			Log.d("LoadingScreenActivity", "BusinessPartnerManager CALLBACK Login = " + result);
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (verifyingDialog != null)
					{
						DialogHelper.dismissDialog(LoadingScreenActivity.this, verifyingDialog);
					}
					// Result 1 refreshes purchases and reruns the subscription check. Result 8
					// asks for a restart. Result 5 offers a confirm dialog that logs in again.
					// Every other result shows its message, with an empty message for unknown
					// codes, and then continues startup.
					if(result == 1){
						PurchaseInfoManager.getInstance().getPurchaseInfo().refresh();
						PurchaseInfoManager.getInstance().updatePurchaseElements();
						checkSubscriptionAndDownload();
					}
					else {
						if(result == 8){
							DialogHelper.showOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.restart_application, R.string.redeem_code_auth_content_update, new View.OnClickListener()
							{
								public void onClick(View v)
								{
									// As task root, the activity finishes and the application
									// restarts. Otherwise result 1001 is handed back to the
									// launching activity.
									if(isTaskRoot()){
										finish();
										MobileApplication.getInstance().restartApplication();
									}
									else {
										setResult(1001);
										finish();
									}
								}
							});
						}
						else {
							boolean confirmPurchase = true;
							String title = getString(R.string.redeem_code);
							String message = "";
							switch (result){
								case 5:
									message = getString(R.string.redeem_code_auth_fail_duplicate_confirm);
									break;
								case 4:
									message = getString(R.string.redeem_code_auth_fail_expire);
									confirmPurchase = false;
									break;
								case 3:
									message = getString(R.string.redeem_code_auth_fail_no_exist);
									confirmPurchase = false;
									break;
								case 10:
									message = getString(R.string.redeem_code_auth_fail_with_grant);
									confirmPurchase = false;
									break;
								case 9:
									message = "LICENSE_NOT_GRANTED";
									confirmPurchase = false;
									break;
								case 7:
									message = getString(R.string.redeem_code_auth_fail_unsupport);
									confirmPurchase = false;
									break;
								case 0:
									message = getString(R.string.redeem_code_auth_fail);
									confirmPurchase = false;
									break;
								default:
									confirmPurchase = false;
									break;
							}
							// Only result 5 leaves confirmPurchase true, and its dialog logs in
							// again on the positive button.
							if(confirmPurchase){
								DialogHelper.showTwoButtonTextDialog(LoadingScreenActivity.this, title, message,
										getString(R.string.confirm), getString(R.string.cancel),
										(dialog, which) -> {
											if(which == DialogInterface.BUTTON_POSITIVE){
												BusinessPartnerManager.getInstance().login();
											}
										});
							}
							else {
								DialogHelper.showOneButtonTextDialogWithListener(LoadingScreenActivity.this, title, message,
										view -> {
											continueStartup();
										});
							}
						}
					}
				}
			});
		}

		@Override
		public void onError(int errorCode)
		{
			// Only logs; no dialog is dismissed here.
			Log.d("LoadingScreenActivity", "BusinessPartnerManager CALLBACK onLogout");
		}

		@Override
		public void onBusy()
		{
			// The verifying dialog is created once and reused on later busy calls. The result and
			// retry callbacks dismiss it.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					if (verifyingDialog == null)
					{
						verifyingDialog = DialogHelper.createLoadingDialog(LoadingScreenActivity.this, R.string.verifying_wait);
					}
					DialogHelper.showDialog(LoadingScreenActivity.this, verifyingDialog);
				}
			});
		}

		@Override
		public void onRetry(int nStatusCode)
		{
			Log.d("LoadingScreenActivity", "BusinessPartnerManager CALLBACK onLicenseInvalid nStatusCode="+nStatusCode);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (verifyingDialog != null)
					{
						DialogHelper.dismissDialog(LoadingScreenActivity.this, verifyingDialog);
					}
					// Status 2 only dismisses the verifying dialog. Other statuses pick a message,
					// the generic failure by default, and closing it opens a second dialog that
					// asks for a restart.
					if (nStatusCode == 2)
					{
						return;
					}
					String title = getString(R.string.redeem_code);
					String message = getString(R.string.redeem_code_auth_fail);
					if (nStatusCode == 5)
					{
						message = getString(R.string.redeem_code_auth_fail_duplicate);
					}
					else if (nStatusCode == 4)
					{
						message = getString(R.string.redeem_code_auth_fail_expire);
					}
					else if (nStatusCode == 8)
					{
						message = getString(R.string.redeem_code_auth_content_update);
					}
					else if (nStatusCode == 10)
					{
						message = getString(R.string.redeem_code_auth_fail_with_grant);
					}
					else if (nStatusCode == 3)
					{
						message = getString(R.string.redeem_code_auth_fail_no_exist);
					}
					DialogHelper.showOneButtonTextDialogWithListener(LoadingScreenActivity.this, title, message, new View.OnClickListener()
					{
						public void onClick(View v)
						{
							DialogHelper.showOneButtonDialogWithListener(LoadingScreenActivity.this, R.string.message_title, R.string.restart_application, new View.OnClickListener()
							{
								public void onClick(View v)
								{
									if(isTaskRoot()){
										finish();
										MobileApplication.getInstance().restartApplication();
									}
									else {
										setResult(1001);
										finish();
									}
								}
							});
						}
					});
				}});
		}
	};

	/**
	 * Created lazily by onBusy and shared by the callbacks that dismiss it.
	 */
	private Dialog verifyingDialog = null;

	/**
	 * True only for text that Integer.parseInt accepts. For example "280" is true, while "28a", ""
	 * and "99999999999" (overflow) are false.
	 */
	private static boolean isIntParam(String value)
	{
		if (value == null || value.length() == 0)
		{
			return false;
		}
		try
		{
			Integer.parseInt(value);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * Copies truck options from the URI query into config, then into the route planner. Missing or
	 * non-integer dimensions fall back to defaults: height 280 cm, length 600 cm, width 180 cm,
	 * weight 3500 kg, 0 trailers and 2 axles.
	 */
	private void applyTruckParams(Uri uri)
	{
		/*Vehicle Type*/
		String sType = uri.getQueryParameter("TRUCK_TYPE");
		if (sType == null || sType.length() == 0)
		{
			sType = "0";
		}
		// A missing TRUCK_TYPE or "0" stores "11" in config while the planner type stays 0. "1"
		// stores and passes 15. Any other value is stored as given and the planner type stays 0.
		int iTruckType = 0;
		if (sType.equals("0"))
		{
			sType = Integer.toString(11);
		}
		else if (sType.equals("1"))
		{
			iTruckType = 15;
			sType = Integer.toString(iTruckType);
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_selected_type", sType);

		/*HEIGHT*/
		String sHeight = uri.getQueryParameter("TRUCK_HEIGHT");
		if (!isIntParam(sHeight)) { sHeight = "280"; }
		PolnavAndroidApplication.getInstance().setConfigValue("truck_height_cm", sHeight);

		/*LENGTH*/
		String sLength = uri.getQueryParameter("TRUCK_LENGTH");
		if (!isIntParam(sLength)) { sLength = "600"; }
		PolnavAndroidApplication.getInstance().setConfigValue("truck_length_cm", sLength);

		/*WIDTH*/
		String sWidth = uri.getQueryParameter("TRUCK_WIDTH");
		if (!isIntParam(sWidth)) { sWidth = "180"; }
		PolnavAndroidApplication.getInstance().setConfigValue("truck_width_cm", sWidth);

		/*WEIGHT*/
		String sWeight = uri.getQueryParameter("TRUCK_WEIGHT");
		if (!isIntParam(sWeight)) { sWeight = "3500"; }
		PolnavAndroidApplication.getInstance().setConfigValue("truck_weight_kg", sWeight);

		/*TRAILER*/
		String sTrailer = uri.getQueryParameter("TRUCK_TRAILER");
		if (!isIntParam(sTrailer)) { sTrailer = "0"; }
		PolnavAndroidApplication.getInstance().setConfigValue("truck_trailer_num", sTrailer);

		/*AXLE*/
		String sAxle = uri.getQueryParameter("TRUCK_AXLE");
		if (!isIntParam(sAxle)) { sAxle = "2"; }
		PolnavAndroidApplication.getInstance().setConfigValue("truck_axle_num", sAxle);

		// Collects the indices 1 to 9 of the hazard flags that are true, and each config entry
		// gets "1" or "0" to match.
		List<Integer> mCheckedList = new ArrayList<Integer>();
		mCheckedList.clear();

		/*危爆品 攜帶與否*/
		String sExplosive = uri.getQueryParameter("HAZARD_EXPLOSIVE");
		if (sExplosive == null || sExplosive.length() == 0) { sExplosive = "false"; }
		// Boolean.parseBoolean accepts only "true", ignoring case, so values such as "1" or "yes"
		// count as false.
		boolean bExplosive = Boolean.parseBoolean(sExplosive);
		int iHazardExplosive = 0;
		if (bExplosive) {
			mCheckedList.add(1);
			iHazardExplosive = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_1", String.valueOf(iHazardExplosive));

		/*瓦斯*/
		String sGas = uri.getQueryParameter("HAZARD_GAS");
		if (sGas == null || sGas.length() == 0) { sGas = "false"; }
		boolean bGas = Boolean.parseBoolean(sGas);
		int iHazardGas = 0;
		if (bGas) {
			mCheckedList.add(2);
			iHazardGas = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_2", String.valueOf(iHazardGas));

		/*可燃性液體*/
		String sFlammable = uri.getQueryParameter("HAZARD_FLAMMABLE");
		if (sFlammable == null || sFlammable.length() == 0) { sFlammable = "false"; }
		boolean bFlammable = Boolean.parseBoolean(sFlammable);
		int iHazardFlammable = 0;
		if (bFlammable) {
			mCheckedList.add(3);
			iHazardFlammable = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_3", String.valueOf(iHazardFlammable));

		/*易燃性固體*/
		String sSolidFlammable = uri.getQueryParameter("HAZARD_SOLID_FLAMMABLE");
		if (sSolidFlammable == null || sSolidFlammable.length() == 0) { sSolidFlammable = "false"; }
		boolean bSolidFlammable = Boolean.parseBoolean(sSolidFlammable);
		int iHazardSolidFlammable = 0;
		if (bSolidFlammable) {
			mCheckedList.add(4);
			iHazardSolidFlammable = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_4", String.valueOf(iHazardSolidFlammable));

		/*有機過氧化物*/
		String sOrganic = uri.getQueryParameter("HAZARD_ORGANIC");
		if (sOrganic == null || sOrganic.length() == 0) { sOrganic = "false"; }
		boolean bOrganic = Boolean.parseBoolean(sOrganic);
		int iHazardOrganic = 0;
		if (bOrganic) {
			mCheckedList.add(5);
			iHazardOrganic = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_5", String.valueOf(iHazardOrganic));

		/*毒性物質與感染物質*/
		String sPoisonous = uri.getQueryParameter("HAZARD_POISONOUS");
		if (sPoisonous == null || sPoisonous.length() == 0) { sPoisonous = "false"; }
		boolean bPoisonous = Boolean.parseBoolean(sPoisonous);
		int iHazardPoisonous = 0;
		if (bPoisonous) {
			mCheckedList.add(6);
			iHazardPoisonous = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_6", String.valueOf(iHazardPoisonous));
		
		/*放射性物質*/
		String sRadioactive = uri.getQueryParameter("HAZARD_RADIOACTIVE");
		if (sRadioactive == null || sRadioactive.length() == 0) { sRadioactive = "false"; }
		boolean bRadioactive = Boolean.parseBoolean(sRadioactive);
		int iHazardRadioactive = 0;
		if (bRadioactive) {
			mCheckedList.add(7);
			iHazardRadioactive = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_7", String.valueOf(iHazardRadioactive));

		/*腐蝕性物質*/
		String sCorrosive = uri.getQueryParameter("HAZARD_CORROSIVE");
		if (sCorrosive == null || sCorrosive.length() == 0) { sCorrosive = "false"; }
		boolean bCorrosive = Boolean.parseBoolean(sCorrosive);
		int iHazardCorrosive = 0;
		if (bCorrosive) {
			mCheckedList.add(8);
			iHazardCorrosive = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_8", String.valueOf(iHazardCorrosive));

		/*其它物質*/
		String sOther = uri.getQueryParameter("HAZARD_OTHER");
		if (sOther == null || sOther.length() == 0) { sOther = "false"; }
		boolean bOther = Boolean.parseBoolean(sOther);
		int iHazardOther = 0;
		if (bOther) {
			mCheckedList.add(9);
			iHazardOther = 1;
		}
		PolnavAndroidApplication.getInstance().setConfigValue("truck_hazard_material_9", String.valueOf(iHazardOther));

		/*HazardousBit Set*/
		PolnavAndroidApplication.getInstance().getRoutePlanner().SetTruckMode(true);
		PolnavAndroidApplication.getInstance().getNaviEngine().SetMotorMode(0, true);
		// Each checked index is turned into a bit mask by the planner and the masks are OR-ed
		// together. With explosive and gas set, the masks for indices 1 and 2 are combined. An
		// empty list leaves 0.
		int hazardousMask = 0;
		if (mCheckedList.size() > 0) {
			for (int iii=0; iii<mCheckedList.size(); iii++) {
				hazardousMask |= PolnavAndroidApplication.getInstance().getRoutePlanner().GetSdkTruckHazardousMask(mCheckedList.get(iii));
			}
		}
		int iHazardousMask = hazardousMask;

		// These parses cannot throw, because each string either passed isIntParam or was replaced
		// by a numeric default.
		int length_cm = Integer.parseInt(sLength);
		int width_cm = Integer.parseInt(sWidth);
		int height_cm = Integer.parseInt(sHeight);
		int weight_kg = Integer.parseInt(sWeight);
		int tail_num = Integer.parseInt(sTrailer);
		int axle_num = Integer.parseInt(sAxle);

		// The arguments go in the order height, length, width, weight, trailers, mask, type,
		// axles, which differs from the order the values were read above.
		PolnavAndroidApplication.getInstance().getRoutePlanner().SetTruckPhy(height_cm, length_cm, width_cm, weight_kg, tail_num, iHazardousMask, iTruckType, axle_num);

		Log.i("3rdRequest", "Set to PolnavSdk: iAxle[" + axle_num + "], height_cm[" + height_cm + "], " + "length_cm[" + length_cm + "], width_cm[" + width_cm + "], weight_kg[" + weight_kg + "], " + "iTrailer[" + tail_num + "], ihazardMask[" + iHazardousMask + "]," +
				"hasDangerousGoods[" + PolnavAndroidApplication.getInstance().getRoutePlanner().HasDangerousGoods() + "]," +
				"getTruckType(" + iTruckType + ")");
	}

	/**
	 * Runs only when ThirdPartyRequest is enabled. It handles plain-text shares, geo URIs, and app
	 * links to /itinerary_transfer. A request that is accepted disables ThirdPartyRequest, and a
	 * rejected one leaves it enabled.
	 */
	private void handleIncomingIntent(boolean bIsLaunchApp, PolnavAndroidApplication polnav6App)
	{
		Intent intent = getIntent();
		if (getIntent() == null)
		{
			Log.d("3rdRequest", " LoadingAct- 2");// 無third_party_request
			return;
		}
		final ThirdPartyRequest thirdPartyRequest = ThirdPartyRequest.getInstance();
		if (!thirdPartyRequest.isEnabled())
		{
			Log.d("3rdRequest", " LoadingAct- return");
			return;
		}
		Log.d("3rdRequest", " LoadingAct- 4"); // 有third_party_request

		intent.getAction();
		String type = intent.getType();
		String schemeStr = intent.getScheme();
		final Uri data = intent.getData();

		if (type != null && type.equals("text/plain"))
		{
			String extraText = intent.getStringExtra(Intent.EXTRA_TEXT);
			Log.d("3rdRequest", "LoadingAct- 5 extraText = " + extraText);
			// Only text containing a map short link counts as a place share. The name comes from
			// the subject, then the title, then the literal "NOTHING". The share is stored for
			// later with state 2.
			if (extraText != null && (extraText.contains("maps.app.goo.gl") || extraText.contains("goo.gl/maps/")))
			{
				String name = intent.getStringExtra(Intent.EXTRA_SUBJECT);
				if (name == null)
				{
					name = intent.getStringExtra(Intent.EXTRA_TITLE);
					Log.d("3rdRequest", "NAME is from Title");
					AppLogger.trace2("InitialLog", "-------------------------- NAME is from Title");
				}
				if (name == null)
				{
					AppLogger.trace2("InitialLog", "-------------------------- TITLE,SUBJECT is null");
					name = "NOTHING";
				}
				Log.d("3rdRequest", "Share place from Google Map : name[ " + name + " ], url[ " + extraText + " ]");
				ShareLocationManager.getInstance().setPendingShare(name, extraText);
				thirdPartyRequest.setState(2);
				thirdPartyRequest.setEnabled(false);
			}
			else
			{
				// Any other plain text keeps the request enabled and shows a toast that depends on
				// network connectivity.
				ThirdPartyRequest.getInstance().setEnabled(true);
				if (ConnectionUtils.isNetworkConnected(LoadingScreenActivity.this))
				{
					ToastManager.getInstance().showResToastWithDuration(getApplicationContext(), R.string.invalid_location_share_hint_toast, Toast.LENGTH_LONG);
				}
				else
				{
					ToastManager.getInstance().showResToastWithDuration(getApplicationContext(), R.string.navi_location_share_invalid_data_message, Toast.LENGTH_LONG);
				}
			}
		}
		else if (schemeStr != null && schemeStr.length() > 0)
		{
			if (schemeStr.equals("geo") && data != null)
			{
				thirdPartyRequest.setValid(false);
				AppLogger.trace2(logTag, "" + data.toString());
				Log.d("3rdRequest", "location => " + data.toString());
				// parseGeoUri always returns three entries, so the length check below always
				// passes.
				String[] location = parseGeoUri("" + data.toString());
				if (location.length > 0)
				{
					// The first value becomes the X coordinate and the second the Y coordinate.
					// Each non-empty value sets state 0 and sets validity by whether its parsed
					// coordinate is non-zero, so the second value's check overwrites the first's.
					// An empty query is stored as null.
					for (int index = 0; index < location.length; ++index)
					{
						switch (index)
						{
							case 0:
								if (location[0] != null && !location[0].isEmpty())
								{
									thirdPartyRequest.setXCoord(ResourceHelper.getInstance().parseCoordinate(location[0]));
									thirdPartyRequest.setState(0);
									thirdPartyRequest.setValid(ResourceHelper.getInstance().parseCoordinate(location[0]) != 0);
								}
								break;
							case 1:
								if (location[1] != null && !location[1].isEmpty())
								{
									thirdPartyRequest.setYCoord(ResourceHelper.getInstance().parseCoordinate(location[1]));
									thirdPartyRequest.setState(0);
									thirdPartyRequest.setValid(ResourceHelper.getInstance().parseCoordinate(location[1]) != 0);
								}
								break;
							case 2:
								if (location[2] != null && !location[2].isEmpty())
								{
									thirdPartyRequest.setQuery(location[2]);
								}
								else
								{
									thirdPartyRequest.setQuery(null);
								}
								break;
						}
					}
					// Valid coordinates keep state 0. Otherwise the query text is parsed instead.
					if (thirdPartyRequest.isValid())
					{
						thirdPartyRequest.setState(0);
					}
					else
					{
						thirdPartyRequest.parseQuery();
					}
					// A request without usable map info, or one that parseQuery marked as an
					// error, shows a toast and stays enabled. The error flag is cleared so the
					// next request starts fresh.
					if (!thirdPartyRequest.hasMapInfo(MobileApplication.getInstance().getPolnavApp()))
					{
						ToastManager.getInstance().showResToastWithDuration(LoadingScreenActivity.this, R.string.invalid_navi_request_hint_toast, Toast.LENGTH_LONG);
						thirdPartyRequest.setEnabled(true);
						return;
					}
					if (thirdPartyRequest.isError())
					{
						ToastManager.getInstance().showResToastWithDuration(LoadingScreenActivity.this, R.string.invalid_navi_request_hint_toast, Toast.LENGTH_LONG);
						thirdPartyRequest.setError(false);
						thirdPartyRequest.setEnabled(true);
						return;
					}
					thirdPartyRequest.setEnabled(false);
				}
			}
			else
			{
				Uri intent_data = intent.getData();
				if (intent_data != null)
				{
					String host = intent_data.getHost();
					String path = intent_data.getPath();
					Log.d("3rdRequest", "from scheme: " + schemeStr +  " host = " + host + ", path = " + path);
					// Only host "app" with path "/itinerary_transfer" is handled; other links are
					// ignored.
					if (host != null && host.equals("app") && path != null && path.equals("/itinerary_transfer"))
					{
						String toast_msg = getString(R.string.navi_request_hint_toast);
						ToastManager.getInstance().showTextToast(getApplicationContext(), toast_msg, Toast.LENGTH_LONG);
						ItineraryManager.getInstance().resetNavigationWithAndroidAuto();

						boolean bTruckLaunch = false;
						String sTruckType = intent_data.getQueryParameter("TRUCK_TYPE");
						// Truck settings are applied only when the feature is purchased, and the
						// toast says whether the vehicle type changed.
						if (sTruckType != null && sTruckType.length() > 0)
						{
							if (PurchaseInfoManager.getInstance().isFeature22Purchased())
							{
								bTruckLaunch = true;
								Log.d("3rdRequest", "from scheme: TRUCK_TYPE = " + sTruckType);
								toast_msg = getString(R.string.navi_request_hint_toast) + ", " + getString(R.string.vehicle_type_changed_toast);
								MobileApplication.getInstance().setTruckLaunch(bTruckLaunch);
								applyTruckParams(intent_data);
							}
							else
							{
								Log.d("3rdRequest", "from scheme: Not support Truck Mode");
								toast_msg = getString(R.string.navi_request_hint_toast) + ", " + getString(R.string.vehicle_type_no_changed_toast);
							}
							ToastManager.getInstance().showTextToast(getApplicationContext(), toast_msg, Toast.LENGTH_LONG);
						}

						// Defaults to true when the parameter is absent. Any value other than
						// "true", ignoring case, gives false.
						boolean bConfirmation = true;
						String sConfirmation = intent_data.getQueryParameter("itinerary_confirmation");
						if (sConfirmation != null && sConfirmation.length() > 0)
						{
							bConfirmation = Boolean.parseBoolean(sConfirmation);
						}
						ItinerarySharingManager.INSTANCE.setReady(bConfirmation);
						Log.d("3rdRequest", "from scheme: itinerary_confirmation = " + sConfirmation);

						String sLongitude = intent_data.getQueryParameter("LONGITUDE");
						String sLatitude = intent_data.getQueryParameter("LATITUDE");
						// Both LONGITUDE and LATITUDE present build a one-stop itinerary. They
						// take precedence over the points and json parameters.
						if (sLongitude != null && sLongitude.length() > 0 && sLatitude != null && sLatitude.length() > 0)
						{
							Log.d("3rdRequest", "from scheme: LONGITUDE = " + sLongitude + ", LATITUDE = " + sLatitude);
							JSONArray ItineraryArray = new JSONArray();
							JSONObject ItineraryObject;
							try
							{
								ItineraryObject = new JSONObject();
								ItineraryObject.put("title", getString(R.string.destination));
								ItineraryObject.put("subTitle", "");
								ItineraryObject.put("longitude", sLongitude);
								ItineraryObject.put("latitude", sLatitude);
								ItineraryObject.put("navLongitude", sLongitude);
								ItineraryObject.put("navLatitude", sLatitude);
								ItineraryArray.put(ItineraryObject);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}

							JSONObject jsonObject = new JSONObject();
							try
							{
								jsonObject.put("uuid", "android_" + MobileApplication.deviceId);
								jsonObject.put("itineraryName", getString(R.string.unnamed_itinerary));
								jsonObject.put("itineraries", ItineraryArray);
							}
							catch (JSONException e)
							{
								e.printStackTrace();
							}
							Log.d("3rdRequest", jsonObject.toString());

							ItinerarySharingManager.INSTANCE.pushTransferItinerary(jsonObject.toString());
						}
						else
						{
							String sPoints = intent_data.getQueryParameter("points");
							if (sPoints != null && sPoints.length() > 0)
							{
								Log.d("3rdRequest", "from scheme: points = " + sPoints);
								// Points are split on "|", then each on ",", as longitude then
								// latitude. For example "121.5,25.0|121.6,25.1" gives "waypoint 1"
								// then the destination. An entry with fewer than two parts is
								// skipped, but it still uses up an index, so the numbering can
								// jump.
								String[] points = sPoints.split("[|]");

								JSONArray ItineraryArray = new JSONArray();
								JSONObject ItineraryObject;
								try
								{
									for (int index = 0; index < points.length; index++)
									{
										String[] point = points[index].split(",");
										if (point.length < 2)
										{
											continue;
										}
										ItineraryObject = new JSONObject();

										if (index == points.length - 1)
										{
											ItineraryObject.put("title", getString(R.string.destination));
										}
										else
										{
											ItineraryObject.put("title", getString(R.string.waypoint) + " " + (index + 1));
										}
										ItineraryObject.put("subTitle", "");
										ItineraryObject.put("longitude", point[0]);
										ItineraryObject.put("latitude", point[1]);
										ItineraryObject.put("navLongitude", point[0]);
										ItineraryObject.put("navLatitude", point[1]);
										ItineraryArray.put(ItineraryObject);
									}
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}

								JSONObject jsonObject = new JSONObject();
								try
								{
									jsonObject.put("uuid", "android_" + MobileApplication.deviceId);
									jsonObject.put("itineraryName", getString(R.string.unnamed_itinerary));
									jsonObject.put("itineraries", ItineraryArray);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
								Log.d("3rdRequest", jsonObject.toString());

								ItinerarySharingManager.INSTANCE.pushTransferItinerary(jsonObject.toString());
							}
							else
							{
								String sJSON = intent_data.getQueryParameter("json");
								if (sJSON != null && sJSON.length() > 0)
								{
									String decodeJSON = null;
									try
									{
										// The last choice is a URL-encoded json parameter, decoded
										// as UTF-8 and pushed without being parsed here.
										decodeJSON = URLDecoder.decode(sJSON, String.valueOf(StandardCharsets.UTF_8));
										if (decodeJSON != null && sJSON.length() > 0)
										{
											Log.d("3rdRequest", "from scheme: json = " + decodeJSON);

											ItinerarySharingManager.INSTANCE.pushTransferItinerary(decodeJSON);
										}
									}
									catch (UnsupportedEncodingException e)
									{
										e.printStackTrace();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * A purchase checked first returns false straight away. Otherwise the disclaimer is pending
	 * only with a 64-bit native library and a TTS purchase, and then only when the stored value,
	 * split on "-", has no second part or its second part is "1". For example "1.2-0" gives false,
	 * while "" or "1.2-1" gives true.
	 */
	private boolean hasPendingDisclaimer()
	{
		if (PurchaseInfoManager.getInstance().hasNuancePurchase())
		{
			return false;
		}
		mobileApplication.getPolnavApp();
		if (!PolnavAndroidApplication.is64BitNative() || !PurchaseInfoManager.getInstance().hasTtsPurchase())
		{
			return false;
		}
		Config disclaimerConfig = mobileApplication.getPolnavApp().findConfig("download_32_bit_apk_disclaimer");
		String configValue = mobileApplication.getPolnavApp().getConfigValueByMode(disclaimerConfig);

		String packageVerCode = "";
		try
		{
			packageVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
		}

		String[] valuePart = configValue.split("\\-");
		if (valuePart == null || valuePart.length < 2 || valuePart[1].equals("1"))
		{
			return true;
		}
		return false;
	}

	private boolean checkForceGpu()
	{
		AppLogger.trace2(logTag, "LoadingScreenActivity::checkForceGPU");

		// When the system property is true, the error dialog is shown and onCreate returns before
		// setting the layout.
		boolean bForceGpu = SystemPropertyReader.getInstance().getBooleanProperty("persist.sys.ui.hw", false);
		if (bForceGpu)
		{
			showStartupError(STARTUP_ERROR_FORCE_GPU);
		}
		return bForceGpu;
	}

	@Override
	public void onBackPressed()
	{
		// Back sends the task to the background instead of finishing, so setup is not interrupted.
		moveTaskToBack(true);
	}

	/**
	 * With the GPS provider disabled, a device without GPS hardware gets the feature dialog and a
	 * device with it is asked to enable GPS. A null LocationManager counts as ready. The other two
	 * feature flags are only logged.
	 */
	private void checkGpsProvider()
	{
		AppLogger.trace2(logTag, "LoadingScreenActivity::checkGps");
		PackageManager packageManager = getApplicationContext().getPackageManager();
		LocationManager locationManager = (LocationManager) getSystemService("location");
		if (locationManager != null && !locationManager.isProviderEnabled("gps"))
		{
			boolean bHasLocation = packageManager.hasSystemFeature("android.hardware.location");
			boolean bHasLocationGPS = packageManager.hasSystemFeature("android.hardware.location.gps");
			boolean bHasLocationNetwork = packageManager.hasSystemFeature("android.hardware.location.network");
			Log.d("Location", "bHasLocation[" + bHasLocation + "], bHasLocationGPS[" + bHasLocationGPS + "]," + "bHasLocationNetwork[" + bHasLocationNetwork + "]");
			if (!bHasLocationGPS) {
				showLocationFeatureDialog("android.hardware.location.gps");
			} else {
				showStartupError(5);
			}
		} else {
			gpsReady = true;
		}
	}

	/**
	 * State 0 returns true. States -1, 1 and 2 show the not-found, low-storage and data-dir
	 * errors. State 3 queues cleanup on workThread and returns false. Any other value returns
	 * false silently.
	 */
	private boolean checkStorage(int storageState)
	{
		AppLogger.trace2(logTag, "LoadingScreenActivity::checkStorage");
		switch (storageState)
		{
			case -1:
				showStartupError(27);
				return false;

			case 0:
				return true;

			case 1:
				showStartupError(26);
				return false;

			case 2:
				showStartupError(31);
				return false;

			case 3:
				// Queued on workThread behind the current setupRunnable. The inner Handler is also
				// bound to workThread. With enough space freed the checks rerun; otherwise the app
				// exits.
				workHandler.post(new Runnable()
				{
					public void run()
					{
						boolean sufficientSpace = mainApplication.ensureStorageSpace(progressHandler);
						new Handler().post(new Runnable()
						{
							public void run()
							{
								if (sufficientSpace)
								{
									runStartupChecks();
								}
								else
								{
									exitApp();
									mainApplication.terminate();
								}
							}
						});
					}
				});
				return false;

			default:
				return false;
		}
	}

	private void goHomePage()
	{
		Config forceDownloadMap;
		AppLogger.trace2(logTag, "LoadingScreenActivity::goHomePage Start polnav timer!");
		// The timer starts before any routing decision, so it runs whichever screen opens next.
		mobileApplication.startPolnavTimer();
		// Supported devices go straight home. Otherwise a non-blank force_download_map opens the
		// purchased list, no countries opens the shop, and anything else goes home.
		if (FeatureGate.getInstance().isSupported())
		{
			ActivityLauncher.getInstance().startHomeActivity(LoadingScreenActivity.this);
			return;
		} else {
			forceDownloadMap = ConfigManager.getInstance().findConfig("Configuration", "force_download_map");
			if (forceDownloadMap != null) {
				String configValue = forceDownloadMap.getValue();
				if (configValue != null && !configValue.trim().isEmpty())
				{
					final ActivityLauncher launcher = ActivityLauncher.getInstance();
					Bundle extras = new Bundle();
					extras.putInt("TopActionBarId", R.string.purchased);
					extras.putString("list_item_adapter_context_name", ListItemAdapterContext.purchasedContextName);
					extras.putString("element_group_name", "Root");
					extras.putString("element_pair_name", "Purchased");
					extras.putBoolean("launch_from_loading", true);
					launcher.startActivityForTask(LoadingScreenActivity.this, extras, ActivityLauncher.LIST_ITEM_CLASS_NAME);
					return;
				}
			}
			if(PolnavAndroidApplication.getInstance().hasNoCountries()){
				final ActivityLauncher launcher = ActivityLauncher.getInstance();
				Bundle extras = new Bundle();
				extras.putInt("TopActionBarId", R.string.purchase_menu);
				extras.putString("list_item_adapter_context_name", ListItemAdapterContext.purchaseContextName);
				extras.putString("element_group_name", "Root");
				extras.putString("element_pair_name", "Purchase");
				launcher.startActivityForTask(LoadingScreenActivity.this, extras, ActivityLauncher.SHOPPING_CART_CLASS_NAME);
			}
			else {
				ActivityLauncher.getInstance().startHomeActivity(LoadingScreenActivity.this);
			}
			return;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Progress and text are saved before setContentView replaces the views and restored into
		// the new ones. The alternate logo here depends only on isEnabled, not on the stored state
		// that setupRunnable also checks.
		int progress = progressBar.getProgress();
		String percentStr = percentText.getText().toString();
		String titleStr = titleText.getText().toString();

		AppLogger.trace2(logTag, "LoadingScreenActivity::onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		setContentView(R.layout.loading_screen_activity);
		progressBar = (ProgressBar)findViewById(R.id.loading_screen_activity_progress_bar);
		progressBar.setIndeterminate(false);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setMax(100);
		progressBar.setProgress(progress);
		percentText = (TextView)findViewById(R.id.loading_screen_activity_percent);
		percentText.setText(percentStr);
		titleText = (TextView)findViewById(R.id.loading_screen_activity_text);
		titleText.setText(titleStr);

		if (LuxgenVipManager.getInstance().isEnabled())
		{
			runOnUiThread(new Runnable()
			{
				public void run()
				{
					ImageView logo = findViewById(R.id.loading_logo);
					if (logo != null)
					{
						logo.setBackgroundResource(R.drawable.loading_polnav_logo_luxgen);
					}
				}
			});
		}
	}

	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		AppLogger.trace2(logTag, "LoadingScreenActivity::onCreate");
		mainApplication = ((MobileApplication) getApplication());

		final View contentView = findViewById(android.R.id.content);
		if (contentView != null)
		{
			ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, insets) -> applyWindowInsets(v, insets));
		}
		// A non-null bundle means the activity was recreated from saved state, and the app exits
		// rather than resuming setup midway.
		if (bundle != null)
		{
			AppLogger.debug2(logTag, "LoadingScreenActivity::onCreate RecreateActivity! Do exit application!");
			exitApp();
			mainApplication.terminate();
		}
		else
		{
			// A second instance, or a start while a car is connected, handles the incoming intent
			// and then finishes without running setup.
			if (!isTaskRoot() || AndroidAutoManager.getInstance().isConnected2())
			{
				Log.d(logTag, "LoadingScreenActivity::onCreate It is not task root! Do finish!");
				AppLogger.debug2(logTag, "LoadingScreenActivity::onCreate It is not task root! Do finish!");
				handleIncomingIntent(false, null);
				exitApp();
			}
			else
			{
				if (checkForceGpu()) return;

				setContentView(R.layout.loading_screen_activity);
				mobileApplication = ((MobileApplication) getApplicationContext());
				progressBar = (ProgressBar)findViewById(R.id.loading_screen_activity_progress_bar);
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(false);
				progressBar.setMax(100);
				progressBar.setProgress(0);
				titleText = (TextView)findViewById(R.id.loading_screen_activity_text);
				percentText = (TextView)findViewById(R.id.loading_screen_activity_percent);

				if (FeatureGate.getInstance().isActive()) {
					TextView appStage = (TextView) findViewById(R.id.loading_screen_activity_extra_text);
					// The extra label's text depends on isAvailable, and the label is shown only
					// while the gate is active.
					if (FeatureGate.getInstance().isAvailable()) {
						appStage.setText("Bluestacks模擬器專用版");
					}
					else
					{
						appStage.setText("Debug Mode");
					}
					appStage.setVisibility(View.VISIBLE);
				}

				// The permission screen's result goes to setupLauncher and onFirstResult, which
				// starts setup. The car branch below returns early, but this launch has already
				// been made.
				ActivityLauncher.getInstance().launchActivityWithLauncher(LoadingScreenActivity.this, null, setupLauncher, ActivityLauncher.PERMISSION_CLASS_NAME);
				Log.d(logTag, "android auto LoadingScreenActivity");
				MobileApplication.getInstance().onLoadingScreenCreated();
				// Under the car lock, the phone side is marked ready if the car session is not yet
				// waiting; if it is waiting, androidAutoReady is set. Either way the lock is
				// notified so the car side can proceed.
				if (AndroidAutoManager.getInstance().refreshCarState())
				{
					Log.d(logTag, "android auto LoadingScreenActivity::synchronized 0");
					synchronized (MobileApplication.getInstance().getCarLock())
					{
						Log.d(logTag, "android auto LoadingScreenActivity::synchronized 1");
						if (!MobileApplication.getInstance().isCarSessionWaiting())
						{
							Log.d(logTag, "android auto LoadingScreenActivity::synchronized 2");
							MobileApplication.getInstance().setPhoneSideReady(true);
						}
						else
						{
							androidAutoReady = true;
						}
						MobileApplication.getInstance().getCarLock().notify();
						Log.d(logTag, "android auto LoadingScreenActivity::synchronized 4");
					}
					Log.d(logTag, "android auto LoadingScreenActivity::onCreate end");
					MobileApplication.getInstance().onCarSessionSynced();
					return;
				}
				Log.d(logTag, "android auto LoadingScreenActivity::synchronized PASS");
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// The worker looper is quit before super.onDestroy. Queued setupRunnable posts are then
		// also removed from workHandler.
		if (workThread != null)
		{
			workThread.quit();
		}
		super.onDestroy();
		AppLogger.trace2(logTag, "LoadingScreenActivity::onDestroy");
		if (workHandler != null)
		{
			workHandler.removeCallbacks(setupRunnable);
		}
	}
}
