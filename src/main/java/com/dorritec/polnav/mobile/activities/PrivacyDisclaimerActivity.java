/*
 * Shows a disclaimer with a "not show next time" check box and an agree button that is enabled
 * once the check box becomes visible on screen. Opened with the settings extra, the box reflects
 * the stored choice, and agree or back simply closes the page. Otherwise the box starts unchecked,
 * agree stores the choice, calls checkLicenseAndStart and finishes, and back offers to exit the
 * app. The choice is stored as "ON" or "OFF" in the config item named "privacy_disclaimer".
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
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.quickdialog.Config;

/**
 * 隐私声明页面和安全使用提示页面
 */
public class PrivacyDisclaimerActivity extends BasicActivity
{
    /**
     * Loaded in onCreate before initViews, because restoreCheckState reads it.
     */
    private Config config;
    
    private CheckBox checkBox;
    private Button agreeButton;
    private boolean fromSettings = false;
    private TextView contextView;
    
    private final boolean declined = false;
    
    private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b)
        {
            checkBox.setChecked(b);
        }
    };
    
    private final View.OnClickListener agreeClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // A checked "not show next time" box stores OFF; an unchecked one stores ON (shown at the
            // next start), the values getConfigBool reads.
            int result = computeResult();
            navEngine.setConfigValue(config.getKey(), result == 1 ? "ON" : "OFF");
            if (fromSettings)
            {
                onBackPressed();
            }
            else
            {
                // The next screen is started before this one finishes.
                checkLicenseAndStart(PrivacyDisclaimerActivity.this);
                finish();
            }
        }
    };
    
    private void initViews()
    {
        checkBox = (CheckBox) findViewById(R.id.declare_activity_checked_text);
        // Runs before the listener is attached and relies on onCreate having set fromSettings and
        // config first.
        restoreCheckState();
        checkBox.setOnCheckedChangeListener(checkedChangeListener);
        checkBox.setText(getResources().getString(R.string.not_show_next_time));
        
        agreeButton = (Button) findViewById(R.id.declar_activity_btn_agree);
        agreeButton.setText(getResources().getString(R.string.agree));
        agreeButton.setOnClickListener(agreeClickListener);
            
        contextView = (TextView) findViewById(R.id.declare_activity_context_5);
        contextView.setMovementMethod(LinkMovementMethod.getInstance());
        
        ScrollView contentScrollView = findViewById(R.id.declare_activity_context_layout);
        // The scroll listener catches the box scrolling into view; the layout listener covers a
        // box that is visible without any scrolling.
        contentScrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener()
                {
                    @Override
                    public void onScrollChanged()
                    {
                        updateAgreeEnabled();
                    }
                });
        contentScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        updateAgreeEnabled();
                    }
                });
    }
    
    /**
     * 0 when "not show next time" is checked, 1 otherwise; the agree handler maps 1 to "ON".
     */
    private int computeResult()
    {
        return checkBox.isChecked() ? 0 : 1;
    }
    
    private void restoreCheckState()
    {
        if (fromSettings)
        {
            boolean showNextTime = navEngine.getConfigBool(config);
            // A stored "show" setting leaves the box unchecked, and a stored "hide" setting checks
            // it.
            checkBox.setChecked(!showNextTime);
        }
        else
        {
            checkBox.setChecked(false);
        }
    }
    
    // the agree button is enabled once the check box has become visible on screen
    private void updateAgreeEnabled()
    {
        // Once enabled, the button stays enabled; later scrolls or layouts never turn it off.
        if (agreeButton.isEnabled())
        {
            return;
        }
        Rect checkBoxRect = new Rect();
        // True when any part of the check box is visible on screen.
        boolean boo = checkBox.getGlobalVisibleRect(checkBoxRect);
        agreeButton.setEnabled(boo);
    }
    
    @Override
    public void onBackPressed()
    {
        if (fromSettings)
        {
            super.onBackPressed();
        }
        else
        {
            // Outside settings, back never closes the page; it shows a one-button dialog that
            // exits the app.
            DialogHelper.showOneButtonDialogWithListener(
                    PrivacyDisclaimerActivity.this,
                    R.string.exit_polnav,
                    R.string.exit_message,
                    new View.OnClickListener () {
                        @Override
                        public void onClick(View view) {
                            application.exitApp();
                        }
                    });
        }
    }
    
    @Override
    public void onCreate(android.os.Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When recreated with saved state, or when access is not allowed, no layout or config is
        // set up.
        if (savedInstanceState != null) return;
        if (!this.application.isAccessAllowed())
            return;
        this.basicLayoutEnabled = false;
        setContentView(R.layout.privacy_disclaimer_activity);
        config = navEngine.findConfig("privacy_disclaimer");
        
        Bundle args = getIntent().getExtras();
        if (args != null)
        {
            // Chooses settings mode; without this extra the page acts as the start-up disclaimer.
            fromSettings = args.getBoolean("setting_privacy_disclaimer",
                                           false);
        }
        initViews();
    }
}
