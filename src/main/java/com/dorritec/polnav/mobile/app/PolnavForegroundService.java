/*
 * Android service that keeps the app in the foreground with a location-type notification and ends
 * the whole process when it stops. ACTION_START moves it to the foreground. ACTION_STOP, removal
 * of the task and onDestroy each call shutdownService, which stops the service, closes the
 * database and kills the process.
 */
package com.dorritec.polnav.mobile.app;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.NotificationHelper;

public class PolnavForegroundService extends Service
{
    private final String className = this.getClass().getName();

    public static final String ACTION_START = "start_service";
    public static final String ACTION_STOP = "stop_service";

    /**
     * The process is killed last, so the database is closed before that; nothing runs after
     * killProcess.
     */
    private void shutdownService()
    {
        stopForeground(true);
        stopSelf();

        DatabaseManager.getInstance().close();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        shutdownService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent and every other path return START_NOT_STICKY, so the system does not
        // recreate the service after it is killed.
        if (intent == null)
            return START_NOT_STICKY;

        String action = intent.getAction();

        if (ACTION_START.equals(action))
        {
            // Start service
            try
            {
                // Below API 30 the two-argument call is used; from API 30 on, the location service
                // type is passed as well.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
                {
                    startForeground(12345672,
                            NotificationHelper.getInstance().buildRunningNotification());
                }
                else
                {
                    startForeground(12345672,
                            NotificationHelper.getInstance().buildRunningNotification(),
                            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                }
            }
            catch (SecurityException e)
            {
                // A refused foreground start is only printed, and the service is not stopped.
                e.printStackTrace();
            }
        }

        else if (ACTION_STOP.equals(action))
        {
            // Stop service
            shutdownService();
        }

        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
        // Resources are released before shutdownService, because shutdownService ends the process.
        MobileApplication.getInstance().releaseResources();
        shutdownService();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
