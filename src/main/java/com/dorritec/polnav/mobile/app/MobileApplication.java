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
import androidx.core.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.PointerPointer;
import com.googlecode.javacpp.WCharPointer;
import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.common.LicenseChecker;
import com.dorritec.polnav.mobile.common.StorageInfo;
import com.dorritec.polnav.mobile.common.TaskQueue;
import com.dorritec.polnav.mobile.comm.ZipExtractor;
import com.dorritec.polnav.mobile.comm.StorageChecker;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.DrabeFenManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.ListenerManager;
import com.dorritec.polnav.mobile.manager.ToggleState;
import com.dorritec.polnav.mobile.manager.UpdateManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.quickdialog.Configs;
import com.dorritec.polnav.mobile.quickdialog.Element;
import com.dorritec.polnav.mobile.quickdialog.ElementGroup;
import com.dorritec.polnav.mobile.manager.MapSelectionManager;
import com.dorritec.polnav.mobile.manager.NotificationHelper;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.comm.AppConstants;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.activities.LoadingScreenActivity;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.view.View;
import androidx.activity.result.ActivityResultLauncher;
import com.dorritec.polnav.mobile.quickdialog.ElementOption;
import com.dorritec.polnav.mobile.quickdialog.ElementOptionItem;
import com.dorritec.polnav.mobile.quickdialog.ElementPair;
import com.dorritec.polnav.mobile.quickdialog.ElementRoot;
import com.dorritec.polnav.mobile.quickdialog.ElementSection;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.Md5Utils;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.device.jockels.open.StorageException;
import com.device.jockels.open.StoragePaths;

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
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class MobileApplication extends Application
{
	public static final boolean		FLAG_ON						= true;
	public static final boolean		FLAG_OFF					= false;

	/* Storage Checking Status */
	public static final int			STORAGE_OK					= -1;
	/**
	 * Results of checkFileStorage: -1 when neither volume is available, 0 when the chosen volume
	 * can be used as it is, 2 when the existing data directory cannot be brought over for lack of
	 * space, and 3 when the existing data directory has to be copied or moved to the chosen volume
	 * first.
	 */
	public static final int			STORAGE_EMPTY				= 0;
	public static final int			STORAGE_PARTIAL				= 1;
	public static final int			STORAGE_LOW_SPACE			= 2;
	public static final int			STORAGE_SWITCH				= 3;

	/* Data State */
	public static final int			DATA_STATE_NONE				= 0;
	/**
	 * checkPolnav6Data2 returns DATA_STATE_NONE when the data directory already existed and
	 * DATA_STATE_UPGRADE when it did not. Its other result, STORAGE_LOW_SPACE, has the value 2,
	 * the same number as DATA_STATE_REMOVE.
	 */
	public static final int			DATA_STATE_UPGRADE			= 1;
	public static final int			DATA_STATE_REMOVE			= 2;

	/* Polnav Path */
	public static final String		APP_DIR_NAME				= "PolnavMobile";
	/**
	 * Asset bundled in the APK. The MD5 of its bytes names an empty marker file inside
	 * polnavDirectory, which records that this exact package has already been extracted.
	 */
	public static final String		ZIP_FILE_NAME				= "PolnavMobile.zip";
	/**
	 * Asset listing paths relative to polnavDirectory, one per line. checkPolnav6Data2 deletes
	 * each of those directories on every run, skipping blank lines.
	 */
	public static final String		ERASE_LIST_FILE 			= "PolnavMobile.eraselist";
	public static final String		DATABASE_FILE_NAME			= "PolnavDatabase.sqlite";
	/**
	 * mapDirectory is built as polnavDirectory + "Map/" + TAIWAN_MAP_NAME. hasBundledMap tests
	 * that directory.
	 */
	public static final String		MAP_DIR_NAME				= "Map";
	/**
	 * removeDataTask deletes the ".remove" folder under this directory.
	 */
	public static final String		UPDATE_DIR_NAME				= "Update";
	public static final String		SPEED_CAMERA_DIR_NAME		= "SpeedCamera";

	public static final String		TAIWAN_MAP_NAME				= "Taiwan_RM";

	/* Manager */
	private static MobileApplication	sInstance					= null; // Singleton instance
	/**
	 * Created with 10 as its argument in onCreate and stopped in exitApplication. It stays null
	 * until onCreate has run.
	 */
	private TaskQueue		taskQueue					= null;
	/**
	 * Assigned in onCreate. cancelNotification, cancelStatusNotification, showNotification and
	 * showNotificationText dereference it, so they need onCreate to have run first.
	 */
	NotificationManager				notificationManager;
	/**
	 * Built with no looper argument when the Application object is constructed, so it posts to the
	 * looper of the constructing thread. removeDataTask runs there later, not inside the caller of
	 * removePolnavMobileData.
	 */
	Handler mainHandler = new Handler();
	/**
	 * Holds -1 until onCreate stores the result of checkFileStorage. checkStorageState overwrites
	 * it each time it runs.
	 */
	private int						storageStatus					= -1;

	/**
	 * Also the name of the initial file logger that checkFileStorage sets up, so lines logged
	 * under this tag can reach initiallog.txt.
	 */
	private static String			LOG_TAG						= "InitialLog";

	/**
	 * Null until initNavigation calls getOrCreateInstance, and reset to null by exitApplication.
	 * Every facade getter below returns this field as it is, so they can return null.
	 */
	PolnavAndroidApplication	mapEngine					= null;

	BytePointer					bytePointer;
	public Locale				locale;
	PointerPointer				pointers					= new PointerPointer(10);

	/**
	 * Filled by initDisplayMetrics. screenHeight leaves out the status bar, and initNavigation
	 * passes both values to the engine facade.
	 */
	public static int			screenWidth = 0;
	public static int			screenHeight = 0;
	public static int			statusBarHeight = 0; // status height

	/**
	 * Set by onDatabaseReady, onInitComplete and onStartupCompleted. Nothing in this class clears
	 * it, so it stays true for the rest of the process.
	 */
	public static boolean		mIsInitialized				= false;

	/**
	 * Set by checkFileStorage when a usable volume is chosen, otherwise by the files-dir fallback
	 * in setupPaths. polnavDirectory ends with "/", so the names appended to it need no separator.
	 */
	public static String		databasePath				= null;
	public static String		polnavPath					= null;
	public static String		polnavDirectory				= null;
	public static String		mapDirectory				= null;
	
	/**
	 * Evaluated once, when the class is loaded. PICTURE_PATH appends "/" to it.
	 */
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
		// "com.google" is the account type Google accounts register under. The first account of
		// the returned array is taken, and an empty array gives null.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		if (accounts.length > 0)
		{
			return accounts[0];
		}

		return null;
	}

	/**
	 * getRunningTasks(1) gives at most the top task. The result is true only when that task's top
	 * activity belongs to a package other than the context's, and an empty list counts as
	 * foreground.
	 */
	public static boolean isAppSentToBackground(final Context context)
	{
		AppLogger.debug2(LOG_TAG, "MobileApplication::isAppSentToBackground ");
		ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
		if (!tasks.isEmpty())
		{
			ComponentName topActivity = tasks.get(0).topActivity;
			String foregroundPkg = topActivity.getPackageName();
			String contextPkg = context.getPackageName();
			AppLogger.debug2(LOG_TAG, "MobileApplication::isAppSentToBackground foregroundPkg="+foregroundPkg+", contextPkg="+contextPkg);
			if (!foregroundPkg.equals(contextPkg))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the source into the destination in 1024-byte chunks, truncating whatever the
	 * destination held before. Errors are printed, not thrown; the result is false on failure, and
	 * a move deletes the source only after a copy that succeeded.
	 */
	public static boolean copyOrMoveFile(String srcDirName, String destDirName, boolean bCopy)
	{
		if (bCopy)
			AppLogger.trace2("Polnav", "CopyFile(" + srcDirName + ", " + destDirName + ")");
		else
			AppLogger.trace2("Polnav", "MoveFile(" + srcDirName + ", " + destDirName + ")");

		File srcFile = new File(srcDirName);
		File destFile = new File(destDirName);
		// A failure of createNewFile is only printed; FileOutputStream below creates the file
		// again if its parent directory exists.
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

			// A 2,500-byte source is read in three passes of 1024, 1024 and 452 bytes; the fourth
			// read returns -1 and ends the loop.
			byte[] buffer = new byte[1024];
			int read = in.read(buffer);
			while (read != -1)
			{
				bou.write(buffer, 0, read);
				read = in.read(buffer);
			}
			// Reached only when the loop finishes without an exception, so a partly written
			// destination leaves the result false.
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
				// The buffered wrapper is closed first so that its pending bytes are flushed into
				// the file stream before that stream closes. Without this step the last chunks
				// written through bou would never reach the file.
				if (bou != null)
					bou.close();
				if (bin != null)
					bin.close();
				if (out != null)
					out.close();
				if (in != null)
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

	/**
	 * Set as the very first step of onCreate; getAppContext returns null before that.
	 */
	private static Context	sAppContext;

	public static Context getAppContext()
	{
		return sAppContext;
	}

	// Get Google account
	public static String getAccountName(Context context)
	{
		// Returns null when the device has no Google account.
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
		// Null until onCreate assigns it, which happens only after the storage check, the path
		// set-up and the license check.
		return sInstance;
	}

	/**
	 * The Update/.remove folder is deleted later, when mainHandler's looper gets to the posted
	 * task. removeAllUpdates, by contrast, runs at once. If startupPolnav2 runs on that same
	 * thread, the deletion happens only after startupPolnav2 returns.
	 */
	private void removePolnavMobileData(final Handler handler)
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::removePolnavMobileData");
		mainHandler.post(removeDataTask);
		// the maps marked for removal in the last run (MapInfoActivity, then a restart)
		UpdateManager.getInstance().removeAllUpdates();
	}

	/**
	 * Checks and unpacks the bundled data first, then installs downloaded maps and then voices.
	 * Any exception leaves this method as an IOException, so startupPolnav2 has only one failure
	 * type to deal with.
	 */
	private void upgradePolnavMobileData2(final Handler handler) throws IOException
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::upgradePolnavMobileData");

		try
		{
			// Too little space aborts before any update is installed. The progress lambda passes
			// only index and size on, so installing update 3 of 4 shows as 3*100/4 = 75 percent.
			if (checkPolnav6Data2(handler) == STORAGE_LOW_SPACE)
				throw new IOException("not enough space for the data package");
			// the maps and voices downloaded in the last run are installed before the engine loads them
			UpdateManager.getInstance().upgradeUpdates2((total, cycle, index, size) -> new ProgressCallback(handler).onProgress(index, size));
			// Voices are upgraded after the maps, and only when upgradeUpdates2 did not throw.
			UpdateManager.getInstance().upgradeVoices();
		} catch (Exception e)
		{
			AppLogger.debug2("unzip", "Catch Exception in upgradePolnavMobileData(final Handler handler)");
			// An IOException is thrown again as it is; any other exception is wrapped, keeping it
			// as the cause.
			throw e instanceof IOException ? (IOException) e : new IOException(e);
		}
	}

	public static void setupMapSelection()
	{
		// Rebuilds the map selection group from the purchase records, then hands the result to
		// MapSelectionManager and rebuilds the map information group in the same way.
		ElementGroup root = ConfigManager.getInstance().findElementGroup("Configuration", "map_selection");
		// Clearing first keeps repeated calls, such as refreshMapCache, from adding the same
		// option rows twice.
		root.clearElements();
		PurchaseInfoManager.getInstance().getPurchaseInfo().addMapCodeOptions(root);
		// The config of the rebuilt group is created again against the "Configuration" configs, so
		// the new options are backed by stored values.
		root.createConfig(ConfigManager.getInstance().getConfigs("Configuration"));
		MapSelectionManager.getInstance().reloadMapSelection();
		// About -> Map information: a row for each installed map, its details behind it
		ElementGroup mapInfo = ConfigManager.getInstance().findElementGroup("Configuration", PurchaseInfo.STRING_ELEMENT_MAP_INFO_GROUP);
		// Cleared for the same reason as the selection group: each installed map gets one row per
		// rebuild.
		mapInfo.clearElements();
		PurchaseInfoManager.getInstance().getPurchaseInfo().addElements(mapInfo);
	}

	public static void setupAboutGroup()
	{
		ConfigManager	quickDlgMgr	= ConfigManager.getInstance();
		ElementRoot configRoot = quickDlgMgr.getRoot("Configuration");
		// Appends the shared "mapinfogroup" element to the About page template. Each call appends
		// it once more.
		ElementRoot pRootTemplate = (ElementRoot) configRoot.findElement("root_about_polnav");
		
		pRootTemplate.addElement(configRoot.findElement("mapinfogroup"));
	}
	
	private void initDisplayMetrics()
	{
		// Update screen size
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the platform has no such dimension; statusBarHeight then
        // keeps its previous value, which starts at 0.
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		screenWidth = displayMetrics.widthPixels;
		// For a 2000-pixel-high display with a 72-pixel status bar, screenHeight becomes 1928.
		screenHeight = displayMetrics.heightPixels - statusBarHeight;
	}

	private int checkFileStorage()
	{
		// 0 (STORAGE_EMPTY) stays the result whenever the chosen volume can be used as it is,
		// including a fresh install.
		int result = STORAGE_EMPTY;

		AppLogger.info2(LOG_TAG, "MobileApplication::checkFileStorage");

		File primaryStorageVolume = StoragePaths.getPrimaryVolume();
		File secondaryStorageVolume	= null;
		// When the secondary volume lookup throws, the exception is printed and a StorageInfo is
		// still built around the null volume below.
		try {
			secondaryStorageVolume = StoragePaths.getSecondaryVolume();
		} catch (StorageException ste) {
			ste.printStackTrace();
		}

		primaryStorage = new StorageInfo(getApplicationContext(), primaryStorageVolume);
		secondStorage = new StorageInfo(getApplicationContext(), secondaryStorageVolume);
		// Cleared on every call so that a selection from an earlier call does not survive a failed
		// check.
		selectedStorage = null;

		if (primaryStorage.isUnavailable() && secondStorage.isUnavailable()) {
			// No path field is set on this branch, so setupPaths, which runs next, falls back to
			// the app's files directory if polnavDirectory is still null.
			result = STORAGE_OK;
		} else {
			// The primary volume wins unless compareSize reports it smaller, so two volumes of
			// equal size pick the primary.
			boolean bIschoosedPrimary = (primaryStorage.compareSize(secondStorage) < 0) ? false : true;
			AppLogger.debug2("AndroidPath", "MobileApplication::checkFileStorage bIschoosedPrimary="+bIschoosedPrimary);

			AppLogger.debug2("AndroidPath", "MobileApplication::checkFileStorage primaryStorageInfo.isExistPolnavDirASD()="+primaryStorage.isExistPolnavDirASD()+", secondStorageInfo.isExistPolnavDirASD()="+secondStorage.isExistPolnavDirASD());
			AppLogger.debug2("AndroidPath", "MobileApplication::checkFileStorage primaryStorageInfo.isExistPolnavDir()="+primaryStorage.isExistPolnavDir() + ", secondStorageInfo.isExistPolnavDir()=" + secondStorage.isExistPolnavDir());
			// Priority order: a volume with the ASD data directory is used directly, and if both
			// have it the larger wins. Next comes a volume with a plain PolnavMobile directory,
			// which may need moving. With neither, the larger volume is taken for a fresh install.
			// The result stays 0 on the first and last paths.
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
					// destPolnavDirStorage is the volume that already holds the data, which is
					// where a later copyStorageData reads from. When both volumes hold a
					// directory, the selected one is used and no move is needed.
					if (primaryStorage.isExistPolnavDir() && secondStorage.isExistPolnavDir())
						destPolnavDirStorage = selectedStorage;
					else if (primaryStorage.isExistPolnavDir())
						destPolnavDirStorage = primaryStorage;
                    else if (secondStorage.isExistPolnavDir())
						destPolnavDirStorage = secondStorage;

					// "mounted_ro" is the read-only mount state; anything else is treated as
					// writable.
					boolean bIsWritable = !"mounted_ro".equals(destPolnavDirStorage.getState()) ? true : false;
					boolean bSameStorage = destPolnavDirStorage.getRootPath().equals(selectedStorage.getRootPath());
					// The selected volume must have at least as many free bytes as the existing
					// directory holds. For example, 1 GB free against a 2 GB directory fails.
					boolean bEnoughSpace = (selectedStorage.getAvailableSize() >= destPolnavDirStorage.getPolnavDirSize()) ? true : false;

					AppLogger.debug2("AndroidPath", "MobileApplication::checkFileStorage bIsWritable="+bIsWritable+", bSameStorage="+bSameStorage+", bEnoughSpace="+bEnoughSpace);

					// Decision table: same volume and writable gives 3. Same volume and read-only
					// gives 3 with space, else 2. Different volume and writable gives 3 with
					// space, else the data stays where it is by pointing polnavPath at its root
					// while the result stays 0. Different and read-only gives 3 with space, else
					// 2.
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

			// Paths are derived only for an available volume; otherwise they keep whatever an
			// earlier call or setupPaths stored.
			if (null != selectedStorage && !selectedStorage.isUnavailable()) {
				// polnavPath is static and this method never clears it, so a path kept from an
				// earlier call, from setupPaths or from the read-only branch above takes
				// precedence over the selected volume.
				if ((null == polnavPath) || polnavPath.isEmpty()) {
					polnavPath = selectedStorage.getPath();
				}
				// With polnavPath "/storage/emulated/0" this gives
				// "/storage/emulated/0/PolnavMobile/", the database file directly inside it and
				// the map directory at "PolnavMobile/Map/Taiwan_RM".
				polnavDirectory = polnavPath + "/" + APP_DIR_NAME + "/";
				databasePath = polnavDirectory + DATABASE_FILE_NAME;
				mapDirectory = polnavDirectory + MAP_DIR_NAME + "/" + TAIWAN_MAP_NAME;
			}

			// File loggers are opened only when no copy is pending and no space problem was found;
			// they write into the data directory chosen above.
			if (result == STORAGE_EMPTY) {
				/* Initialize log files */
				AppLogger.initFileLogger(polnavDirectory+"initiallog.txt", "InitialLog");
				AppLogger.initFileLogger(polnavDirectory+"gpslocationlog.txt", "GpsLocationLog");
				AppLogger.initFileLogger(polnavDirectory+"gpsnmealog.txt", "GpsNmeaLog");
			}
			AppLogger.debug2(LOG_TAG, "MobileApplication::checkFileStorage result="+result+", PolnavPath="+polnavPath);
			if (null != selectedStorage && !selectedStorage.isUnavailable()) {
				AppLogger.debug2(LOG_TAG, "MobileApplication::checkFileStorage selectedStorage="+selectedStorage.getPath());
			}
			AppLogger.debug2(LOG_TAG, "MobileApplication::checkFileStorage primaryStorage="+primaryStorage.getPath()+", TotalSize="+primaryStorage.getTotalSize()+", AvailableSize="+primaryStorage.getAvailableSize()+", PolnavDirSize="+primaryStorage.getPolnavDirSize());
			AppLogger.debug2(LOG_TAG, "MobileApplication::checkFileStorage secondStorage="+secondStorage.getPath()+", TotalSize="+secondStorage.getTotalSize()+", AvailableSize="+secondStorage.getAvailableSize()+", PolnavDirSize="+secondStorage.getPolnavDirSize());
			AppLogger.debug2(LOG_TAG, "MobileApplication::checkFileStorage POLNAV_DIRECTORY="+polnavDirectory);
			AppLogger.debug2(LOG_TAG, "MobileApplication::checkFileStorage DATABASE_DIRECTORY="+databasePath);
		}

		return result;
	}

	/**
	 * Passes the app's data directory to the engine as a wide-character path, then installs the
	 * handwriting library into dataDir/HWR once. An existing copy there is kept and not refreshed
	 * from the data directory.
	 */
	private void initHwrLibrary()
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::initProcedure_CheckHWR");

		Context context = getApplicationContext();
		PackageManager pm = context.getPackageManager();
		String strDataDir = "";
		try {
			final ApplicationInfo applicationInfo = pm.getApplicationInfo(context.getPackageName(), 0);
			strDataDir = applicationInfo.dataDir;
			WCharPointer pathPointer = new WCharPointer(strDataDir);
			mapEngine.setPackagePathname(pathPointer);
			AppLogger.debug2("Polnav","dataDir="+strDataDir);
		} catch (final PackageManager.NameNotFoundException e) {
		}

		String path = polnavDirectory + "InputMethod/HWR/libFHWR_android.so";
		// The library has to sit under the app's own data directory; the copy in the data package
		// is only its source.
		String destPath = strDataDir + "/HWR/libFHWR_android.so";
		File file = new File(destPath);
		if (!file.exists()) {
			AppLogger.debug2("Polnav",destPath+" not exist");
    		file = new File(path);
    		if (file.exists()) {
    			AppLogger.debug2("Polnav",path+" is exist");
	    		// mkdir creates a single level, which is enough because the app's data directory
	    		// already exists.
	    		file = new File(strDataDir + "/HWR/");
	    		if (!file.exists())
	    			file.mkdir();
	    		if (copyOrMoveFile(path, destPath, true))
					AppLogger.debug2("Polnav","libFHWR_android.so copy completed!");
				else
					AppLogger.debug2("Polnav","libFHWR_android.so copy failed!");
    		} else {
    			AppLogger.debug2("Polnav",path+" not exist");
    		}
    	} else {
			AppLogger.debug2("Polnav",destPath+" is exist");
    	}

		AppLogger.debug2("Polnav","initProcedure_CheckHWR...OK");
		AppLogger.debug2(LOG_TAG, "initProcedure_CheckHWR...OK");
		return;
	}

	// Find last known location from the best enabled provider
	private Location findLastKnownLocation() {
        // Returns null when no provider is enabled, permission is refused or nothing is cached;
        // every such exception is printed, not thrown.
        Location location = null;

        try {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            Criteria criteria = new Criteria();
            // true limits the choice to enabled providers, and an empty Criteria accepts any of
            // them.
            String llprovider = locationManager.getBestProvider(criteria, true);
            location = locationManager.getLastKnownLocation(llprovider);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return location;
    }

	/**
	 * Order matters here: checkFileStorage has to run before setupPaths, which only falls back to
	 * the files directory when no path was derived, and the license check reads polnavPath.
	 * sInstance is assigned only after these steps, so getInstance is null while they run.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		sAppContext = getApplicationContext();
		storageStatus = checkFileStorage();
		setupPaths();

		LicenseChecker polnavLicence = new LicenseChecker();
		mIsLicensed = polnavLicence.checkLicense(polnavPath);

		AppLogger.info2(LOG_TAG, "MobileApplication::onCreate");

		MobileApplication.sInstance = this;
        // Set before any engine exists; isMapReady also requires mapEngine, so it stays false
        // until initNavigation.
        mIsMapReady = true;
        
		initDisplayMetrics();

		// create task queue
		taskQueue = new TaskQueue(10);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// The same ANDROID_ID value fills deviceId, deviceUuid, anonymousId and, through
		// getClientId, the client id.
		androidId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		deviceId = androidId;
		deviceUuid = androidId;
		anonymousId = androidId;
	}

	/**
	 * Shutdown runs in a fixed order: audio focus, task queue, GPS and foreground service,
	 * database, engine, then notifications. killProcess comes last because nothing after it runs,
	 * and every static field and flag is lost with the process.
	 */
	public void exitApplication()
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::exitApplication");

		if (audioFocusHandler != null)
			audioFocusHandler.release();

		if (taskQueue != null)
			taskQueue.stop();

		releaseResources();

		DatabaseManager.getInstance().close();

		if (mapEngine != null)
		{
			// exit_polnav is called before the reference is dropped, so the engine gets its own
			// shutdown before the process dies.
			mapEngine.exit_polnav();
			mapEngine = null;
		}

		cancelStatusNotification();

		// destroy polnav
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public PolnavAndroidApplication getMapEngine()
	{
		return mapEngine;
	}

	public void cancelNotification(int id)
	{
		notificationManager.cancel(id);
	}

	public void cancelStatusNotification()
	{
		// Same id as showNotification uses, so this removes that notification.
		notificationManager.cancel(12345670);
	}

	/**
	 * Posts a notification that reopens the given activity's class, and only while another
	 * package's activity is on top. The system check needs API 14. NoSuchMethodError from older
	 * notification APIs is logged and the notification skipped.
	 */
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

				AppLogger.debug2(LOG_TAG, "MobileApplication::createAppNotification BuildNotification on "+activity.getLocalClassName());

				Intent notificationIntent = new Intent(this, activity.getClass());
				notificationIntent.setAction(Intent.ACTION_MAIN);
				notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
				// CLEAR_TOP with SINGLE_TOP brings an existing instance of the activity forward
				// instead of stacking a new one.
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				notificationIntent.setPackage(null);
				// Request code 0 with FLAG_UPDATE_CURRENT makes each call replace the extras of
				// the same pending intent. FLAG_IMMUTABLE is required when targeting recent
				// Android versions.
				PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID_RUNNING);
	            Notification notification = builder.setTicker(tickerText).setContentTitle(tickerText).setContentText(getResources().getString(R.string.app_name)).setSmallIcon(icon).setAutoCancel(true).setContentIntent(contentIntent).build();

				NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// The package-name tag and id 161512122 must match cancelAppNotification, which
				// removes it with the same pair.
				myNotificationManager.notify(getApplicationContext().getPackageName(), 161512122, notification);
			}
		}
		catch (NoSuchMethodError e)
		{
			AppLogger.debug2("exception", "notifyDownloadNotification:" + e.getMessage());
		}
	}

	public void showNotification(NotificationCompat.Builder builder)
	{
		// Fixed id, shared with cancelStatusNotification, so each call replaces the previous
		// status notification.
		int id = 12345670;
		try
		{
			notificationManager.notify(id, builder.build());
		}
		catch (NoSuchMethodError e)
		{
			AppLogger.debug2("exception", "notifyDownloadNotification:" + e.getMessage());
		}
	}

	public void showNotificationText(String text, int id)
	{
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NotificationHelper.CHANNEL_ID_RUNNING);
		// setWhen stamps the current time. A caller reusing an id replaces its earlier text.
		builder.setContentTitle(getResources().getString(R.string.app_name))
				.setContentText(text)
				.setWhen(java.lang.System.currentTimeMillis())
				.setSmallIcon(R.drawable.ic_stat_notify_polnav);
		notificationManager.notify(id, builder.build());
	}

	/**
	 * Attributes live only in this in-memory map: they are lost with the process, and the map
	 * itself has no synchronization.
	 */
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

	/**
	 * Set by checkFileStorage. copyStorageData and checkPolnav6Data2 dereference them, so they
	 * need a storage check first.
	 */
	StorageInfo primaryStorage = null;
	StorageInfo secondStorage = null;
	StorageInfo selectedStorage = null;

	public int getStorageStatus()
	{
		return storageStatus;
	}

	/**
	 * Even when upgrading the data throws, the finally block still builds the engine and the
	 * configuration before the IOException reaches the caller. Progress is reset to 0 of 100
	 * before initNavigation and set to 100 of 100 once startup is done.
	 */
	public void startupPolnav2(final Handler handler) throws IOException
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::startupPolnav");

		removePolnavMobileData(handler);

		try {
			upgradePolnavMobileData2(handler);
		} catch(IOException e) {
			AppLogger.debug2("unzip", "Catch Exception in startupPolnav( Handler progressMsgHandler )");
			throw e;
		} finally {
			
			// Message 202 carries an empty string, message 203 the loading text shown during
			// engine start.
			handler.obtainMessage(202, "").sendToTarget();
			handler.obtainMessage(203, getString(R.string.loading)).sendToTarget();
			handler.obtainMessage(200, 0, 100).sendToTarget();
	
			initNavigation(handler);
			// A new working itinerary is created only when none exists, so one filled in before
			// startup is kept.
			ItineraryManager.getInstance();
			// the working itinerary, which a link handed on by the start fills (LoadingScreenActivity.handleIncomingIntent)
			if (ItineraryManager.getInstance().getWorkingItinerary() == null)
				ItineraryManager.getInstance().createNewItinerary();
			// Must follow initNavigation, because setupConfiguration dereferences mapEngine.
			setupConfiguration();
	
			// Set only on this path; isEngineReady needs both this flag and mapEngine.
			mIsStartupDone = true;
			handler.obtainMessage(200, 100, 100).sendToTarget();
		}
	}

	/**
	 * Checks that the bundled data package has been extracted, unpacks it when not, then applies
	 * the erase list. Returns 0 when the data directory existed beforehand, 1 when it did not, and
	 * 2 when there is too little space for the package.
	 */
	public int checkPolnav6Data2(final Handler handler)
		{
		AppLogger.info2(LOG_TAG, "MobileApplication::checkPolnav6Data");

		boolean isExist = false;
		boolean isMd5Exist = false;

		// Only an existing directory can hold the marker; for a missing one the unzip below always
		// runs.
		if( new File(polnavDirectory).exists() ){
			isExist = true;

			handler.obtainMessage(203, getString(R.string.checking)+" ...").sendToTarget();
			handler.obtainMessage(200, 0, 100).sendToTarget();

			try {
				InputStream is = getAssets().open(ZIP_FILE_NAME);
				String md5 = Md5Utils.md5OfStream(is);
				is.close();

				File md5File = new File(polnavDirectory, md5);
				// A marker named after the asset's MD5 means this exact package was extracted
				// before, so unpacking is skipped.
				if( md5File.exists() ){
					isMd5Exist = true;
				}
			} catch (IOException e) {
				AppLogger.error2(LOG_TAG, "MobileApplication::checkPolnav6Data MD5.calculateMD5 exception="+e.getMessage());
			}

			handler.obtainMessage(200, 100, 100).sendToTarget();

		}

		if( !isMd5Exist ){
			// Prepare polnav data : unzip
			try {
				InputStream is = getAssets().open(ZIP_FILE_NAME);
				long zipFileSize = 0;
				// The asset stream's available() is taken as the package size. A failure here, as
				// when opening the asset, is logged and the unzip skipped.
				zipFileSize = is.available();
				// The existing data directory counts as free space since the package overwrites
				// it. For example, 300 MB of data plus 200 MB free against a 450 MB package
				// passes, because 500 is more than 450.
				boolean bIsEnoughSpaceSize = ((selectedStorage.getPolnavDirSize() + selectedStorage.getAvailableSize()) > zipFileSize) ? true : false;
				AppLogger.debug2(LOG_TAG, "MobileApplication::checkPolnav6Data zipSize="+zipFileSize+", bIsEnoughSpaceSize="+bIsEnoughSpaceSize+", selectedStorage.getPolnavDirSize()="+selectedStorage.getPolnavDirSize()+", selectedStorage.getAvailableSize()="+selectedStorage.getAvailableSize());

				if (!bIsEnoughSpaceSize) {
					is.close();
					return STORAGE_LOW_SPACE;
				}

		        // Indicate unzip progress
				handler.obtainMessage(203, getString(R.string.unzip_file)).sendToTarget();
				handler.obtainMessage(200, 0, 100).sendToTarget();
		        
				// Entries are extracted relative to the volume root, one level above
				// polnavDirectory.
				String path = polnavPath+"/";
				ZipExtractor unzipper = new ZipExtractor(is, path);
				boolean bExtracted = false;
				try {
					unzipper.extract(new ProgressCallback(handler));
					bExtracted = true;
				} catch(Exception e) {
					AppLogger.debug2("unzip", "Catch Ex ception in checkPolnav6Data(final Handler handler)");
					AppLogger.error2(LOG_TAG, "MobileApplication::OnUnzip exception="+e.getMessage());
				}
				is.close();

				// The marker is written only after a successful extraction, so a failed unzip is
				// attempted again on the next start.
				if (bExtracted) {
					is = getAssets().open(ZIP_FILE_NAME);
					String md5 = Md5Utils.md5OfStream(is);
					is.close();
					// A marker named after an older package's MD5 stays in the directory; only the
					// current MD5 is looked up.
					File newMd5File = new File(polnavDirectory, md5);
					newMd5File.createNewFile();
				}

			} catch (IOException e) {
				AppLogger.error2(LOG_TAG, "MobileApplication::checkPolnav6Data unzip exception="+e.getMessage());
			}
			handler.obtainMessage(200, 100, 100).sendToTarget();
		}

		// Runs on every call, whether or not anything was unpacked. A missing erase list only logs
		// the IOException.
		try (InputStream is = getAssets().open(ERASE_LIST_FILE);
			BufferedReader r = new BufferedReader(new InputStreamReader(is))) {
			String tmp;
			while ((tmp = r.readLine()) != null) {
				if (!tmp.isEmpty()) {
					StorageInfo.deleteDirectory(new File(polnavDirectory + tmp));
				}
			}
		} catch (IOException e) {
			AppLogger.error2(LOG_TAG, "MobileApplication::checkPolnav6Data EraseList exception="+e.getMessage());
		}

		// A directory that existed before the call yields 0 even when the unzip ran.
		return isExist ? DATA_STATE_NONE : DATA_STATE_UPGRADE;
	}

	/**
	 * Deletes the folder of updates marked for removal under the Update directory.
	 */
	private Runnable removeDataTask = new Runnable() {
		public void run() {
			StorageInfo.deleteDirectory(new File(polnavDirectory + UPDATE_DIR_NAME + "/.remove"));
		}
	};

	/**
	 * Picks the volume that already holds the data directory and brings its contents into
	 * polnavDirectory. Returns false when no volume is available, no source holds a directory, or
	 * the selected volume is short of space.
	 */
	public boolean copyStorageData(final Handler handler)
	{
		if (primaryStorage.isUnavailable() && secondStorage.isUnavailable()) {
			return false;
		} else {
			StorageInfo sourceInfo = null;
			// With the secondary volume missing, the primary is the source even if it has no data
			// directory.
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
			// On the same volume, a writable source with room is copied; in every other case with
			// room it is moved. Either way copyDirectory removes the source once every byte has
			// arrived.
			if ( sourceInfo.getRootPath().equals(selectedStorage.getRootPath()) && bIsWritable && bEnoughSpace ) {
				copyDirectory(handler, sourceDir, destDir, moveSize, true);
			} else if (bEnoughSpace) {
				copyDirectory(handler, sourceDir, destDir, moveSize, false);
			} else
				return false;
		}
		return true;
	}

	/**
	 * Returns true in every case. The source is deleted only when the byte count that comes back
	 * equals totalFileSize: for 1,000,000 expected bytes, a return of 1,000,000 deletes the
	 * source, while 999,000 keeps it.
	 */
	public boolean copyDirectory(final Handler handler, String sourceDir, String destDir, long totalFileSize, boolean isPrimary)
	{
		boolean ret = true;
		long done;
        if (isPrimary) {
        	done = StorageInfo.copyDirectory(new File(sourceDir), new File(destDir), 0, new ProgressCallback(handler));
        } else {
        	done = StorageInfo.moveDirectory(new File(sourceDir), new File(destDir), 0, new ProgressCallback(handler));
        	// Only the move path sends the final 100-of-100 progress message itself.
        	handler.obtainMessage(200, 100, 100).sendToTarget();
        }
        // The source goes only once all of it was copied.
        if (done == totalFileSize)
        	StorageInfo.deleteDirectory(new File(sourceDir));

        return ret;
	}

	public boolean hasPolnavDir(File dir)
	{
		// True only for a direct child named PolnavMobile; a file of that name counts too, since
		// only names are compared.
		if (dir.isDirectory()) {
            String[] children = dir.list();
            for (String secondaryStoragePath : children) {
                if (secondaryStoragePath.contentEquals(APP_DIR_NAME))
                	return true;
            }
        }
		return false;
	}

	/**
	 * Returned by getCountryCode2 when no location, SIM or network country is found.
	 */
	private static String		defaultCountry 			= "TW";

	public String getMacAddress2()
	{
		WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		// Reads the Wi-Fi connection info each time it is called.
		String wlanMacAddress = wifiManager.getConnectionInfo().getMacAddress();
		return wlanMacAddress;
	}

	public boolean isApiLevelAtLeast14() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH );
	}

	// Android serial ID, or the Wi-Fi MAC address when it is not available
	public String getDeviceSerial()
	{
		// The Wi-Fi MAC address is used only when Build.SERIAL is null.
		if (android.os.Build.SERIAL == null) {
			return getMacAddress2();
		}
		return android.os.Build.SERIAL;

	}

	public static String	androidId	= null;

	// Return country code
	public String getCountryCode2()
	{
		// With a last known location, the first reverse-geocoded address decides the country. A
		// geocoder failure or an empty result list falls through to "TW" without trying the SIM or
		// the network. Without a location, a two-letter SIM country wins, then the network country
		// on a non-CDMA phone, then "TW". For example, SIM "tw" gives "TW".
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
		AppLogger.info2(LOG_TAG, "MobileApplication::setupLicense");
		// Runs again from initNavigation, so a license change takes effect on the next engine
		// start.
		mIsLicensed = new LicenseChecker().checkLicense(polnavPath);
	}



	/**
	 * Starts true and keeps that value until a LicenseChecker result replaces it.
	 */
	public static boolean mIsLicensed = true;

	/**
	 * Opens the database, loads the configuration pair and the purchase page layouts, then builds
	 * the purchase elements. It returns at once once ready. The ready flag is set only after full
	 * success, so a failed attempt is tried again on the next call.
	 */
	public boolean setupDatabase()
	{
		boolean result = true;

		if (isDatabaseReady())
			return result;
		
		AppLogger.info2(LOG_TAG, "MobileApplication::setupDatabase");

		if(! DatabaseManager.getInstance().openDatabase(this)) {
			// Fail to open a SQL database
			result = false;
		} else {
			// Setup QuickDialog
			ConfigManager quickDlgMgr = ConfigManager.getInstance();
			ElementPair pairConfig = quickDlgMgr.loadConfigurationPair(this, DatabaseManager.getInstance().getDbConfigDao());

			if (pairConfig == null) {
				result = false;
			} else {
				quickDlgMgr.addPair(pairConfig);

				PackageInfo pinfo;
				try {
					pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);

					Element version = pairConfig.getElementRoot().findElement("app_version");
					if (version != null) {
						// The version row shows the installed package's versionName; it is left
						// alone when the package info lookup fails.
						version.setValue(pinfo.versionName);
						version.syncConfigValue(); // the row shows its config's value
					}
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}

				String[] layouts = { ConfigManager.PURCHASE_PAGE, ConfigManager.PURCHASED_PAGE, ConfigManager.PURCHASE_FREE_MAP_PAGE };
				// A layout that fails to load is skipped; the remaining layouts are still added
				// and the result stays true.
				for (String layout : layouts) {
					ElementPair pair = quickDlgMgr.loadLayoutPair(this, layout);
					if (pair != null)
						quickDlgMgr.addPair(pair);
				}
				// the purchase catalogue and its records, then the purchase page built from it
				PurchaseInfoManager.getInstance().loadPurchaseInfo(this);
				// Purchase elements are built after loadPurchaseInfo, since they are made from the
				// catalogue it reads.
				PurchaseInfoManager.getInstance().updatePurchaseElements();
				PurchaseInfoManager.getInstance().updatePurchasedElements();

				mIsDatabaseReady = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Needs mapEngine, which initNavigation creates. The stored configs are applied first and the
	 * fixed engine settings after them, so simulation repeat, the real car drawing and the
	 * disabled approaching view override stored values.
	 */
	void setupConfiguration()
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::setupConfiguration");
		ConfigManager quickDlgMgr = ConfigManager.getInstance();
		Configs polnavConfigs = quickDlgMgr.getConfigs("Configuration");

		if (! mapEngine.getConfigManager().SetTextLanguageAt(0, true))
			AppLogger.error2(LOG_TAG, "MobileApplication::setupConfiguration SetTextLanguageAt It is fail to set English text!");

		if (polnavConfigs != null)
			mapEngine.applyConfigs(polnavConfigs, true);
		mapEngine.getConfigManager().SetRepeatSimulate(true);
		mapEngine.getConfigManager().SetDrawRealCar(true);
		mapEngine.getConfigManager().EnableApproachingView(false);
	}

	public void cancelAppNotification()
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::cancelAppNotification");

		// Removes both the background notification, using the same tag and id it was posted with,
		// and the status notification.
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

	/* ---- Members the current code calls (the newer version of this class) ---- */

	/** Paths under the selected storage; each name below is the one its callers use. */
	public static String		rootPath					= null;
	/**
	 * Filled by setupPaths; every name gets the same polnavDirectory string, except dataDirPath,
	 * which holds the map directory.
	 */
	public static String		dataPath					= null;
	public static String		DATA_PATH					= null;
	public static String		DATA_DIR					= null;
	public static String		DATA_ROOT_PATH				= null;
	public static String		ROOT_PATH					= null;
	public static String		dataRootPath				= null;
	public static String		dataDirectory				= null;
	public static String		mapRootPath					= null;
	public static String		configDirectory				= null;
	public static String		storagePath					= null;
	public static String		storageDir					= null;
	public static String		appDataPath					= null;
	public static String		dataDirPath					= null;
	public static String		filesDirPath				= null;
	/**
	 * Under the public DCIM directory, with a trailing "/".
	 */
	public static String		PICTURE_PATH				= dcimPath + "/";

	public static String		appPackageName				= null;
	public static String		versionName					= "";
	public static String		androidVersion				= Build.VERSION.RELEASE;
	public static String		appFlavor					= "phone";
	public static String		deviceId					= null;
	public static String		deviceUuid					= null;
	public static String		anonymousId					= null;
	public static final String	KEY_SEPARATOR				= "_";

	public static int			SCREEN_WIDTH				= 0;
	public static int			SCREEN_HEIGHT				= 0;
	/**
	 * notifySurfaceSize copies surfaceWidth and surfaceHeight into these fields.
	 */
	public static int			mapWidth					= 0;
	public static int			mapHeight					= 0;
	public static int			surfaceWidth				= 0;
	public static int			surfaceHeight				= 0;

	/** The GPS hub, created by initNavigation. */
	public static GpsSetup		gpsSetup					= null;
	/**
	 * Second name for the same object as gpsSetup; both are set together in initNavigation.
	 */
	public static GpsSetup		GPS_SETUP					= null;

	/** Called on network changes (PolnavMapActivity's receiver). */
	public interface NetworkListener
	{
		void onReceive(Context context, Intent intent);
	}

	/** Told when the car mode changes. */
	public interface CarModeCallback
	{
		void notifyCarModeListeners();
	}

	/**
	 * Plain monitor objects handed out by getCarLock, getTtsLock and getSpeechLock; this class
	 * never locks them itself.
	 */
	private final Object		carLock						= new Object();
	private final Object		ttsLock						= new Object();
	private final Object		speechLock					= new Object();
	/**
	 * Guarded by its own monitor in addNetworkListener and removeNetworkListener.
	 */
	private final List<NetworkListener> networkListeners	= new ArrayList<NetworkListener>();
	/**
	 * Views are held strongly until the process ends; a view registered twice is invalidated
	 * twice.
	 */
	private final List<TextView> textViews					= new ArrayList<TextView>();
	private final List<View>	touchViews					= new ArrayList<View>();
	/**
	 * getTtsDictionary returns this map itself, so callers change the shared entries directly.
	 */
	private final HashMap<String, String> ttsDictionary		= new HashMap<String, String>();
	/**
	 * Replaced on each initNavigation and released in exitApplication.
	 */
	private AudioFocusHandler	audioFocusHandler			= null;
	private Activity			currentActivity				= null;
	private Activity			lockActivity				= null;
	private Object				carCallback					= null;
	private boolean				phoneSideReady				= false;
	private boolean				carSessionWaiting			= false;
	private boolean				carSetupDone				= false;
	private boolean				autoConnected				= false;
	private boolean				carNavigationActive			= false;
	private boolean				phoneDisplay				= false;
	private boolean				pathOverviewMode			= false;
	private boolean				ttsRegistered				= false;
	private boolean				ttsSetUp					= false;
	private boolean				voiceDatabaseReady			= false;
	private boolean				purchaseSyncFinished		= false;
	private boolean				pageOpening					= false;
	private boolean				mapUpdateLocked				= false;
	private boolean				selectedPoiBack				= false;
	private boolean				carLogoChanged				= false;
	private boolean				truckConfigChanged			= false;
	private boolean				truckLaunch					= false;
	private boolean				vehicleTypeConfirmed		= false;
	private boolean				vehicleSettingFinished		= false;
	private boolean				routing						= false;
	private boolean				inBackground				= false;
	private boolean				idleTimerRunning			= false;
	private int					truckType					= 0;
	private android.app.ProgressDialog purchaseProgress		= null;

	/** Every path the code uses lives in the PolnavMobile directory of the selected storage. */
	private void setupPaths()
	{
		// When checkFileStorage derived no path (no usable volume), everything goes under the
		// app's private files directory: for example files/PolnavMobile/ with the database file
		// inside it.
		if (polnavDirectory == null)
		{
			polnavPath = getFilesDir().getPath();
			polnavDirectory = polnavPath + "/" + APP_DIR_NAME + "/";
			databasePath = polnavDirectory + DATABASE_FILE_NAME;
			mapDirectory = polnavDirectory + MAP_DIR_NAME + "/" + TAIWAN_MAP_NAME;
		}
		rootPath = dataPath = DATA_PATH = DATA_DIR = DATA_ROOT_PATH = ROOT_PATH = polnavDirectory;
		dataRootPath = dataDirectory = mapRootPath = configDirectory = polnavDirectory;
		storagePath = storageDir = appDataPath = polnavDirectory;
		dataDirPath = mapDirectory;
		// Unlike the data aliases, this one always points at the private files directory, with a
		// trailing "/".
		filesDirPath = getFilesDir().getPath() + "/";
		appPackageName = getPackageName();
		try {
			// A failed package lookup leaves versionName empty rather than null.
			versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (Exception e) {
			versionName = "";
		}
	}

	public static MobileApplication getAppInstance()
	{
		return sInstance;
	}

	public static MobileApplication getAppComponent()
	{
		return sInstance;
	}

	public Context getContext()
	{
		return getApplicationContext();
	}

	/* The navigation engine facade, under the names the callers use. */
	public PolnavAndroidApplication getPolnavApp()				{ return mapEngine; }
	/**
	 * Every facade getter returns the same object and so is null before initNavigation.
	 * getDbFinder needs the engine to exist.
	 */
	public PolnavAndroidApplication getNaviManager()			{ return mapEngine; }
	public PolnavAndroidApplication getSettings()				{ return mapEngine; }
	public PolnavAndroidApplication getPolnavApplication()		{ return mapEngine; }
	public PolnavAndroidApplication getNavEngine()				{ return mapEngine; }
	public PolnavAndroidApplication getNaviApplication()		{ return mapEngine; }
	public PolnavAndroidApplication getMapApplication()			{ return mapEngine; }
	public PolnavAndroidApplication getConfigManager()			{ return mapEngine; }
	public PolnavAndroidApplication getAppServices()			{ return mapEngine; }
	public Polnav6.CDbFinder getDbFinder()						{ return mapEngine.getDbFinder(); }

	/**
	 * Selects the storage again and returns its state: -1 no storage, 0 usable, 1 low space,
	 * 3 the data directory must first be moved to the selected storage (ensureStorageSpace).
	 */
	public int checkStorageState(Context context)
	{
		// Checks the volumes again and re-derives the paths. A polnavPath from an earlier run is
		// kept, because checkFileStorage only fills it when empty.
		storageStatus = checkFileStorage();
		setupPaths();
		// STORAGE_EMPTY, the usable case, falls to the default and maps to 0.
		switch (storageStatus)
		{
			case STORAGE_OK:		return -1;
			case STORAGE_LOW_SPACE:	return 1;
			case STORAGE_SWITCH:	return 3;
			default:				return 0;
		}
	}

	public boolean ensureStorageSpace(Handler handler)
	{
		// Moves or copies the data directory chosen by the last storage check.
		return copyStorageData(handler);
	}

	/** Storage set-up for the fast (car) start: 0 when the storage can be used. */
	public int prepareStorage(Handler handler)
	{
		// For example, a check that reports 3 becomes 0 after a successful copy or 1 after a
		// failed one. Only a state of 0 creates the directory, so -1 and 1 are returned as they
		// are and nothing is created.
		int state = checkStorageState(this);
		if (state == 3)
			state = ensureStorageSpace(handler) ? 0 : 1;
		if (state == 0)
			new File(polnavDirectory).mkdirs();
		return state;
	}

	/** 0 data present, 1 first install, 2 low storage (see checkPolnav6Data2). */
	public int getPolnavDirState(Handler handler)
	{
		// Also unpacks the bundled package and runs the erase list as a side effect.
		return checkPolnav6Data2(handler);
	}

	public void loadPolnav(LoadingScreenActivity activity, ActivityResultLauncher<Intent> launcher, Handler handler) throws IOException
	{
		// too many or too large maps installed: the user picks the ones to load (blocks until the screen answers)
		MapSelectionManager.getInstance().launchMapSelection(activity, launcher);
		// The selection is rebuilt before startup because initNavigation reads the map function
		// set back from MapSelectionManager.
		setupMapSelection();
		startupPolnav2(handler);
	}

	public void onDatabaseReady()
	{
		mIsInitialized = true;
	}

	/** The managers that run for the whole session. */
	public void startServices()
	{
		// Notification channels are initialised before the service starts, since it runs in the
		// foreground.
		NotificationHelper.getInstance().init(this);
		Intent intent = new Intent(this, PolnavForegroundService.class);
		intent.setAction(PolnavForegroundService.ACTION_START);
		try {
			// From Android O on, a background start has to go through startForegroundService. A
			// RuntimeException from the start is logged and the service stays stopped.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				startForegroundService(intent);
			else
				startService(intent);
		} catch (RuntimeException e) {
			AppLogger.error2(LOG_TAG, "MobileApplication::startServices " + e.getMessage());
		}
	}

	public void restartServices()
	{
		startServices();
	}

	public void initNavigation()
	{
		// Main-looper handler for callers that have none of their own.
		initNavigation(new Handler(Looper.getMainLooper()));
	}

	/** Creates the engine facade, starts it, and starts GPS and audio focus handling. */
	public void initNavigation(Handler handler)
	{
		AppLogger.info2(LOG_TAG, "MobileApplication::initNavigation");
		// Uses the screen size measured in onCreate. getOrCreateInstance suggests an existing
		// facade is handed back.
		mapEngine = PolnavAndroidApplication.getOrCreateInstance(this, screenWidth, screenHeight);
		setupLicense();
		mapEngine.setMapFunctionSet(MapSelectionManager.getInstance().getFunctionalOption(), MapSelectionManager.getInstance().getOptionCount());
		mapEngine.startSetup(handler);
		// GPS is started only once per process, because gpsSetup is static and is not cleared in
		// this class.
		if (gpsSetup == null)
		{
			gpsSetup = new GpsSetup(this);
			GPS_SETUP = gpsSetup;
			gpsSetup.startGps();
		}
		// A new handler is created and registered as audio play listener on every call.
		audioFocusHandler = new AudioFocusHandler(this, mapEngine);
		ListenerManager.getInstance().putAudioPlayListener(audioFocusHandler);
		// On blocked manufacturers the extra session, its service binding and its audio listener
		// are all skipped.
		if (!DrabeFenManager.getInstance().isBlockedManufacturer()) {
			DrabeFenManager.getInstance().setNaviSession(mapEngine);
			DrabeFenManager.getInstance().bindMlService(this);
			ListenerManager.getInstance().putAudioPlayListener(DrabeFenManager.getInstance());
		}
		mIsMapReady = true;
	}

	public boolean isInitialized()			{ return mIsInitialized; }
	public boolean isAccessAllowed()		{ return mIsInitialized; }
	/**
	 * isReady needs the init flag and an engine; isEngineReady needs an engine and a finished
	 * startup.
	 */
	public boolean isReady()				{ return mIsInitialized && mapEngine != null; }
	public boolean isEngineReady()			{ return mapEngine != null && mIsStartupDone; }
	public boolean isDataReady()			{ return mIsDatabaseReady; }
	public boolean isMapReady()				{ return mIsMapReady && mapEngine != null; }
	public boolean isRegistered()			{ return mIsLicensed; }

	public void onInitComplete()
	{
		mIsStartupDone = true;
		mIsInitialized = true;
	}

	/**
	 * Same as onInitComplete, and also marks the car set-up done; onSetupStarted clears that
	 * again.
	 */
	public void onStartupCompleted()
	{
		mIsStartupDone = true;
		mIsInitialized = true;
		carSetupDone = true;
	}

	public void onSetupStarted()			{ carSetupDone = false; }
	public void onLoadingScreenCreated()	{ currentActivity = null; }

	public void bringToForeground()
	{
		Intent intent = getLaunchIntent();
		// NEW_TASK is needed because the activity is started from the application context, not
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	public Intent getLaunchIntent()
	{
		// The loading screen is the entry activity; SINGLE_TOP reuses it when it is already on
		// top.
		Intent intent = new Intent(this, LoadingScreenActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return intent;
	}

	/** Stops the foreground service and GPS. */
	public void releaseResources()
	{
		// GPS listeners are removed, but gpsSetup is kept, so initNavigation will not create
		// another one.
		if (gpsSetup != null)
			gpsSetup.removeGpsListeners();
		stopService(new Intent(this, PolnavForegroundService.class));
	}

	/** Starts the program again from the launcher, in a new process. */
	public void restartApplication()
	{
		Intent intent = getLaunchIntent();
		// CLEAR_TASK drops the old activity stack so the restarted app begins at the loading
		// screen.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		PendingIntent pending = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		android.app.AlarmManager alarm = (android.app.AlarmManager) getSystemService(ALARM_SERVICE);
		// The alarm survives the process kill inside exitApplication and fires 500 ms later.
		// FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same launch intent.
		alarm.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 500, pending);
		exitApplication();
	}

	public void exit()						{ exitApplication(); }
	public void exitApp()					{ exitApplication(); }
	public void terminate()					{ exitApplication(); }

	public void prepareLaunch()
	{
		// Disables the shared toggle state before a launch.
		ToggleState.getInstance().setEnabled(false);
	}

	/* Zoom animation of the map (PolnavAndroidApplication's zoom runnables). */
	public void onZoomStart()
	{
		// Zoom, scroll and move events all set or clear the same mapUpdateLocked flag; the last
		// call wins.
		mapUpdateLocked = true;
	}

	public void onZoomEnd()
	{
		mapUpdateLocked = false;
	}

	public void onZoomAnimationFinished()
	{
		onZoomEnd();
	}

	public void onMapScrollStart()			{ mapUpdateLocked = true; }
	public void onMapScrollEnd()			{ mapUpdateLocked = false; }
	public void onMapMoving()				{ mapUpdateLocked = true; }
	public void onMapSettled()				{ mapUpdateLocked = false; }
	public void lockMapUpdate()				{ mapUpdateLocked = true; }
	public void unlockMapUpdate()			{ mapUpdateLocked = false; }

	public void refreshMap()
	{
		// Does nothing until initNavigation has created the engine.
		if (mapEngine != null)
			mapEngine.redraw();
	}

	public void update()					{ refreshMap(); }
	/**
	 * Copies the surface size into the map size; surfaceWidth and surfaceHeight keep 0 until
	 * something sets them.
	 */
	public void notifySurfaceSize()			{ mapWidth = surfaceWidth; mapHeight = surfaceHeight; }
	public void prepareSurface()			{ notifySurfaceSize(); }

	/* Locks the car and TTS threads wait on. */
	public Object getCarLock()				{ return carLock; }
	/**
	 * Each getter returns the same object for the whole process.
	 */
	public Object getTtsLock()				{ return ttsLock; }
	public Object getSpeechLock()			{ return speechLock; }

	/* Car (Android Auto) hand-shake between the phone and the car session. */
	public boolean isPhoneSideReady()					{ return phoneSideReady; }
	/**
	 * phoneSideReady, carSessionWaiting and carSetupDone make up the hand-shake;
	 * onCarAppDisconnected clears autoConnected and carSessionWaiting but leaves phoneSideReady.
	 */
	public void setPhoneSideReady(boolean ready)		{ phoneSideReady = ready; }
	public boolean isCarSessionWaiting()				{ return carSessionWaiting; }
	public void setCarSessionWaiting(boolean waiting)	{ carSessionWaiting = waiting; }
	public boolean isCarSetupDone()						{ return carSetupDone; }
	public void onCarSessionSynced()					{ phoneSideReady = true; }
	public void onCarSessionCreated()					{ autoConnected = true; }
	public void onCarAppDisconnected()					{ autoConnected = false; carSessionWaiting = false; }
	public void onNavigationScreenCreated()				{ carNavigationActive = false; }
	public void setAutoConnected(boolean connected)		{ autoConnected = connected; }
	public void setCarNavigationActive(boolean active)	{ carNavigationActive = active; }
	/**
	 * True while the car navigation is active or a route runs on the phone.
	 */
	public boolean isNavigating()						{ return carNavigationActive || routing; }
	public void setCarCallback(Object callback)			{ carCallback = callback; }
	public void setLockActivity(Activity activity)		{ lockActivity = activity; }
	public void setPhoneDisplay(boolean display)		{ phoneDisplay = display; }
	public void detachCarDisplay()						{ phoneDisplay = false; }
	public void refreshPhoneDisplay()					{ refreshMap(); }
	public void setPathOverviewMode(boolean overview)	{ pathOverviewMode = overview; }
	public void handleCarModeEvent()					{ refreshMap(); }
	public void setCurrentActivity(Activity activity)	{ currentActivity = activity; }
	public void setTurnListActivity(Activity activity)	{ currentActivity = activity; }

	public void startRouting()				{ routing = true; }
	public void stopRouting()				{ routing = false; }
	public void finishRouting()				{ routing = false; }
	/**
	 * Also true when currentActivity is null, as after onLoadingScreenCreated, because instanceof
	 * is false for null.
	 */
	public boolean shouldReturnHome()		{ return !(currentActivity instanceof LoadingScreenActivity); }

	/* Network listeners. */
	public void addNetworkListener(NetworkListener listener)
	{
		// The list monitor keeps concurrent adds and removes from corrupting it.
		synchronized (networkListeners) { networkListeners.add(listener); }
	}

	public void removeNetworkListener(NetworkListener listener)
	{
		synchronized (networkListeners) { networkListeners.remove(listener); }
	}

	public boolean isOnline()
	{
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service or no active network both count as offline.
		android.net.NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/* Views whose text or touch state follows the settings. */
	public void registerTextView(TextView view)		{ textViews.add(view); }
	/**
	 * Touch views are only collected; no method in this class reads them back.
	 */
	public void registerTouchView(View view)		{ touchViews.add(view); }

	/**
	 * invalidate only redraws each view; any text change has to be set on it beforehand.
	 */
	public void refreshTextViews()
	{
		for (TextView view : textViews)
			view.invalidate();
	}

	/**
	 * A wider than tall screen lays children out side by side: for 1920x1000, HORIZONTAL; for
	 * 1080x1857, VERTICAL.
	 */
	public void applyLayoutStyle(LinearLayout layout)
	{
		layout.setOrientation(screenWidth > screenHeight ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
	}

	public void initItemLayout(LinearLayout layout)
	{
		applyLayoutStyle(layout);
	}

	/** dp to pixel conversion for views. */
	public MobileApplication getDisplayHelper()		{ return this; }

	/**
	 * Multiplies by the display density: 16 dp at density 2.75 gives 44.0 pixels.
	 */
	public float dpToPx(int dp)
	{
		return dp * getResources().getDisplayMetrics().density;
	}

	/**
	 * true turns on bilinear filtering when scaling.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int width, int height)
	{
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}

	/* Voice guidance. */
	public boolean isTtsRegistered()					{ return ttsRegistered; }
	/**
	 * Plain flags; no method here sets them itself.
	 */
	public void setTtsRegistered(boolean registered)	{ ttsRegistered = registered; }
	public boolean isTtsSetUp()							{ return ttsSetUp; }
	public void setTtsSetUp(boolean setUp)				{ ttsSetUp = setUp; }
	public boolean isVoiceDatabaseReady()				{ return voiceDatabaseReady; }
	public void setVoiceDatabaseReady(boolean ready)	{ voiceDatabaseReady = ready; }
	public HashMap<String, String> getTtsDictionary()	{ return ttsDictionary; }

	/**
	 * Each check reads the engine's config by key, through isConfigOn.
	 */
	public boolean isBeepEnabled()				{ return isConfigOn("beep"); }
	public boolean isSpeedCamReleaseEnabled()	{ return isConfigOn("speed_camera_release_hint"); }
	public boolean isTtsForTurnEnabled()		{ return isConfigOn("tts_turn"); }
	/**
	 * Relies on the trailing "/" of the data path, giving for example
	 * ".../PolnavMobile/Sound/Beep".
	 */
	public String getBeepSoundPath()			{ return dataPath + "Sound/Beep"; }
	public String getSpeedCamReleaseSoundPath()	{ return dataPath + "Sound/SpeCamRelease"; }
	public String getBeepFilePath()				{ return getBeepSoundPath() + "/beep.ogg"; }
	public String getSpeedCamReleaseFilePath()	{ return getSpeedCamReleaseSoundPath() + "/specamrelease.ogg"; }

	/** The text spoken after the beep of a "BEEP..." message; "NOTHING" when it is only the beep. */
	public String getBeepSpeechText(String text)
	{
		// Every "BEEP" is removed and the rest trimmed: "BEEP turn left" gives "turn left", and
		// "BEEP" alone gives "NOTHING".
		String rest = text.replace("BEEP", "").trim();
		return rest.isEmpty() ? "NOTHING" : rest;
	}

	/**
	 * False when the engine does not exist yet or has no config with that key.
	 */
	private boolean isConfigOn(String key)
	{
		if (mapEngine == null)
			return false;
		Config config = mapEngine.findConfig(key);
		return config != null && mapEngine.getConfigBool(config);
	}

	/* Purchases. */
	public void showPurchaseProgress()
	{
		// Only clears the finished flag; purchaseProgress is not created here.
		purchaseSyncFinished = false;
	}

	/**
	 * Dismisses the dialog when there is one and always drops the reference.
	 */
	public void hidePurchaseProgress()
	{
		if (purchaseProgress != null)
			purchaseProgress.dismiss();
		purchaseProgress = null;
	}

	public void setPurchaseSyncFinished(boolean finished)	{ purchaseSyncFinished = finished; }
	public boolean hasMapUpdateSubscription()				{ return isMapUpdateSubscribed(); }
	/** The map-update subscription's purchase, as the purchase records keep it. */
	public boolean isMapUpdateSubscribed()
	{
		// False when purchase records are missing, the subscription item is missing, or it is not
		// marked purchased.
		PurchaseInfo info = PurchaseInfoManager.getInstance().getPurchaseInfo();
		PurchaseItem item = info == null ? null : info.findItem(AppConstants.taiwanMapUpdateSubscription);
		return item != null && item.isPurchased();
	}
	/**
	 * True when the Taiwan map directory exists on the chosen storage.
	 */
	public boolean hasBundledMap()							{ return new File(mapDirectory).isDirectory(); }
	/**
	 * Only a null code counts as hidden.
	 */
	public boolean isItemHidden(String code)				{ return code == null; }
	public void checkNativeLibrary()						{ }
	public void syncDevices()								{ }
	/**
	 * Purchase updates go through the cache refresh, which has an empty body.
	 */
	public static void onPurchaseUpdated()					{ refreshPurchaseCache(); }
	public static void refreshPurchaseCache()				{ }
	public static void refreshMapCache()					{ setupMapSelection(); }

	/**
	 * The context argument is not read; the id is the ANDROID_ID stored in onCreate.
	 */
	public String getClientId(Context context)
	{
		return androidId;
	}

	/* Region. */
	public String getRegion()		{ return getCountryCode2(); }
	/**
	 * Each call repeats the full lookup in getCountryCode2, including reverse geocoding.
	 */
	public String getRegionCode()	{ return getCountryCode2(); }
	public void onCountryChanged()	{ refreshMap(); }
	/**
	 * Read from the attribute map under "map_data"; null until something stores it.
	 */
	public Object getMapData()		{ return getAttribute("map_data"); }

	/* Vehicle (truck) set-up. */
	public boolean isTruckEdition()							{ return isConfigOn("truck_edition"); }
	/**
	 * Truck mode follows the truck_edition config, so it is false until the engine exists.
	 */
	public boolean isTruckModeEnabled()						{ return isTruckEdition(); }
	/**
	 * Type 0 means no truck selected.
	 */
	public boolean isTruckSelected()						{ return truckType != 0; }
	public void setTruckType(int type)						{ truckType = type; }
	public void setTruckLaunch(boolean launch)				{ truckLaunch = launch; }
	public void setTruckConfigChanged(boolean changed)		{ truckConfigChanged = changed; }
	public void setVehicleTypeConfirmed(boolean confirmed)	{ vehicleTypeConfirmed = confirmed; }
	public void setVehicleSettingFinished(boolean finished)	{ vehicleSettingFinished = finished; }
	public void setCarLogoChanged(boolean changed)			{ carLogoChanged = changed; }

	/**
	 * For example, type 2 gives "truck_type_2".
	 */
	public String getTruckTypeName(int type)
	{
		return "truck_type_" + type;
	}

	/* Pages and timers. */
	public boolean isPageOpening()						{ return pageOpening; }
	public void setPageOpening(boolean opening)			{ pageOpening = opening; }
	public void setSelectedPoiBack(boolean back)		{ selectedPoiBack = back; }
	public void setShortcutRailOpen(boolean open)		{ setAttribute("shortcut_rail_open", open); }
	/**
	 * Checks the system's top task on each call instead of reading inBackground.
	 */
	public boolean isInBackground()						{ return isAppSentToBackground(this); }
	/**
	 * Clearing the ready flag makes the next setupDatabase run its full set-up again.
	 */
	public void refreshState()							{ mIsDatabaseReady = false; }
	public void startIdleTimer()						{ idleTimerRunning = true; }
	public void stopIdleTimer()							{ idleTimerRunning = false; }
	/**
	 * Uses the same idleTimerRunning flag as startIdleTimer.
	 */
	public void startPolnavTimer()						{ idleTimerRunning = true; }

	/** Progress of the data package unzip / copy, as handler messages 200 (progress, max 100). */
	private static final class ProgressCallback implements ZipExtractor.ProgressListener2, StorageInfo.ProgressListener
	{
		/**
		 * Sending is skipped when the handler is null.
		 */
		private final Handler handler;

		ProgressCallback(Handler handler)
		{
			this.handler = handler;
		}

		/**
		 * Serves both the unzip listener and the directory copy listener, so one handler sees a
		 * single 0 to 100 scale.
		 */
		public void onProgress(long progress, long total)
		{
			// The multiplication happens in long before dividing, so large byte counts keep their
			// precision: 37,500 of 150,000 gives 25. A total of 0 sends nothing, which avoids
			// dividing by zero.
			if (handler != null && total > 0)
				handler.obtainMessage(200, (int) (progress * 100 / total), 100).sendToTarget();
		}
	}
}
