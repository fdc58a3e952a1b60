/*
 * Decides, from navigation callbacks, when a waypoint has been close for long enough. onFinished2
 * starts a one-shot CountDownTimer once the car is within a distance threshold of the waypoint,
 * and the timer's finish sets transferPrompted. Leaving range, losing the route or turning the
 * feature off cancels the timer and clears the flag. isTransferPrompted reports the flag unless
 * suppressTransfer was called, and isCancelled or onProgress reset the flags.
 */
package com.dorritec.polnav.mobile.manager;

import android.os.CountDownTimer;

import com.dorritec.polnav.mobile.app.PolnavAndroidApplication;

/**
 * 多途径点行程转移管理器。
 *
 * <p>监听导航事件：导航中接近途径点（仍有后续行程）时启动倒计时，
 * 倒计时结束后标记为可转移状态；离开范围时取消倒计时并清除标记。</p>
 */
public class ItineraryTransferManager implements DownloadCallback, FinishListener {
    private static final String TAG = "x0";

    private static ItineraryTransferManager instance = null;

    private PolnavAndroidApplication naviSession = null;
    private boolean transferPrompted = false;
    private CountDownTimer delayTimer = null;
    private boolean countdownRunning = false;
    private boolean suppressed = false;

    private ItineraryTransferManager() {
    }

    public static synchronized ItineraryTransferManager getInstance() {
        if (instance == null) {
            instance = new ItineraryTransferManager();
        }
        return instance;
    }

    @Override
    public void onDone() {
    }

    /**
     * 途径点距离检查。
     *
     * <p>进入途径点范围且还有后续行程时启动倒计时，
     * 结束后标记为可转移状态；离开范围则取消倒计时和标记。</p>
     */
    @Override
    public void onFinished2() {
        // Requires attachNaviSession to have run first. Needs the feature config enabled, real
        // (not simulated) navigation, a route, and more than one remaining trip. Otherwise a
        // running countdown is cancelled and the prompt flag clears.
        if (this.naviSession.getConfigBool(
                this.naviSession.findConfig("config_itinerary_transfer"))
                && !this.naviSession.getNaviEngine().IsSimulate()
                && this.naviSession.getNaviEngine().IsNavi()
                && this.naviSession.getRoutePlanner().HasRoute()
                && this.naviSession.getRoutePlanner().GetRemainingTripCount() > 1) {
            // Defaults are 30000 ms and a threshold of 60; when FeatureGate is active they become
            // 10000 ms and 100.
            double distance = -1;
            double distance2 = -1;
            int countDownTime = 30000;
            float minDis = 60;
            if (FeatureGate.getInstance().isActive()) {
                countDownTime = 10000;
                minDis = 100;
            }
            distance = this.naviSession.getRoutePlanner().GetStraightDistToWaypoint();
            distance2 = this.naviSession.getRoutePlanner().GetTripInfoDistToWaypoint();
            // -1 marks a distance as unavailable, and either measure within range counts. Example:
            // a straight distance of 75 with the other at -1 is out of range at 60 but in range at
            // 100.
            if ((distance > -1 && distance <= minDis) || (distance2 > -1 && distance2 <= minDis)) {
                // Starts at most one timer, and no new one after a prompt until the flag is
                // cleared by leaving range or a reset.
                if (!this.countdownRunning && !this.transferPrompted) {
                    this.countdownRunning = true;
                    final int ms = countDownTime;
                    // Interval and duration are equal, so only onFinish does any work.
                    this.delayTimer = new CountDownTimer((long) ms, (long) ms) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                        }

                        @Override
                        public void onFinish() {
                            this.cancel();
                            ItineraryTransferManager.this.countdownRunning = false;
                            ItineraryTransferManager.this.transferPrompted = true;
                        }
                    }.start();
                }
            } else {
                this.cancelCountdown();
                this.transferPrompted = false;
            }
        } else {
            this.cancelCountdown();
            this.transferPrompted = false;
        }
    }

    /**
     * 取消倒计时并重置状态。
     */
    @Override
    public boolean isCancelled() {
        cancelCountdown();
        suppressed = false;
        transferPrompted = false;
        // After resetting, always reports false.
        return false;
    }

    /**
     * 取消倒计时并重置状态。
     */
    @Override
    public void onProgress(int current) {
        cancelCountdown();
        suppressed = false;
        transferPrompted = false;
    }

    private void cancelCountdown() {
        // With no timer present, countdownRunning is left as it is.
        if (this.delayTimer != null) {
            this.delayTimer.cancel();
            this.delayTimer = null;
            this.countdownRunning = false;
        }
    }

    /**
     * 手动抑制行程转移提示。
     */
    public void suppressTransfer() {
        this.suppressed = true;
    }

    /**
     * 未被抑制且倒计时已结束时返回 true。
     */
    public boolean isTransferPrompted() {
        if (this.suppressed) return false;
        return this.transferPrompted;
    }

    public void attachNaviSession(PolnavAndroidApplication session) {
        this.naviSession = session;
        ListenerManager dispatcher = ListenerManager.getInstance();
        this.naviSession.set_listener_manager(null, dispatcher);
        dispatcher.putRouteListener(this);
        dispatcher.putGuidaleListener(this);
    }

}
