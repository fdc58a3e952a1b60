/*
 * Shows a message built from the account name passed by the launching screen, using a fixed
 * placeholder address when the name is empty, plus a return button. Pressing return sets resultOk,
 * so onBackPressed reports RESULT_OK to the caller before going back; leaving with the system Back
 * key reports no OK result. Setup happens only on first creation of an initialised application, so
 * a recreated screen gets no content or listener.
 */
package com.dorritec.polnav.mobile.member;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;

public class MemberForgetCheckActivity extends BasicActivity {
    private final String LOG_TAG = MemberForgetCheckActivity.class.getSimpleName();

    /**
     * Set only by the return button; read once in onBackPressed.
     */
    private boolean resultOk = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (null == savedInstanceState) {
            if (application.isInitialized()) {
                // init view
                setContentView(R.layout.activity_member_forget_check);
                setTitleResource(R.string.member_forget_page_title);

                // Without extras the description text is left as the layout provides it.
                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    String accountName = extras.getString("accountName");
                    TextView rightText = (TextView) findViewById(R.id.member_forget_check_desc_text);
                    // Set the description dynamically
                    if ((accountName != null) && accountName.length() > 0) {
                        // Head text, account name and foot text on separate lines, with a blank
                        // line before the foot.
                        rightText.setText(String.format("%s\n%s\n\n%s",
                                getResources().getString(R.string.member_forget_check_page_desc_head),
                                accountName,
                                getResources().getString(R.string.member_forget_check_page_desc_foot)));
                    } else {
                        rightText.setText(String.format("%s\nusername@domain.com\n\n%s",
                                getResources().getString(R.string.member_forget_check_page_desc_head),
                                getResources().getString(R.string.member_forget_check_page_desc_foot)));
                    }
                }
                ((Button) findViewById(R.id.member_forget_check_return_btn)).setOnClickListener(new ReturnClickListener());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Return to previous activity
        if (resultOk) {
            // Set result to tell forget activity to quit
            setResult(Activity.RESULT_OK, null);
        }
        super.onBackPressed();
    }

    private class ReturnClickListener implements View.OnClickListener {
        public ReturnClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Sets the flag before delegating, so this path alone reaches setResult with
            // RESULT_OK.
            resultOk = true;
            onBackPressed();
        }
    }

}
