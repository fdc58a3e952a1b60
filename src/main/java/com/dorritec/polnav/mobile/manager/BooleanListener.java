/*
 * Callback interface that delivers a single true-or-false result.
 */
package com.dorritec.polnav.mobile.manager;

/**
 * 等待布林邏輯
 */
public interface BooleanListener {
    void onResult(boolean b);
}
