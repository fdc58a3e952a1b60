/*
 * Navigation-style row that opens another screen or runs a one-off action depending on its key.
 * handleClick dispatches on the key: some cases put flags in the bundle and return 1, leaving the
 * next step to the caller, while others open a web page, a mail or share chooser, a dialog or an
 * activity themselves and return 0. getTargetClass builds a class name in the activities package
 * from the subActivity attribute, and bindView shows a label with an indicator and greys the row
 * out through isAvailable.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.adapters.ListItemAdapterContext;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.AppConstants;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.ApkUpdater;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.LuxgenVipManager;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.ResourceHelper;
import com.dorritec.polnav.mobile.views.TextTextItemView;

import java.util.Locale;

import org.simpleframework.xml.Root;

@Root
public class ElementNext extends Element {

    private boolean isAvailable() {
        // With no Config the row is always available; otherwise it is disabled only for the VIP
        // setting key while its manager singleton reports enabled.
        if (config == null)
            return true;
        return !"setting_luxgen_vip".equals(config.getKey()) || !LuxgenVipManager.getInstance().isEnabled();
    }

	@Override
	public String getTargetClass() {
		
		// Example: a subActivity of Foo gives the class Foo inside the activities package.
		return "com.dorritec.polnav.mobile.activities." + subActivity;
	}

	@Override
	public int getViewType() {
		return 2;
	}

	@Override
	public int handleClick(ContextListAdapter listAdapter, View v, View adapteview,
			int menuItemId, Bundle bundle) {
		final Activity activity = listAdapter.getActivity();
		// key must be non-null because equals is called on it; keys not matched by any branch
		// reach the last else and return 1.
		if ( key.equals("warranty_disclaimer")) {
			bundle.putBoolean("setting_warranty_disclaimer", true);
			return 1;
		}
		else if ( key.equals("privacy_disclaimer")) {
			bundle.putBoolean("setting_privacy_disclaimer", true);
			return 1;
		}
		else if ( key.equals("setting_vehicle_type")) {
		    // The vehicle type can only be changed outside simulation; while simulating a dialog
		    // is shown and the method returns 0.
		    if (!this.polnavApp.getNaviEngine().IsSimulate()) {
		        return 1;
            } else {
		        DialogHelper.showOneButtonDialog(activity, R.string.dialog_stop_simulate_title, R.string.dialog_stop_simulate_context);
            }
        }
		else if (key.equals("app_comment") || key.equals("fb_comment")) {
			final String url;

			// app_comment opens the store page; fb_comment picks a regional page when the region
			// code is TW or the default locale is zh_CN or zh_TW, and a global one otherwise.
			if (key.equals("app_comment")) {
				url = "https://" + AppConstants.playStoreAppUrl;
			} else {
				// Locale.toString gives the language_COUNTRY form that is compared below.
				final String language = Locale.getDefault().toString();
				if (MobileApplication.getInstance().getRegionCode().equals("TW")
						|| language.equals("zh_CN")
						|| language.equals("zh_TW")) {
					url = "https://" + "community.example/regional";
				} else {
					url = "https://" + "community.example/global/";
				}
			}

			Uri fbFan = Uri.parse(url);
			Intent fbIntent = new Intent(Intent.ACTION_VIEW, fbFan);
			// NEW_TASK lets the viewer start in its own task.
			fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(fbIntent);
		}
		else if (key.equals("service_email")) {
			// Stays empty if the package lookup fails, so the subject then ends with the engine
			// version label alone.
			String versionName = "";
			try {
				versionName = activity.getPackageManager().getPackageInfo(
						activity.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				AppLogger.debug2("App_Ver", "error => " + e.toString());
			}
			final String subject = "Polnav mobile"
					+ activity.getResources().getString(R. string .engine_version)
					+ versionName;

			// The body starts with manufacturer and model run together, then the OS release and a
			// localized message.
			String context = "Phone Model: " + Build. MANUFACTURER
					+ Build. MODEL + "\nOS version: " + Build.VERSION. RELEASE
					+ "\n"
					+ activity.getResources().getString(R. string .service_email_context);
			Intent email = new Intent(android.content.Intent.ACTION_SEND);
			email.putExtra( Intent.EXTRA_EMAIL, new String[] { "support_team@vendor.example" });
			email.putExtra( Intent.EXTRA_SUBJECT, subject);
			email.putExtra( Intent.EXTRA_TEXT, context);

			// The message/rfc822 type narrows the chooser to apps that handle e-mail.
			email.setType("message/rfc822");

			activity. startActivity(Intent.createChooser(email,
					"Select your Email Provider :"));
		}

		else if (key.equals("app_share")) {

			final String sub = activity.getResources().getString(R.string.app_share);

			Intent it = new Intent( Intent.ACTION_SEND);
            it.setType("text/plain");
            it.putExtra(Intent.EXTRA_SUBJECT, sub);
            // Shares the store link as plain text, with the localized app_share string as both
            // subject and chooser title.
            it.putExtra(Intent.EXTRA_TEXT, AppConstants.playStoreAppUrl);
            activity.startActivity(Intent.createChooser(it, sub));
		} else if ("faq".equals(key)) {
            Uri fbFan = Uri.parse("https://www.vendor.example/supports/faq/#2");
            Intent fbIntent = new Intent(Intent.ACTION_VIEW, fbFan);
            fbIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(fbIntent);
		} else if ("setting_luxgen_vip".equals(key)) {
            DialogHelper.showEditTextDialog(activity,
                    ResourceHelper.getInstance().getString(R.string.title_luxgen),
                    "", R.string.hint_luxgen, R.string.confirm, new DialogHelper.TextInputCallback() {
                        @Override
                        public void onResult(DialogInterface dialog, int result, String input) {
                            // Only the positive button uploads the typed text; any other result
                            // does nothing.
                            if (result == DialogInterface.BUTTON_POSITIVE) {
                                LuxgenVipManager.getInstance().uploadLuxgenVip(input, activity);
                            }
                        }
                    }, false);

        } else if ("download_32_bit_apk_disclaimer".equals(key)) {
            DialogHelper.showConfirmDialog(activity, R.string.message_title, R.string.install_32_bit_app_confirm_message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        final ApkUpdater apkDownloadManager = new ApkUpdater(activity);
                        // The update check reports through this Handler: message code 101 shows
                        // the updater's error dialog with arg1, and returning false lets the
                        // Handler's own handleMessage run as well.
                        apkDownloadManager.checkForUpdate(activity, new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.what == 101) {
                                    apkDownloadManager.showErrorDialog(activity, msg.arg1, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                        }
                                    });
                                }
                                return false;
                            }
                        }));
                    }
                }
            });
        } else if ("reset_to_factory_setting".equals(key)) {
            // The factory reset is handed to the application object with RESULT_OK and no intent.
            polnavApp.onElementResult(activity, this, Activity.RESULT_OK, null, true);
        } else if ("watch_optional_favorite_shortcut".equals(key)) {
            // Opens the favorites list in shortcut-editing mode by starting the list activity here
            // with these flags, then returns 0.
            bundle.putInt("TopActionBarId", R.string.watch_optional_favorite_shortcut);
            bundle.putString("list_item_adapter_context_name", ListItemAdapterContext.favoriteContextName);
            bundle.putBoolean("is_editing", true);
            bundle.putBoolean("is_editing_watch_favorite_shortcut", true);
            ActivityLauncher.getInstance().startActivityForTask(activity, bundle, ActivityLauncher.LIST_ITEM_CLASS_NAME);
            return 0;
        } else {
			return 1;
		}

		return 0;
	}

	@Override
    public void bindView(View v) {
		
		TextTextItemView itemView = (TextTextItemView) v;
		
		itemView.setTextLabelImageName(this.iconName);
		
        // The member title row shows the member name on one line with ellipsis unless the login
        // type is 0, when the XML name is shown instead.
        if (getKey().equals("member_root_element_title")) {
            itemView.setSingleLineEllipsis();
            if (CloudMemberManager.getInstance().getLoginType() == 0) {
                itemView.setTextLabel(this.name);
            } else {
                itemView.setTextLabelString(CloudMemberManager.getInstance().getMemberNameValue());
            }
        } else {
            itemView.setTextLabel(this.name);
        }
		itemView.setAccessoryTextLabelString("");
		itemView.setAccessoryTextLabelImage(R.drawable.list_item_indicator_selector);
        // Rows that fail isAvailable are shown disabled.
        itemView.setEnableItemView(isAvailable());
	}
}
