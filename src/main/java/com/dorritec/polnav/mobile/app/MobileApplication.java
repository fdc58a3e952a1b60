package com.dorritec.polnav.mobile.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.cs;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.Loader;
import com.googlecode.javacpp.PointerPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.common.LicenseChecker;
import com.dorritec.polnav.mobile.common.PurchaseConstants;
import com.dorritec.polnav.mobile.common.StorageInfo;
import com.dorritec.polnav.mobile.common.TaskQueue;
import com.dorritec.polnav.mobile.common.ZipExtractor;
import com.dorritec.polnav.mobile.dao.PurchaseDao;
import com.dorritec.polnav.mobile.dao.PurchaseEntity;
import com.dorritec.polnav.mobile.manager.AudioManagerHelper;
import com.dorritec.polnav.mobile.manager.ConfigManagerHolder;
import com.dorritec.polnav.mobile.manager.DataManager;
import com.dorritec.polnav.mobile.manager.DataUpgradeManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.EraseListManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.LicenseManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.LocaleManager;
import com.dorritec.polnav.mobile.manager.QuickDialogManager;
import com.dorritec.polnav.mobile.manager.ResourceManager;
import com.dorritec.polnav.mobile.manager.ServiceManager;
import com.dorritec.polnav.mobile.manager.SessionManager;
import com.dorritec.polnav.mobile.manager.StateManager;
import com.dorritec.polnav.mobile.quickdialog.Configs;
import com.dorritec.polnav.mobile.quickdialog.ElementOption;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItem;
import com.dorritec.polnav.mobile.quickdialog.ElementPair;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;
import com.dorritec.polnav.mobile.quickdialog.ElementSection;
import com.dorritec.polnav.mobile.util.Logger;
import com.dorritec.polnav.mobile.util.Md5Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileApplication extends Application
{
	static
	{
		Loader.loadBaseClass();
	}

	public static final boolean		FLAG_ON						= true;
	public static final boolean		FLAG_OFF					= false;

	/* Storage Checking Status */
	public static final int			STORAGE_OK					= -1;
	public static final int			STORAGE_EMPTY				= 0;
	public static final int			STORAGE_PARTIAL				= 1;
	public static final int			STORAGE_LOW_SPACE			= 2;
	public static final int			STORAGE_SWITCH				= 3;

	/* Data State */
	public static final int			DATA_STATE_NONE				= 0;
	public static final int			DATA_STATE_UPGRADE			= 1;
	public static final int			DATA_STATE_REMOVE			= 2;

	/* Polnav Path */
	public static final String		APP_DIR_NAME				= "PolnavMobile";
	public static final String		ZIP_FILE_NAME				= "PolnavMobile.zip";
	public static final String		ERASE_LIST_FILE 			= "PolnavMobile.eraselist";
	public static final String		DATABASE_FILE_NAME			= "PolnavDatabase.sqlite";
	public static final String		MAP_DIR_NAME				= "Map";
	public static final String		UPDATE_DIR_NAME				= "Update";
	public static final String		SPEED_CAMERA_DIR_NAME		= "SpeedCamera";

	public static final String		TAIWAN_MAP_NAME				= "Taiwan_RM";

	/* Manager */
	private static MobileApplication	sInstance					= null; // Singleton instance
	private TaskQueue		taskQueue					= null;
	NotificationManager				notificationManager;
	Handler mainHandler = new Handler();
	private int						storageStatus					= -1;

	private static String			LOG_TAG						= "InitialLog";

	public static SharedLogo		sharedLogo;
	MapEngine				mapEngine					= null;

	BytePointer					bytePointer;
	public Locale				locale;
	PointerPointer				pointers					= new PointerPointer(10);

	public static int			screenWidth = 0;
	public static int			screenHeight = 0;
	public static int			statusBarHeight = 0; // status height

	public static boolean		mIsInitialized				= false;

	public static String		databasePath				= null;
	public static String		polnavPath					= null;
	public static String		polnavDirectory				= null;
	public static String		mapDirectory				= null;
	
	public static final String dcimPath = Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_DCIM).getPath();

	/**
	 * Based on the Google Account of the phone, get the account attached first
	 * 
	 * @param accountManager
	 *            Account Manager
	 * @return The first account. If no account was attached, return null.
	 */
	private static Account getGoogleAccount(AccountManager accountManager)
	{
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length > 0)
		{
			return accounts[0];
		}

		return null;
	}

	public static boolean isAppSentToBackground(final Context context)
	{
		Logger.debug(LOG_TAG, "MobileApplication::isAppSentToBackground ");
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty())
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			String foregroundPkg = topActivity.getPackageName();
			String contextPkg = context.getPackageName();
			Logger.debug(LOG_TAG, "MobileApplication::isAppSentToBackground foregroundPkg="+foregroundPkg+", contextPkg="+contextPkg);
			if (!foregroundPkg.equals(contextPkg))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean copyOrMoveFile(String srcDirName, String destDirName, boolean bCopy)
	{
		if (bCopy)
			Logger.verbose("Polnav", "CopyFile(" + srcDirName + ", " + destDirName + ")");
		else
			Logger.verbose("Polnav", "MoveFile(" + srcDirName + ", " + destDirName + ")");

		File srcFile = new File(srcDirName);
		File destFile = new File(destDirName);
		if (!destFile.exists())
		{
			try
			{
				destFile.createNewFile();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		InputStream in = null;
		OutputStream out = null;
		BufferedInputStream bin = null;
		BufferedOutputStream bou = null;
		boolean bSuccess = false;

		try
		{
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);

			bin = new BufferedInputStream(in);
			bou = new BufferedOutputStream(out);

			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while (read != -1)
			{
				bou.write(buffer, 0, read);
				read = in.read(buffer);
			}
			bSuccess = true;
		}
		catch (Exception IOE)
		{
			IOE.printStackTrace();
		}
		finally
		{
			try
			{
				bou.close();
				bin.close();
				out.close();
				in.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		// Keep the source when the copy did not complete
		if (!bCopy && bSuccess)
			srcFile.delete();

		return bSuccess;
	}

	private static Context	sAppContext;

	public static Context getAppContext()
	{
		return sAppContext;
	}

	// Get Google account
	public static String getAccountName(Context context)
	{
		AccountManager accountManager = AccountManager.get(context);
		Account account = getGoogleAccount(accountManager);

		String accountName = null;
		if (account != null)
		{
			accountName = account.name;
		}
		return accountName;
	}

	/** singleton warp */
	public static MobileApplication getInstance()
	{
		return sInstance;
	}

	private void removePolnavMobileData(final Handler handler)
	{
		Logger.info(LOG_TAG, "MobileApplication::removePolnavMobileData");
		DataUpgradeManager.getInstance().removeData();
	}

	private void upgradePolnavMobileData2(final Handler handler) throws IOException
	{
		Logger.info(LOG_TAG, "MobileApplication::upgradePolnavMobileData");

		try
		{
			DataUpgradeManager.getInstance().upgradeData(new UpgradeCallback(this, handler));
		} catch (Exception e)
		{
			Logger.debug("unzip", "Catch Exception in upgradePolnavMobileData(final Handler handler)");
			throw e;
		}
	}

	public static void setupMapSelection()
	{
		QuickDialogManager	quickDlgMgr	= QuickDialogManager.getInstance();
		ElementRoot root = (ElementRoot) quickDlgMgr.getRoot("Configuration").findElement("map_selection");
		root.clearOptions();
		ConfigManagerHolder.getInstance().getConfigManager().fillMapSelection(root);
		root.setConfigs(quickDlgMgr.getConfigs("Configuration"));
		root.setStatus( (root.getOptionCount() <= 0) ? 0 : 1);
	}

	public static void setupAboutGroup()
	{
		QuickDialogManager	quickDlgMgr	= QuickDialogManager.getInstance();
		ElementRoot configRoot = quickDlgMgr.getRoot("Configuration");
		ElementRoot pRootTemplate = (ElementRoot) configRoot.findElement("root_about_polnav");
		
		pRootTemplate.addElement(configRoot.findElement("mapinfogroup"));
		ConfigManagerHolder.getInstance().getConfigManager().getElement("mapinfogroup").setParentRoot(pRootTemplate);
	}
	
	private void initDisplayMetrics()
	{
		// Update screen size
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		screenHeight = displayMetrics.heightPixels - statusBarHeight;
	}

	private int checkFileStorage()
	{
		int result = STORAGE_EMPTY;

		Logger.info(LOG_TAG, "MobileApplication::checkFileStorage");

		com.b.a.a.a_2 primaryStorageVolume = com.b.a.a.e.l();
		com.b.a.a.a_2 secondaryStorageVolume	= null;
		try {
			secondaryStorageVolume = com.b.a.a.e.m();
		} catch (com.b.a.a.h ste) {
			ste.printStackTrace();
		}

		primaryStorage = new StorageInfo(getApplicationContext(), primaryStorageVolume);
		secondStorage = new StorageInfo(getApplicationContext(), secondaryStorageVolume);
		selectedStorage = null;

		if (primaryStorage.isUnavailable() && secondStorage.isUnavailable()) {
			result = STORAGE_OK;
		} else {
			boolean bIschoosedPrimary = (primaryStorage.compareSize(secondStorage) < 0) ? false : true;
			Logger.debug("AndroidPath", "MobileApplication::checkFileStorage bIschoosedPrimary="+bIschoosedPrimary);

			Logger.debug("AndroidPath", "MobileApplication::checkFileStorage primaryStorageInfo.isExistPolnavDirASD()="+primaryStorage.isExistPolnavDirASD()+", secondStorageInfo.isExistPolnavDirASD()="+secondStorage.isExistPolnavDirASD());
			Logger.debug("AndroidPath", "MobileApplication::checkFileStorage primaryStorageInfo.isExistPolnavDir()="+primaryStorage.isExistPolnavDir() + ", secondStorageInfo.isExistPolnavDir()=" + secondStorage.isExistPolnavDir());
			if (primaryStorage.isExistPolnavDirASD() || secondStorage.isExistPolnavDirASD()) {
				if (primaryStorage.isExistPolnavDirASD() && secondStorage.isExistPolnavDirASD())
					selectedStorage = bIschoosedPrimary ? primaryStorage : secondStorage;
				else if (primaryStorage.isExistPolnavDirASD())
					selectedStorage = primaryStorage;
				else
                    selectedStorage = secondStorage;
			} else {
				if (primaryStorage.isExistPolnavDir() || secondStorage.isExistPolnavDir()) {
					selectedStorage = bIschoosedPrimary ? primaryStorage : secondStorage;
					StorageInfo destPolnavDirStorage = null;
					if (primaryStorage.isExistPolnavDir() && secondStorage.isExistPolnavDir())
						destPolnavDirStorage = selectedStorage;
					else if (primaryStorage.isExistPolnavDir())
						destPolnavDirStorage = primaryStorage;
                    else if (secondStorage.isExistPolnavDir())
						destPolnavDirStorage = secondStorage;

					boolean bIsWritable = !"mounted_ro".equals(destPolnavDirStorage.getState()) ? true : false;
					boolean bSameStorage = destPolnavDirStorage.getRootPath().equals(selectedStorage.getRootPath());
					boolean bEnoughSpace = (selectedStorage.getAvailableSize() >= destPolnavDirStorage.getPolnavDirSize()) ? true : false;

					Logger.debug("AndroidPath", "MobileApplication::checkFileStorage bIsWritable="+bIsWritable+", bSameStorage="+bSameStorage+", bEnoughSpace="+bEnoughSpace);

					if (bSameStorage && bIsWritable) {
						result = STORAGE_SWITCH;
					} else if (bSameStorage && !bIsWritable) {
						if (bEnoughSpace)
							result = STORAGE_SWITCH;
						else
							result = STORAGE_LOW_SPACE;
					} else if (!bSameStorage && bIsWritable) {
						if (bEnoughSpace)
							result = STORAGE_SWITCH;
						else
							polnavPath = destPolnavDirStorage.getRootPath();
					} else {
						if (bEnoughSpace)
							result = STORAGE_SWITCH;
						else
							result = STORAGE_LOW_SPACE;
					}
				} else
					selectedStorage = bIschoosedPrimary ? primaryStorage : secondStorage;
			}

			if (null != selectedStorage && !selectedStorage.isUnavailable()) {
				if ((null == polnavPath) || polnavPath.isEmpty()) {
					polnavPath = selectedStorage.getPath();
				}
				polnavDirectory = polnavPath + "/" + APP_DIR_NAME + "/";
				databasePath = polnavDirectory + DATABASE_FILE_NAME;
				mapDirectory = polnavDirectory + MAP_DIR_NAME + "/" + TAIWAN_MAP_NAME;
			}

			if (result == STORAGE_EMPTY) {
				/* Initialize log files */
				Logger.setLogFile(polnavDirectory+"initiallog.txt", "InitialLog");
				Logger.setLogFile(polnavDirectory+"gpslocationlog.txt", "GpsLocationLog");
				Logger.setLogFile(polnavDirectory+"gpsnmealog.txt", "GpsNmeaLog");
			}
			Logger.debug(LOG_TAG, "MobileApplication::checkFileStorage result="+result+", PolnavPath="+polnavPath);
			if (null != selectedStorage && !selectedStorage.isUnavailable()) {
				Logger.debug(LOG_TAG, "MobileApplication::checkFileStorage selectedStorage="+selectedStorage.getPath());
			}
			Logger.debug(LOG_TAG, "MobileApplication::checkFileStorage primaryStorage="+primaryStorage.getPath()+", TotalSize="+primaryStorage.getTotalSize()+", AvailableSize="+primaryStorage.getAvailableSize()+", PolnavDirSize="+primaryStorage.getPolnavDirSize());
			Logger.debug(LOG_TAG, "MobileApplication::checkFileStorage secondStorage="+secondStorage.getPath()+", TotalSize="+secondStorage.getTotalSize()+", AvailableSize="+secondStorage.getAvailableSize()+", PolnavDirSize="+secondStorage.getPolnavDirSize());
			Logger.debug(LOG_TAG, "MobileApplication::checkFileStorage POLNAV_DIRECTORY="+polnavDirectory);
			Logger.debug(LOG_TAG, "MobileApplication::checkFileStorage DATABASE_DIRECTORY="+databasePath);
		}

		return result;
	}

	private void initHwrLibrary()
	{
		Logger.info(LOG_TAG, "MobileApplication::initProcedure_CheckHWR");

		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();
		String strDataDir = "";
		try {
			final ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
			strDataDir = applicationInfo.dataDir;
			WCharPointer pathPointer = new WCharPointer(strDataDir);
			mapEngine.setPackagePathname(pathPointer);
			Logger.debug("Polnav","dataDir="+strDataDir);
		} catch (final PackageManager.NameNotFoundException e) {
		}

		String path = polnavDirectory + "InputMethod/HWR/libFHWR_android.so";
		String destPath = strDataDir + "/HWR/libFHWR_android.so";
		File file = new File(destPath);
		if (!file.exists()) {
			Logger.debug("Polnav",destPath+" not exist");
    		file = new File(path);
    		if (file.exists()) {
    			Logger.debug("Polnav",path+" is exist");
	    		file = new File(strDataDir + "/HWR/");
	    		if (!file.exists())
	    			file.mkdir();
	    		if (copyOrMoveFile(path, destPath, true))
					Logger.debug("Polnav","libFHWR_android.so copy completed!");
				else
					Logger.debug("Polnav","libFHWR_android.so copy failed!");
    		} else {
    			Logger.debug("Polnav",path+" not exist");
    		}
    	} else {
			Logger.debug("Polnav",destPath+" is exist");
    	}

		Logger.debug("Polnav","initProcedure_CheckHWR...OK");
		Logger.debug(LOG_TAG, "initProcedure_CheckHWR...OK");
		return;
	}

	// Find last known location from the best enabled provider
	private Location findLastKnownLocation() {
        Location location = null;

        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            String llprovider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(llprovider);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

	@Override
	public void onCreate()
	{
		super.onCreate();

		sAppContext = getApplicationContext();
		storageStatus = checkFileStorage();

		LicenseChecker polnavLicence = new LicenseChecker();
		mIsLicensed = polnavLicence.checkLicense(polnavPath);

		Logger.info(LOG_TAG, "MobileApplication::onCreate");

		MobileApplication.sInstance = this;
        mIsMapReady = true;
        
		initDisplayMetrics();

		// create task queue
		taskQueue = new TaskQueue(10, new TaskQueueCallback(this));

		ServiceManager.getInstance().init(this);
		ServiceManager.getInstance().start();
		StateManager.getInstance().init(this);
		DatabaseManager.getInstance().init(this);
		ResourceManager.getInstance().init(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		AudioManagerHelper.getInstance().init(MobileApplication.sInstance);
	}

	public void exitApplication()
	{
		Logger.info(LOG_TAG, "MobileApplication::exitApplication");

		AudioManagerHelper.getInstance().release(MobileApplication.sInstance);
		
		SessionManager.getInstance().close();

		if (taskQueue != null)
			taskQueue.stop();

		if (null != sharedLogo)
			sharedLogo.release();
		
		DataManager.getInstance().close();

		if (mapEngine != null)
		{
			mapEngine.exit_polnav();
			mapEngine = null;
		}

		sharedLogo = null;

		cancelStatusNotification();

		// destroy polnav
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public MapEngine getMapEngine()
	{
		return mapEngine;
	}

	public void cancelNotification(int id)
	{
		notificationManager.cancel(id);
	}

	public void cancelStatusNotification()
	{
		notificationManager.cancel(12345670);
	}

	public void createAppNotification(Activity activity)
	{
		if (!isApiLevelAtLeast14())
		{
			return;
		}

		try
		{
			if (isAppSentToBackground(getApplicationContext()))
			{
				int icon = R.drawable.ic_stat_notify_polnav;
				CharSequence tickerText = "Polnav";

				Logger.debug(LOG_TAG, "MobileApplication::createAppNotification BuildNotification on "+activity.getLocalClassName());

				cs builder = new cs(this);
	            Notification notification = builder.a((CharSequence)tickerText).b((CharSequence)getResources().getString(R.string.app_name)).a(icon).e(true).c();

				Intent notificationIntent = new Intent(this, activity.getClass());
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.setPackage(null);
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				notification.setLatestEventInfo(getApplicationContext(), tickerText, getResources().getString(R.string.app_name), contentIntent);

				NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				myNotificationManager.notify(getApplicationContext().getPackageName(), 161512122, notification);
			}
		}
		catch (NoSuchMethodError e)
		{
			Logger.debug("exception", "notifyDownloadNotification:" + e.getMessage());
		}
	}

	public void showNotification(cs builder)
	{
		int id = 12345670;
		try
		{
			notificationManager.notify(id, builder.c());
		}
		catch (NoSuchMethodError e)
		{
			Logger.debug("exception", "notifyDownloadNotification:" + e.getMessage());
		}
	}

	public void showNotificationText(String text, int id)
	{
		cs builder = new cs(this);
		builder.a((CharSequence)getResources().getString(R.string.app_name))
				.b((CharSequence)text)
				.a(java.lang.System.currentTimeMillis())
				.a(R.drawable.ic_stat_notify_polnav);
		notificationManager.notify(id, builder.c());
	}

	public void setAttribute(String key, Object value)
	{
		attributes.put(key, value);
	}

	public Object getAttribute(String key)
	{
		return attributes.get(key);
	}

	public Object removeAttribute(String key)
	{
		return attributes.remove(key);
	}

	Map<String, Object>	attributes	= new HashMap<String, Object>();

	StorageInfo primaryStorage = null;
	StorageInfo secondStorage = null;
	StorageInfo selectedStorage = null;

	public int getStorageStatus()
	{
		return storageStatus;
	}

	public void startupPolnav2(final Handler handler) throws IOException
	{
		Logger.info(LOG_TAG, "MobileApplication::startupPolnav");
		
		LocaleManager.getInstance().init(getApplicationContext());
		
		ResourceManager.getInstance().reload();

		removePolnavMobileData(handler);

		try {
			upgradePolnavMobileData2(handler);
		} catch(IOException e) {
			Logger.debug("unzip", "Catch Exception in startupPolnav( Handler progressMsgHandler )");
			throw e;
		} finally {
			
			handler.obtainMessage(202, "").sendToTarget();
			handler.obtainMessage(203, getString(R.string.loading)).sendToTarget();
			handler.obtainMessage(200, 0, 100).sendToTarget();
	
			mapEngine = new MapEngine(this, screenWidth, screenHeight);
			setupLicense();
	
			if (this.mIsMapReady)
			{
				LicenseManager lm = LicenseManager.getInstance();
				mapEngine.setMapFunctionSet(lm.getFunctionSet(), lm.getFunctionFlags());
			}
			mapEngine.init(handler);
			
			ItineraryManager.getInstance().load();
			setupConfiguration();
			
			AudioPlayListener audioPlayListener = new AudioPlayListener(this, mapEngine);
			ListenerManager.getInstance().putAudioPlayListener(audioPlayListener);
			
			AudioManagerHelper audioHelper = AudioManagerHelper.getInstance();
			audioHelper.setMapEngine(mapEngine);
			ListenerManager.getInstance().putAudioPlayListener(audioHelper);
			
			mainHandler.post(this.removeDataTask);
			
			setupTTS();
	
			mIsStartupDone = true;
			handler.obtainMessage(200, 100, 100).sendToTarget();
		}
		mIsStartupDone = true;
		handler.obtainMessage(200, 100, 100).sendToTarget();
	}

	public int checkPolnav6Data2(final Handler handler)
		{
		Logger.info(LOG_TAG, "MobileApplication::checkPolnav6Data");

		boolean isExist = false;
		boolean isMd5Exist = false;

		if( new File(polnavDirectory).exists() ){
			isExist = true;

			handler.obtainMessage(203, getString(R.string.checking)+" ...").sendToTarget();
			handler.obtainMessage(200, 0, 100).sendToTarget();

			try {
				InputStream is = getAssets().open(ZIP_FILE_NAME);
				String md5 = Md5Util.calculateMD5(is);

				File md5File = new File(polnavDirectory, md5);
				if( md5File.exists() ){
					isMd5Exist = true;
				}
			} catch (IOException e) {
				Logger.error(LOG_TAG, "MobileApplication::checkPolnav6Data MD5.calculateMD5 exception="+e.getMessage());
			}

			handler.obtainMessage(200, 100, 100).sendToTarget();

		}

		if( !isMd5Exist ){
			// Prepare polnav data : unzip
			try {
				InputStream is = getAssets().open(ZIP_FILE_NAME);
				long zipFileSize = 0;
				zipFileSize = is.available();
				boolean bIsEnoughSpaceSize = ((selectedStorage.getPolnavDirSize() + selectedStorage.getAvailableSize()) > zipFileSize) ? true : false;
				Logger.debug(LOG_TAG, "MobileApplication::checkPolnav6Data zipSize="+zipFileSize+", bIsEnoughSpaceSize="+bIsEnoughSpaceSize+", selectedStorage.getPolnavDirSize()="+selectedStorage.getPolnavDirSize()+", selectedStorage.getAvailableSize()="+selectedStorage.getAvailableSize());

				if (!bIsEnoughSpaceSize)
					return STORAGE_LOW_SPACE;

		        // Indicate unzip progress
				handler.obtainMessage(203, getString(R.string.unzip_file)).sendToTarget();
				handler.obtainMessage(200, 0, 100).sendToTarget();
		        
				String path = polnavPath+"/";
				ZipExtractor unzipper = new ZipExtractor(is, path);
				try {
					unzipper.unzip(new UnzipCallback(MobileApplication.this, handler));
				} catch(Exception e) {
					Logger.debug("unzip", "Catch Ex ception in checkPolnav6Data(final Handler handler)");
					Logger.error(LOG_TAG, "MobileApplication::OnUnzip exception="+e.getMessage());
				}
				is.close();

				is = getAssets().open(ZIP_FILE_NAME);
				String md5 = Md5Util.calculateMD5(is);
				File newMd5File = new File(polnavDirectory, md5);
				newMd5File.createNewFile();

			} catch (IOException e) {
				Logger.error(LOG_TAG, "MobileApplication::checkPolnav6Data unzip exception="+e.getMessage());
			}
			handler.obtainMessage(200, 100, 100).sendToTarget();
		}

		try {
			InputStream is = getAssets().open(ERASE_LIST_FILE);
			BufferedReader r = new BufferedReader(new InputStreamReader(is));
			String tmp;
			while ((tmp = r.readLine()) != null) {
				if (!tmp.isEmpty()) {
					EraseListManager.getInstance().erase(polnavDirectory + tmp);
				}
			}
		} catch (IOException e) {
			Logger.error(LOG_TAG, "MobileApplication::checkPolnav6Data EraseList exception="+e.getMessage());
		}

		return isExist ? DATA_STATE_NONE : DATA_STATE_UPGRADE;
	}

	private Runnable removeDataTask = new RemoveDataTask(this);

	public boolean copyStorageData(final Handler handler)
	{
		if (primaryStorage.isUnavailable() && secondStorage.isUnavailable()) {
			return false;
		} else {
			StorageInfo sourceInfo = null;
			if (secondStorage.isUnavailable())
				sourceInfo = primaryStorage;
			else if (primaryStorage.isExistPolnavDir() && secondStorage.isExistPolnavDir())
				sourceInfo = selectedStorage;
			else if (primaryStorage.isExistPolnavDir())
				sourceInfo = primaryStorage;
			else if (secondStorage.isExistPolnavDir())
				sourceInfo = secondStorage;

			if (null == sourceInfo)
				return false;

			String destDir = polnavDirectory;
            String sourceDir = sourceInfo.getRootPath() + "/" + APP_DIR_NAME;
            
			long moveSize = sourceInfo.getPolnavDirSize();
			boolean bEnoughSpace = (selectedStorage.getAvailableSize() >= moveSize) ? true : false;
			boolean bIsWritable = !"mounted_ro".equals(sourceInfo.getState()) ? true : false;
			if ( sourceInfo.getRootPath().equals(selectedStorage.getRootPath()) && bIsWritable ) {
				copyDirectory(handler, sourceDir, destDir, moveSize, true);
			} else if (bEnoughSpace) {
				copyDirectory(handler, sourceDir, destDir, moveSize, false);
			} else
				return false;
		}
		return true;
	}

	public boolean copyDirectory(final Handler handler, String sourceDir, String destDir, long totalFileSize, boolean isPrimary)
	{
		boolean ret = true;
        if (isPrimary) {
        	StorageInfo.copyDirectory(new File(sourceDir), new File(destDir), 0, new CopyCallback(MobileApplication.this, handler, totalFileSize));
        } else {
        	StorageInfo.moveDirectory(new File(sourceDir), new File(destDir), 0, new MoveCallback(MobileApplication.this, handler, totalFileSize));
        	handler.obtainMessage(200, 100, 100).sendToTarget();
        }
        StorageInfo.deleteDirectory(new File(sourceDir));

        return ret;
	}

	public boolean hasPolnavDir(File dir)
	{
		if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String secondaryStoragePath : children) {
                if (secondaryStoragePath.contentEquals(APP_DIR_NAME))
                	return true;
            }
        }
		return false;
	}

	private static String		defaultCountry 			= "TW";

	public String getMacAddress2()
	{
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		String wlanMacAddress = wifiManager.getConnectionInfo().getMacAddress();
		return wlanMacAddress;
	}

	public boolean isApiLevelAtLeast14() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH );
	}

	// Android serial ID, or the Wi-Fi MAC address when it is not available
	public String getDeviceSerial()
	{
		if (android.os.Build.SERIAL == null) {
			return getMacAddress2();
		}
		return android.os.Build.SERIAL;

	}

	public static String	androidId	= null;

	// Return country code
	public String getCountryCode2()
	{
		Geocoder geoCoder = new Geocoder(getApplicationContext(), Locale.ENGLISH);
		Location location = findLastKnownLocation();
		if (location != null) {
		    try {
		        double latitude   = location.getLatitude();
		        double longitude  = location.getLongitude();
		        List<Address> list = geoCoder.getFromLocation(latitude, longitude, 1);
		        Address address = list.get(0);
		        return address.getCountryCode();
		    } catch (Exception ex) {
		        ex.printStackTrace();
		    }
		}
		else {
		    TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		    String simCountry = tManager.getSimCountryIso();
		    if (simCountry != null && simCountry.length() == 2) 	// SIM country code is available
		      return simCountry.toUpperCase(Locale.US);
		    else if (tManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) // not a CDMA phone
		    {
		      String networkCountry = tManager.getNetworkCountryIso();
		      if (networkCountry != null && networkCountry.length() == 2) 	// network country code is available
		        return networkCountry.toUpperCase(Locale.US);
		    }
		}

		return defaultCountry;
	}

	private boolean	mIsDatabaseReady	= false;
	private boolean	mIsStartupDone		= false;
	boolean         mIsMapReady = false;

	public TaskQueue getTaskQueue()
	{
		return taskQueue;
	}

	void setupLicense()
	{
		Logger.info(LOG_TAG, "MobileApplication::setupLicense");
		ConfigManagerHolder.getInstance().refreshLicense();
		LicenseManager lm = LicenseManager.getInstance();
		lm.setMapEngine(mapEngine);
		lm.loadLicenses();
		lm.applyLicenses();
	}

	void setupTTS()
	{
		Logger.info(LOG_TAG, "MobileApplication::setupTTS");

		b.a.a.d.p whr_license = PurchaseDao.Properties.Type.a(Integer.valueOf(6));
		List<PurchaseEntity> list_tts = DataManager.getInstance().getPurchaseDao().l()
				.a(whr_license)
				.d();
		for ( PurchaseEntity item : list_tts ) {
			if ( item.getState().intValue() == PurchaseConstants.SKIPPED_STATE )
				continue;

			String token[] = item.getProductName().split("_");
			String voiceName = token[1].toUpperCase(Locale.US);
			try {
				Logger.debug(LOG_TAG, "MobileApplication::setupTTS TTSvendor="+token[2]+", voice="+voiceName);
				BytePointer bpTTSVendor = new BytePointer(token[2], "utf-8");
				BytePointer bpTTSVoice = new BytePointer(voiceName, "utf-8");
				getMapEngine().getConfigManager().SetTTSVendor(bpTTSVendor, bpTTSVoice, null);
			} catch (UnsupportedEncodingException e) {
				Logger.error(LOG_TAG, "MobileApplication::setupTTS SetTTSVendor UnsupportedEncodingException="+e.getMessage());
			}
			// Only the first usable TTS purchase is applied
			break;
		}
	}

	public static boolean mIsLicensed = true;

	public boolean setupDatabase()
	{
		boolean result = true;

		if (isDatabaseReady())
			return result;
		
		Logger.info(LOG_TAG, "MobileApplication::setupDatabase");

		if(! DataManager.getInstance().open(this)) {
			// Fail to open a SQL database
			result = false;
		} else {
			DatabaseManager.getInstance().load();

			// Setup QuickDialog
			QuickDialogManager quickDlgMgr = QuickDialogManager.getInstance();
			ElementPair pairConfig = quickDlgMgr.loadConfiguration(this, DataManager.getInstance().getDatabase());

			if (pairConfig == null) {
				result = false;
			} else {
				quickDlgMgr.addPair(pairConfig);

				// Setup ConfigurationManager
				ConfigManagerHolder cmHolder = ConfigManagerHolder.getInstance();
				cmHolder.init(this);

				mainHandler.post(new SetupDatabaseTask(this));
				
				ElementRoot root = (ElementRoot) pairConfig.getRoot().findElement("map_selection");
				cmHolder.getConfigManager().fillMapSelection(root);
				root.setConfigs(pairConfig.getConfigs());

				root.setStatus((root.getOptionCount() <= 0) ? 0 : 1);

				PackageInfo pinfo;
				try {
					pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

					pairConfig.getRoot().findElement("app_version").setValue(pinfo.versionName);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				ElementRoot pRootTemplate = (ElementRoot) pairConfig.getRoot().findElement("root_about_polnav");
				cmHolder.getConfigManager().getElement("mapinfogroup").setParentRoot(pRootTemplate);

				ElementRoot tmpRoot = new ElementRoot();
				tmpRoot.setKey("Root");
				tmpRoot.setStyle(0);
				cmHolder.getConfigManager().setPurchaseRoot(tmpRoot);
				quickDlgMgr.addPair(new ElementPair("Purchase", tmpRoot));

				ElementSection section = new ElementSection();
				section.setKey("purchased_download");
				cmHolder.getConfigManager().setDownloadSection(section);

				ElementSection section2 = new ElementSection();
				section2.setKey("purchased_installed");
				cmHolder.getConfigManager().setInstalledSection(section2);

				ElementSection section3 = new ElementSection();
				section3.setKey("purchased_uninstalled");
				cmHolder.getConfigManager().setUninstalledSection(section3);

				ElementSection section4 = new ElementSection();
				section4.setKey("speedcamerainfogroup");
				cmHolder.getConfigManager().setSpeedCameraSection(section4);

				ElementRoot tmpRoot2 = new ElementRoot();
				tmpRoot2.setKey("Root");
				tmpRoot2.setStyle(0);
				tmpRoot2.add(section);
				tmpRoot2.add(section2);
				tmpRoot2.add(section3);
				tmpRoot2.add(section4);
				quickDlgMgr.addPair(new ElementPair("Purchased", tmpRoot2));

				ElementRoot rootFreeMapRoot = new ElementRoot();

				rootFreeMapRoot.setKey("purchase_free_map_root");
				rootFreeMapRoot.setStyle(0);

				ElementOption rootFreeMap = new ElementOption();
				rootFreeMap.setKey("purchase_free_map");
				rootFreeMap.setConfigName("PurchaseFreeMap");
				rootFreeMap.setTitle("");
				rootFreeMap.setStyle(0);
				rootFreeMapRoot.add(rootFreeMap);

				ElementOptionItem rootFreeMapItem = new ElementOptionItem();
				rootFreeMapItem.setKey("purchase_free_map_dummy");
				rootFreeMapItem.setDescription("");
				rootFreeMapItem.setConfigName("PurchaseFreeMap");
				rootFreeMapItem.setStyle(0);
				rootFreeMap.addItem(rootFreeMapItem);

				cmHolder.getConfigManager().setFreeMapOption(rootFreeMap);
				quickDlgMgr.addPair(new ElementPair("PurchaseFreeMap", rootFreeMapRoot));

				mIsDatabaseReady = true;
			}
		}
		
		return result;
	}
	
	void setupConfiguration()
	{
		Logger.info(LOG_TAG, "MobileApplication::setupConfiguration");
		QuickDialogManager quickDlgMgr = QuickDialogManager.getInstance();
		Configs polnavConfigs = quickDlgMgr.getConfigs("Configuration");

		if (! mapEngine.getConfigManager().SetTextLanguageAt(0, true))
			Logger.error(LOG_TAG, "MobileApplication::setupConfiguration SetTextLanguageAt It is fail to set English text!");

		mapEngine.applyConfigs(polnavConfigs, true);
		mapEngine.getConfigManager().SetRepeatSimulate(true);
		mapEngine.getConfigManager().SetDrawRealCar(true);
		mapEngine.getConfigManager().EnableApproachingView(false);
	}

	public void cancelAppNotification()
	{
		Logger.info(LOG_TAG, "MobileApplication::cancelAppNotification");

		NotificationManager myNotificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
		myNotificationManager.cancel(getApplicationContext().getPackageName(), 161512122);
		cancelStatusNotification();
	}

	public boolean isDatabaseReady()
	{
		return mIsDatabaseReady;
	}

	public boolean isStartupDone()
	{
		return mIsStartupDone;
	}
}
