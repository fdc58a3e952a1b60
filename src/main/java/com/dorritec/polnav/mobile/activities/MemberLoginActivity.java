/*
 * Shows one of two screens chosen by CloudMemberManager's login type: a login form when the type
 * is 0, otherwise a member info screen with logout and deregister buttons. On the form, the
 * account and password fields enable the login button only when both pass validation, and the
 * button sends them to loginPolnav. The Facebook button starts the SDK login, and its result comes
 * back through onActivityResult into the callback registered in onCreate. That callback asks the
 * Graph API for the user's id and name, then calls loginFacebook. Every server call reports a JSON
 * "status" to a callback that closes the shared progress dialog and picks a toast or next step. On
 * success, the IntentAction stored in the button's tag opens the home activity with single-top and
 * clear-top flags.
 */
package com.dorritec.polnav.mobile.activities;

import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.markupartist.android.widget.ActionBar;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.ServerApiManager;
import com.dorritec.polnav.mobile.manager.ToastManager;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity for member sign-in and account actions; the layout, and so which view fields are set,
 * depends on the login type read once in onCreate.
 */
public class MemberLoginActivity extends BasicActivity {
    /**
     * Log tag used only when the account/password login response is logged.
     */
    private final String logTag2 = "MemberLoginActivity";
    /**
     * Read once per instance and compared against LOLLIPOP_MR1 to choose how the default photo
     * drawable is loaded.
     */
    private final int sdkVersion = android.os.Build.VERSION.SDK_INT;

    private TextView forgetTextView;
    private TextView regTextView;
    private Button loginButton;
    private Button fbLoginButton;
    private EditText accountEditText;
    private EditText passwdEditText;
    private CallbackManager callbackManager;
    /**
     * Stays null unless onCreate ran its full setup; bindListeners and every click and result
     * callback use it without a null check.
     */
    private CloudMemberManager accountManager=null;
    /**
     * One loading dialog shared by both login paths; it is shown before a login request and
     * dismissed first thing in each result callback.
     */
    private DialogHelper.LoadingDialog progressDialog;
    private Button logoutButton;
    private Button deregisterButton;

    private final int stateIdle=0, stateLoading=1, stateFailed=2, stateDone=3;
    private final int actionNone=0, actionLogin=1, actionLogout=2;
    /**
     * Token string from the latest successful Facebook login; null until LoginManager reports
     * success.
     */
    private String fbAccessToken=null;
    /**
     * Start as empty strings and are filled only by the Graph /me callback; both deregister
     * dialogs pass them to the server.
     */
    private String userId="", userName="";

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup below runs only on a fresh start on an initialised application. When the
        // activity is restored from saved state, or the application is not initialised, every view field, the
        // progress dialog and callbackManager stay null.
        if (savedInstanceState == null) {
            if (application.isInitialized()) {
                accountManager = CloudMemberManager.getInstance();
                // Type 0 selects the login form; any other value shows the info screen for a
                // member who is already signed in.
                if (accountManager.getLoginType() == 0) {
                    setContentView(R.layout.activity_member_login);
                    setTitleResource(R.string.member_login_page_title);
                    accountEditText = (EditText) findViewById(R.id.member_login_account_layout_account_edittext);
                    passwdEditText = (EditText) findViewById(R.id.member_login_account_layout_passwd_edittext);
                    forgetTextView = (TextView) findViewById(R.id.member_login_forget_textview);
                    regTextView = (TextView) findViewById(R.id.member_login_reg_textview);
                    loginButton = (Button) findViewById(R.id.member_login_login_btn);
                    fbLoginButton = (Button) findViewById(R.id.member_login_fb_btn);
                    // Starts disabled; accountPasswdTextWatcher enables it only after both fields
                    // pass isValidAccount and isValidPasswd.
                    loginButton.setEnabled(false);
                    // The tag holds the post-login action: an intent to the home activity with
                    // SINGLE_TOP and CLEAR_TOP, run later with performAction when a login
                    // succeeds.
                    loginButton.setTag(new ActionBar.IntentAction(this, navigator.createActivityIntentWithFlags(this, ActivityLauncher.HOME_CLASS_NAME,
                            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), R.drawable.ic_done_white_24dp));

                    // The callback is registered only on the login form, so callbackManager stays
                    // null on the info screen and onActivityResult then skips forwarding.
                    registerFacebookCallback();
                } else {
                    setContentView(R.layout.activity_member_info);
                    setTitleResource(R.string.member_login_page_title);
                    ImageView userPhotoImageView = (ImageView) findViewById(R.id.member_info_top_layout_user_photo_imgview);
                    TextView nameTextView = (TextView) findViewById(R.id.member_info_top_layout_name_textview);
                    logoutButton = (Button) findViewById(R.id.member_info_logout_btn);
                    deregisterButton = (Button) findViewById(R.id.member_deregister_btn);

                    // From API 22 the two-argument getDrawable with a null theme is used; older
                    // versions go through ContextCompat, which picks the right call for the
                    // running version.
                    if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP_MR1)
                        userPhotoImageView.setImageDrawable(getResources().getDrawable(R.drawable.user_default_photo, null));
                    else
                        userPhotoImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.user_default_photo));
                    // Shows the member name held by the account manager.
                    nameTextView.setText(accountManager.getMemberNameValue());

                    // Logout and deregister get the same home-activity action as the login button;
                    // their dialogs run it after a confirmed success.
                    logoutButton.setTag(new ActionBar.IntentAction(this, navigator.createActivityIntentWithFlags(this, ActivityLauncher.HOME_CLASS_NAME,
                            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), R.drawable.ic_done_white_24dp));
                    deregisterButton.setTag(new ActionBar.IntentAction(this, navigator.createActivityIntentWithFlags(this, ActivityLauncher.HOME_CLASS_NAME,
                            Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP), R.drawable.ic_done_white_24dp));
                }
                // Must run after the view lookups above, because it checks the same login type and
                // attaches listeners to the fields that branch filled.
                bindListeners();

                // The dialog text is the localized "please wait" string with four dots added,
                // built once and reused for every request.
                String showingText = getResources().getString(R.string.member_please_wait) + "....";
                progressDialog = DialogHelper.createLoadingDialogWithText(this, showingText);
            }
        }
    }

    /**
     * Creates callbackManager and registers the login callback that carries a Facebook sign-in
     * through to the server login. LoginManager delivers results only after onActivityResult
     * forwards them to this manager.
     */
    private void registerFacebookCallback() {
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {

                // This local shadows the fbAccessToken field; the field gets only the token
                // string, while the nested callbacks below use this AccessToken object.
                AccessToken fbAccessToken = loginResult.getAccessToken();
                if (fbAccessToken != null) {
                    // make request to the /me API
                    final ServerApiManager apiManager = ServerApiManager.getInstance();
                    // The Facebook token is also given to ServerApiManager as its uuid before any
                    // server call is made.
                    apiManager.setUuid(fbAccessToken.getToken());
                    MemberLoginActivity.this.fbAccessToken = fbAccessToken.getToken();

                    /**
                     * Request the user's id, name and email.
                     */
                    GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(final JSONObject me, GraphResponse response) {

                            // Locals start empty so loginFacebook still gets strings if the JSON
                            // lacks a field. Because name is read first, a missing "name" also
                            // leaves id empty, since getString throws before id is read.
                            String userName = "";
                            String userId = "";

                            try {
                                userName = me.getString("name");
                                MemberLoginActivity.this.userName = me.getString("name");
                                userId = me.getString("id");
                                MemberLoginActivity.this.userId = me.getString("id");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            // The network is checked only after the Graph response arrives; with
                            // no connection a short toast appears and loginFacebook is not called.
                            if (!ConnectionUtils.isNetworkConnected(MemberLoginActivity.this)) {
                                ToastManager.getInstance().showTextToast(MemberLoginActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
                            } else {
                                // Shown here and dismissed as the first step of onResult, so it
                                // covers only the server round trip.
                                DialogHelper.showDialog(MemberLoginActivity.this, progressDialog);

                                // The token passed here comes from the AccessToken local of
                                // onSuccess, not from the String field of the same name.
                                accountManager.loginFacebook(userId, userName, fbAccessToken.getToken(), new CloudMemberManager.JsonResultCallback() {

                                    public void onResult(JSONObject json) {
                                        DialogHelper.dismissDialog(MemberLoginActivity.this, progressDialog);
                                        try {
                                            // "status" comes as a string and is parsed to an int.
                                            // Only JSONException is caught, so a missing key is
                                            // printed and ignored. Statuses other than 0, 1 and 2
                                            // only close the dialog.
                                            int status = Integer.parseInt(json.getString("status"));
                                            switch (status) {
                                                // Statuses 1 and 2 both show the generic
                                                // unknown-error toast.
                                                case 1:
                                                    ToastManager.getInstance().showTextToast(
                                                            MemberLoginActivity.this,
                                                            getResources().getString(R.string.member_unknown_error_toast_text),
                                                            Toast.LENGTH_LONG);
                                                    break;

                                                case 2:
                                                    ToastManager.getInstance().showTextToast(
                                                            MemberLoginActivity.this,
                                                            getResources().getString(R.string.member_unknown_error_toast_text),
                                                            Toast.LENGTH_LONG);
                                                    break;

                                                case 0:
                                                    // The button's tagged action runs only when the
                                                    // activity has an action bar and the tag is an
                                                    // ActionBar.Action.
                                                    if (hasActionBar()) {
                                                        Object loginButtonTag = loginButton.getTag();
                                                        if (loginButtonTag instanceof ActionBar.Action) {
                                                            ((ActionBar.Action) loginButtonTag).performAction(loginButton);
                                                        }
                                                    }

                                                    // The success toast is shown even when the action
                                                    // bar check above skips the navigation.
                                                    ToastManager.getInstance().showTextToast(
                                                            MemberLoginActivity.this,
                                                            getResources().getString(R.string.member_login_toast_text),
                                                            Toast.LENGTH_LONG);
                                                    break;
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                            }
                        }
                    });
                    Bundle parameters = new Bundle();
                    // Requests only id, name and email; the callback reads name and id, and email
                    // is requested but not used.
                    parameters.putString("fields", "id,name,email");
                    request.setParameters(parameters);
                    // Runs asynchronously; onCompleted above does the rest of the Facebook login
                    // flow.
                    request.executeAsync();
                }
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {

            }

        });
    }

    /**
     * Attaches listeners for whichever layout onCreate inflated, using the same getLoginType test
     * so it never touches views that were not looked up. It must be called only after that lookup.
     */
    private void bindListeners() {
        if (accountManager.getLoginType() == 0) {
            // Each field gets its own watcher instance, but both watchers check both fields, so
            // editing either one re-checks the whole form.
            accountEditText.addTextChangedListener(new accountPasswdTextWatcher());
            passwdEditText.addTextChangedListener(new accountPasswdTextWatcher());
            forgetTextView.setOnClickListener(new forgetTextOnclickListener());
            regTextView.setOnClickListener(new regTextOnclickListener());
            loginButton.setOnClickListener(new loginBtnOnclickListener());
            fbLoginButton.setOnClickListener(new loginFbBtnOnclickListener());
        } else {
            // The info screen has only logout and deregister buttons; the login form's fields stay
            // null in this branch.
            logoutButton.setOnClickListener(new logoutBtnOnclickListener());
            deregisterButton.setOnClickListener(new deregisterFBBtnOnclickListener());
        }
    }

    /**
     * Asks for confirmation and, on the positive button only, sends registerFacebook with the
     * stored userId and userName. Dismissing or pressing negative does nothing.
     */
    private void showDeregisterFbDialog() {
        DialogHelper.showConfirmDialog(
                this,
                R.string.message_title,
                R.string.member_deregister_fb_alert_dialog_text,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                accountManager.registerFacebook(userId, userName, new CloudMemberManager.JsonResultCallback() {

                                    public void onResult(JSONObject json) {
                                        // The shared progress dialog is dismissed whatever the
                                        // outcome, before the status is checked.
                                        DialogHelper.dismissDialog(MemberLoginActivity.this, progressDialog);

                                        try {
                                            int status = Integer.parseInt(json.getString("status"));
                                            switch (status){
                                                // On status 0 the deregister button's home action
                                                // runs, then the member is signed out of both the
                                                // account manager and the Facebook SDK, and a
                                                // success toast follows.
                                                case 0:
                                                    if (hasActionBar()) {
                                                        Object deregisterButtonTag = deregisterButton.getTag();
                                                        if (deregisterButtonTag instanceof ActionBar.Action) {
                                                            ((ActionBar.Action) deregisterButtonTag).performAction(deregisterButton);
                                                        }
                                                    }

                                                    // Logging out of both the account manager and the
                                                    // Facebook SDK keeps them in step; otherwise the SDK
                                                    // could keep a session after the account manager has
                                                    // ended it.
                                                    accountManager.logout();
                                                    LoginManager.getInstance().logOut();
                                                    ToastManager.getInstance().showTextToast(
                                                            MemberLoginActivity.this,
                                                            getResources().getString(R.string.member_deregister_success_toast_text),
                                                            Toast.LENGTH_LONG);

                                                    break;
                                                // Any nonzero status shows the failure toast and
                                                // leaves the member signed in.
                                                default:
                                                    ToastManager.getInstance().showTextToast(
                                                            MemberLoginActivity.this,
                                                            getResources().getString(R.string.member_deregister_fail_toast_text),
                                                            Toast.LENGTH_LONG);
                                                    break;
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                });

                                break;
                        }
                    }
                });
    }

    /**
     * Same confirm-then-request flow as showDeregisterFbDialog, but for "polnav" accounts, calling
     * registerAnonymous; status 0 logs out of both the manager and Facebook, and any other status
     * shows the failure toast.
     */
    private void showDeregisterPolnavDialog() {
        DialogHelper.showConfirmDialog(
                this,
                R.string.message_title,
                R.string.member_deregister_polnav_alert_dialog_text,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                accountManager.registerAnonymous(userId, userName, new CloudMemberManager.JsonResultCallback() {

                                    public void onResult(JSONObject json) {
                                        DialogHelper.dismissDialog(MemberLoginActivity.this, progressDialog);

                                        try {
                                            // A non-numeric status string makes parseInt throw
                                            // NumberFormatException, which this JSONException
                                            // catch does not handle.
                                            int status = Integer.parseInt(json.getString("status"));
                                            switch (status){
                                                case 0:
                                                    if (hasActionBar()) {
                                                        Object deregisterButtonTag = deregisterButton.getTag();
                                                        if (deregisterButtonTag instanceof ActionBar.Action) {
                                                            ((ActionBar.Action) deregisterButtonTag).performAction(deregisterButton);
                                                        }
                                                    }

                                                    accountManager.logout();
                                                    LoginManager.getInstance().logOut();
                                                    ToastManager.getInstance().showTextToast(
                                                            MemberLoginActivity.this,
                                                            getResources().getString(R.string.member_deregister_success_toast_text),
                                                            Toast.LENGTH_LONG);

                                                    break;
                                                default:
                                                    ToastManager.getInstance().showTextToast(
                                                            MemberLoginActivity.this,
                                                            getResources().getString(R.string.member_deregister_fail_toast_text),
                                                            Toast.LENGTH_LONG);
                                                    break;
                                            }

                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }

                                });

                                break;
                        }
                    }
                });
    }

    /**
     * Confirms logout; on the positive button the member is signed out locally and from the
     * Facebook SDK before the home action runs, so the home screen sees the logged-out state.
     */
    private void showLogoutDialog() {
        DialogHelper.showConfirmDialog(
                this,
                R.string.message_title,
                R.string.member_logout_alert_dialog_text,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                accountManager.logout();
                            	LoginManager.getInstance().logOut();

                                // Navigation happens only when the activity has an action bar and
                                // the tag holds an ActionBar.Action; the toast below is shown
                                // either way.
                                if (hasActionBar() ) {
                                    Object logoutButtonTag = logoutButton.getTag();
                                    if (logoutButtonTag instanceof ActionBar.Action) {
                                        ((ActionBar.Action) logoutButtonTag).performAction(logoutButton);
                                    }
                                }
                                ToastManager.getInstance().showTextToast(MemberLoginActivity.this,
                                        getResources().getString(R.string.member_logout_toast_text), Toast.LENGTH_LONG);

                                break;
                        }
                    }

                });
    }

    /**
     * The Facebook SDK login returns its result through this activity result. Forwarding it to
     * callbackManager is what makes the registered FacebookCallback fire. Without that callback,
     * on the info screen or after a restore, the result is ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Opens the forgot-password screen by its registered class name in ActivityLauncher.
     */
    private class forgetTextOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ActivityLauncher.getInstance().startActivityByName(MemberLoginActivity.this, ActivityLauncher.MEMBER_FORGET_CLASS_NAME);
        }
    }

    /**
     * Opens the registration screen by its registered class name.
     */
    private class regTextOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ActivityLauncher.getInstance().startActivityByName(MemberLoginActivity.this, ActivityLauncher.MEMBER_REG_CLASS_NAME);
        }
    }

    /**
     * Starts the Facebook SDK login only when the network is up. The outcome comes back through
     * onActivityResult to the callback from registerFacebookCallback.
     */
    private class loginFbBtnOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!ConnectionUtils.isNetworkConnected(MemberLoginActivity.this)) {
                ToastManager.getInstance().showTextToast(MemberLoginActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
            } else {
                // Asks for public_profile and email, which the Graph /me request needs for the id,
                // name and email fields.
                LoginManager.getInstance().logInWithReadPermissions(
                        MemberLoginActivity.this,
                        Arrays.asList("public_profile", "email"));
            }
        }
    }

    /**
     * Goes straight to the confirmation dialog; the logout happens only if it is accepted.
     */
    private class logoutBtnOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showLogoutDialog();
        }
    }

    /**
     * Picks the deregister dialog from the stored account value: "fb" opens the Facebook one and
     * "polnav" the other. Any other value does nothing when clicked.
     */
    private class deregisterFBBtnOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (accountManager.getMemberAccountValue().equals("fb")) {
                showDeregisterFbDialog();
            } else if (accountManager.getMemberAccountValue().equals("polnav")) {
                showDeregisterPolnavDialog();
            }
        }
    }

    /**
     * Sends the typed account and password to loginPolnav after a network check. The button can
     * only be clicked once the text watcher has enabled it, so both fields passed the format
     * checks at the last edit.
     */
    private class loginBtnOnclickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if(!ConnectionUtils.isNetworkConnected(MemberLoginActivity.this)) {
                ToastManager.getInstance().showTextToast(MemberLoginActivity.this, getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT);
            } else {
                // The dialog is shown before the request and closed as the first step of onResult,
                // whatever the status.
                DialogHelper.showDialog(MemberLoginActivity.this, progressDialog);
                accountManager.loginPolnav(accountEditText.getText().toString(), passwdEditText.getText().toString(),new CloudMemberManager.JsonResultCallback() {

                    @Override
                    public void onResult(JSONObject json) {
                        DialogHelper.dismissDialog(MemberLoginActivity.this,progressDialog);

                        try {
                            // Logs the raw status at error level for every response, success
                            // included.
                            Log.e(logTag2, "MemberLBSResponseListener, response, json.getString(status)=" + json.getString("status"));
                            int status = Integer.parseInt(json.getString("status"));
                            // Status codes and their results: -999 and 1 show the unknown-error
                            // toast, -998 a timeout toast, 2 opens the member authentication
                            // screen, 3 an invalid account or password toast, and 0 success. Any
                            // other value only closes the dialog.
                            switch(status){
                                case -999:
                                    ToastManager.getInstance().showTextToast(
                                            MemberLoginActivity.this,
                                            getResources().getString(R.string.member_unknown_error_toast_text),
                                            Toast.LENGTH_LONG);
                                    break;
                                case -998:
                                    ToastManager.getInstance().showTextToast(
                                            MemberLoginActivity.this,
                                            getResources().getString(R.string.member_url_timeout_error_toast_text),
                                            Toast.LENGTH_LONG);
                                    break;
                                case 1:
                                    ToastManager.getInstance().showTextToast(
                                            MemberLoginActivity.this,
                                            getResources().getString(R.string.member_unknown_error_toast_text),
                                            Toast.LENGTH_LONG);
                                    break;
                                case 2:
                                    Bundle bundle = new Bundle();
                                    bundle.putString("accountName", accountEditText.getText().toString());
                                    ActivityLauncher launcher = ActivityLauncher.getInstance();
                                    launcher.startActivityForTask(MemberLoginActivity.this, bundle, ActivityLauncher.MEMBER_AUTH_CLASS_NAME);
                                    break;
                                case 3:
                                    ToastManager.getInstance().showTextToast(
                                            MemberLoginActivity.this,
                                            getResources().getString(R.string.member_login_failed_acct_passwd_toast_text),
                                            Toast.LENGTH_LONG);
                                    break;
                                case 0:
                                    // When the activity was started with the extra
                                    // "fromMemberManager" true, finish returns to that caller.
                                    // Otherwise the home action from the login button tag runs.
                                    // The success toast shows in both cases.
                                    Intent i = getIntent();
                                    if(i.getExtras()!=null && i.getExtras().getBoolean("fromMemberManager")){
                                        finish();
                                    }else if (hasActionBar()) {
                                        Object loginButtonTag = loginButton.getTag();
                                        if (loginButtonTag instanceof ActionBar.Action) {
                                            ((ActionBar.Action) loginButtonTag).performAction(loginButton);
                                        }
                                    }
                                    ToastManager.getInstance().showTextToast(
                                            MemberLoginActivity.this,
                                            getResources().getString(R.string.member_login_toast_text),
                                            Toast.LENGTH_LONG);
                                    break;
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                });

            }
        }
    }

    /**
     * Turns the login button on or off after each edit of either field and shows format errors
     * inline. The first two TextWatcher methods do nothing; all the work happens in
     * afterTextChanged.
     */
    private class accountPasswdTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,	int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The button state follows the latest check, so making either field invalid again
            // disables it at once.
            if(validateInputs()){
                loginButton.setEnabled(true);
            }else{
                loginButton.setEnabled(false);
            }

        }

        private boolean validateInputs(){
            boolean validate=true;
            if(!isValidAccount(accountEditText.getText().toString()) || !isValidPasswd(passwdEditText.getText().toString())){
                if(!isValidAccount(accountEditText.getText().toString())){
                    accountEditText.setError(getResources().getString(R.string.member_edittext_account_format_error));
                }else{
                    accountEditText.setError(null);
                }

                // An empty password gets no error text, so a field not yet filled in is not
                // flagged, even though the method still returns false.
                if(passwdEditText.getText().toString().length()>0){
                    if(!isValidPasswd(passwdEditText.getText().toString())){
                        passwdEditText.setError(getResources().getString(R.string.member_edittext_passwd_format_error));
                    }else{
                        passwdEditText.setError(null);
                    }
                }else{
                    passwdEditText.setError(null);
                }
                validate=false;
            }else{
                accountEditText.setError(null);
                passwdEditText.setError(null);
            }
            return validate;
        }

        boolean isValidAccount(CharSequence target) {
            // Uses Android's built-in email pattern against the whole string; an empty string does
            // not match, so an empty account is always invalid.
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
        boolean isValidPasswd(CharSequence target) {
            // The password must be eight or more ASCII letters or digits and nothing else.
            // "Passw0rd" passes, while "pass1234!" (has a symbol) and "abc123" (too short) fail.
            return target.toString().matches("[a-zA-Z0-9]{8,}");
        }

    }

}
