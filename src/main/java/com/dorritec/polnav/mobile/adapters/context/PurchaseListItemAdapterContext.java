/*
 * Drives a purchase list screen. It rebuilds the visible purchase rows when a countdown tick, an
 * update-manager event or a billing result arrives. Item clicks must first pass network, account
 * and billing checks, and then go to a server trial request, a free local start, a map-version
 * warning, agreement dialogs or a Play Billing purchase. onCreateView must run before refresh,
 * because it creates the countdown, the handler and the retry dialog that later callbacks use. The
 * active flag is set by refresh and cleared by reload, and several callbacks do nothing while it
 * is false. Completion dialogs restart the app when the activity is the task root, and otherwise
 * finish it with result 1001.
 */
package com.dorritec.polnav.mobile.adapters.context;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ToolBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ActionBarAndMenuCallbacks;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.StorageUtils;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.manager.BusinessPartnerManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.MapVersionConfig;
import com.dorritec.polnav.mobile.manager.NotificationHelper;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.manager.ServerApiManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseInfoItemContainer;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.purchase.ElementPurchaseItem;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.Billing.BillingClientManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.util.StringUtilKt;
import com.dorritec.polnav.mobile.views.WhereToGoCleanEditText;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import listeners.BillingListener;

/**
 * Besides list behaviour, it receives UpdateManager, countdown and billing retry callbacks, so the
 * same instance is both the screen's adapter context and a listener registered with shared
 * singletons.
 */
public class PurchaseListItemAdapterContext extends ElementGroupListItemAdapterContext implements ActionBarAndMenuCallbacks
	, UpdateManager.UpdateCallback, CountdownTimer.TimeoutListener, BillingListener {

	/**
	 * Read once from PurchaseInfoManager at construction; refreshed after purchase results and
	 * trial responses so rows rebuilt from group show current state.
	 */
	private final PurchaseInfo purchaseInfo;
	private final UpdateManager updateManager;
	/**
	 * Created in onCreateView with this object as listener; each timeout comes back to onTimeout
	 * and rebuilds the rows.
	 */
	private CountdownTimer countdown = null;
	private CountdownTimer retryCountdown = null;
	private boolean restoring = false;
	/**
	 * Created in onCreateView; dialogs and list rebuilds from callbacks are posted through it
	 * rather than run on the caller's thread.
	 */
	private Handler handler = null;
	/**
	 * True from refresh until reload; onItemRemoved, onStateRefresh, showLowSpaceMessage and the
	 * rebuild in onItemUpdated do nothing while it is false.
	 */
	private boolean active = false;
	/**
	 * Index into elements of the row last clicked or passed to setActiveItem, -1 when none;
	 * onActivityResult replays the click at this index.
	 */
	private int selectedPosition = -1;
	private ToolBar toolBar = null;
	/**
	 * Loading dialog built in onCreateView; syncPlayStore shows it and onSyncFinished or
	 * onRetryFinished dismisses it.
	 */
	Dialog retryDialog = null;

	/**
	 * Only assigned when the host is the shopping cart activity.
	 */
	private Activity activity = null;

	public PurchaseListItemAdapterContext() {
		// Both managers are process-wide singletons, so this context shares their state with every
		// other screen.
		purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo();
		updateManager = UpdateManager.getInstance();
	}

	@Override
	public void setTitleView(TextView kindLabel) {
	}

	@Override
	public void setBottomBar(LinearLayout bottomBar) {
	}

	/**
	 * Used as the button listener of the retry-success dialog, so confirming it restarts the whole
	 * application.
	 */
	private final View.OnClickListener restartListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			MobileApplication.getAppInstance().restartApplication();
		}
	};

	@Override
	public void setImageView(ImageView imageView) {
	}

	@Override
	public void setFooter(LinearLayout visible) {
	}

	@Override
	public void setScrollView(HorizontalScrollView scrollView) {
	}

	@Override
	public void onCreateView() {
		// The superclass view setup runs first; the timer, handler and retry dialog are created
		// after it and before any refresh can start the countdown.
		super.onCreateView();
		countdown = new CountdownTimer(1000, this);
		handler = new Handler();

		// the billing retry listener is only registered for the shopping cart screen
		if(adapter.getActivity().getLocalClassName().equals("activities.ShoppingCartActivity")){
			activity = adapter.getActivity();
			BillingClientManager.getInstance().addRetryListener(this);
		}

		retryDialog = DialogHelper.createLoadingDialog(adapter.getActivity(), R.string.billingclient_retry_loading_msg);
	}

	/**
	 * Ignored while inactive; otherwise the rebuild is posted so it runs on the handler's thread
	 * rather than inside the update manager's call.
	 */
	@Override
	public void onItemRemoved(PurchaseInfoItemContainer parent) {
		if (!active)
			return;

		handler.post(new Runnable() {
			@Override
			public void run() {
				onTimeout(countdown);
			}
		});
	}

	@Override
	public void setActionBar(ActionBar actionBar) {

		// The redeem button appears only once the data directory is ready; the purchased-list
		// button is added in every case.
		if (PolnavAndroidApplication.getInstance().isDataDirReady()) {
			actionBar.addAction(redeemAction);
		}
		actionBar.addAction(purchasedAction);
	}
	
	/**
	 * Passed to launchPurchase by handlePurchase. On success it reads the first product id, flags
	 * auto-subscribing for one fixed id, and starts the PurchaseInfo matching that id. It then
	 * refreshes and rebuilds the list whether or not the purchase succeeded, and only a successful
	 * result can raise a completion dialog.
	 */
	private final BillingClientManager.PurchaseCallback purchaseCallback = new BillingClientManager.PurchaseCallback() {

		@Override
		public void onPurchaseResult(boolean res, Purchase purchase) {
			if (res) {
				if(((String) purchase.getProducts().get(0)).equals("taiwan_android_auto_sub_1y_taiwan.ct")) {
					// Once set, refresh stops calling onStateRefresh for the rest of this object's
					// life, because nothing here resets the flag.
					autoSubscribing = true;
				}
				PurchaseInfo pi = purchaseInfo.findByUniqueMapArea((String) purchase.getProducts().get(0));
				pi.startPurchase(adapter.getActivity());
			}
			
			// Runs for failed or cancelled purchases too, so the rows are always redrawn from
			// refreshed purchase state.
			purchaseInfo.refresh();
			PurchaseInfoManager.getInstance().updatePurchaseElements();
			elements.clear();
			addVisibleElements(elements, group);
			adapter.notifyDataSetChanged();
			
			if (res) {
				// Each of the three fixed product ids picks its own completion dialog. The first
				// shows one only when PurchaseInfoManager confirms that purchase after the refresh
				// above, and any other id shows nothing.
				if (((String) purchase.getProducts().get(0)).equals("tts_chinese_nuance_sub_1y")) {
					if (PurchaseInfoManager.getInstance().hasNuancePurchase())
						showNuanceDone();
				} else if (((String) purchase.getProducts().get(0)).equals("taiwan_android_auto_sub_1y_taiwan.ct")) {
					showAutoSubscribeDone();
				} else if (((String) purchase.getProducts().get(0)).equals("taiwan_map_update_sub_1y")) {
					showTaiwanMapDone();
				}
			}
		}
	};

	/**
	 * Opens the generic list activity with the purchased-items context, element group "Root" and
	 * pair "Purchased".
	 */
	private final ActionBar.Action purchasedAction = new ActionBar.Action() {

		@Override
		public void performAction(View view) {
			ActivityLauncher l = ActivityLauncher.getInstance();
			Bundle params = new Bundle();
			params.putInt("TopActionBarId", R.string.purchased);
			params.putString("list_item_adapter_context_name", ListItemAdapterContext.purchasedContextName);
			params.putString("element_group_name", "Root");
			params.putString("element_pair_name", "Purchased");
			l.startActivityForTask(adapter.getActivity(), params, ActivityLauncher.LIST_ITEM_CLASS_NAME);

		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			// The alternate icon is used while at least one update still needs installing, so the
			// button signals pending installs.
			if (UpdateManager.getInstance().countNeedingInstall() > 0) {
				return R.drawable.action_bar_buylist_n;
			} else
				return R.drawable.action_bar_buylist;
		}
	};

	/**
	 * Picks one of four redeem paths: a toast when data is missing, a confirmed code entry for a
	 * partner of type 1, a business redeem list for other valid partner types, or plain code entry
	 * when no partner is valid.
	 */
	private final ActionBar.Action redeemAction = new ActionBar.Action() {

		@Override
		public void performAction(View view) {
			final Activity activity = adapter.getActivity();

			if (!PolnavAndroidApplication.getInstance().isDataDirReady()) {
				ToastManager.getInstance().showResToast(activity, R.string.download_map_first);
			} else if (BusinessPartnerManager.getInstance().isValid() && BusinessPartnerManager.getInstance().getType() == 1) {
				// The two code-entry paths check the network before any dialog opens; the business
				// list path does not.
				if (!ConnectionUtils.isNetworkConnected(activity)) {
					ToastManager.getInstance().showResToast(activity, R.string.no_internet);
					return;
				}

				String title = ResourceHelper.getInstance().getString(R.string.confirm_message);
				String message = ResourceHelper.getInstance().getString(R.string.redeem_code_input_warning_duplicate);
				// The partner name is filled into the duplicate-warning template before the
				// confirm dialog is shown.
				message = String.format(message, BusinessPartnerManager.getInstance().getName());
				DialogHelper.showTwoButtonTextDialog(
						adapter.getActivity()
						, title
						, message
						, StringUtilKt.getStringById(R.string.confirm)
						, StringUtilKt.getStringById(R.string.cancel)
						, (dialog, which) -> {
							// Only the positive button leads on to the code entry dialog;
							// cancelling ends the flow without redeeming.
							if (which == DialogInterface.BUTTON_POSITIVE) {
								DialogHelper.showEditTextDialog(activity, ResourceHelper.getInstance().getString(R.string.redeem_code), "", R.string.check_business_partner_license_msg,
										R.string.redeem, new DialogHelper.TextInputCallback() {
									@Override
									public void onResult(DialogInterface dialog, int which, String input) {
										if (which == DialogInterface.BUTTON_POSITIVE) {
											BusinessPartnerManager.getInstance().startRedeem(input, 0);
										}
									}
								}, false);
							}
						});
			} else if (BusinessPartnerManager.getInstance().isValid() && BusinessPartnerManager.getInstance().getType() != 1) {
				ActivityLauncher l = ActivityLauncher.getInstance();
				Bundle params = new Bundle();
				params.putInt("TopActionBarId", R.string.redeem_code_type_business);
				params.putString("list_item_adapter_context_name", ListItemAdapterContext.businessRedeemContentContextName);
				l.startActivityForTask(adapter.getActivity(), params, ActivityLauncher.LIST_ITEM_CLASS_NAME);

			} else {
				if (!ConnectionUtils.isNetworkConnected(activity)) {
					ToastManager.getInstance().showResToast(activity, R.string.no_internet);
					return;
				}
				DialogHelper.showEditTextDialog(activity, ResourceHelper.getInstance().getString(R.string.redeem_code), "", R.string.check_business_partner_license_msg,
						R.string.redeem, new DialogHelper.TextInputCallback() {
					@Override
					public void onResult(DialogInterface dialog, int which, String input) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							BusinessPartnerManager.getInstance().startRedeem(input, 0);
						}
					}
				}, false);
			}
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}

		@Override
		public int getDrawable() {
			// Only a valid partner of type 0 gets the staff icon; type 1 and every other case show
			// the input icon.
			if (BusinessPartnerManager.getInstance().isValid() && BusinessPartnerManager.getInstance().getType() == 0) {
				return R.drawable.action_bar_staff_redeem;
			} else
				return R.drawable.action_bar_redeem_input;
		}

	};

	@Override
	public void setActionButton(Button actionButton) {
	}

	@Override
	public void setSearchEditText(WhereToGoCleanEditText searchEditText) {
	}

	@Override
	public void setQuickAction(net.londatiga.android.QuickAction quickAction) {
	}

	/**
	 * Rebuilds elements from group and notifies the adapter. It is reached from the countdown and
	 * also called directly by onItemRemoved and onItemUpdated.
	 */
	@Override
	public void onTimeout(CountdownTimer timer) {
		elements.clear();
		addVisibleElements(elements, group);
		adapter.notifyDataSetChanged();
	}

	private boolean autoSubscribing = false;
	@Override
	public void refresh() {
		// Marks the context active before anything else, so the callbacks triggered below are not
		// skipped by their active checks.
		active = true;
		// A pending upgrade raises the download-finished prompt unless a purchase just set
		// autoSubscribing. The low-space notice is checked only when no upgrade is pending.
		if (updateManager.shouldUpgrade()) {
			if(!autoSubscribing)
				onStateRefresh();
		} else if (updateManager.hasReservedSpace()) {
			showLowSpaceMessage();
		}
		// Registers this context for UpdateManager callbacks before the countdown starts, so item
		// and state events reach this screen while it is shown.
		updateManager.setCallback(this);
		countdown.start();

		super.refresh();
		// Checked after the superclass refresh, so the billing error dialog opens over an already
		// populated list.
		if (BillingClientManager.getInstance().isBillingClientError()) {
			showBillingError();
		}
	}

	@Override
	public void onSyncFinished() {
		// Any open retry spinner is closed first, whatever the sync outcome.
		if (retryDialog != null && retryDialog.isShowing()) {
			retryDialog.dismiss();
		}

		// Pending means the account has not synced yet or a billing retry has just finished.
		billingPending = !BillingClientManager.getInstance().isAccountSynced() || BillingClientManager.getInstance().isBillingFinishedRetry();
		
		// restoreFinished is set by syncPlayStore and cleared here, so each manual sync shows the
		// success dialog at most once.
		if(billingPending && BillingClientManager.getInstance().isRestoreFinished()) {
			BillingClientManager.getInstance().setRestoreFinished(false);
			if (retryDialog != null && retryDialog.isShowing()) {
				retryDialog.dismiss();
			}

			showRetrySuccess();
		}
		// Cleared on every sync callback, so onRetryFinished only reacts to a retry that finished
		// after this point.
		BillingClientManager.getInstance().resetBillingFinishedRetry();
	}

	private Dialog waitDialog = null;

	private String pendingProductId = null;
	boolean billingPending = false;
	@Override
	public void onRetryFinished() {
		// Does nothing unless the billing manager reports a finished retry; the flag is cleared
		// before choosing between the error dialog and the success toast.
		if (BillingClientManager.getInstance().isBillingFinishedRetry()) {
			if (retryDialog != null && retryDialog.isShowing()) {
				retryDialog.dismiss();
			}
			BillingClientManager.getInstance().resetBillingFinishedRetry();
			if(BillingClientManager.getInstance().isBillingClientError()) {
				showBillingErrorWithEmail();
			} else {
				ToastManager toast = ToastManager.getInstance();
				// A duration of 0 is Toast.LENGTH_SHORT.
				toast.showTextToast(adapter.getActivity(),
						adapter.getActivity().getString(R.string.billingclient_retry_successfully), 0);

			}
		}
	}

	// asks the server for the trial start time and stores it with the purchase record
	public void doPurchaseTrial(String uuid, PurchaseInfo productId, PurchaseItem item) {
		// Any null argument returns at once; no request is sent and no wait dialog is shown.
		if (uuid == null || productId == null || item == null)
			return;

		// The id sent to the server comes from the item; the productId parameter is the
		// PurchaseInfo that is started on success.
		final String productId2 = item.getProductId();

		final PurchaseInfo tpi = productId;
		final PurchaseItem pi = item;

		final String uuid2 = uuid;
		// The request body is a JSON object with the device uuid and the item's product id.
		JSONObject jo = new JSONObject();
		try {
			jo.put("uuid", uuid);
			jo.put("productId", productId2);
		} catch (JSONException ex) {
			ex.printStackTrace();
		}

		// The endpoint URL is looked up by number from ServerApiManager.
		String rurl = ServerApiManager.getInstance().getRequestUrl(22);
		
		List<Header> headers = new ArrayList<Header>();
		BasicHeader contentType = new BasicHeader("Content-Type", "application/json");
		headers.add(contentType);
		
		ByteArrayEntity se = null;
		try {
			// If encoding fails, se stays null and the request is still sent.
			se = new ByteArrayEntity(jo.toString().getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		AsyncHttpClient client = new AsyncHttpClient(true, 80, 443);
		// Sent as a PUT with a JSON content type; the response arrives later through the handler
		// below.
		client.put(null, rurl, headers.toArray(new Header [headers.size()]), se, "application/json",  new AsyncHttpResponseHandler()
		{
			// These codes let one shared handler tell the failure path from the success path.
			private  final int successCode = 0;
			private  final int failureCode = 1;
			 
			// The body is parsed only for status 200, on either path. The time string must match
			// yyyy-MM-dd HH:mm:ss and is parsed with Locale.US, and any read or parse error is
			// logged and leaves created null.
			private void handleResult(int code,int statusCode, Header[] headers, byte[] responseBody) {
				Date created = null;
				if (statusCode == 200) {
					String result = null;
					try {
						result = new String(responseBody, "UTF-8");

						JSONObject jsonObject = new JSONObject(result);
						String createdTime = jsonObject.getString("time");
		                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		                created = sdf.parse(createdTime);

					} catch (final Exception e) {
						AppLogger.debug2("PurchaseListItemAdapterContext", "doPurchaseTrial exception uuid:"+uuid2+" productId:"+productId2 + " message:"+e.getMessage());
					}
				}

				// A failure shows the server-unavailable text and the try-later text joined by a
				// comma; no retry is made.
				if(code == failureCode) {
					String message = ResourceHelper.getInstance().getString(R.string.cloud_lbs_server_disable);
					String str2 = ResourceHelper.getInstance().getString(R.string.try_later);
					ToastManager.getInstance().showTextToast(adapter.getActivity(), message+", "+str2, 0);
				}

				// The purchase is started and its record re-saved with the server's time only when
				// a time was parsed, so a failed or unreadable response writes nothing.
				if(created != null) {
					// update date in database
					tpi.startPurchase(adapter.getActivity());
					ItemEntity rec = pi.getPurchase();
					rec.setCreated(created);
					DatabaseManager.getInstance().getPurchaseDao().insertOrReplace(rec);
				}
				
				// The wait dialog, shown just after the request was started, is closed here in
				// every outcome.
				if (waitDialog != null) {
					DialogHelper.dismissDialog(adapter.getActivity(), waitDialog);
				}
				
				// The rows are rebuilt in every outcome, so a failed trial returns the row to its
				// stored state.
				purchaseInfo.refresh();
				PurchaseInfoManager.getInstance().updatePurchaseElements();
				elements.clear();
				addVisibleElements(elements, group);
				adapter.notifyDataSetChanged();	
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable arg3) {
				handleResult(failureCode,statusCode, headers, responseBody);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				handleResult(successCode, statusCode, headers, responseBody);
			}
		});
		
		// Created once and reused on later trial requests.
		if (waitDialog == null) {
			waitDialog = DialogHelper.createLoadingDialog(
					adapter.getActivity(), R.string.tre_wait);
		}
		DialogHelper.showDialog(adapter.getActivity(), waitDialog);
	}

	@Override
	public void reload() {
		// Clears active and stops the timer before the superclass reload, so no timeout rebuilds
		// the list during the reload.
		this.active = false;
		countdown.stop();
		super.reload();
	}

	@Override
	public void clearState() {
		super.clearState();
	}

	@Override
	public void setListLayout(LinearLayout listLayout) {
	}

	@Override
	public void onStateRefresh() {
		// Ignored while inactive. Otherwise the storage mark is taken and a download-finished
		// dialog is posted.
		if (!active)
			return;
		updateManager.markLowStorage();
		// When either paused state is reported, a one-button dialog forces the restart or finish.
		// Otherwise a confirm dialog acts only on the positive button and leaves the screen open
		// on cancel.
		if (updateManager.isNuancePaused() || updateManager.isIstsPaused()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Activity activity = adapter.getActivity();
					DialogHelper.showOneButtonDialogWithListener(activity, R.string.purchase_download_finish,
							R.string.purchase_download_finish_message, new View.OnClickListener() {
								@Override
								public void onClick(View arg0) {
									// As the task root, finishing alone would end the task, so the
									// app is restarted; otherwise result 1001 is set so the
									// calling activity handles it.
									if (activity.isTaskRoot()) {
										activity.finish();

										MobileApplication.getAppInstance().restartApplication();
									} else {
										activity.setResult(1001);
										activity.finish();
									}
								}
							});
				}
			});
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					final Activity activity = adapter.getActivity();
					DialogHelper.showConfirmDialog(activity, R.string.purchase_download_finish, R.string.purchase_download_finish_message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								if (activity.isTaskRoot()) {
									activity.finish();
	
									MobileApplication.getAppInstance().restartApplication();
								} else {
									activity.setResult(1001);
									activity.finish();
								}
							}
						}
					});
				}
			});
		}
	}

	@Override
	public void onItemUpdated(PurchaseInfoItemContainer item) {
		// The message is the item's display name followed by the download-failed text, used for
		// both a notification and a long toast.
		final String message = item.getDisplayName() + ResourceHelper.getInstance().getString(R.string.purchase_download_failed);
		handler.post(new Runnable() {
			@Override
			public void run() {
				// The notification uses a fixed id, so each later failure replaces the earlier
				// notification.
				NotificationHelper.getInstance().showNotification(adapter.getActivity(), message, 12345671, null, "id_download");
				ToastManager.getInstance().showTextToast(adapter.getActivity(), message, Toast.LENGTH_LONG);
				// The notice is always shown, but the row rebuild only happens while the screen is
				// active.
				if (active)
					onTimeout(countdown);
			}
		});
	}

	@Override
	public void setToolBar(ToolBar toolBar) {
		
		// Only the shopping cart activity gets the store-sync button and the stored toolbar
		// reference.
		if(adapter.getActivity().getLocalClassName().equals("activities.ShoppingCartActivity")){
			this.toolBar = toolBar;
			syncAction = new SyncPlayStoreAction();
			toolBar.addAction(syncAction);

			// The whole toolbar is hidden until the data directory is ready.
			if (PolnavAndroidApplication.getInstance().isDataDirReady()) {
				toolBar.setVisibility(View.VISIBLE);
			} else {
				toolBar.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Replays the last item click after request 1016 returns RESULT_OK. It relies on
		// selectedPosition having been set by handleItemClick or setActiveItem, and
		// handleItemClick runs all preconditions again.
		if (requestCode == 1016 && resultCode == Activity.RESULT_OK) {
			Element element = elements.get(selectedPosition);
			if (element instanceof ElementPurchaseItem) {
				PurchaseItem item = ((ElementPurchaseItem) element).getPurchaseItem();
				if (item != null) {
					// The item is marked selected state 1 before the click is replayed.
					item.setSelected(1);
					handleItemClick(null, null, selectedPosition, null);
				}
			}
		}
	}

	private SyncPlayStoreAction syncAction;

	/**
	 * A toolbar button with text and no icon; tapping it starts a store re-sync.
	 */
	private class SyncPlayStoreAction extends toolbar.ToolBarAction {

		@Override
		public void performAction(View view) {
			syncPlayStore();
		}

		@Override
		public int getDrawable() {
			return 0;
		}

		@Override
		public String getText() {
			return ResourceHelper.getInstance().getString(R.string.billingclient_sync_button);
		}

		@Override
		public int getBackgroundResId() {
			return 0;
		}
	}

	private void syncPlayStore() {
		// Without product details no re-sync is tried; the user only gets a long toast.
		if (BillingClientManager.getInstance().isSuccessGetProductDetails() == false) {

			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.google_internal_issue, Toast.LENGTH_LONG);
		} else {
			// Both flags are set before the spinner opens; restoreFinished is what lets
			// onSyncFinished show the success dialog.
			BillingClientManager.getInstance().setStartRetry(true);
			BillingClientManager.getInstance().setRestoreFinished(true);
			retryDialog.show();
			//retry restore
			if(BillingClientManager.getInstance().isBillingClientReady2()) {
				BillingClientManager.getInstance().setAccountSynced(false);
				BillingClientManager.getInstance().queryProductPrices();
			} else {
				BillingClientManager.getInstance().onDestroyBilling();
				BillingClientManager.getInstance().startConnection(adapter.getActivity());
			}
		}
	}

	@Override
	public void selectItem(int parent) {
	}

	/**
	 * The row a purchase returns to after an activity result; null clears it.
	 */
	public void setActiveItem(Element element) {
		// A null element clears the selection, and an element not in the list also gives -1
		// through indexOf.
		selectedPosition = element == null ? -1 : elements.indexOf(element);
	}

	private boolean isChecking() {
		return checking;
	}

	private void setChecking(boolean checking) {
		this.checking = checking;
	}

	/**
	 * Runs the checks in order and stops at the first failure, which shows a long toast and clears
	 * checking. The result is true only when every check passes. A missing product details result
	 * also triggers a fresh price query when the client is ready.
	 */
	private boolean checkPreconditions() {
		setChecking(true);

		if (ConnectionUtils.isNetworkConnected(adapter.getActivity()) == false) {
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.no_internet, Toast.LENGTH_LONG);
			setChecking(false);
		} else if (UpdateManager.getInstance().isReady() == false) {
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.server_busy, Toast.LENGTH_LONG);
			setChecking(false);
		} else if (ConnectionUtils.hasAccountsPermission(adapter.getActivity()) == false) {
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.no_contact_permission, Toast.LENGTH_LONG);
			setChecking(false);
		} else if (ConnectionUtils.hasGoogleAccount((adapter.getActivity())) == false) {
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.no_login_google, Toast.LENGTH_LONG);
			setChecking(false);
		} else if(ConnectionUtils.isOnlineAndReady(adapter.getActivity()) == false) {
			Log.i("Playstore","- 1");
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.google_no_response, Toast.LENGTH_LONG);
			setChecking(false);
		} else if(BillingClientManager.getInstance().isBillingClientReady2() == false) {
			Log.i("Playstore","- 2");
			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.google_no_response, Toast.LENGTH_LONG);
			setChecking(false);
		} else if (BillingClientManager.getInstance().isSuccessGetProductDetails() == false) {

			ToastManager.getInstance().showResToastWithDuration(adapter.getActivity(), R.string.google_internal_issue, Toast.LENGTH_LONG);
			setChecking(false);
			if(BillingClientManager.getInstance().isBillingClientReady2()) {
				BillingClientManager.getInstance().setAccountSynced(false);
				BillingClientManager.getInstance().queryProductPrices();
			}
		}
		return isChecking();
	}

	@Override
	public int handleItemClick(View view, View view2, int parent, final Bundle params) {

			// A failed check returns 0 before selectedPosition changes or the superclass sees the
			// click.
			if (!checkPreconditions()) {
				return 0;
			}

		selectedPosition = parent;
		int ret = super.handleItemClick(view, view2, parent, params);
    
		// Only a result of 3 from the superclass leads to purchase routing. The clicked element is
		// read before the rows are rebuilt, so it still refers to the row that was tapped.
		if (ret == 3) {
    	
			Element element = elements.get(parent);
			elements.clear();
			addVisibleElements(elements, group);
			if (element instanceof ElementPurchaseItem) {
				ElementPurchaseItem epi = (ElementPurchaseItem) element;
				final PurchaseItem pi = epi.getPurchaseItem();

				PurchaseInfo tpi = epi.getPurchaseInfo();
    
				// Only selected states 2 and 3 go on; any other state returns the superclass
				// result unchanged.
				if (pi.getSelected() != 2 && pi.getSelected() != 3) {
					return ret;
				}

				// The branches are tried in order: type 14 asks the server for a trial, and a
				// price of exactly "0" starts locally after the agreements. Because of that order,
				// a zero-price item of type 22, 17 or 18 takes the free path and skips its map
				// checks.
				if (pi.getType() == 14) {
					doPurchaseTrial(MobileApplication.deviceUuid, tpi, pi);
				} else if (pi.getPrice().equals("0")) {
					handlePurchase(tpi, true, true);
				} else if (pi.getType() == 22) {
					String mapCode = tpi.getUniqueName();
					Date updateTime = tpi.getRecord().getDate();
					// An outdated motor map shows a warning with the record's score formatted as a
					// size, and no purchase is launched from this branch.
					if (!MapVersionConfig.getInstance().isMotorMapCurrent(mapCode, updateTime)) {
						// show warning message
						showMotoMapWarning(StorageUtils.formatSize(tpi.getRecord().getScore()), tpi);
					} else {
						handlePurchase(tpi, true, false);
					}
				} else if (pi.getType() == 17 || pi.getType() == 18) {
					// Types 17 and 18 can be bought only when the speed-camera map is up to date;
					// otherwise an info dialog opens and the click returns 0.
					if (MapVersionConfig.getInstance().isSpeedCameraMapUpToDate(tpi.getUniqueName(), tpi.getRecord().getDate())) {
						handlePurchase(tpi, true, false);
					} else {
						DialogHelper.showOneButtonDialog(adapter.getActivity(), R.string.message_title, R.string.enhance_spdcam_message);
						return 0;
					}
				} else {
					handlePurchase(tpi, true, false);
				}
			}
		}

		return ret;
	}

	private boolean checking = false;

	/**
	 * Confirming activates and saves the purchase record, then finishes the activity with result
	 * 1001; no billing flow is started.
	 */
	private void showMotoMapWarning(String time, final PurchaseInfo pi) {
		String messageTemplate = adapter.getActivity().getString(R.string.moto_map_warning_message);
		String retStr = String.format(messageTemplate, time);
		String message = String.format("%s", retStr);
		String title = adapter.getActivity().getString(R.string.message_title);
		DialogHelper.showConfirmTextDialog(adapter.getActivity(), title, message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				if (which == DialogInterface.BUTTON_POSITIVE) {
					pi.getRecord().setActive(Boolean.TRUE);
					DatabaseManager.getInstance().getPurchaseDataDao().insertOrReplace(pi.getRecord());
					adapter.getActivity().setResult(1001);
					adapter.getActivity().finish();
				}
			}
		});
	}

	/**
	 * getAgreementIds returns an array for every type, so a call with check true always goes
	 * through showAgreement. showAgreement calls back with check false after the last agreement.
	 */
	private void handlePurchase(PurchaseInfo tpi, boolean check, boolean trial) {
		if (check) {
			int[] ids = getAgreementIds(tpi);
			if (ids != null) {
				showAgreement(adapter.getActivity(), tpi, ids, trial);
				return;
			}
		}

		if (trial) {
			// The trial path starts the purchase locally and refreshes state without Play Billing.
			tpi.startPurchase(adapter.getActivity());
			tpi.refresh();
			PurchaseInfoManager.getInstance().updatePurchaseElements();
		} else {
			// The paid path bills the PurchaseInfo's default item and reports to purchaseCallback.
			pendingProductId = tpi.findDefaultItem().getProductId();
			BillingClientManager.getInstance().launchPurchase(adapter.getActivity(), tpi.findDefaultItem(), purchaseCallback);
		}
	}

	/**
	 * Used for the auto-subscription product; same restart-or-finish handling as the other
	 * completion dialogs, with its own restart message.
	 */
	public void showAutoSubscribeDone() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Activity activity = adapter.getActivity();
				DialogHelper.showOneButtonDialogWithListener(activity, R.string.purchase_subscribe_finish, R.string.auto_after_subscription_restart,
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (activity.isTaskRoot()) {
									activity.finish();

									MobileApplication.getAppInstance().restartApplication();
								} else {
									activity.setResult(1001);
									activity.finish();
								}
							}
						});
			}
		});
	}

	public void showTaiwanMapDone() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Activity activity = adapter.getActivity();
				DialogHelper.showOneButtonDialogWithListener(activity, R.string.purchase_subscribe_finish, R.string.purchase_download_finish_message,
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (activity.isTaskRoot()) {
									activity.finish();

									MobileApplication.getAppInstance().restartApplication();
								} else {
									activity.setResult(1001);
									activity.finish();
								}
							}
						});
			}
		});
	}

	public void showNuanceDone() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				final Activity activity = adapter.getActivity();
				DialogHelper.showOneButtonDialogWithListener(activity, R.string.purchase_subscribe_finish, R.string.purchase_download_finish_message,
						new View.OnClickListener() {
							@Override
							public void onClick(View arg0) {
								if (activity.isTaskRoot()) {
									activity.finish();

									MobileApplication.getAppInstance().restartApplication();
								} else {
									activity.setResult(1001);
									activity.finish();
								}
							}
						});
			}
		});
	}

	/**
	 * Second-step title and message ids waiting for the user to accept the first agreement; null
	 * when there is no second step.
	 */
	private int[] agreementIds;

	/**
	 * Builds title and message ids from the default item's type. For example, type 10 gives three
	 * ids, type 2 or 11 gives three ids with a different second message, and every other type
	 * gives two.
	 */
	private int[] getAgreementIds(PurchaseInfo pi) {
		int type = pi.findDefaultItem().getType();
		if (type == 10) {
			return new int[] { R.string.message_title, R.string.purchase_alert_dialog_msg_mirror_link, R.string.purchase_alert_dialog_msg_platform_only };
		} else if (type == 2 || type == 11) {
			return new int[] { R.string.message_title, R.string.purchase_alert_dialog_msg_foreign_map, R.string.purchase_alert_dialog_msg_platform_only };
		}
		return new int[] { R.string.message_title, R.string.purchase_alert_dialog_msg_platform_only };
	}

	// a three-entry id list shows its last message in a second agreement dialog
	private void showAgreement(final Activity activity, final PurchaseInfo pi, int[] ids, final boolean trial) {
		// Reset on every call, because the second pass reads the shared field to decide whether
		// another dialog follows.
		agreementIds = null;
		if (ids.length == 3) {
			agreementIds = new int[2];
			agreementIds[0] = ids[0];
			agreementIds[1] = ids[2];
		}
		DialogHelper.showTwoButtonDialog(activity, ids[0], ids[1], R.string.agree, R.string.disagree, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface arg0, int which) {
				if (which == DialogInterface.BUTTON_NEGATIVE) {
					pi.refresh();
					PurchaseListItemAdapterContext.this.adapter.notifyDataSetChanged();
				} else if (which == DialogInterface.BUTTON_POSITIVE) {
					if (agreementIds != null) {
						showAgreement(activity, pi, agreementIds, trial);
						return;
					}

					handlePurchase(pi, false, trial);
				}
			}
		});
	}

	private void showBillingErrorWithEmail() {
		// Clears the retry flag before showing the error. The message is two fixed strings
		// followed by the billing error code, and confirming dismisses the dialog and retries the
		// sync.
		BillingClientManager.getInstance().setStartRetry(false);
		Resources mResources = adapter.getActivity().getResources();
		String msg = mResources.getString(R.string.billingclient_message_1) + mResources.getString(R.string.billingclient_message_2) + BillingClientManager.getInstance().getBillingClientErrorCode();
		DialogHelper.showTwoButtonTextDialog(adapter.getActivity(), mResources.getString(R.string.billingclient_title), msg, mResources.getString(R.string.confirm),
				mResources.getString(R.string.service_email), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// click confirm
							dialog.dismiss();
							syncPlayStore();
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							// click e-mail
							sendSupportEmail();
						}
					}
				});
	}

	/**
	 * The dialog's only button uses restartListener; an exception while showing it is logged
	 * rather than thrown.
	 */
	private void showRetrySuccess() {
		Resources mResources = adapter.getActivity().getResources();
		String retrySuccess = mResources.getString(R.string.billingclient_retry_successfully);
		String dialogRestart = mResources.getString(R.string.billingclient_restart);
		try {
			DialogHelper.showOneButtonTextDialogWithListener(adapter.getActivity(), dialogRestart,retrySuccess, restartListener);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("BillingClientManager", "Exception => " + e.getMessage());
		}
	}

	private void showBillingError() {

		// Same dialog as showBillingErrorWithEmail, reached from refresh, except that confirming
		// does not dismiss the dialog explicitly before the sync.
		BillingClientManager.getInstance().setStartRetry(false);

		Resources mResources = adapter.getActivity().getResources();
		String msg = mResources.getString(R.string.billingclient_message_1) + mResources.getString(R.string.billingclient_message_2) + BillingClientManager.getInstance().getBillingClientErrorCode();
		DialogHelper.showTwoButtonTextDialog(adapter.getActivity(), mResources.getString(R.string.billingclient_title), msg, mResources.getString(R.string.confirm),
				mResources.getString(R.string.service_email), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON_POSITIVE) {
							// click confirm
							syncPlayStore();
						} else if (which == DialogInterface.BUTTON_NEGATIVE) {
							// click e-mail
							sendSupportEmail();
						}
					}
				});
	}

	/**
	 * Builds the subject from a fixed name, the engine-version text and the app version name,
	 * which is empty if the package lookup fails. The body carries the phone model and OS version,
	 * and the store error code is added when the billing client is in error.
	 */
	private void sendSupportEmail() {
		String appName = adapter.getActivity().getPackageName();
		String appVersion = null;
		try {
			appVersion = adapter.getActivity().getPackageManager().getPackageInfo(appName, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			appVersion = "";
			AppLogger.debug2("App_Ver", "error => " + e.toString());
		}

		String title = "Polnav mobile" + adapter.getActivity().getResources().getString(R.string.engine_version) + appVersion;

		// Manufacturer and model are joined with no separator between them.
		String phoneModel = Build.MANUFACTURER + Build.MODEL,
				osVersion = Build.VERSION.RELEASE,
				tempMessage1 = "Phone Model: " + phoneModel + "\nOS version: " + osVersion + "\n"
						+ adapter.getActivity().getResources().getString(R.string.service_email_context);

		// if GooglePlayStore error, add error code
		if (BillingClientManager.getInstance().isBillingClientError()) {
			String Temp = "Phone Model: " + phoneModel + "\nOS version: " + osVersion + "\nPlay Store Error Code: " + BillingClientManager.getInstance().getBillingClientErrorCode() + "\n"
					+ adapter.getActivity().getResources().getString(R.string.service_email_context);
			tempMessage1 = Temp;
		}

		Intent send = new Intent(Intent.ACTION_SEND);
		String[] emailAddress = { "support@vendor.example" };

		send.putExtra(Intent.EXTRA_EMAIL, emailAddress);
		send.putExtra(Intent.EXTRA_SUBJECT, title);
		send.putExtra(Intent.EXTRA_TEXT, tempMessage1);
		// The message/rfc822 type together with the chooser limits the targets to apps that handle
		// mail.
		send.setType("message/rfc822");

		adapter.getActivity().startActivity(Intent.createChooser(send, "Select your Email Provider :"));
	}

	private void showLowSpaceMessage() {
		// Ignored while inactive. The storage check is marked done before posting, so the notice
		// is not raised again for the same check.
		if (!active)
			return;

		updateManager.markStorageChecked();
		handler.post(new Runnable() {
			@Override
			public void run() {
				Activity a = adapter.getActivity();

				// Three lines follow: the low-space text, the reserved bytes needed and the bytes
				// free in the storage directory, both formatted by StorageUtils.
				String message = ResourceHelper.getInstance().getString(R.string.upgrade_low_space_message) + "\n";
				message += ResourceHelper.getInstance().getString(R.string.purchase_storage_need_size) + StorageUtils.formatSize(UpdateManager.getInstance().getReservedBytes())
						+ "\n";
				message += ResourceHelper.getInstance().getString(R.string.purchase_storage_avaliable_size)
						+ StorageUtils.formatSize(StorageUtils.getAvailableBytes(MobileApplication.storageDir)) + "\n";
				DialogHelper.showOneButtonTextDialog(a, ResourceHelper.getInstance().getString(R.string.message_title), message);
			}
		});
	}
}
