/*
 * Form that checks an email address with the cloud member service. The submit button is enabled
 * only while the field's whole text matches Android's email pattern, as checked after every edit.
 * Submitting checks connectivity, shows a progress dialog and asks the member manager to check the
 * user name; the numeric status in the JSON reply either opens a follow-up screen with the address
 * as "accountName" or shows a toast. When a launched screen comes back with RESULT_OK, this screen
 * closes as well.
 */
package com.dorritec.polnav.mobile.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.activities.BasicActivity;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberForgetActivity extends BasicActivity {
    private final String LOG_TAG = MemberForgetActivity.class.getSimpleName();
    /**
     * Set in onCreate; every submit uses this shared instance.
     */
    private CloudMemberManager lbsService = null;

    private EditText emailInput;
    private Button submitButton;
    private DialogHelper.LoadingDialog progressDialog;

    // Use to handle state of the whole UI
    private final int STATE_IDLE = 0;
    private final int STATE_SENDING = 1;
    private final int STATE_SENT = 2;
    private final int STATE_FAILED = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // MemberForgetCheckActivity and MemberAuthActivity set RESULT_OK from their return
        // buttons; when such a result arrives here, this form closes too instead of staying under
        // them.
        if (resultCode == Activity.RESULT_OK) {
            onBackPressed();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Setup runs only on first creation on an initialised application. Otherwise fields stay null.
        if (null == savedInstanceState) {
            if (application.isInitialized()) {
                lbsService = CloudMemberManager.getInstance();
                // init view
                setContentView(R.layout.activity_member_forget);
                setTitleResource(R.string.member_forget_page_title);
                emailInput    = (EditText) findViewById(R.id.member_forget_account_layout_account_edittext);
                submitButton  = (Button)   findViewById(R.id.member_forget_submit_btn);

                bindListeners();
                // Starts disabled because the field starts empty; EmailTextWatcher enables it once
                // the text is a valid address.
                submitButton.setEnabled(false);
                // init progress dialog
                progressDialog = DialogHelper.createLoadingDialogWithText(this, getResources().getString(R.string.member_please_wait) + "....");
            }
        }
    }

    private void bindListeners() {
        // handle disable the button when email address not valid
        emailInput.addTextChangedListener(new EmailTextWatcher());
        // Handle button click
        submitButton.setOnClickListener(new SubmitClickListener());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /***************************** Listeners **************************************************************************/
    private class SubmitClickListener implements View.OnClickListener {
        public SubmitClickListener() {
        }

        @Override
        public void onClick(View v) {
            // Basic network check
            if (!ConnectionUtils.isNetworkConnected(MemberForgetActivity.this)) {
                Toast.makeText(MemberForgetActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
                return;
            }
            // An empty field sends nothing; the watcher already keeps the button disabled while
            // the text does not match.
            if ((emailInput.getText().toString() != null) &&
                    (emailInput.getText().toString().length() > 0)) {
                // Shown before the request and dismissed first thing in the callback, whatever the
                // status.
                DialogHelper.showDialog(MemberForgetActivity.this, progressDialog);
                // Ask for user name status
                lbsService.checkUserName(emailInput.getText().toString(), new CloudMemberManager.JsonResultCallback() {
                    @Override
                    public void onResult(JSONObject response) {
                        DialogHelper.dismissDialog(MemberForgetActivity.this, progressDialog);
                        try {
                            Log.e(LOG_TAG, "MemberLBSResponseListener, response, json.getString(status)=" + response.getString("status"));
                            Log.e(LOG_TAG, "MemberLBSResponseListener, response, json.getString(desc)=" + response.getString("desc"));
                            ActivityLauncher launcher = ActivityLauncher.getInstance();
                            // Get status
                            int status = Integer.parseInt(response.getString("status"));
                            // One bundle is made per reply, and only the cases that open a screen
                            // fill it.
                            Bundle bundle = new Bundle();
                            // 0 opens the check screen and 2 the auth screen, both given the
                            // address; -999 and 1 show the unknown-error toast, -998 a timeout
                            // toast, 3 a failed-account toast, and other values do nothing.
                            switch (status) {
                                case -999:
                                    Toast.makeText(MemberForgetActivity.this, getResources().getString(R.string.member_unknown_error_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case -998:
                                    Toast.makeText(MemberForgetActivity.this, getResources().getString(R.string.member_url_timeout_error_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case 0:
                                    // Stored under "accountName", the key both follow-up screens
                                    // read from their intent extras.
                                    bundle.putString("accountName", emailInput.getText().toString());
                                    launcher.startActivityForTask(MemberForgetActivity.this, bundle, ActivityLauncher.MEMBER_FORGET_CHECK_CLASS_NAME);
                                    break;
                                case 1:
                                    Toast.makeText(MemberForgetActivity.this, getResources().getString(R.string.member_unknown_error_toast_text), Toast.LENGTH_LONG).show();
                                    break;
                                case 2: // Need users to activate account first
                                    bundle.putString("accountName", emailInput.getText().toString());
                                    launcher.startActivityForTask(MemberForgetActivity.this, bundle, ActivityLauncher.MEMBER_AUTH_CLASS_NAME);
                                    break;
                                case 3:
                                    Toast.makeText(MemberForgetActivity.this, getResources().getString(R.string.member_password_forget_failed_acct_toast_text), Toast.LENGTH_LONG).show();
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

    // Make sure email address is valid
    private class EmailTextWatcher implements TextWatcher {
        public EmailTextWatcher() {
        }

        /**
         * Returns true and clears the field error when the text matches; otherwise shows the
         * format error under the field and returns false.
         */
        private boolean validateEmailInput() {
            boolean bResult = false;
            if (matchesEmail(emailInput.getText().toString())) {
                emailInput.setError(null);
                bResult = true; // success
            } else {
                if (!matchesEmail(emailInput.getText().toString())) {
                    emailInput.setError(MemberForgetActivity.this.getResources().getString(R.string.member_edittext_account_format_error));
                } else {
                    emailInput.setError(null);
                }
                bResult = false; // failed
            }
            return bResult;
        }

        private boolean matchesEmail(CharSequence email) {
            return Patterns.EMAIL_ADDRESS.matcher(email).matches();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, so the button always reflects the current text.
            if (validateEmailInput()) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    }

}
