/*
 * Callback with no arguments, called to signal a refresh.
 */
package com.dorritec.polnav.mobile.manager;

/**
 * 等待更新
 */
public interface RefreshListener {
    void onRefresh();
}
