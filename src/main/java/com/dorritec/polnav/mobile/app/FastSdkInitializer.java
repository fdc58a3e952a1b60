/*
 * Runs the SDK start-up sequence on a dedicated background thread and reports the outcome to a
 * Handler supplied by the caller. init stores the handler, marks the run in progress and posts
 * setupTask after a 200 ms delay. setupTask prepares and checks storage, initialises downloads and
 * the database, starts services and navigation, and sets STATUS_FAILED at the first failing step.
 * On success goNextProcess finishes setup of settings, logger and quick menu, tells the
 * application that init is complete, and sets STATUS_DONE. notifyInitDone delivers either result
 * to the caller as a Message whose what is the status code.
 */
package com.dorritec.polnav.mobile.app;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.dorritec.polnav.mobile.comm.StorageChecker;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.logObject.RouteInfo;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.ItineraryManager;
import com.dorritec.polnav.mobile.manager.LoggerManager;
import com.dorritec.polnav.mobile.manager.ToggleState;

public class FastSdkInitializer
{
    public static final String TAG = "FastSdkInitProcess";
    public static final int STATUS_IN_PROGRESS = 0;
    public static final int STATUS_DONE = 1;
    /**
     * Status before the first init call; init also starts a new run from STATUS_DONE or
     * STATUS_FAILED.
     */
    public static final int STATUS_NOT_STARTED = -1;
    public static final int STATUS_FAILED = -2;

    private static FastSdkInitializer instance;
    private Handler callbackHandler;
    private Handler workerHandler;
    private HandlerThread setupThread;
    private MobileApplication app = null;
    private PolnavAndroidApplication settings = null;

    private final int SETUP_DELAY_MS = 200;
    private int status = STATUS_NOT_STARTED;

    private Object statusLock = new Object();
    private Object processLock = new Object();

    /**
     * Creates the single instance lazily on the first call and returns the same one afterwards.
     */
    public static FastSdkInitializer getInstance()
    {
        if (instance == null) instance = new FastSdkInitializer();

        return instance;
    }

    private FastSdkInitializer()
    {
        Log.d(TAG, "FastSdkInitProcess construct");
        // The constructor depends on MobileApplication.getInstance() already returning the running
        // application.
        app = (MobileApplication) MobileApplication.getInstance().getApplicationContext();
    }

    private void goNextProcess(){
        Log.i("0922", "FastSdkInitProcess goNextProcess");
        // settings is first assigned here, only after storage, database and navigation setup have
        // all succeeded.
        settings = app.getSettings();

        // The itinerary update and ETC callback registration run only when the data directory is
        // ready; every later step runs either way.
        if (settings.isDataDirReady())
        {
            ItineraryManager.getInstance().updateDailyFreewayRecord();
            settings.registerEtcCallback();
        }
        Log.i("0922", "FastSdkInitProcess goNextProcess 1");

        settings.getCommonConfigures().setReady(true);

        Log.i("0922", "FastSdkInitProcess goNextProcess 2");

        // Init Logger
        LoggerManager.init(settings);
        RouteInfo.startOffRoadMonitor();

        Log.i("0922", "FastSdkInitProcess goNextProcess 3");
        String quickMenu = settings.getQuickMenuValue();
        // A quick-menu value containing "camera" is normalised and written back under quick_menu;
        // any other value is left untouched.
        if (quickMenu != null && quickMenu.contains("camera"))
        {
            quickMenu = ConfigManager.getInstance().normalizeCategories(quickMenu);
            settings.setConfigValue("quick_menu", quickMenu);
        }

        Log.i("0922", "FastSdkInitProcess goNextProcess 4");
        PolnavAndroidApplication.getInstance().addQuickMenuItem();

        MobileApplication.getInstance().onInitComplete();

        Log.i("0922", "FastSdkInitProcess goNextProcess end");
        Log.i("0922", "FastSdkInitProcess goNextProcess bringPolnavmobileAppForeground");
        MobileApplication.getInstance().bringToForeground();

        // The status is set before the message is posted, so the stored status matches what the
        // caller receives.
        synchronized (statusLock)
        {
            status = STATUS_DONE;
        }
        notifyInitDone(STATUS_DONE);
    }

    private void notifyInitDone(final int result)
    {
        Log.i("0922", "FastSdkInitProcess initDone ");
        // Posting with zero delay to the main looper makes sendMessage run on the main thread.
        // callbackHandler is read only when the runnable runs, so the handler from the latest init
        // call receives the result.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.i("0922", "FastSdkInitProcess goNextProcess callbackHandler sendMessage");
                // what carries STATUS_DONE (1) or STATUS_FAILED (-2).
                Message msg = new Message();
                msg.what = result;
                callbackHandler.sendMessage(msg);
            }
        }, 0);
    }

    /**
     * Runs on the setup thread. Each failing step sets STATUS_FAILED, notifies the caller and
     * returns, so no later step runs after a failure.
     */
    private final Runnable setupTask = new Runnable()
    {
        @Override
        public void run()
        {
            Log.d("0922", "FastSdkInitProcess setupPolnavMobile run");
            // The storage result is examined only after the data directory check passes; any
            // nonzero value counts as failure.
            int result = MobileApplication.getInstance().prepareStorage(null);
            StorageChecker checker = new StorageChecker();
            if (!checker.check(app, MobileApplication.DATA_DIR))
            {
                synchronized (statusLock)
                {
                    status = STATUS_FAILED;
                }
                Log.i("0922", "INIT_STATUS_ERROR -1");

                notifyInitDone(STATUS_FAILED);

                return;
            }
            if (result != 0)
            {
                synchronized (statusLock)
                {
                    status = STATUS_FAILED;
                }
                Log.i("0922", "INIT_STATUS_ERROR -2");

                notifyInitDone(STATUS_FAILED);

                return;
            }
            else
            {
                Log.i("0922", "FastSdkInitProcess setupPolnavMobile checkFileStorage done");
            }

            Polnav6.CDownload.globalInit();
            Log.d("0922", "FastSdkInitProcess setupPolnavMobile CDownload.globalInit done");

            // A false result from setupDatabase ends the run before services or navigation start.
            if (!app.setupDatabase())
            {
                synchronized (statusLock)
                {
                    status = STATUS_FAILED;
                }
                Log.i("0922", "INIT_STATUS_ERROR -3 setDatabase faild!");

                notifyInitDone(STATUS_FAILED);
                return;
            }

            Log.i("0922", "FastSdkInitProcess setupPolnavMobile setupDatabase done");

            MobileApplication.getInstance().startServices();

            // An exception from initNavigation is caught and not rethrown; it only enables
            // ToggleState. The finally block treats an enabled ToggleState as failure, whether it
            // was set here or earlier.
            try
            {
                app.initNavigation();
            } catch (Exception e)
            {
                ToggleState.getInstance().setEnabled(true);
            } finally
            {
                if (ToggleState.getInstance().isEnabled())
                {
                    synchronized (statusLock)
                    {
                        status = STATUS_FAILED;
                    }
                    notifyInitDone(STATUS_FAILED);
                    // Returning here also discards any error thrown by initNavigation()
                    return;
                }
                else
                {
                    // goNextProcess runs on the setup thread, not on the main thread.
                    goNextProcess();
                }
            }
        }
    };

    private void startSetup()
    {
        Log.d("0922", "FastSdkInitProcess start");
        // setupTask runs on the setup looper after SETUP_DELAY_MS, which is 200 ms.
        workerHandler.postDelayed(setupTask, SETUP_DELAY_MS);
    }

    public int getStatus()
    {
        return status;
    }

    /**
     * The callback handler is replaced even while a run is in progress, so the latest caller gets
     * the result. Only STATUS_IN_PROGRESS blocks a restart. Any other status starts a new run on the one
     * setup thread, whose looper also carries the GPS callbacks that setup registers.
     */
    public void init(Handler handler)
    {
        Log.i("0922", "FastSdkInitProcess init 0");
        callbackHandler = handler;

        Log.i("0922", "FastSdkInitProcess init 1");
        if (status == STATUS_IN_PROGRESS)
            return;

        status = STATUS_IN_PROGRESS;

        Log.i("0922", "FastSdkInitProcess init 2");
        // The thread and its handler are created on the first run and reused by later runs; this
        // class never quits the thread.
        if (setupThread == null)
        {
            setupThread = new HandlerThread("fast_setup_polnav6");
            setupThread.start();
            workerHandler = new Handler(setupThread.getLooper());
        }
        startSetup();
    }
}
