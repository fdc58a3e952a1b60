/*
 * Shows the warranty disclaimer either at startup or from settings, chosen by the
 * setting_warranty_disclaimer extra. Confirm becomes enabled once the do-not-show-again checkbox
 * is visible on screen after scrolling or layout. Confirming stores the warranty_disclaimer config
 * as ON or OFF from that checkbox; in settings mode it then goes back, otherwise it opens the
 * privacy disclaimer when that config is on, or else runs the license check, and finishes. Back
 * outside settings mode asks whether to exit the app.
 */
package com.dorritec.polnav.mobile.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.quickdialog.Config;

public class WarrantyDisclaimerActivity extends BasicActivity
{

    private final boolean skipDisclaimer = false;
    /**
     * Set from the setting_warranty_disclaimer extra in onCreate; decides whether the checkbox
     * shows the stored value and whether back and confirm simply return.
     */
    private boolean isSettingsMode = false;
    private CheckBox noShowAgainCheckBox;
    private Button confirmButton;
    private Config disclaimerConfig;

    private final CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            noShowAgainCheckBox.setChecked(checked);
        }
    };

    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            navEngine.setConfigValue(disclaimerConfig.getKey(), getCheckState() == 1 ? "ON" : "OFF");
            if (isSettingsMode) {
                onBackPressed();
            } else {
                Config disclaimerConfigPrivacy = navEngine.findConfig("privacy_disclaimer");
                if (navEngine.getConfigBool(disclaimerConfigPrivacy)) {
                    // FLAG_ACTIVITY_CLEAR_TOP clears any activities above an existing privacy
                    // disclaimer screen.
                    ActivityLauncher.getInstance().startActivityWithFlags(
                            WarrantyDisclaimerActivity.this,
                            ActivityLauncher.PRIVACY_DISCLAIMER_CLASS_NAME,
                            Intent.FLAG_ACTIVITY_CLEAR_TOP);
                } else {
                    checkLicenseAndStart(WarrantyDisclaimerActivity.this);
                }

                // Finished in both startup branches, so going back from the next screen does not
                // return here.
                finish();
            }
        }
    };

    private void initViews() {
        noShowAgainCheckBox = (CheckBox) findViewById(R.id.declare_activity_checked_text);
        // Restored before the listener is attached, so setting the initial state does not call it.
        restoreCheckState();
        noShowAgainCheckBox.setOnCheckedChangeListener(checkChangeListener);
        noShowAgainCheckBox.setText(getResources().getString(R.string.not_show_next_time));

        confirmButton = (Button) findViewById(R.id.declar_activity_btn_confirm);
        confirmButton.setText(getResources().getString(R.string.confirm));
        confirmButton.setOnClickListener(confirmClickListener);

        ScrollView lv = (ScrollView) findViewById(R.id.declare_activity_context_layout);
        // Checking on both scrolls and layout passes means text short enough to fit without
        // scrolling enables confirm after the first layout.
        lv.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {

            @Override
            public void onScrollChanged() {
                updateConfirmEnabled();
            }
        });

        lv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                updateConfirmEnabled();
            }
        });
    }

    /**
     * 1 (stored as ON: shown at the next start) when "do not show again" is unchecked, 0 (OFF) when it is checked.
     */
    private int getCheckState() {
        return (!noShowAgainCheckBox.isChecked()) ? 1 : 0;
    }

    private void restoreCheckState() {
        // In settings mode the box shows the inverse of the stored flag, so a stored ON leaves it
        // unchecked; at startup it always starts unchecked.
        if (isSettingsMode) {
            boolean iState = navEngine.getConfigBool(disclaimerConfig);
            noShowAgainCheckBox.setChecked(!iState);
        } else {
            noShowAgainCheckBox.setChecked(false);
        }
    }

    // The confirm button stays disabled until the checkbox has been scrolled into view
    private void updateConfirmEnabled() {
        // Once enabled the button stays enabled; scrolling the checkbox back out of view does not
        // disable it.
        if (confirmButton.isEnabled()) {
            return;
        }

        Rect rect = new Rect();
        // getGlobalVisibleRect returns true when any part of the checkbox is visible on screen.
        boolean isVisible = noShowAgainCheckBox.getGlobalVisibleRect(rect);
        confirmButton.setEnabled(isVisible);
    }

    @Override
    public void onBackPressed()
    {
        if (isSettingsMode)
        {
            super.onBackPressed();
        }
        else
        {
            DialogHelper.showConfirmDialog(this, R.string.exit_polnav, R.string.exit_message,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                application.exit();
                            }
                        }
                    });
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A restored or uninitialized instance returns before the layout is set, leaving all views
        // null.
        if (savedInstanceState != null)
        {
            return;
        }

        if (!application.isInitialized())
        {
            return;
        }

        basicLayoutEnabled = false;
        setContentView(R.layout.warranty_disclaimer_activity);
        // The config and isSettingsMode must both be set before initViews, because
        // restoreCheckState reads them.
        disclaimerConfig = navEngine.findConfig("warranty_disclaimer");
        Bundle b = getIntent().getExtras();
        if (b != null) {
            isSettingsMode = b.getBoolean("setting_warranty_disclaimer", false);
        }
        initViews();
    }
}
