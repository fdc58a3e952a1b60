/*
 * Lets a download check for cancellation and report progress and completion.
 */
package com.dorritec.polnav.mobile.manager;

public interface DownloadCallback {
    boolean isCancelled();
    void onProgress(int progress);
    void onDone();
}
