/*
 * Builds an about screen that shows the engine version with its native bit width, opens a website
 * or the dialer from image buttons, and keeps a status line whose bullet color follows whether the
 * sharing manager reports a connection. onCreate, on a fresh start with an initialized
 * application, and onConfigurationChanged both load the layout and run the same five init steps,
 * which bind the listeners to the new views. A one-second Timer posts the status refresh to the UI
 * thread, and onDestroy cancels it. Thirty or more taps on the logo write a one-byte marker file
 * under the config directory.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.manager.ItinerarySharingManager;
import com.dorritec.polnav.mobile.manager.ToastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AboutPolnav extends BasicActivity {

    /**
     * Background timer that drives the status refresh. initVersionView cancels any previous one
     * before creating a new one, and onDestroy cancels it, so at most one runs per activity
     * instance.
     */
    private Timer refreshTimer;

    /**
     * Stays null until initVersionView looks it up. The refresh task checks it, so a tick with no
     * view does nothing.
     */
    private TextView androidVersionView = null;

    /**
     * Runs on the UI thread and rebuilds the line as HTML on each tick. It uses the connected
     * bullet color when the sharing manager reports a connection and the default color otherwise;
     * the label text is the same in both cases.
     */
    private Runnable updateVersionTask = new Runnable() {
        @Override
        public void run() {
            if (androidVersionView != null) {
                String item = "android_" + MobileApplication.androidVersion;
                String defaultText = "<font color=#c6817c>\u2022</font>" + " <font color=#000000>" + item + "</font>";
                String colorText = ItinerarySharingManager.INSTANCE.isConnected() ? "<font color=#b1dc97>\u2022</font>" + " <font color=#000000>" + item + "</font>" : defaultText;
                androidVersionView.setText(Html.fromHtml(colorText));
            }
        }
    };

    private final View.OnClickListener websiteClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Uri uri = Uri.parse("https://www.navigator.example");
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        }
    };


    private final View.OnClickListener phoneClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:0255501234,100"));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Checks that some installed activity can handle the dial intent before starting it,
            // because startActivity with no handler throws ActivityNotFoundException. When there
            // is no handler, a short toast is shown instead.
            PackageManager packageManager = getPackageManager();
            List<ResolveInfo> actList = packageManager.queryIntentActivities(intent, 0);
            int size = actList.size();

            if (size > 0) {
                startActivity(intent);
            } else {
                ToastManager.getInstance().showTextToast(AboutPolnav.this, "function not support", Toast.LENGTH_SHORT);
            }
        }
    };

    /**
     * Counts logo taps for the life of this activity instance and is never reset, so every tap
     * from the 30th on checks for the file again.
     */
    private int clickCount = 0;
    private final View.OnClickListener logoClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // after 30 taps on the logo, create the debug marker file
            if (++clickCount >= 30) {
                String filePath = MobileApplication.configDirectory + "Config/AndroidAutoDebug.ini";
                File file = new File(filePath);
                // The marker is written only once. If the file already exists, nothing changes; a
                // new file holds the single byte 1.
                if (!file.exists()) {
                    try {
                        FileOutputStream outputStream = new FileOutputStream(file);
                        outputStream.write(1);
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) { }
                }
            }
        }
    };

    /**
     * Called from the Timer's background thread. It hands the refresh to the UI thread, because
     * views may only be touched there.
     */
    private void postVersionUpdate() {
        runOnUiThread(updateVersionTask);
    }

    private void copyToClipboard(String text, View v) {
        // The text goes on the clipboard as plain text under the label "Device ID", and a short
        // toast confirms the copy.
        ClipData clipData = ClipData.newPlainText("Device ID", text);
        ClipboardManager cManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cManager.setPrimaryClip(clipData);
        ToastManager.getInstance().showResToastWithDuration(this, R.string.copy_to_clip_board, Toast.LENGTH_SHORT);
    }

    private void initVersionView() {
        androidVersionView = (TextView) findViewById(R.id.about_polnav_title_3);
        if (androidVersionView != null) {
            // Plain-text label shown until the first timer tick replaces it with the colored HTML
            // version.
            String item = "\u2022 " + "android_" + MobileApplication.androidVersion;
            androidVersionView.setText(item);
            // Cancel any earlier timer first, because this method also runs on every configuration
            // change and would otherwise leave an extra timer posting updates.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }

            // refresh the connection indicator every second
            refreshTimer = new Timer();
            // A delay of 0 and a period of 1000 ms post the first refresh at once and then one
            // each second.
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    postVersionUpdate();
                }
            }, 0, 1000);

            // A tap copies the plain label with its bullet, not the HTML form.
            androidVersionView.setOnClickListener(v -> copyToClipboard(item, v));
        }
        if (androidVersionView != null) androidVersionView.setVisibility(View.GONE);
    }

    private void initLogoButton() {
        ImageView logoButton = (ImageView) findViewById(R.id.about_polnav_logo);
        if (logoButton == null) {
            return;
        }
        logoButton.setOnClickListener(logoClickListener);
    }

    private void initPhoneButton() {
        ImageView phoneButton = (ImageView) findViewById(R.id.about_polnav_layout_phone_btn);
        if (phoneButton == null) {
            return;
        }
        phoneButton.setOnClickListener(phoneClickListener);
    }

    private void initEngineVersion() {
        TextView title = (TextView) findViewById(R.id.about_polnav_title_2);
        if (title == null) {
            return ;
        }

        try {
            application.checkNativeLibrary();

            String cpuArch = "32";
            if (PolnavAndroidApplication.is64BitNative() == true)
                cpuArch = "64";

            // The title is built as "<engine_version> <versionName> (<bits><bit>)". For example,
            // version 5.1 on a 64-bit native build gives "<engine_version> 5.1 (64<bit>)". If the
            // package lookup fails, the exception is only printed and the title is left as it is.
            String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            title.setText(String.format("%s %s (%s%s)", getResources().getString(R.string.engine_version), version, cpuArch, getString(R.string.bit)));
        } catch (PackageManager.NameNotFoundException exception) {
            exception.printStackTrace();
        }
    }

    private void initWebButton() {
        ImageView webButton = (ImageView) findViewById(R.id.about_polnav_layout_web_btn);
        if (webButton == null) {
            return;
        }
        webButton.setOnClickListener(websiteClickListener);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.about_polnav);
        setTitleResource(R.string.customer_service);
        initEngineVersion();
        initWebButton();
        initVersionView();
        initLogoButton();
        initPhoneButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only on a fresh start with an initialized application. On a restore, or when
        // the application is not initialized, no layout is set here.
        if (savedInstanceState == null) {
            if (application.isInitialized()) {
                setContentView(R.layout.about_polnav);
                setTitleResource(R.string.customer_service);

                initEngineVersion();
                initWebButton();
                initVersionView();
                initLogoButton();
                initPhoneButton();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Stop the timer so it no longer posts refreshes to a destroyed activity.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        super.onDestroy();
    }
}
