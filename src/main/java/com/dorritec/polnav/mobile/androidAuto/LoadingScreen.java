/*
 * Shows a loading spinner until the phone-side setup the car needs is done, then leaves the screen
 * stack. The first onGetTemplate call picks a state under the shared car lock: if the phone side
 * isn't ready it flags the car session as waiting and picks the download path, otherwise the wait
 * path. onStart schedules startLoading 100 ms later; it either starts FastSdkInitializer with
 * callbackHandler or starts a thread that blocks on the car lock until setup is done. Handler
 * messages 1 and -2 run the completion or error handling on the main looper, and onLoadComplete's
 * notify wakes the waiting thread.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.ScreenManager;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.app.FastSdkInitializer;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.util.ResourceHelper;

/* This is the loading screen during initialization of the app */

public final class LoadingScreen extends Screen implements DefaultLifecycleObserver {
    /**
     * Set by startLoading; once true, onGetTemplate no longer chooses a new loadState.
     */
    private boolean initialized = false;
    final private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Given to FastSdkInitializer, which reports progress through the message codes handled below.
     */
    Handler callbackHandler;
    private Runnable waitRunnable;
    /**
     * STATE_NONE starts nothing, STATE_DOWNLOAD runs the initializer, STATE_WAIT blocks a
     * background thread on the car lock.
     */
    final int STATE_NONE = 0;
    final int STATE_DOWNLOAD = 1;
    final int STATE_WAIT = 2;
    private int loadState = STATE_NONE;

    private String message = "";

    public LoadingScreen(@NonNull CarContext carContext) {
        super(carContext);

        callbackHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

            // Wakes one waiter on the car lock, pops this screen, then pushes a message screen if
            // no country maps exist or the car UI is unavailable; otherwise finishes. The
            // navigation style is set to 0 on every path.
            private void onLoadComplete() {

                // Wake up the thread waiting on the shared lock
                synchronized (MobileApplication.getInstance().getCarLock()) {
                    MobileApplication.getInstance().getCarLock().notify();
                }

                if (PolnavAndroidApplication.getInstance() != null) {
                    PolnavAndroidApplication.getInstance().getRoutePlanner().HasRoute();
                }

                // This pop removes the loading screen before any result screen is pushed, so the
                // message screen lands on the screen below it.
                getScreenManager().pop();

                if (PolnavAndroidApplication.getInstance().hasNoCountries()) {
                    AndroidAutoManager.getInstance().setReRouting(true);
                    getCarContext().getCarService(ScreenManager.class).push(new SimpleMessageScreen(getCarContext(), 2,"",
                        getCarContext().getResources().getString(R.string.auto_download_map_hint),null));

                } else if (!AndroidAutoManager.getInstance().isCarUiAvailable()) {
                    AndroidAutoManager.getInstance().setReRouting(true);
                    // push result screen to stack
                    getCarContext().getCarService(ScreenManager.class).push(new SimpleMessageScreen(getCarContext(), 2,"",
                        getCarContext().getResources().getString(R.string.auto_no_subscription),null));

                } else {
                    // A second pop, removing the screen under the loading screen, happens only
                    // when the phone side is ready and car setup is done.
                    if ((MobileApplication.getInstance().isPhoneSideReady() && MobileApplication.getInstance().isCarSetupDone()))
                        getScreenManager().pop();

                    finish();
                }
                AndroidAutoManager.getInstance().setNavigationStyle(0);

            }
            // A failure to terminate is caught and printed, so the car callback is still cleared
            // afterwards.
            private static void terminateApp() {
                try {
                    AndroidAutoManager.getInstance().terminateCarApp2(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                MobileApplication.getInstance().setCarCallback(null);
            }

            // Sets navigation style 1, removes this screen and pushes an error message whose
            // terminate action ends the car app.
            private void onInitError() {
                AndroidAutoManager.getInstance().setNavigationStyle(1);

                Log.i("NavigationService", "LoadingScreen INIT_STATUS_ERROR");
                getCarContext().getCarService(ScreenManager.class).pop();
                finish();
                Action terminateAction = new Action.Builder().
                    setTitle(getCarContext().getResources().getString(R.string.auto_terminate)).
                    setBackgroundColor(CarColor.DEFAULT).
                    setOnClickListener(() -> terminateApp()).
                    build();
                getCarContext().getCarService(ScreenManager.class).push(
                    new SimpleMessageScreen(
                        getCarContext(),
                        2,
                        "",
                        getCarContext().getResources().getString(
                            R.string.auto_error_message_fastSdkInitProcess),
                        terminateAction));
            }

            @Override
            public boolean handleMessage(@NonNull Message msg) {

                // Codes other than 1 and -2 are ignored; returning false also lets the Handler's
                // own handleMessage run, which a plain Handler leaves empty.
                switch (msg.what) {
                    case 1: {
                        // Posting with delay 0 runs the work on a later main-loop turn rather than
                        // inside this message dispatch.
                        mainHandler.postDelayed(this::onLoadComplete, 0);
                        break;
                    }
                    case -2: {
                        mainHandler.postDelayed(this::onInitError , 0);
                        break;
                    }
                }
                return false;
            }

        });

        waitRunnable = new Runnable(){

            @Override
            public void run() {

                // If mobile still loading the line waiting until done; checked under the lock, so
                // a notify between the check and the wait is not lost
                synchronized(MobileApplication.getInstance().getCarLock()) {
                    // If setup already finished, no wait happens and the thread goes straight to
                    // posting the pop.
                    if (!MobileApplication.getInstance().isCarSetupDone()) {
                        try {
                            // wait releases the car lock until a notify, such as the one in
                            // onLoadComplete; on interruption the trace is printed and the pop is
                            // still posted.
                            MobileApplication.getInstance().getCarLock().wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The pop is handed back to the main looper so ScreenManager is used on the main
                // thread, not on this waiting thread.
                mainHandler.postDelayed(this::popScreen, 0);
             }

            private void popScreen() {
                getCarContext().getCarService(ScreenManager.class).pop();
            }

        };

        // Registering itself is what makes onStart, and so startLoading, run for this screen.
        this.getLifecycle().addObserver(this);
    }

    private void startLoading() {
        initialized = true;

        // With STATE_NONE neither branch runs, yet initialized is already true, so no loading ever
        // starts for this screen.
        if (loadState == STATE_DOWNLOAD) {
            loadState = STATE_DOWNLOAD;

            FastSdkInitializer.getInstance().init(callbackHandler);

        } else if(loadState == STATE_WAIT){
            // Blocking on the car lock happens on its own named thread so the main looper stays
            // free to draw the spinner.
            new Thread(waitRunnable, "Auto_Waiting_Runnable").start();
        }
    }

    @NonNull
    @Override
    public Template onGetTemplate() {

        if (!initialized) {

            // Reading phone readiness and setting the waiting flag under the car lock keeps them
            // consistent with other code holding the same lock.
            synchronized (MobileApplication.getInstance().getCarLock()) {

                if (!MobileApplication.getInstance().isPhoneSideReady()) {
                    MobileApplication.getInstance().setCarSessionWaiting(true);
                    loadState = STATE_DOWNLOAD;
                }
                else
                    loadState = STATE_WAIT;

            }
        }

        // Built on every call: a spinner, an empty title and the app icon as header action, with
        // the loading text as message.
        String s = ResourceHelper.getInstance().getString(R.string.loading);

        MessageTemplate.Builder builder = new MessageTemplate.Builder(s)
            .setTitle("")
            .setLoading(true)
            .setHeaderAction(Action.APP_ICON);

        return builder.build();

    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
    }


    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        // The 100 ms delay relies on onGetTemplate having run first to set loadState; if it
        // hasn't, startLoading finds STATE_NONE.
        mainHandler.postDelayed(this::startLoading, 100);

    }

}
