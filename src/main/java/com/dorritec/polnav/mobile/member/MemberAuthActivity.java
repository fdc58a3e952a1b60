/*
 * Screen for re-sending an authentication request for the account name passed in the launching
 * intent. Tapping the re-auth button checks connectivity, starts a countdown and disables the
 * button, then asks the cloud member manager for an anonymous login with that name and shows a
 * toast picked by the numeric status in the JSON reply. When the countdown fires the timer stops
 * and the button is enabled again. Tapping return makes the caller receive RESULT_OK, and any exit
 * through onBackPressed stops the timer.
 */
package com.dorritec.polnav.mobile.member;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberAuthActivity extends BasicActivity {

    private final String LOG_TAG = MemberAuthActivity.class.getSimpleName();
    /**
     * Fetched in onCreate; the re-auth click uses it, so it stays null when setup is skipped.
     */
    private CloudMemberManager lbsService = null;

    /**
     * Set only by the return button; onBackPressed turns it into RESULT_OK for the caller.
     */
    private boolean resultOk = false;

    private Button returnButton;
    private Button reAuthButton;
    private DialogHelper.LoadingDialog progressDialog;

    /**
     * Started on each send; its timeout is the only thing that re-enables the re-auth button.
     */
    private CountdownTimer timer;
    /**
     * Converted to milliseconds where the timer is built: 300 * 1000 = 300000.
     */
    private static final int REAUTH_TIMEOUT_SECONDS = 300;
    private String accountName;

    private final int STATE_IDLE = 0;
    private final int STATE_SENDING = 1;
    private final int STATE_SENT = 2;
    private final int STATE_FAILED = 3;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views, timer and dialog are set up only on first creation on an initialised application.
        // Otherwise they stay null, and onBackPressed checks the timer for that.
        if (null == savedInstanceState) {
            if (application.isInitialized()) {
                lbsService = CloudMemberManager.getInstance();

                Bundle extras = getIntent().getExtras();
                if (extras != null) {
                    // May stay null without extras; the description then uses a placeholder
                    // address and a re-auth tap sends no request.
                    accountName = extras.getString("accountName");
                }
                // init view
                setContentView(R.layout.activity_member_auth);
                setTitleResource(R.string.member_auth_page_title);

                TextView mainDecText = (TextView) findViewById(R.id.member_auth_desc_main_text);
                reAuthButton = (Button) findViewById(R.id.member_auth_re_auth_btn);
                returnButton = (Button) findViewById(R.id.member_auth_return_btn);

                // Set the description dynamically
                if ((accountName != null) && accountName.length() > 0) {
                    // Head text, account name and foot text on separate lines, with a blank line
                    // before the foot.
                    mainDecText.setText(String.format("%s\n%s\n\n%s",
                            getResources().getString(R.string.member_auth_page_main_desc_head),
                            accountName,
                            getResources().getString(R.string.member_auth_page_main_desc_foot)));
                } else {
                    mainDecText.setText(String.format("%s\nusername@domain.com\n\n%s",
                            getResources().getString(R.string.member_auth_page_main_desc_head),
                            getResources().getString(R.string.member_auth_page_main_desc_foot)));
                }
                // Must follow the findViewById calls, since the listeners are attached to those
                // button fields.
                bindClickListeners();

                // Init timer
                timer = new CountdownTimer(REAUTH_TIMEOUT_SECONDS * 1000, new TimerListener());
                // Init progress dialog
                progressDialog = DialogHelper.createLoadingDialogWithText(this, getResources().getString(R.string.member_please_wait) + "....");
            }
        }
    }

    private void bindClickListeners() {
        reAuthButton.setOnClickListener(new ReAuthClickListener());
        returnButton.setOnClickListener(new ReturnClickListener());
    }

    @Override
    public void onBackPressed() {
        // Only the return button sets the flag, so a plain Back leaves the result unchanged.
        if (resultOk) {
            setResult(Activity.RESULT_OK, null);
        }
        // Stop the timer
        if (timer != null) {
            // Null when onCreate skipped setup, hence the check; stopping here ends any pending
            // countdown when the screen is left.
            timer.stop();
        }
        super.onBackPressed();
    }

    private class ReturnClickListener implements View.OnClickListener {
        public ReturnClickListener() {
        }

        @Override
        public void onClick(View v) {
            resultOk = true;
            // Routed through onBackPressed so the result flag, timer stop and finish share one
            // path.
            onBackPressed();
        }
    }

    private class ReAuthClickListener implements View.OnClickListener{
        public ReAuthClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Basic network check
            if (!ConnectionUtils.isNetworkConnected(MemberAuthActivity.this)) {
                // Without a connection only a short toast appears; the timer and button stay as
                // they were.
                Toast.makeText(MemberAuthActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                return;
            }
            // start timer
            timer.start();
            // disable button
            reAuthButton.setEnabled(false);
            // send request
            if ((accountName != null) && accountName.length() > 0) {
                DialogHelper.showDialog(MemberAuthActivity.this, progressDialog);
                lbsService.loginAnonymous(accountName, new CloudMemberManager.JsonResultCallback() {
                    @Override
                    public void onResult(JSONObject response) {
                        // Dismissed before parsing so the dialog closes even when a field is
                        // missing and JSONException is thrown.
                        DialogHelper.dismissDialog(MemberAuthActivity.this, progressDialog);
                        try {
                            Log.e(LOG_TAG, "MemberLBSResponseListener, response, json.getString(status)=" + response.getString("status"));
                            Log.e(LOG_TAG, "MemberLBSResponseListener, response, json.getString(desc)=" + response.getString("desc"));
                            // Get status
                            int status = Integer.parseInt(response.getString("status"));
                            // Statuses -999, 1 and 2 all show the unknown-error toast, -998 a
                            // timeout toast, 0 a sent toast, 3 an already-activated toast; any
                            // other value shows nothing.
                            switch (status) {
                                case -999:
                                    Toast.makeText(MemberAuthActivity.this, getResources().getString(R.string.member_unknown_error_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case -998:
                                    Toast.makeText(MemberAuthActivity.this, getResources().getString(R.string.member_url_timeout_error_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case 0:
                                    Toast.makeText(MemberAuthActivity.this, getResources().getString(R.string.member_reauth_send_success_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case 1:  // Undocument/unknown status
                                    Toast.makeText(MemberAuthActivity.this, getResources().getString(R.string.member_unknown_error_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case 2:
                                    Toast.makeText(MemberAuthActivity.this, getResources().getString(R.string.member_unknown_error_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case 3: // already activated
                                    Toast.makeText(MemberAuthActivity.this, getResources().getString(R.string.member_reauth_activated_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                            }
                        } catch(JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    public class TimerListener implements CountdownTimer.TimeoutListener {
        @Override
        public void onTimeout(CountdownTimer timer) {
            Log.i(LOG_TAG, "TimerListener");
            // Stops the outer timer field, then lets the user send another request.
            MemberAuthActivity.this.timer.stop();
            reAuthButton.setEnabled(true);
        }
    }
}
