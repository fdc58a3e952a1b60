/*
 * Selects a voice language, downloading and unpacking it first when its folder under Sound/ is
 * missing. A click either stores the value at once or, after an online check and a confirmation
 * dialog, opens a progress dialog and starts an asynchronous download watched by a CountdownTimer.
 * onTimeout reports progress, then on completion checks size and MD5, records the download in the
 * voice database, extracts the zip, stores the value and records the install.
 * downloadSynchronously runs the download on the calling thread, blocking until it ends, and
 * records it without extracting. setDbVoice must be called before either download path, since both
 * read the voice's note.
 */
package com.dorritec.polnav.mobile.quickdialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.adapters.ContextListAdapter;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.comm.CountdownTimer;
import com.dorritec.polnav.mobile.comm.DialogHelper;
import com.dorritec.polnav.mobile.comm.ZipExtractor;
import com.dorritec.polnav.mobile.dao.Voice;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ConnectionUtils;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.FileManager;
import com.dorritec.polnav.mobile.manager.NotificationHelper;
import com.dorritec.polnav.mobile.manager.ToggleState;
import com.dorritec.polnav.mobile.manager.ToastManager;
import com.dorritec.polnav.mobile.manager.UpdateManager;

import java.io.File;

public class ElementOptionItemVoice extends ElementOptionItem implements CountdownTimer.TimeoutListener
{
	/**
	 * Installed voices live in Sound/ under dataPath, one folder per optionValue; downloaded zips
	 * go to Update/.
	 */
	private final String VOICE_DIRECTORY = MobileApplication.dataPath + "Sound/";
	private final String UPDATE_DIRECTORY = MobileApplication.dataPath + "Update/";

	public interface IDownloadVoiceListener
	{
		public void onFinished( boolean state );
		public void onProgress( int aProgress );
	}

	/**
	 * Set on each click and used later by the dialog and download callbacks, so handleClick must
	 * run before the interactive download path.
	 */
	private ContextListAdapter contextAdapter;
	private Activity activity;
	private IDownloadVoiceListener iDownloadVoiceListener;

	private DialogHelper.ProgressDialog2 progressDialog;
	private String zipFile;
	private Voice dbVoice;

	// download states: 0 = running, 1 = failed, 2 = finished
	private Polnav6.CDownload mDownload;
	/**
	 * Created only in startDownload; stopDownload and onTimeout use it, so they need a download
	 * started first.
	 */
	private CountdownTimer mTimerHandler;
	
	private final DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
			switch (which)
			{
				// The progress dialog's own button dismisses it and stops the running download.
				case -1:
					progressDialog = DialogHelper.createProgressDialogWithListener(activity, R.string.voice_language_download, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							DialogHelper.dismissDialog(activity, progressDialog);
							stopDownload();
						}
					});
					DialogHelper.showDialog(activity, progressDialog);
					startDownload();
					break;

				case -2:
					break;
			}
		}
	};

	private void updateProgress(int aProgress)
	{
		// The notification shows progress only while the download is running and below 100; any
		// other state, or 100, cancels it.
		if (aProgress < 100 && mDownload.getDownloadState() == 0)
		{
			UpdateManager.getInstance().showProgressNotification(aProgress);
		}
		else
		{
			NotificationHelper.getInstance().cancelRunning();
		}
	}

	private void unzipVoice() throws Exception
	{
		ZipExtractor ze = new ZipExtractor(zipFile, VOICE_DIRECTORY);
		ze.extractAll();
	}

	private boolean isVoiceInstalled()
	{
		// The folder's presence alone counts as installed; its contents are not checked.
		String path = VOICE_DIRECTORY + optionValue + "/";

		return new File(path).exists();
	}

	private void showDownloadDialog(Activity context)
	{
		// Offline, the no-internet message goes through onDownloadFinished, which also calls the
		// listener with false.
		if (!ConnectionUtils.isOnlineAndReady(context))
		{
			onDownloadFinished(R.string.no_internet);
			return;
		}
		DialogHelper.showConfirmDialog(context, R.string.voice_language_download, R.string.voice_language_download_message,
				dialogListener);
	}

	private void onDownloadFinished(int result_status)
	{
		if (progressDialog != null)
		{
			DialogHelper.dismissDialog(activity, progressDialog);
		}

		// Without polnavApp neither the toast nor the config update happens, but file cleanup and
		// the listener still run.
		if(polnavApp != null)
		{	
			// A nonzero result_status is a string resource id shown as a toast; 0 means success,
			// reloads the voice language and stores the value.
			if(result_status != 0)
			{
				ToastManager.getInstance().showResToastWithDuration(activity, result_status, Toast.LENGTH_LONG);
			}
			else
			{
				polnavApp.getConfigManager().ReloadVoiceLanguage();
				polnavApp.setConfigValue(key, optionValue);
				contextAdapter.notifyDataSetChanged();
			}
		}

		// The zip and its .block file are removed after every finished attempt, whether or not it
		// succeeded.
		if(zipFile != null)
		{
			FileManager.getInstance().deleteFile(zipFile);
			FileManager.getInstance().deleteFile(zipFile+".block");
		}
		
		if(iDownloadVoiceListener != null)
			iDownloadVoiceListener.onFinished(result_status==0);
	}
	
	@Override
	public int handleClick(final ContextListAdapter contextAdapter, final View view, final View subListView, int position, Bundle subActivitybundle)
	{
		this.contextAdapter = contextAdapter;
		activity = contextAdapter.getActivity();
		// An installed voice is stored at once; otherwise the value changes only after a
		// successful download.
		if (isVoiceInstalled())
			this.updateConfigValue(this.optionValue);
		else
		{
			showDownloadDialog(activity);
		}
		
		return 3;
	}

	public void setDbVoice(Voice dbVoice)
	{
		this.dbVoice = dbVoice;
	}

	public void setDownloadListener(IDownloadVoiceListener aDownloadListener)
	{
		this.iDownloadVoiceListener = aDownloadListener;
	}

	public void markDownloaded()
	{
		// Copies the version and note into the download fields and sets rank 4 before saving;
		// markInstalled later copies that version into the label and sets rank 0.
		dbVoice.setDownloadZipVersion(dbVoice.getVersion());
		dbVoice.setDownloadFilename(dbVoice.getNote());
		dbVoice.setRank(4);
		DatabaseManager.getInstance().getVoiceDao().insertOrReplace(dbVoice);
	}
	public void markInstalled()
	{
		dbVoice.setLabel(dbVoice.getDownloadZipVersion());
		dbVoice.setRank(0);
		DatabaseManager.getInstance().getVoiceDao().insertOrReplace(dbVoice);
	}
	public void stopDownload()
	{
		mDownload.stop();
		mTimerHandler.stop();
	}
	
	public void startDownload()
	{
		String filePrefixServer = UpdateManager.getInstance().getBaseUrl();
		String filenameServer = dbVoice.getNote();
		// An empty or missing note falls back to optionValue plus .zip, e.g. optionValue en gives
		// en.zip under the base URL.
		if(filenameServer == null || filenameServer.isEmpty())
		{
			filenameServer = optionValue + ".zip";
		}

		String url = filePrefixServer + filenameServer;
		zipFile = UPDATE_DIRECTORY + filenameServer;
		
		mDownload = new Polnav6.CDownload(url, zipFile, "");
		mTimerHandler = new CountdownTimer(150, this);
		mTimerHandler.start();
		mDownload.start();
	}

	public void downloadSynchronously()
	{
		String filePrefixServer = UpdateManager.getInstance().getBaseUrl();
		String filenameServer = dbVoice.getNote();
		if(filenameServer == null || filenameServer.isEmpty())
		{
			filenameServer = optionValue + ".zip";
		}
		
		String url = filePrefixServer + filenameServer;
		zipFile = UPDATE_DIRECTORY + filenameServer;
		
		// Unlike startDownload, leftover zip and .block files from an earlier attempt are deleted
		// before starting.
		FileManager.getInstance().deleteFile(UPDATE_DIRECTORY + filenameServer);
		FileManager.getInstance().deleteFile(UPDATE_DIRECTORY + filenameServer + ".block");
		
		this.mDownload = new Polnav6.CDownload(url, zipFile, "");
		mDownload.start();
		
		boolean sleep_continue = true;
		// Polls every 150 ms while the state is 0, with no time limit, and stops after state 1 or
		// 2.
		while(sleep_continue)
		{
			int state = mDownload.getDownloadState();
			if(state == 1)
			{
				sleep_continue = false;
			}
			else if(state == 2)
			{
				// A finished download counts only if the received size equals the file size and
				// the MD5 check passes; otherwise the partial files are deleted.
				if(mDownload.getDownloadSize() == mDownload.getFileSize() && mDownload.isMd5Correct())
				{
					try
					{
						// A failure in markDownloaded is ignored and the loop still ends.
						markDownloaded();
					}
					catch (Exception e1)
					{
					}
				}
				else
				{
					if(zipFile != null)
					{
						FileManager.getInstance().deleteFile(zipFile);
						FileManager.getInstance().deleteFile(zipFile+".block");
					}
				}
				
				sleep_continue = false;
			}
			
			try
			{
				Thread.sleep(150);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onTimeout(CountdownTimer timer)
	{
		if(mDownload.getDownloadState() == 0)
		{
			// Float division keeps the fraction: 3000 of 12000 bytes gives 0.25, times 100 gives
			// 25, where integer division would give 0.
			int progress = (int) ((float) mDownload.getDownloadSize() / mDownload.getFileSize() * 100.0);
			// The dialog and notification are updated only when a progress dialog exists; the
			// listener gets progress either way.
			if (progressDialog != null)
			{
				progressDialog.setProgress(progress);

				updateProgress(progress);
			}
			
			if(iDownloadVoiceListener != null)
				iDownloadVoiceListener.onProgress(progress);
		}
		else if(mDownload.getDownloadState() == 1)
		{
			// The timer is stopped before reporting, so no further polls run after a final state.
			mTimerHandler.stop();
			
			onDownloadFinished(R.string.purchase_download_failed);
		}
		else if(mDownload.getDownloadState() == 2)
		{
			mTimerHandler.stop();
			if (progressDialog != null)
			{
				if(progressDialog.isShowing())
					DialogHelper.dismissDialog(activity, progressDialog);
			}
			
			if(mDownload.getDownloadSize() == mDownload.getFileSize() && mDownload.isMd5Correct())
			{
				try
				{
					// Order is: record the download, extract, report success, which stores the
					// value, then record the install; any exception disables ToggleState and
					// reports failure.
					markDownloaded();
					unzipVoice();
					onDownloadFinished(0);
					markInstalled();
				}
				catch (Exception e1)
				{
					ToggleState.getInstance().setEnabled(false);
					
					onDownloadFinished(R.string.purchase_download_failed);
				}
			}
			else
			{
				onDownloadFinished(R.string.purchase_download_failed);
			}
		}
	}
}
