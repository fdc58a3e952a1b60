/*
 * Manages one signed-in member's cloud session and cloud backup through a lazily created
 * singleton. Login, registration and token refresh send HTTP requests whose replies pass through
 * CloudResponseHandler into parseResponse, which stores the member fields and the returned token
 * in memory and in the member table before handing JSON to a JsonResultCallback. Backup and
 * restore fetch a cloud token, check the bucket, upload or download through AwsBackupManager, and
 * then confirm the transfer with a server command. Replies carrying a msg status go to
 * handleStatus, which can disable the feature, refresh the token and replay the failed command, or
 * log out. setContext must be called before any method that reads the device ID, and context and
 * activity are also used for toasts, dialogs and the login screen.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings.Secure;
import android.util.Base64;
import android.widget.Toast;

import com.amazonaws.event.ProgressEvent;
import com.amazonaws.event.ProgressListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.ActivityLauncher;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.dao.BackupMetaData;
import com.dorritec.polnav.mobile.dao.BackupMetaDataDao;
import com.dorritec.polnav.mobile.dao.EventRecord;
import com.dorritec.polnav.mobile.dao.MemberDataDao;
import com.dorritec.polnav.mobile.member.CloudBackupInfo;
import com.dorritec.polnav.mobile.member.cloud.CloudBackup;
import com.dorritec.polnav.mobile.member.cloud.MessageListener;
import com.dorritec.polnav.mobile.util.Md5Utils;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

import de.greenrobot.dao.AbstractDao;

/**
 * 會員功能管理員。
 */
public class CloudMemberManager {

	/** 認證類型：POL. */
	public static final String PROVIDER_POLNAV = "polnav";
	/** 認證類型：Fb. */
	public static final String PROVIDER_FACEBOOK = "fb";
	/**未知錯誤*/
	public static final int ERROR_UNKNOWN = -999;
	/**連線逾時*/
	public static final int ERROR_TIMEOUT = -998;
	
	/** 訊息： NONE */
	public static final int MSG_NONE = 0;
	/** 訊息： DOWNLOAD */
	public static final int MSG_DOWNLOAD = 1;
	
	/** Log輸出的TAG。 */
	private final String logTag = "PSTMemberManager";
	
	public final int modeOne = 1;
	public final int modeTwo = 2;
	public final int modeThree = 3;
	
	private final int modeNone = 0;
	
	/**
	 * Every request in this class goes through httpClient, and every bucket, upload and download
	 * call goes through awsCloudManager; both are process-wide singletons bound in the
	 * constructor.
	 */
	private HttpMessageManager httpClient = null;
	/**
	 * An empty memberId means nobody is signed in: checkConnection, startBackup and
	 * requestAwsToken all test for "" and stop or open the login screen, and resetState puts it
	 * back to "".
	 */
	private String memberId = "";
	private String memberName = "";
	/**
	 * Holds whatever the response handler received as its third argument; the login methods pass
	 * the provider constant there, so after a password login this holds "polnav".
	 */
	private String memberAccount = "";
	/**
	 * Full X-Polnav-Token header value from the last successful login or refresh; buildHeaders
	 * sends it on cloud requests, and tokenDate holds the time decoded from part of it.
	 */
	private String authToken = "";
	private Date tokenDate = null;
	private int loginType = 0;
	/**
	 * Set true when fetchAwsToken gets a status or a msg instead of a token, and back to false
	 * only when a token arrives; while true, checkConnection refuses cloud actions with a toast.
	 */
	private boolean lbsDisabled = false;
	/**
	 * Flipped by each upload COMPLETED progress event in initAwsTask, so that only every other
	 * such event sends the AWSUploadOK command.
	 */
	private boolean uploadInProgress = false;
	/**
	 * Becomes true only after fetchAwsToken applies a fresh cloud token; while false,
	 * checkConnection starts a new token fetch and reports failure, so the caller has to try again
	 * later.
	 */
	private boolean backupReady = false;
	private boolean syncing = false;
	private Context context = null;
	private Activity activity;
	
	private static final int retryInterval = 1;
	private static final int maxRetries = 3;
	
	/**
	 * Fourteen-digit pattern used for the time field in request bodies and by parseResponse to
	 * parse the decoded part of the token header into the date after which restoreSession
	 * refreshes the token.
	 */
	private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
	private static CloudMemberManager instance = null;
	/**
	 * Also holds the current CloudBackup account set by startBackup; most backup methods read the
	 * category, metadata and quota from it.
	 */
	private AwsBackupManager awsCloudManager = null;
	/**
	 * Listener handed to the last upload; handleStatus passes it again when it replays AWSUploadOK
	 * after a token refresh.
	 */
	private MessageListener uploadCallback;
	/**
	 * Listener from the last requestAwsToken call, kept so handleStatus can call requestAwsToken
	 * again with it after refreshing the token.
	 */
	private MessageListener pendingCallback;
	/**
	 * Handler set by startBackup; handleStatus reports failures to it with an empty message and
	 * hands it to fetchAwsToken when replaying GetAWSToken.
	 */
	private Handler messageHandler;
	private final int phaseIdle = 0;
	/**
	 * phaseActive (1) is the code sent to a MessageListener when the cloud token checks out or the
	 * bucket check in initAwsTask fails; phaseDone (3) is sent by downloadBackup when its bucket
	 * check fails.
	 */
	private final int phaseActive = 1;
	private final int phaseDone = 3;
		
	/**
	 * Private so that getInstance controls creation; binds the HTTP and AWS singletons once for
	 * the life of the manager.
	 */
	private CloudMemberManager()
	{
		if(httpClient == null){
			httpClient = HttpMessageManager.getInstance();
		}
		if(awsCloudManager == null)
			awsCloudManager = AwsBackupManager.getInstance();
	}
	
	/**
	 * Creates the manager on the first call and returns the same object afterwards, so member
	 * state set by one screen is seen by all the others.
	 */
	public static CloudMemberManager getInstance()
    {
        if( instance == null ) {            
            instance = new CloudMemberManager();
        }
        return instance;
    }
	
	/**
	 * MSG_NONE messages serve as the general "nothing to do or failed" signal sent to handlers and
	 * listeners throughout the backup flow.
	 */
	public Message createEmptyMessage(){
		Message msg = new Message();
		msg.what = MSG_NONE;
		return msg;
	}
	
	/**
	 * Turns the value returned by CloudBackup.setMember into a handler message: the sentinel -1
	 * gives a plain MSG_NONE message, while any other value, for example 5.0, yields MSG_DOWNLOAD
	 * with 5.0 stored under "lastBackupTime" in the data bundle.
	 */
	public Message createBackupMessage(double timeStamp){
		if(timeStamp == -1){
			return createEmptyMessage();
		}
		Message msg = createEmptyMessage();
		msg.getData().putDouble("lastBackupTime", timeStamp);
		msg.what = MSG_DOWNLOAD;
		return msg;
	}
	
	public String getMemberNameValue(){
		return memberName;
	}
	
	public int getLoginType(){
		return loginType;
	}
	
	public String getMemberAccountValue(){
		return memberAccount;
	}
	
	/**
	 * 取得 會員電子郵件。
	 * 
	 * @return String 會員ID。
	 */
	public String getMemberId() {
		return memberId;
	}

	public String getAuthToken() {
		return this.authToken;
	}
	
	/**
	 * Loads the stored member row, if any, into the in-memory fields, mapping title to member ID,
	 * url to name, note to account, code to token, date to token date and level to login type.
	 */
	public void restoreSession() {
		AbstractDao memberDao = DatabaseManager.getInstance().getMemberDataDao();
		EventRecord entry = (EventRecord) memberDao.queryBuilder()
				.unique();
		if (entry != null) {
			setMemberInfo(entry.getTitle(), entry.getUrl(), entry.getNote(),
					entry.getCode(), entry.getDate(), entry.getLevel());

			// token過期時重新取得
			Date nextTime = entry.getDate();
			Calendar currentCal = Calendar.getInstance();
			Date currentTime = currentCal.getTime();

			// When the current time is later than the stored token date, the token is refreshed in
			// the background; with a null callback, parseResponse only updates the fields and the
			// existing stored row.
			int compareResult = currentTime.compareTo(nextTime);
			if (compareResult > 0) {
				fetchServerToken(entry.getTitle(), entry.getCode(), null);
			}
		}
	}
	
	/**
	 * 檢查是否允許備份。
	 * 
	 * @return 是否允許備份
	 */
	public boolean canBackup() {
		// Each check stops at the first failure with its own message; the connection check may
		// itself open the login screen or start a token fetch.
		if(!checkConnection()){
			return false;
		}
		else if(awsCloudManager.getAccount().isEmptyMember()){
			ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_no_backup_on_cloud, Toast.LENGTH_SHORT);
			return false;
		}
		else if(awsCloudManager.getAccount().isSynced() && !awsCloudManager.getAccount().loadMetaData().getComplete()){
			ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_local_version_latest, Toast.LENGTH_SHORT);
			return false;
		}
		else if(awsCloudManager.getAccount().isQuotaReached()){
			String text = context.getString(R.string.cloud_exceed_download_quota,
					awsCloudManager.getAccount().getMember().getAllowedQuota().getLimit());
			DialogHelper.showOneButtonTextDialog(activity, ResourceHelper.getInstance().getString(R.string.message_title), text);
			return false;
		}
		return true;
	}

    public boolean isSyncing() {return syncing;}

	/**
	 * Uses the same connection checks as canBackup, but an empty cloud member is allowed through;
	 * the block depends on the compressed flag, which sendAwsCommand also clears after an upload.
	 */
	public boolean canRestore() {
		if(!checkConnection()){
			return false;
		}
		else if(awsCloudManager.getAccount().isEmptyMember()){
			return true;
		}

		if(awsCloudManager.getAccount().isSynced() && !awsCloudManager.getAccount().loadMetaData().getCompressed()){
			ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_cloud_version_latest, Toast.LENGTH_SHORT);
			return false;
		}
		return true;
	}
	
	/**
	 * Checks in order: network, sign-in, the server-disabled flag and cloud token readiness. The
	 * first three show a toast or open the login screen; the last starts fetchAwsToken(null), so a
	 * later call can pass once the token is applied.
	 */
	private boolean checkConnection(){
		if(!ConnectionUtils.isNetworkConnected(context)){
			ToastManager.getInstance().showResToastWithDuration(
					context,
					R.string.no_internet,
					Toast.LENGTH_SHORT);
			return false;
		}
		else if(memberId.equals("")){
			// 未登入
			openLoginScreen(500);
			return false;
		}else if(lbsDisabled){
			ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_lbs_server_disable, Toast.LENGTH_SHORT);
			return false;
		}else if(!backupReady){
			fetchAwsToken(null);
			return false;
		}
		return true;
	}
	
	/**
	 * 登入 POL 帳號。
	 * 
	 * @param email
	 *            String 電子郵件。
	 * @param password
	 *            String 密碼。
	 * @param resultCallback
	 *            JsonResultCallback 處理伺服器回應的函式。
	 */
	public void loginPolnav(String email, String password, final JsonResultCallback resultCallback) {
		// Password login at endpoint 7: the X-Polnav-Auth header is the unwrapped Base64 of
		// "email:" followed by the MD5 of the password; if UTF-8 encoding fails, the header is
		// sent empty.
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(7);
		String requestUrl = "" + apiUrl;
		String loginString = email + ":" + Md5Utils.md5OfString(password);
		String encodedData = "";
		try {
			encodedData = "" + Base64.encodeToString(loginString.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();			
		}

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("X-Polnav-Auth", encodedData));

		JSONObject data = new JSONObject();
		try {
			Calendar currentCal = Calendar.getInstance();
			Date currentTime = currentCal.getTime();

			String currentTimeString = timestampFormat.format(currentTime);

			// The body identifies the device by its Android ID and Firebase push token and stamps
			// the request with the current time in timestampFormat.
			data.put("platform", "android");
			data.put("deviceID", Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID));
			data.put("PNSID", FirebaseInstanceId.getInstance().getToken());
			data.put("time", currentTimeString);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		// The email serves as both memberId and memberName for the handler, and PROVIDER_POLNAV
		// fills its account slot, so parseResponse stores those three values on success.
		httpClient.postJson(requestUrl,
				headers.toArray(new Header[headers.size()]), data,
				new CloudResponseHandler(email, email,
						PROVIDER_POLNAV,
						7, resultCallback));
	}

	/**
	 *	Facebook登入功能
	 */
	public void loginFacebook(final String memberId, final String memberName, final String authToken,
			final JsonResultCallback resultCallback) {
		// Login at endpoint 8 passes the caller's token in X-Facebook-Token; the caller's ID and
		// name become the stored member fields on success, with PROVIDER_FACEBOOK as the account.
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(8);
		String requestUrl = "" + apiUrl;

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("X-Facebook-Token", authToken));

		JSONObject data = new JSONObject();
		try {
			Calendar currentCal = Calendar.getInstance();
			Date currentTime = currentCal.getTime();

			String currentTimeString = timestampFormat.format(currentTime);

			data.put("platform", "android");
			data.put("deviceID", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
			data.put("PNSID", FirebaseInstanceId.getInstance().getToken());
			data.put("time", currentTimeString);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpClient.postJson(requestUrl, headers.toArray(new Header[headers.size()]),
				data, new CloudResponseHandler(memberId,
						memberName, PROVIDER_FACEBOOK,
						8, resultCallback));
	}

	/**
	 * 登出。
	 */
	public void logout() {
		// Clears the in-memory session first, then deletes all backup metadata and member rows
		// before saving navigation state, so restoreSession on the next start finds no member.
		resetState();

		DatabaseManager.getInstance()
			.getBackupMetaDataDao().deleteAll();
		
		DatabaseManager.getInstance()
			.getMemberDataDao().deleteAll();

		NavigationState.getInstance().save();
	}
	
	/**
	 * Logs out when the stored row's url field, which restoreSession loads as the member name, is
	 * null or empty.
	 */
	public void clearIfTokenMissing() {
		AbstractDao memberDao = DatabaseManager.getInstance().getMemberDataDao();
		EventRecord entry = (EventRecord) memberDao.queryBuilder().unique();
		if (entry != null &&
			(entry.getUrl() == null || entry.getUrl().length() == 0)) {
			logout();
		}
	}

	/**
	 * Only the ID, token, token date and login type are reset; memberName, memberAccount and the
	 * backup flags keep their values.
	 */
	private void resetState() {
		memberId = "";
		authToken = "";
		tokenDate = null;
		loginType = 0;
	}

	/**
	 * interval is the delay in milliseconds before the login activity starts; 500 also shows the
	 * not-logged-in toast, while handleStatus passes 1 after its relogin dialog.
	 */
	public void openLoginScreen(int interval) {
		if(interval == 500){
			ToastManager.getInstance().showResToastWithDuration(activity, R.string.member_toast_not_logged, Toast.LENGTH_SHORT);
		}
		// new Handler() binds to the calling thread's Looper, so this must run on a thread that
		// has one, normally the main thread.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				ActivityLauncher activityLauncher = ActivityLauncher.getInstance();
				Bundle args = new Bundle();
				args.putBoolean("fromMemberManager", true);
				activityLauncher.startActivityForTask(activity, args, ActivityLauncher.MEMBER_LOGIN_CLASS_NAME);
			}
		}, interval);
	}

	/**
	 * 檢查使用者名稱。
	 * 
	 * @param name
	 *            暱稱
	 * @param resultCallback
	 *            JsonResultCallback 處理伺服器回應的函式。
	 */
	public void checkUserName(String name, JsonResultCallback resultCallback) {
		// Name check at endpoint 9: the name is URL-encoded as UTF-8 into the UserName query
		// parameter; if encoding fails, no request is sent and the callback is never called.
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(9);
		String requestUrl = "" + apiUrl;
		try {
			requestUrl = requestUrl + "?UserName="
					+ URLEncoder.encode(name, "UTF-8");
			httpClient.get(requestUrl, new CloudResponseHandler(name,
					name, PROVIDER_POLNAV,
					9, resultCallback));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	public void sendAwsCommand(final String command, final MessageListener listener){
		String apiUrl = ServerApiManager.getInstance().getRequestUrl(12);
		// Reports a finished transfer to endpoint 12 with cmd and the account's category as file.
		// Only AWSUploadOK carries a body: the device ID and a record count, replaced by the
		// quota's record limit when the account has excess records.
		String requestUrl = apiUrl + "?" + "cmd=" + command + "&file=" + awsCloudManager.getAccount().getCategory();
		JSONObject data = new JSONObject();
		if(command != null && command.equals("AWSUploadOK")){
			try {
				data.put("deviceID", Secure.getString(context.getContentResolver(), Secure.ANDROID_ID));
				if(!awsCloudManager.getAccount().hasExcessRecords()) {
					data.put("recordCount", awsCloudManager.getAccount().getCount());
				}else{
					data.put("recordCount", awsCloudManager.getAccount().getMember().getAllowedQuota().getRecordLimit());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		httpClient.putJson(requestUrl,  buildHeaders(), data,
				new CloudResponseHandler(memberId, "", "",
						12, new JsonResultCallback() {
					@Override
					public void onResult(JSONObject result) {
						BackupMetaData meta = awsCloudManager.getAccount().loadMetaData();
						try {
							// A reply without msg means the server accepted the command. The
							// returned versionCode becomes the member's data time and the
							// metadata's backup date and file name, both flags are cleared, and
							// the record count is incremented. A notifyError object also lacks
							// msg, so getString throws here and the metadata is left unchanged.
							if (!result.has("msg")) {
								ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_upload_completed, Toast.LENGTH_SHORT);
								String code = result.getString("versionCode");
								awsCloudManager.getAccount().getMember().setDataSysTime(code);
								meta.setBackupDate(code);
								meta.setFileName(code);
								meta.setComplete(false);
								meta.setCompressed(false);
								DatabaseManager.getInstance()
										.getBackupMetaDataDao().update(meta);
								awsCloudManager.getAccount().incrementCount();
							} else if (result.getJSONObject("msg").getInt("status") == 0) {
								meta.setComplete(false);
								meta.setBackupDate(meta.getFileName());
								DatabaseManager.getInstance()
										.getBackupMetaDataDao().update(meta);
							} else {
								handleStatus(result, command);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
						// The listener is called after each reply that reaches this callback,
						// whichever branch ran.
						listener.onMessage(new Message());
					}
				}));

	}

	/**
	 * Anonymous login at endpoint 10 by GET; the auth header is the Base64 of the name followed by
	 * a colon, with no password part.
	 */
	public void loginAnonymous(final String name, final JsonResultCallback resultCallback){
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(10);
		String requestUrl = "" + apiUrl;
		String loginString = name + ":";
		String encodedData = "";
		try {
			encodedData = "" + Base64.encodeToString(loginString.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("x-polnav-auth", encodedData));

		httpClient.getWithHeaders(requestUrl,
				headers.toArray(new Header[headers.size()]),
				new CloudResponseHandler(name, name,
						PROVIDER_POLNAV,
						10, resultCallback));
	}

	/**
	 * Builds the headers for authenticated cloud calls from the current authToken, so a refreshed
	 * token is used by the next request built after the refresh.
	 */
	private Header[] buildHeaders(){
		List<Header> headers = new ArrayList<>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("X-Polnav-Token", authToken));
		return headers.toArray(new Header[headers.size()]);
	}

	/**
	 * Resets syncing and sends an immediate MSG_NONE, ensures a metadata row exists for the
	 * account's category, then binds the account and handler. With no network or no sign-in, the
	 * handler gets a second MSG_NONE and backupReady is cleared; otherwise syncing is set and
	 * fetchAwsToken reports to the same handler.
	 */
	public void startBackup(CloudBackup cloudBackup, Handler messageHandler){
		setSyncing(false);
		messageHandler.sendMessage(createEmptyMessage());

		AbstractDao backupDao = DatabaseManager.getInstance().getBackupMetaDataDao();
		BackupMetaData metaData = (BackupMetaData) backupDao.queryBuilder()
			.where(BackupMetaDataDao.Properties.name.eq(
						cloudBackup.getCategory()))
			.unique();
		// A new row starts with both complete and compressed set to true and no date or file name,
		// so neither latest-version check blocks the first transfer.
		if(metaData == null){ // check if exists
			metaData = new BackupMetaData();
			metaData.setDeviceId(cloudBackup.getCategory());
			metaData.setComplete(true);
			metaData.setCompressed(true);
			metaData.setBackupDate(null);
			metaData.setFileName(null);
			backupDao.insertOrReplace(metaData);
		}
		awsCloudManager.setAccount(cloudBackup);
		setMessageHandler(messageHandler);
		if(!ConnectionUtils.isNetworkConnected(context)){
			messageHandler.sendMessage(createEmptyMessage());
			setBackupReady(false);
			return;
		}
		if(memberId.equals("")){
			messageHandler.sendMessage(createEmptyMessage());
			setBackupReady(false);
			return;
		}
		setSyncing(true);
		fetchAwsToken(messageHandler);
	}
	
	public void setAliasName(String id, String password, final JsonResultCallback resultCallback) {
		// Posts to endpoint 6 with the same id:MD5(password) Base64 auth header as loginPolnav;
		// the body always sends an empty aliasName and the current time.
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(6);
		String requestUrl = "" + apiUrl;

		String loginString = id + ":"
				+ Md5Utils.md5OfString(password);
		String encodedData = "";
		try {
			encodedData = "" + Base64.encodeToString(loginString.getBytes("UTF-8"), Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("x-polnav-auth", encodedData));

		JSONObject data = new JSONObject();
		try {
			Calendar currentCal = Calendar.getInstance();
			Date currentTime = currentCal.getTime();

			String currentTimeString = timestampFormat.format(currentTime);
			data.put("aliasName", "");
			data.put("time", currentTimeString);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpClient.postJson(requestUrl,
				headers.toArray(new Header[headers.size()]), data,
				new CloudResponseHandler(id, id,
						PROVIDER_POLNAV,
						6, resultCallback));
	}

	public void setActivity(Activity activity){
		this.activity = activity;
	}
	public void setBackupReady(boolean backupReady){
		this.backupReady = backupReady;
	}
	public void setPendingCallback(MessageListener callback){this.pendingCallback = callback;}
	public void setContext(Context context){this.context = context;}
	public void setMessageHandler(Handler messageHandler){this.messageHandler = messageHandler;}
	public void setSyncing(boolean syncing){this.syncing = syncing; }
	public void setUploadCallback(MessageListener callback){this.uploadCallback = callback;}

	/**
	 * Refreshes the token of the signed-in member using the current token; the callback receives
	 * the msg object from parseResponse.
	 */
	public void fetchServerTokenWith(JsonResultCallback callback){
		fetchServerToken(memberId, authToken, callback);
	}
	public void initAwsTask(final MessageListener listener){
		// Checks the bucket, then uploads through AwsBackupManager; a failed bucket check reports
		// what=1 to the listener at once, and no upload starts.
		awsCloudManager.checkBucketExists( new AwsBackupManager.BackupCallback() {

			@Override
			public void onResult(boolean done) {
				if (!done) {
					Message msg = new Message();
					msg.what = phaseActive;
					listener.onMessage(msg);
					return;
				}

				// Reset before each upload so that the first COMPLETED event sends AWSUploadOK.
				uploadInProgress = false;
				awsCloudManager.uploadBackup(memberId, memberName, memberAccount, new ProgressListener() {
					/** {@inheritDoc} */
					@Override
					public void progressChanged(ProgressEvent event) {
						if (event.getEventCode() == ProgressEvent.COMPLETED_EVENT_CODE) {
							// COMPLETED events alternate: the first sends the command and sets
							// uploadInProgress to true, the second only sets it back to false, the
							// third sends again, and so on.
							if(!uploadInProgress) {
								// Stored so that a token refresh in handleStatus can replay
								// AWSUploadOK to the same listener.
								setUploadCallback(listener);
								sendAwsCommand("AWSUploadOK", new MessageListener() {
									@Override
									public void onMessage(Message message) {
										listener.onMessage(message);
									}
								});
								uploadInProgress = true;
							}else {
								uploadInProgress = false;
							}
						}

					}
				});
			}
		});
	}

	/**
	 * Endpoint 14 is not one of the raw message types, so the callback receives only the reply's
	 * msg object, and nothing if msg is missing.
	 */
	public void fetchCloudStatus(JsonResultCallback callback){
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(14);
		CloudResponseHandler httpResponse = new CloudResponseHandler(memberId, "",
				"", 14, callback);
		httpClient.getWithHeaders(apiUrl, buildHeaders(), httpResponse);
	}

	public void requestAwsToken(final MessageListener listener){
		// Saved before the checks so that handleStatus can rerun this call with the same listener
		// after a token refresh.
		setPendingCallback(listener);
		if(!ConnectionUtils.isNetworkConnected(context)){
			ToastManager.getInstance().showResToastWithDuration(context, R.string.no_internet, Toast.LENGTH_SHORT);
			listener.onMessage(createEmptyMessage());
			return;
		}else if(memberId.equals("")){
			// 未登入
			openLoginScreen(500);
			listener.onMessage(createEmptyMessage());
			return;
		}
		// Endpoint 13 is asked for GetAWSToken without the file parameter that fetchAwsToken adds.
		String apiUrl = ServerApiManager.getInstance().getRequestUrl(13);
		CloudResponseHandler httpHandler = new CloudResponseHandler(memberId, "", "",
				13, new JsonResultCallback() {
			final int phaseActive = 1;
			@Override
			public void onResult(JSONObject result) {
				Message message = new Message();
				// The local error codes come from notifyError as strings; optInt converts numeric
				// strings, so "-999" matches ERROR_UNKNOWN here.
				if(result.optInt("status") == ERROR_UNKNOWN || result.optInt("status") == ERROR_TIMEOUT){
					ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_lbs_server_disable, Toast.LENGTH_SHORT);
					listener.onMessage(createEmptyMessage());
					return;
				}
                // A reply without msg counts as a valid token and sends what=1; any other reply
                // goes to handleStatus, which may replay this call with pendingCallback.
                if(!result.has("msg")){
                    message.what = phaseActive;
                    listener.onMessage(message);
                }else {
                    handleStatus(result, "CheckAWSToken");
                }
			}
		});
		httpClient.getWithHeaders(apiUrl + "?"+"cmd=" + "GetAWSToken", buildHeaders(), httpHandler);
	}

	public void registerFacebook(final String memberId, final String memberName,
			final JsonResultCallback resultCallback) {
		// Registers at endpoint 24 with X-Facebook-Token taken from the stored authToken; the
		// body's name and user come from the stored fields, while the parameters only feed the
		// response handler.
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(24);
		String requestUrl = "" + apiUrl;

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("X-Facebook-Token", authToken));

		JSONObject data = new JSONObject();
		try {
			Calendar currentCal = Calendar.getInstance();
			Date currentTime = currentCal.getTime();

			String currentTimeString = timestampFormat.format(currentTime);

			data.put("platform", "android");
			data.put("deviceID", Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID));
			data.put("PNSID", FirebaseInstanceId.getInstance().getToken());
			data.put("time", currentTimeString);
			data.put("name", this.memberName);
			data.put("user", this.memberId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpClient.postJson(requestUrl,
				headers.toArray(new Header[headers.size()]),
				data, new CloudResponseHandler(memberId,
						memberName, PROVIDER_FACEBOOK,
						24, resultCallback));
	}

	public void registerAnonymous(final String userId, final String userName, final JsonResultCallback callback){
		// Registers at endpoint 25 with the stored token and a body whose PNSID, name and user are
		// empty; the reply is handled as type 24, which, like other types without a case, hands
		// the msg object to the callback.
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(25);
		String requestUrl = "" + apiUrl;

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("X-Polnav-Token", authToken));

		JSONObject data = new JSONObject();
		try {
			Calendar currentCal = Calendar.getInstance();
			Date currentTime = currentCal.getTime();

			String currentTimeString = timestampFormat.format(currentTime);

			data.put("platform", "android");
			data.put("deviceID", Secure.getString(context.getContentResolver(),
					Secure.ANDROID_ID));
			data.put("PNSID", "");
			data.put("time", currentTimeString);
			data.put("name", "");
			data.put("user", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		httpClient.postJson(requestUrl,
				headers.toArray(new Header[headers.size()]),
				data, new CloudResponseHandler(userId,
						userName, PROVIDER_FACEBOOK,
						24, callback));
	}

	/**
	 * After backup disk ready, start download
	 */
	public void downloadBackup(final Handler messageHandler){
		// Reports to messageHandler with three codes: 3 when the bucket check fails, 0 when the
		// download fails, and 2 one second after a successful download.
		awsCloudManager.checkBucketExists( new AwsBackupManager.BackupCallback() {
			@Override
			public void onResult(boolean done) {
				if(!done){
					Message msg = new Message();
					msg.what = phaseDone;
					messageHandler.sendMessage(msg);
					return;
				}

				awsCloudManager.downloadBackupData(
						memberId, memberName, memberAccount, new AwsBackupManager.BackupCallback() {
							@Override
							public void onResult(boolean done) {
								if(!done){
									Message msg = createEmptyMessage();
									messageHandler.sendMessage(msg);
									return;
								}
								// The download is confirmed to the server with a listener that
								// does nothing, so the delayed message does not wait for that
								// reply.
								sendAwsCommand("AWSDownloadOK", new MessageListener() {
									@Override
									public void onMessage(Message message) {

									}
								});
								Message msg = new Message();
								msg.what = 2;
								messageHandler.sendMessageDelayed(msg, 1000);
							}
						});
			}
		});
	}

	/**
	 * Fetch backup token from AWS server, relaunch while token out of time
	 */
	public void fetchAwsToken(Handler messageHandler){
		// Makes sure backup metadata exists, then asks endpoint 13 for a cloud token for the
		// account's category.
		AwsBackupManager.getInstance().createBackupMetaIfAbsent();
		String apiUrl = ServerApiManager.getInstance().getRequestUrl(13);
		String fileName = "&file=" + awsCloudManager.getAccount().getCategory();
		CloudResponseHandler httpHandler = new CloudResponseHandler(memberId, "", "",
				13, new JsonResultCallback() {

			@Override
			public void onResult(JSONObject result) {
				try {
					// This branch needs no msg plus either a status field or an AWStoken object. A
					// reply with no status applies the token, marks backup as ready and stores the
					// member info; when a handler was given, the return value of setMember becomes
					// a MSG_DOWNLOAD or MSG_NONE message.
					if (!result.has("msg") && (result.has("status") || result.optJSONObject("AWStoken") != null)) {
						if (!result.has("status")) {
							lbsDisabled = false;
							awsCloudManager.applyAwsToken(result);
							setBackupReady(true);
							if (messageHandler != null) {
								messageHandler.sendMessage(createBackupMessage(
										awsCloudManager.getAccount().setMember(new CloudBackupInfo(result))));
							} else {
								awsCloudManager.getAccount().setMember(new CloudBackupInfo(result));
							}
						}else{
							if(messageHandler != null) {
								messageHandler.sendMessage(createEmptyMessage());
							}
							lbsDisabled = true;
							awsCloudManager.applyAwsToken(null);
							awsCloudManager.getAccount().setMember(null);
						}

					} else {
						// A msg, or neither expected field, disables the feature and lets
						// handleStatus decide; a status 2 there calls this method again with the
						// messageHandler field after a refresh.
						lbsDisabled = true;
						handleStatus(result, "GetAWSToken");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		httpClient.getWithHeaders(apiUrl + "?"+"cmd=" + "GetAWSToken" + fileName, buildHeaders(), httpHandler);
	}

	/**
	 * 取得會員資料 & 儲存驗證資料
	 * 
	 * @param memberId
	 *            會員電子郵件
	 * @param authToken
	 *            驗證字串
	 * @param resultCallback
	 *            JsonResultCallback 處理伺服器回應的函式。
	 */
	private void fetchServerToken(String memberId, String authToken,
			final JsonResultCallback resultCallback) {
		// Refreshes the member token at endpoint 11, sending the device ID as a query parameter
		// and the given token in x-polnav-token; parseResponse's type 11 case stores the result.
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(11);
		String requestUrl = "" + apiUrl
				+ "?DeviceID="
				+ Secure.getString(context.getContentResolver(),
						Secure.ANDROID_ID);

		List<Header> headers = new ArrayList<Header>();
		headers.add(new BasicHeader("Content-Type", "application/json"));
		headers.add(new BasicHeader("x-polnav-token", authToken));

		httpClient.getWithHeaders(requestUrl,
				headers.toArray(new Header[headers.size()]),
				new CloudResponseHandler(memberId, "",
						"", 11,
						resultCallback));

	}

	/**
	 * Endpoint 20 is a raw type, so the callback receives the whole reply object.
	 */
	public void fetchRemoteInfo(JsonResultCallback callback){
		final String apiUrl = ServerApiManager.getInstance().getRequestUrl(20);
		CloudResponseHandler httpResponse = new CloudResponseHandler(memberId, "",
				"", 20, callback);
		httpClient.getWithHeaders(apiUrl, buildHeaders(), httpResponse);
	}

	/**
	 * Acts on msg.status in a reply: 1 shows the disabled toast and sends MSG_NONE, 2 refreshes
	 * the token and replays cmdAction, and 3 logs out and offers to reopen the login screen. A
	 * missing or unreadable status is treated as 1, and any other value does nothing.
	 */
	private void handleStatus(JSONObject jsonData, final String cmdAction) {
		final int phaseRetry = 2;
		final int phaseDisable = 1;
		final int phaseRelogin = 3;
		int status;
		try {
			status = jsonData.getJSONObject("msg").getInt("status");
		} catch (JSONException e2) {
			e2.printStackTrace();
			status = phaseDisable;
		}
		switch (status){
			case phaseDisable:
				if(context != null) {
					ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_lbs_server_disable, Toast.LENGTH_SHORT);
				}
				if(messageHandler != null) {
					messageHandler.sendMessage(createEmptyMessage());
				}
				break;
			case phaseRetry:
				fetchServerToken(memberId, authToken, new JsonResultCallback() {
					@Override
					public void onResult(JSONObject result) {
						boolean tokenRefreshed = false;
						try {
							// The refresh callback receives the msg object, so a status of 0 means
							// the new token was stored; notifyError's "-998" and "-999" read as
							// non-zero and end in the failure branch.
							tokenRefreshed = result.getInt("status") == 0;
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if(!tokenRefreshed){
							if(context != null){
								ToastManager.getInstance().showResToastWithDuration(context, R.string.cloud_lbs_server_disable, Toast.LENGTH_SHORT);
							}
							if(messageHandler != null) {
								messageHandler.sendMessage(createEmptyMessage());
							}
							return;
						}
						// Each replayed command passes back through this method if it fails, so
						// another status 2 triggers another refresh.
						switch (cmdAction){
							case "CheckAWSToken":
								requestAwsToken(pendingCallback);
								break;
							case "GetAWSToken":
								fetchAwsToken(messageHandler);
								break;
							case "AWSUploadOK":
								sendAwsCommand("AWSUploadOK",uploadCallback);
								break;
							case "AWSDownloadOK":
								sendAwsCommand("AWSDownloadOK", new MessageListener() {
									@Override
									public void onMessage(Message message) {

									}
								});
								break;
						}
					}
				});
				break;
			case phaseRelogin:
				// Logs out before the dialog, so the session is already cleared whichever button
				// the user presses.
				logout();
				if(activity != null){
					DialogHelper.showConfirmDialog(activity, R.string.message_title, R.string.member_relog_dialog, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == DialogInterface.BUTTON_POSITIVE){
								openLoginScreen(1);
							}
						}
					});
				}
				if(messageHandler != null) {
					messageHandler.sendMessage(createEmptyMessage());
				}
				break;
		}
	}

	private void setMemberInfo(String memberId, String memberName, String memberAccount, String authToken,
			Date tokenDate, int loginType) {
		this.memberId = memberId;
		this.memberName = memberName;
		this.memberAccount = memberAccount;
		this.authToken = authToken;
		this.tokenDate = tokenDate;
		this.loginType = loginType;
	}

	/**
	 * Types 12, 13 and 20 get the whole JSON reply. For the other types, msg.status is parsed from
	 * its string form; on 0, types 7, 8 and 11 read the token header first. The callback then
	 * receives the msg object whatever the status, and is not called at all if msg is missing.
	 */
	private void parseResponse(String memberId, String memberName, String memberAccount, int messageType,
			Header[] headers, byte[] response, JsonResultCallback resultCallback) {

		JSONObject jsonData = null;

		try {
			String jsonString = new String(response, "UTF-8");

			try {
				jsonData = new JSONObject(jsonString);

				// 不檢查訊息類型
				if (messageType == 12
						|| messageType == 13
						|| messageType == 20) {

					resultCallback.onResult(jsonData);
					return;
				} else if (Integer.parseInt(jsonData.getJSONObject("msg").getString("status")) == 0) {
					switch (messageType) {
					case 7:
						// Uses the first header named exactly X-Polnav-Token: its first 24
						// characters are dropped, and the rest is Base64-decoded and parsed with
						// timestampFormat as the token date, while the full header value is kept
						// as the token. The value must be longer than 24 characters, because
						// substring throws outside the inner try.
						for (Header header : headers) {
							if (header.getName().equals("X-Polnav-Token")) {
								String tokenStringEncoded = header
										.getValue()
										.substring(24, header.getValue().length());
			
								byte[] tokenData = Base64.decode(
										tokenStringEncoded, Base64.DEFAULT);
								try {
									String tokenString = new String(tokenData, "UTF-8");
									
									Date tokenDate = timestampFormat
											.parse(tokenString);
				
									setMemberInfo(memberId, memberName,
											memberAccount,
											header.getValue(), tokenDate,
											1);
				
									AbstractDao dao = DatabaseManager.getInstance()
											.getMemberDataDao();
									// The member row is looked up by the account property equal to
									// memberId; a missing row is inserted, and an existing row is
									// rewritten with the same six values, level 1 being the stored
									// login type.
									EventRecord entry = (EventRecord) dao.queryBuilder()
											.where(MemberDataDao.Properties.account.eq(memberId))
											.limit(1).unique();
									if (entry == null) {
										EventRecord index = new EventRecord();
										index.setTitle(memberId);
										index.setUrl(memberName);
										index.setNote(memberAccount);
										index.setCode(header.getValue());
										index.setDate(tokenDate);
										index.setLevel(1);
										dao.insertOrReplace(index);
									} else {
										EventRecord index = entry;
										index.setTitle(memberId);
										index.setUrl(memberName);
										index.setNote(memberAccount);
										index.setCode(header.getValue());
										index.setDate(tokenDate);
										index.setLevel(1);
										dao.update(index);
									}
									NavigationState.getInstance().save();
								} catch (Exception e) {
									e.printStackTrace();
								}
								
								break;
							}
						}
						break;
					// Same handling as type 7, applied to the reply of the X-Facebook-Token login.
					case 8:
						for (Header header : headers) {
							if (header.getName().equals("X-Polnav-Token")) {
								String tokenStringEncoded = header
										.getValue()
										.substring(24, header.getValue().length());
			
								byte[] tokenData = Base64.decode(
										tokenStringEncoded, Base64.DEFAULT);
								try {
									String tokenString = new String(tokenData, "UTF-8");
									
									Date tokenDate = timestampFormat
											.parse(tokenString);
				
									setMemberInfo(memberId, memberName,
											memberAccount,
											header.getValue(), tokenDate,
											1);
				
									AbstractDao dao = DatabaseManager.getInstance()
											.getMemberDataDao();
									EventRecord entry = (EventRecord) dao.queryBuilder()
											.where(MemberDataDao.Properties.account.eq(memberId))
											.limit(1).unique();
									if (entry == null) {
										EventRecord index = new EventRecord();
										index.setTitle(memberId);
										index.setUrl(memberName);
										index.setNote(memberAccount);
										index.setCode(header.getValue());
										index.setDate(tokenDate);
										index.setLevel(1);
										dao.insertOrReplace(index);
									} else {
										EventRecord index = entry;
										index.setTitle(memberId);
										index.setUrl(memberName);
										index.setNote(memberAccount);
										index.setCode(header.getValue());
										index.setDate(tokenDate);
										index.setLevel(1);
										dao.update(index);
									}
									NavigationState.getInstance().save();
								} catch (Exception e) {
									e.printStackTrace();
								}

								break;
								
							}
						}
						break;
					case 11:
						for (Header header : headers) {
							if (header.getName().equals("X-Polnav-Token")) {
								String tokenStringEncoded = header
										.getValue()
										.substring(24, header.getValue().length());

								byte[] tokenData = Base64.decode(
										tokenStringEncoded, Base64.DEFAULT);
								try {
									String tokenString = new String(tokenData, "UTF-8");

									Date tokenDate = timestampFormat
											.parse(tokenString);

									// Keeps the current name and account because the refresh
									// handler is created with empty strings for them; a refresh
									// updates only an existing row and never inserts one.
									setMemberInfo(memberId, this.memberName,
											this.memberAccount,
											header.getValue(), tokenDate,
											1);

									AbstractDao dao = DatabaseManager.getInstance()
											.getMemberDataDao();
									EventRecord entry = (EventRecord) dao.queryBuilder()
											.where(MemberDataDao.Properties.account.eq(memberId))
											.limit(1)
											.unique();
									if (entry != null) {
										EventRecord index = entry;
										index.setTitle(memberId);
										index.setCode(header.getValue());
										index.setDate(tokenDate);
										index.setLevel(1);
										dao.update(index);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}

								break;

							}
						}
						break;
					}
				}
				// The null check covers restoreSession's refresh, which passes no callback.
				if(resultCallback != null){
					resultCallback.onResult(jsonData.getJSONObject("msg"));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a local reply without msg: status "-998" with desc "timeout" for ERROR_TIMEOUT, and
	 * "-999" with "unknown error" for any other code; a null callback gets nothing.
	 */
	private void notifyError(int errorCode, JsonResultCallback resultCallback){
		if (resultCallback != null) {
			JSONObject jsonData = new JSONObject();
			try {
				if (errorCode == ERROR_TIMEOUT) {
					jsonData.put("status", "-998");
					jsonData.put("desc", "timeout");
				}
				else {
					jsonData.put("status", "-999");
					jsonData.put("desc", "unknown error");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			resultCallback.onResult(jsonData);
		}
	}
	
	/**
	 * Carries one request's member values and message type from the send call into parseResponse
	 * when the reply arrives.
	 */
	private class CloudResponseHandler implements HttpMessageManager.ResponseListener{

		private final String memberId;
		private final String memberName;
		private final String memberAccount;
		private final int messageType;
		private final JsonResultCallback resultCallback;

		public CloudResponseHandler(String memberId,
				String memberName, String memberAccount,
				int messageType, JsonResultCallback resultCallback){
			
			this.memberId = memberId;
			this.memberName = memberName;
			this.memberAccount = memberAccount;
			this.messageType = messageType;
			this.resultCallback = resultCallback;
		}

		@Override
		public void onResponse(int statusCode, Header[] headers, byte[] response) {					
			// A 200 reply with a body is checked as JSON before parseResponse parses it again, and
			// a 200 reply with a null body calls nothing. Status 0 maps to a timeout, and any
			// other status maps to an unknown error.
			if (statusCode == 200) {
				if (response != null) {
					try {
						String jsonString = new String(response, "UTF-8");
		
						try {
							new JSONObject(jsonString);
							parseResponse(memberId, memberName, memberAccount, messageType,
									headers, response, resultCallback);
						} catch (JSONException e) {
							e.printStackTrace();
							notifyError(ERROR_UNKNOWN, resultCallback);
						}
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						notifyError(ERROR_UNKNOWN, resultCallback);
					}
				}
			} else if (statusCode == 0) {
				// 連線逾時
				notifyError(ERROR_TIMEOUT, resultCallback);
			} else {
				notifyError(ERROR_UNKNOWN, resultCallback);
			}
		}
	}

	/**
	 * Depending on the message type, the callback receives a whole server reply, only its msg
	 * part, or a notifyError object.
	 */
	public static interface JsonResultCallback {
		void onResult(JSONObject result);
	}
}
