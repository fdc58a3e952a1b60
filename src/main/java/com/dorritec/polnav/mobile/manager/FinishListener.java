/*
 * Callback with no arguments, called once awaited work has finished.
 */
package com.dorritec.polnav.mobile.manager;

/**
 * 等待完成
 */
public interface FinishListener {
    void onFinished2();
}
