package com.google.android.gms.common.api;

/**
 * Indicates that a class has a release method.
 * Release should be called to ensure any resources are freed.
 * {@link ResultCallbacks} calls release on results that did not succeed.
 */
public interface Releasable {
    /**
     * Called to ensure resources are freed.
     */
    void release();
}
