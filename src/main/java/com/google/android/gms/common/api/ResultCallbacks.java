package com.google.android.gms.common.api;

import android.util.Log;

import androidx.annotation.NonNull;

import annotation.Hidden;

/**
 * A {@link ResultCallback} that dispatches to {@link #onSuccess} or {@link #onFailure} depending on the
 * result's status, releasing {@link Releasable} results that did not succeed.
 */
public abstract class ResultCallbacks<R extends Result> implements ResultCallback<R> {

    public abstract void onFailure(@NonNull Status status);

    public abstract void onSuccess(@NonNull R r);

    /**
     * Dispatches the result by its status and releases it after a failure.
     */
    @Override
    @Hidden
    public final void onResult(@NonNull R r) {
        Status status = r.getStatus();
        // Successful results are handed to onSuccess and never released here.
        if (status.isSuccess()) {
            onSuccess(r);
            return;
        }
        onFailure(status);
        // Release runs only after onFailure returns, so an exception thrown from onFailure skips
        // it.
        if (r instanceof Releasable) {
            try {
                ((Releasable) r).release();
            } catch (RuntimeException e) {
                // A failing release is logged and swallowed so it cannot escape onResult.
                Log.w("ResultCallbacks", "Unable to release " + r, e);
            }
        }
    }
}
