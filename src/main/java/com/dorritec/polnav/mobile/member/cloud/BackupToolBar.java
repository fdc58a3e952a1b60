/*
 * Shows a cloud backup bar with one upload button and a last-backup text, and drives an upload
 * from a button tap to its result. A released tap asks CloudMemberManager for a token. If the
 * reply has what 1 and restore is allowed, it either starts the upload at once or first asks the
 * user to replace the cloud records. startUpload may ask again when local records exceed the
 * quota. It then hands a ResponseHandler to initAwsTask and disables the button until that handler
 * runs. ConfirmClickListener routes every dialog answer by its action code, and savedText lets a
 * cancel put back the earlier text.
 */
package com.dorritec.polnav.mobile.member.cloud;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.manager.AwsBackupManager;
import com.dorritec.polnav.mobile.manager.CloudMemberManager;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.util.ResourceHelper;

public class BackupToolBar extends FrameLayout {

	private final static String logTag = "BackupToolBar";
	/**
	 * Action codes carried by ConfirmClickListener to pick what a positive or negative answer
	 * does; the values only need to be distinct.
	 */
	private final static int ACTION_START_UPLOAD = 1;
	private final static int ACTION_CONFIRM_UPLOAD = 2;
	private final static int ACTION_RECHECK_UPLOAD = 3;
	private final static int ACTION_RETRY_DOWNLOAD = 4; // get data from cloud
	private final Activity activity;
	private Button uploadButton;
	private TextView lastBackupText;

	/**
	 * Created anew by each startUpload call. The ACTION_CONFIRM_UPLOAD branch passes it to
	 * initAwsTask, so that dialog must be reached through startUpload for it to be set.
	 */
	private ResponseHandler responseCallback;
	/**
	 * Text to put back when a confirm or recheck dialog is cancelled. It starts as the
	 * empty-modified string and is refreshed before each download and on each released tap.
	 */
	private String savedText = null;
	/**
	 * elapsedRealtime of the last released tap; touches within 1000 ms of it are ignored.
	 */
	private long lastClickTime = 0; // click limit interval 1 sec
	private DialogHelper.LoadingDialog progressDialog = null;

	public BackupToolBar(Activity activity) {
		super(activity);
		this.activity = activity;
		setupView(activity);
		// Built once and reused by every step; its message is switched between the wait text and
		// the uploading text.
		progressDialog = DialogHelper.createLoadingDialog(activity, R.string.tre_wait);
	}

	/**
	 * Enabled state, background and text colour change together, so the button looks disabled
	 * while an upload runs.
	 */
	private void updateButton(boolean isEnable, int resourceId, int color) {
		uploadButton.setEnabled(isEnable);
		uploadButton.setBackgroundResource(resourceId);
		uploadButton.setTextColor(color);
	}

	private void setupView(Activity activity) {
		LayoutInflater.from(activity).inflate(R.layout.cloud_backup_toolbar, this);
		uploadButton = (Button) findViewById(R.id.botton_upload_backup);
		uploadButton.setOnTouchListener(new UploadTouchListener(activity));
		lastBackupText = (TextView) findViewById(R.id.textView_last_backup_context);
		savedText = activity.getString(R.string.cloud_modified_empty);
	}

	public String getText() {
		return lastBackupText.getText().toString();
	}

	/**
	 * Keeps the current text so a later cancel can restore it, then shows the downloading label.
	 */
	public void showDownloading() {
		savedText = lastBackupText.getText().toString();
		lastBackupText.setText(R.string.cloud_downloading);
	}

	public void showDisconnectedDialog(Activity activity, DialogInterface.OnClickListener reconnectHandler) {
		DialogHelper.showConfirmDialog(activity, R.string.message_title, R.string.cloud_server_disconnected, reconnectHandler);
	}

	/**
	 * A positive answer retries the download through the given Handler, but only when canBackup is
	 * true.
	 */
	public void showDisconnectedRetry(Activity activity, Handler handler) {
		showDisconnectedDialog(activity, new ConfirmClickListener(ACTION_RETRY_DOWNLOAD, handler));
	}

	public void confirmUpload(Activity activity) {
		// A missing account or member, or a cloud record count of zero, ends with a toast and no
		// dialog.
		if (AwsBackupManager.getInstance().getAccount() == null || AwsBackupManager.getInstance().getAccount().getMember() == null
				|| AwsBackupManager.getInstance().getAccount().getMember().getRecordCount() == 0) {

			ToastManager.getInstance().showResToastWithDuration(activity, R.string.cloud_lbs_server_disable, Toast.LENGTH_SHORT);

		} else {
			// Builds three lines: the cloud record count, the local count from getCount, and the
			// replace warning. Resume leads to startUpload.
			String msg = activity.getString(R.string.cloud_cloud_data_msg, AwsBackupManager.getInstance().getAccount().getMember()
					.getRecordCount())
					+ "\n"
					+ activity.getString(R.string.cloud_local_data_msg, AwsBackupManager.getInstance().getAccount().getCount())
					+ "\n"
					+ activity.getString(R.string.cloud_upload_replace_msg);
			DialogHelper.showTwoButtonTextDialog(activity, ResourceHelper.getInstance().getString(R.string.message_title), msg,
					ResourceHelper.getInstance().getString(R.string.resume),
					ResourceHelper.getInstance().getString(R.string.cancel), new ConfirmClickListener(ACTION_START_UPLOAD));
		}
	}

	public void showConfirmDialog(Activity activity, String msg, DialogInterface.OnClickListener event) {
		DialogHelper.showTwoButtonTextDialog(activity, ResourceHelper.getInstance().getString(R.string.message_title), msg,
				ResourceHelper.getInstance().getString(R.string.resume),
				ResourceHelper.getInstance().getString(R.string.cancel), event);
	}

	public void startUpload() {
		DialogHelper.showDialog(activity, progressDialog);
		// A fresh handler per upload, so the ACTION_CONFIRM_UPLOAD branch uses this one.
		responseCallback = new ResponseHandler();
		// When local records exceed the allowed quota, the summary dialog asks first, and the
		// upload then starts from ACTION_CONFIRM_UPLOAD.
		if (AwsBackupManager.getInstance().getAccount().hasExcessRecords())
			showConfirmDialog(activity, AwsBackupManager.getInstance().getAccount().getSummary(activity),
					new ConfirmClickListener(ACTION_CONFIRM_UPLOAD));
		else {
			DialogHelper.showDialog(activity, progressDialog);
			CloudMemberManager.getInstance().initAwsTask(responseCallback);
			progressDialog.setMessage(activity.getString(R.string.cloud_uploading));
			// #1A000000 is black with alpha 0x1A (26 of 255), about 10% opaque, for the disabled
			// look.
			updateButton(false, R.drawable.btn_disable, Color.parseColor("#1A000000"));
		}
	}

	public void setText(String text) {
		lastBackupText.setText(text);
	}

	class UploadTouchListener implements View.OnTouchListener {

		Activity activity;

		public UploadTouchListener(Activity activity) {
			setActivity(activity);
		}

		public void setActivity(Activity activity) {
			this.activity = activity;
		}
		@Override
		public boolean onTouch(View v, final MotionEvent event) {

			long currentClickTime = SystemClock.elapsedRealtime(); // 系统已启动时间
			// Within a second of the last released tap the whole event, down or up, is dropped.
			// Returning false leaves the event unconsumed.
			if (currentClickTime - lastClickTime < 1000)
				return false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundResource(R.drawable.button_bg_pressed);
				break;
			case MotionEvent.ACTION_UP:
				// The text is saved before any dialog opens, so a cancel can restore it.
				savedText = lastBackupText.getText().toString();
				v.setBackgroundResource(R.drawable.btn_selector);
				// Only a release restarts the 1000 ms window; for example, a tap released at 5000
				// blocks touches until 6000.
				lastClickTime = SystemClock.elapsedRealtime();
				DialogHelper.showDialog(BackupToolBar.this.activity, progressDialog);
				// aws request token
				CloudMemberManager.getInstance().requestAwsToken(new MessageListener() {
					@Override
					public void onMessage(Message message) {
						DialogHelper.dismissDialog(BackupToolBar.this.activity, progressDialog);
						// Only what 1 continues; any other value just closes the progress dialog.
						switch (message.what) {
						case 1:
							if (CloudMemberManager.getInstance().canRestore()) {
								DialogHelper.showDialog(BackupToolBar.this.activity, progressDialog);
								// An empty cloud member or an over-quota local list goes straight
								// to startUpload; otherwise the user confirms replacing the cloud
								// data first.
								if (AwsBackupManager.getInstance().getAccount().isEmptyMember()
										|| AwsBackupManager.getInstance().getAccount().hasExcessRecords()) {
									startUpload();
								} else
									confirmUpload(UploadTouchListener.this.activity);
							} else
								Log.e(logTag, "response: isUploadable: false");
							break;
						}
					}
				});
				break;
			}

			return false;
		}
	}

	class ResponseHandler implements MessageListener {

		@Override
		public void onMessage(Message message) {
			// Each result closes the progress dialog and resets its message to the wait text for
			// the next use.
			DialogHelper.dismissDialog(activity, progressDialog);
			progressDialog.setMessage(R.string.tre_wait);
			switch (message.what) {
			// what 1 offers a retry through ACTION_RECHECK_UPLOAD; any other value re-enables the
			// button and marks the backup as just made.
			case 1:
				showDisconnectedDialog(activity, new ConfirmClickListener(ACTION_RECHECK_UPLOAD));
				break;
			default:
				updateButton(true, R.drawable.btn_selector, Color.parseColor("#000000"));
				lastBackupText.setText(activity.getString(R.string.cloud_modified_just_yet));
				break;
			}
		}
	}

	class ConfirmClickListener implements DialogInterface.OnClickListener {

		int dialogType;
		Handler handler;

		ConfirmClickListener(int dialogType) {
			this.dialogType = dialogType;
		}

		ConfirmClickListener(int dialogType, Handler handler) {
			this.dialogType = dialogType;
			this.handler = handler;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) { // buttons: cancel, resume
			// Answers other than positive and negative, such as neutral, do nothing.
			if (which == DialogInterface.BUTTON_POSITIVE) {
				switch (this.dialogType) {
				case ACTION_START_UPLOAD:
					startUpload();
					break;
				// Same start steps as the direct branch of startUpload, reached after the
				// over-quota summary was accepted.
				case ACTION_CONFIRM_UPLOAD:
					DialogHelper.showDialog(activity, progressDialog);
					CloudMemberManager.getInstance().initAwsTask(responseCallback);
					progressDialog.setMessage(activity.getString(R.string.cloud_uploading));
					updateButton(false, R.drawable.btn_disable, Color.parseColor("#1A000000"));
					break;
				case ACTION_RETRY_DOWNLOAD:
					if (CloudMemberManager.getInstance().canBackup()) { //当前可用云备份
						// With canBackup false the click does nothing more, and the progress
						// dialog is left as it was.
						CloudMemberManager.getInstance().downloadBackup(handler);
						Log.d(logTag, "onClick: download: aws retry");
					}

					break;
				case ACTION_RECHECK_UPLOAD:
					startUpload();
					break;
				}
			} else if (which == DialogInterface.BUTTON_NEGATIVE) {
				switch (this.dialogType) {
				// Cancelling the first replace prompt changes nothing except closing the progress
				// dialog below.
				case ACTION_START_UPLOAD:
					break;
				case ACTION_CONFIRM_UPLOAD:
				case ACTION_RECHECK_UPLOAD:
					updateButton(true, R.drawable.btn_selector, Color.parseColor("#000000"));
					lastBackupText.setText(savedText); // restore status
					break;
				// Cancelling a retry-download dialog returns here, so the progress dialog is not
				// dismissed for it.
				default:
					return;
				}
				DialogHelper.dismissDialog(activity, progressDialog);
			}
		}
	}

}
