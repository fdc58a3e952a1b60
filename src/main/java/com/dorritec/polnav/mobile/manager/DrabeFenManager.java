/*
 * Keeps one connection to an external service found through an implicit bind intent, and copies
 * its callbacks into boolean flags that the app reads. bindMlService turns the intent into a
 * single explicit component and binds to it. onServiceConnected then converts the binder,
 * registers three listener objects and keeps the handles it gets back. The listeners write the
 * shared flags and pass audio blocking and the ready value on to the attached
 * PolnavAndroidApplication. acquire and release send an on or off request only while a session is
 * active; a disconnect or an unbind releases the handles and resets the flags.
 */
package com.dorritec.polnav.mobile.manager;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.drabefen.android.commonapi.ICommonAPIService;
import com.drabefen.android.commonapi.IConnectionListener;
import com.drabefen.android.commonapi.IConnectionManager;
import com.drabefen.android.commonapi.g_2;
import com.drabefen.android.commonapi.h_2;
import com.drabefen.android.commonapi.m_2;
import com.drabefen.android.commonapi.n_2;
import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.util.List;

/**
 * DrabeFen 会话管理器。
 *
 * <p>绑定 DrabeFen 服务，监听会话、设备状态和音频阻断的变化，
 * 并在音频播放开始/结束时更新音频上下文信息。采用单例模式。</p>
 *
 * <p>{@link #isBlockedManufacturer()} 按制造商名单（如 HTC）进行匹配。</p>
 */
public class DrabeFenManager implements ServiceConnection, ManagerCallback {
    private static final String TAG = "u0";

    /**
     * Created lazily by getInstance, whose synchronized keyword stops two callers from each
     * creating an instance.
     */
    private static DrabeFenManager instance = null;

    /**
     * True only after bindService reported success, so unbindMlService calls unbindService at most
     * once for each successful bind.
     */
    private boolean bound = false;
    /**
     * Handles obtained in onServiceConnected; each is null before the connection and again after
     * releaseServices or clearServiceState.
     */
    private ICommonAPIService mlService = null;
    private h_2 audioStream = null;
    private IConnectionManager displayService = null;
    private n_2 capabilityInfo = null;

    /**
     * Written by the listener callbacks and cleared together in clearServiceState; a flag that no
     * callback has set stays false.
     */
    private boolean sessionActive = false;
    private boolean projectionActive = false;
    private boolean ready = false;
    private boolean voiceEnabled = false;
    private boolean voiceControlOn = false;
    private boolean audioBlocked = false;

    /**
     * Optional; while this is null, the ready and audio callbacks update their flags but skip the
     * mode and mute side effects.
     */
    private PolnavAndroidApplication naviSession = null;

    /** 制造商名单，按 Build.MANUFACTURER 的大写形式包含匹配 */
    private final String[] blockedManufacturers = new String[]{
        "HTC"
    };

    /**
     * a1 stores the voice-enabled value, O stores projectionActive and d3 stores ready; the last
     * also drives the session's day/night setting.
     */
    private final m_2 configListener = new m_2.b_2() {
        @Override
        public void a1(boolean flag) {
            DrabeFenManager.this.voiceEnabled = flag;
        }

        @Override
        public void O(boolean flag) {
            DrabeFenManager.this.projectionActive = flag;
        }

        @Override
        public void d3(boolean flag) {
            DrabeFenManager.this.ready = flag;
            if (DrabeFenManager.this.naviSession != null) {
                // Example: ready true passes 2 and false passes 1 to SetDayNightMode.
                DrabeFenManager.this.naviSession.getConfigManager().SetDayNightMode(flag ? 2 : 1);
            }
        }
    };
    /**
     * b1 tracks whether a session is active, which gates acquire and release; Z ignores its
     * argument.
     */
    private final IConnectionListener sessionListener = new IConnectionListener.b_2() {
        @Override
        public void Z(int i) {
        }

        @Override
        public void b1(boolean flag) {
            DrabeFenManager.this.sessionActive = flag;
            AppLogger.debug2(DrabeFenManager.TAG, "onDrabeFenSessionChanged: " + DrabeFenManager.this.sessionActive);
        }

        @Override
        public void i3(Bundle bundle) {
            // Only exactly 2 turns voice control on; a missing key reads as 0 from Bundle.getInt
            // and so turns it off.
            if (bundle.getInt("VOICE_CONTROL") != 2) {
                DrabeFenManager.this.voiceControlOn = false;
            } else {
                DrabeFenManager.this.voiceControlOn = true;
            }
        }
    };
    /**
     * Blocking mutes the attached session and unblocking unmutes it, so the mute state follows the
     * last of these callbacks; R0 and s4 do nothing.
     */
    private final g_2 audioListener = new g_2.b_2() {
        @Override
        public void P3() {
            AppLogger.debug2(TAG, "onAudioUnBlocked()");
            DrabeFenManager.this.audioBlocked = false;
            if (DrabeFenManager.this.naviSession != null) {
                DrabeFenManager.this.naviSession.setMute(false);
            }
        }

        @Override
        public void x1(int i) {
            // The reason is only logged in hex (255 logs as ff) and does not change the handling.
            AppLogger.debug2(TAG, "onAudioBlocked(), reason: " + Integer.toHexString(i));
            DrabeFenManager.this.audioBlocked = true;
            if (DrabeFenManager.this.naviSession != null) {
                DrabeFenManager.this.naviSession.setMute(true);
            }
        }

        @Override
        public void R0(int i, Bundle bundle) {
        }

        @Override
        public void s4() {
        }
    };

    private DrabeFenManager() {
    }

    /**
     * Makes an implicit intent explicit only when exactly one installed service matches it; no
     * match, several matches or a null argument gives null, and bindMlService then skips binding.
     */
    private Intent resolveServiceIntent(Context context, Intent intent) {
        if (context != null && intent != null) {
            PackageManager packageManager = context.getPackageManager();
            List<ResolveInfo> result = packageManager.queryIntentServices(intent, 0);
            if (result != null && result.size() == 1) {
                ResolveInfo resolveInfo = result.get(0);
                String packageName = resolveInfo.serviceInfo.packageName;
                String className = resolveInfo.serviceInfo.name;
                ComponentName component = new ComponentName(packageName, className);
                // The copy keeps the original action and extras, and only the component is pinned.
                Intent explicitIntent = new Intent(intent);
                explicitIntent.setComponent(component);
                return explicitIntent;
            }
        }
        return null;
    }

    public static synchronized DrabeFenManager getInstance() {
        if (instance == null) {
            instance = new DrabeFenManager();
        }
        return instance;
    }

    /**
     * Releases the three child handles before the main handle, nulling each in turn; if a remote
     * call throws, the later steps are skipped and the exception goes to the caller.
     */
    private void releaseServices() throws RemoteException {
        AppLogger.debug2(TAG, "releaseMLService()");
        if (this.audioStream != null) {
            this.audioStream.b();
            audioStream = null;
        }
        if (this.displayService != null) {
            this.displayService.b();
            this.displayService = null;
        }
        if (this.capabilityInfo != null) {
            this.capabilityInfo.b();
            this.capabilityInfo = null;
        }
        if (this.mlService != null) {
            // Uses the same package name that onServiceConnected used when registering.
            this.mlService.C3(MobileApplication.appPackageName);
            this.mlService = null;
        }
        clearServiceState();
    }

    /** Drops every service handle and clears every state flag, so the getters report inactive. */
    private void clearServiceState() {
        this.audioStream = null;
        this.displayService = null;
        this.capabilityInfo = null;
        this.mlService = null;
        this.sessionActive = false;
        this.projectionActive = false;
        this.ready = false;
        this.voiceEnabled = false;
        this.voiceControlOn = false;
        audioBlocked = false;
    }

    /**
     * Sends the same one-element type array as stopAudioStream, with only the first argument
     * differing; a RemoteException is printed and dropped, so callers never see the failure.
     */
    private void startAudioStream() {
        int[] types = new int[]{0x050000};
        try {
            this.audioStream.d4(true, types, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    private void stopAudioStream() {
        int[] types = new int[]{0x050000};
        try {
            this.audioStream.d4(false, types, true);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * 音频播放结束回调，会话活动时更新音频上下文。
     */
    @Override
    public void release() {
        AppLogger.trace2(TAG, "audioPlayEnd()");
        // Does nothing until a session is active and the audio handle exists, so calls made before
        // connecting or after disconnecting are dropped, not queued.
        if (sessionActive && audioStream != null) {
            stopAudioStream();
        }
    }

    /**
     * 音频开始播放回调，会话活动时更新音频上下文。
     */
    @Override
    public void acquire() {
        AppLogger.trace2(TAG, "audioPlayStart()");
        if (sessionActive && audioStream != null) {
            startAudioStream();
        }
    }

    public boolean isAudioBlocked() {
        return audioBlocked;
    }

    public boolean isSessionActive() {
        return sessionActive;
    }

    public boolean isProjectionActive() {
        return projectionActive;
    }

    public boolean isVoiceReady() {
        // Needs both the configuration flag and the session's voice-control value; if either is
        // false, which includes before any callback, the result is false.
        return voiceEnabled && voiceControlOn;
    }

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
        AppLogger.debug2(TAG, "onServiceConnected()");
        // A null result leaves every handle null, so acquire and release stay no-ops.
        this.mlService = ICommonAPIService.b_2.r(binder);
        if (this.mlService == null) {
            return;
        }
        try {
            this.mlService.I0(MobileApplication.appPackageName, 1);
            // The returned handles are kept so releaseServices can later call b on each.
            this.audioStream = this.mlService.S1(MobileApplication.appPackageName, audioListener);
            this.displayService = this.mlService.n4(MobileApplication.appPackageName, sessionListener);
            AppLogger.debug2(TAG, "onServiceConnected: " + this.sessionActive);
            this.capabilityInfo = this.mlService.Q2(MobileApplication.appPackageName, configListener);
            // Seeds three flags from the handle's current values so they hold real values before
            // the first listener callback; sessionActive is left for the session listener.
            if (this.capabilityInfo != null) {
                this.projectionActive = this.capabilityInfo.P();
                this.ready = this.capabilityInfo.W1();
                this.voiceEnabled = this.capabilityInfo.Q();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
        AppLogger.debug2(TAG, "onServiceDisConnected()");
        try {
            this.releaseServices();
        } catch (RemoteException e) {
            e.printStackTrace();
            // If the release threw, the handles and flags are cleared here instead, so the getters
            // still report inactive after a disconnect.
            clearServiceState();
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void bindMlService(Application application) {
        AppLogger.debug2(TAG, "bindService()");
        Intent intent = new Intent("com.drabefen.android.service.BIND");
        intent = this.resolveServiceIntent(application.getBaseContext(), intent);
        if (intent != null) {
            // bindService can return false; bound then stays false and unbindMlService will not
            // call unbindService.
            bound = application.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public boolean isBlockedManufacturer() {
        // Example: a manufacturer of "htc" becomes "HTC" and matches, and any name that contains
        // HTC as a substring matches too.
        String device = Build.MANUFACTURER.toUpperCase();
        for (String b : blockedManufacturers) {
            if (device.contains(b)) {
                return true;
            }
        }
        return false;
    }

    public void setNaviSession(PolnavAndroidApplication session) {
        this.naviSession = session;
    }

    public void unbindMlService(Application application) {
        AppLogger.debug2(TAG, "unbindService()");
        try {
            this.releaseServices();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        // This unbind step runs whether or not the release above threw.
        if (bound) {
            application.unbindService(this);
            bound = false;
        }
    }

}
