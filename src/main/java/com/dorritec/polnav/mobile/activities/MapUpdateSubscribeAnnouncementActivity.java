/*
 * Shows an announcement about the map update subscription, with a "do not show next time" check
 * box whose state is stored in the map_update_sub_cancel_announcement config. Scroll and layout
 * listeners call updateConfirmEnabled, which enables Confirm once the check box is visible on
 * screen. Confirm saves the check box state. When the screen was opened from settings, it then
 * goes back. Otherwise it calls checkLicenseAndStart and finishes, which is also what Back does in
 * that case.
 */
package com.dorritec.polnav.mobile.activities;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.quickdialog.Config;

public class MapUpdateSubscribeAnnouncementActivity extends BasicActivity {

    private Config cancelConfig;

    private final boolean hideBackButton = false;
    private final boolean cancelable = true;

    private TextView titleView;
    private CheckBox notShowAgainBox;
    private Button confirmButton;
    private TextView contextView;
    private TextView contextLinkView;
    /**
     * Set from the setting_map_update_sub_announcement extra, and false when no extras are given.
     * It chooses between a plain back and checkLicenseAndStart.
     */
    private boolean fromSettings = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        if (!application.isInitialized()) {
            return;
        }

        basicLayoutEnabled = false;
        setContentView(R.layout.map_update_subscribe_announcement_activity);

        cancelConfig = navEngine.findConfig("map_update_sub_cancel_announcement");

        Bundle args = getIntent().getExtras();
        if (args != null) {
            fromSettings = args.getBoolean("setting_map_update_sub_announcement", false);
        }

        bindViews();
    }

    @Override
    public void onBackPressed() {
        // When not opened from settings, Back does not simply pop the screen. It calls
        // checkLicenseAndStart first and then finishes.
        if (fromSettings) {
            super.onBackPressed();
        } else {
            checkLicenseAndStart(this);
            finish();
        }
    }

    private void bindViews() {
        titleView = (TextView) findViewById(R.id.declare_activity_title);
        titleView.setText(R.string.map_update_sub_announcement);
        notShowAgainBox = (CheckBox) findViewById(R.id.declare_activity_checked_text);
        restoreCheckedState();
        notShowAgainBox.setOnCheckedChangeListener(checkedChangeListener);
        notShowAgainBox.setText(getResources().getString(R.string.not_show_next_time));
        confirmButton = (Button) findViewById(R.id.declar_activity_btn_confirm);
        confirmButton.setText(getResources().getString(R.string.confirm));
        confirmButton.setOnClickListener(confirmClickListener);
        contextView = (TextView) findViewById(R.id.declare_activity_context_1);
        contextView.setText(R.string.map_update_sub_cancel_announcement_context);

        contextLinkView = (TextView) findViewById(R.id.declare_activity_context_5);
        contextLinkView.setMovementMethod(LinkMovementMethod.getInstance());
        contextLinkView.setVisibility(View.GONE);

        ScrollView contextLayout = (ScrollView) findViewById(R.id.declare_activity_context_layout);
        contextLayout.getViewTreeObserver().addOnScrollChangedListener(_scrollListener);
        // The layout listener covers screens where the check box is visible without any scrolling.
        contextLayout.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);
    }

    /**
     * A checked box is stored as 0 and an unchecked one as 1. restoreCheckedState reverses this,
     * so a stored "1" reopens unchecked.
     */
    private int currentCheckState() {
        if (!notShowAgainBox.isChecked()) {
            return 1;
        }
        return 0;
    }

    private void restoreCheckedState() {
        boolean checked = navEngine.isConfigSetToOne(cancelConfig);
        notShowAgainBox.setChecked(!checked);
    }

    private final CompoundButton.OnCheckedChangeListener checkedChangeListener
            = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
            notShowAgainBox.setChecked(checked);
        }
    };

    private final View.OnClickListener confirmClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            navEngine.setConfigValue(cancelConfig.getKey(),
                    String.valueOf(currentCheckState()));
            if (fromSettings) {
                // From settings, this goes through onBackPressed, which pops the screen normally
                // because fromSettings is true.
                onBackPressed();
            } else {
                checkLicenseAndStart(MapUpdateSubscribeAnnouncementActivity.this);
                finish();
            }
        }
    };

    private ViewTreeObserver.OnScrollChangedListener _scrollListener =
            new ViewTreeObserver.OnScrollChangedListener() {
                @Override
                public void onScrollChanged() {
                    updateConfirmEnabled();
                }
            };

    private ViewTreeObserver.OnGlobalLayoutListener _layoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    updateConfirmEnabled();
                }
            };

    // Enables the confirm button once the check box has been scrolled into view
    private void updateConfirmEnabled() {
        // Once enabled, the button stays enabled. Later scrolls that hide the check box do not
        // disable it again.
        if (confirmButton.isEnabled()) {
            return;
        }
        Rect rect = new Rect();
        // getGlobalVisibleRect is true as soon as any part of the check box is on screen.
        boolean visible = notShowAgainBox.getGlobalVisibleRect(rect);
        confirmButton.setEnabled(visible);
    }

}
