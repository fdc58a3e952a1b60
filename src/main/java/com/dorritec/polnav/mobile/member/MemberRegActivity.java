/*
 * Registration screen that collects an account email, a password and its confirmation, and submits
 * them through CloudMemberManager. Text watchers on all three fields revalidate the whole form
 * after every edit and enable the register button only when it passes. A click checks the network,
 * shows a reusable progress dialog and calls setAliasName. The callback dismisses the dialog and
 * maps the returned status to a toast, a dialog, or a launch of the next member activity with the
 * account name. A RESULT_OK that comes back to this activity closes it.
 */
package com.dorritec.polnav.mobile.member;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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

public class MemberRegActivity extends BasicActivity {
	private final String TAG = "MemberRegActivity";
	private EditText accountInput,passwordInput,passwordCheckInput;
	private Button registerButton = null;
	private DialogHelper.LoadingDialog progressDialog = null;
	
	private CloudMemberManager memberManager = null;
	/**
	 * Being final with constant initializers makes these compile-time constants, which is what
	 * lets them serve as case labels in the status switch.
	 */
	private final int codeZero = 0,codeOne = 1,codeTwo = 2;

	public MemberRegActivity() {
		memberManager = null;
	}

	@Override
	protected void onActivityResult(
		int requestCode,
		int resultCode,
		Intent data
	)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Any activity that returns RESULT_OK here ends registration by backing out of this
		// screen, whatever the request code.
		if(resultCode == Activity.RESULT_OK)
		{
			onBackPressed();
		}
	}
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The form is built only on a fresh launch on an initialised application. On a restore,
		// or before the application is initialised, no layout, fields or listeners are set.
		if (!(savedInstanceState == null && application.isInitialized()))
			return;
		memberManager = CloudMemberManager.getInstance();
		this.setContentView(R.layout.activity_member_reg);
		setTitleResource(R.string.member_reg_page_title);

		accountInput = (EditText) findViewById(R.id.member_reg_account_layout_account_edittext);

		passwordInput = (EditText) findViewById(R.id.member_reg_passwd_layout_passwd_edittext);

		passwordCheckInput = (EditText) findViewById(R.id.member_reg_passwd_check_layout_check_edittext);

		registerButton = (Button) findViewById(R.id.member_reg_reg_btn);

		bindListeners();

		// The form starts empty and invalid, so the button stays disabled until an edit makes
		// validateForm pass.
		registerButton.setEnabled(false);
		String connect = this.getResources().getString(R.string.member_please_wait);
		// Created once here, then shown and dismissed on each register click.
		progressDialog = DialogHelper.createLoadingDialogWithText(this, connect + "....");
	}

	private void bindListeners() {
		accountInput.addTextChangedListener(new CredentialTextWatcher());
		passwordInput.addTextChangedListener(new CredentialTextWatcher());
		passwordCheckInput.addTextChangedListener(new CredentialTextWatcher());
		registerButton.setOnClickListener(new RegisterClickListener());
	}

	private class RegisterClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (!ConnectionUtils.isNetworkConnected(MemberRegActivity.this)) {
				Toast.makeText(MemberRegActivity.this, MemberRegActivity.this.getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();
			} else {
				DialogHelper.showDialog(MemberRegActivity.this, progressDialog);
				// The account field's current text is sent as the alias together with the
				// password; the confirmation field is not sent.
				memberManager.setAliasName(accountInput.getText().toString(), passwordInput.getText().toString(), new CloudMemberManager.JsonResultCallback() {
					@Override
					public void onResult(JSONObject response) {
						DialogHelper.dismissDialog(MemberRegActivity.this, progressDialog);
						try{
							Log.e(TAG,"MemberLBSResponseListener, response, json.getString(status)=" + response.getString("status"));
							// The status arrives as a string and is parsed to an int. A response
							// without status throws JSONException, which is only logged, and by
							// then the dialog is already dismissed.
							int status = Integer.parseInt(response.getString("status"));
							Bundle bundle = new Bundle();
							// Statuses -999 and 1 show the generic error toast, and 0 opens the
							// member auth activity with accountName. Status 2 reports a duplicate
							// account, -998 reports a timeout, and any other value does nothing.
							switch (status){
								case -999:
									Toast.makeText(MemberRegActivity.this,MemberRegActivity.this.getResources().getString(R.string.member_unknown_error_toast_text),Toast.LENGTH_LONG).show();
									break;
								case codeZero:
									ActivityLauncher launcher = ActivityLauncher.getInstance();
									bundle.putString("accountName", accountInput.getText().toString());
									launcher.startActivityForTask(MemberRegActivity.this,bundle,ActivityLauncher.MEMBER_AUTH_CLASS_NAME);
									break;
								case codeOne:
									Toast.makeText(MemberRegActivity.this,MemberRegActivity.this.getResources().getString(R.string.member_unknown_error_toast_text),Toast.LENGTH_LONG).show();
									break;
								case codeTwo:
									DialogHelper.showOneButtonDialog(MemberRegActivity.this,R.string.message_title,R.string.member_reg_duplicate_toast_text);
									break;
								case -998:
									Toast.makeText(MemberRegActivity.this,MemberRegActivity.this.getResources().getString(R.string.member_url_timeout_error_toast_text),Toast.LENGTH_LONG).show();
									break;
							}
						}catch(JSONException e){
							e.printStackTrace();
						}
					}
				});
			}
		}
	}

	/**
	 * Holds no state, so each field gets its own instance, and every change in any field rechecks
	 * all three.
	 */
	private class CredentialTextWatcher implements TextWatcher {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (validateForm()) {
				registerButton.setEnabled(true);
			} else {
				registerButton.setEnabled(false);
			}
		}

		private boolean validateForm() {
			// Valid means the account matches the email pattern, both passwords have eight or more
			// ASCII letters or digits, and the two passwords are equal. For example abc12345
			// passes, abc1234 is too short, and abc-12345 fails on the hyphen.
			if (isValidEmail(accountInput.getText().toString()) &&
					isValidPassword(passwordInput.getText().toString()) &&
					isValidPassword(passwordCheckInput.getText().toString()) &&
					passwordInput.getText().toString().equals(passwordCheckInput.getText().toString())) {

				accountInput.setError(null);
				passwordInput.setError(null);
				passwordCheckInput.setError(null);
				return true;
			} else {
				// The account error shows even while that field is empty, so editing a password
				// first flags the account field.
				if (!isValidEmail(accountInput.getText().toString())) {
					String error = getResources().getString(R.string.member_edittext_account_format_error);
					accountInput.setError(error);
				} else {
					accountInput.setError(null);
				}

				// Empty password fields get no error, which keeps untouched fields quiet.
				if (passwordInput.getText().toString().length() > 0) {
					if (!isValidPassword(passwordInput.getText().toString())) {
						String error = getResources().getString(R.string.member_edittext_passwd_format_error);
						passwordInput.setError(error);
					} else {
						passwordInput.setError(null);
					}
				} else {
					passwordInput.setError(null);
				}

				if (passwordCheckInput.getText().toString().length() > 0) {
					if (!isValidPassword(passwordCheckInput.getText().toString())) {
						String error = getResources().getString(R.string.member_edittext_passwd_format_error);
						passwordCheckInput.setError(error);
					} else if (!passwordInput.getText().toString().equals(passwordCheckInput.getText().toString())) {
						String error = getResources().getString(R.string.member_edittext_passwd_check_not_equal_error);
						passwordCheckInput.setError(error);
					} else {
						passwordCheckInput.setError(null);
					}
				} else {
					passwordCheckInput.setError(null);
				}

				return false;
			}
		}

		private boolean isValidEmail(CharSequence target) {
			return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}

		private boolean isValidPassword(CharSequence target) {
			// String.matches needs the whole text to match, so {8,} sets a minimum length with no
			// maximum.
			return target.toString().matches("[a-zA-Z0-9]{8,}");
		}
	}
}
