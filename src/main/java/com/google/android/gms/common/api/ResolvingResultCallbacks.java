package com.google.android.gms.common.api;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import androidx.annotation.NonNull;

import annotation.Hidden;

import com.google.android.gms.common.internal.Checks;

/**
 * Result callbacks that start the resolution of a failed status when it has one.
 */
public abstract class ResolvingResultCallbacks<R extends Result> extends ResultCallbacks<R> {

    private final Activity activity;
    private final int requestCode;

    protected ResolvingResultCallbacks(@NonNull Activity activity, int requestCode) {
        // A null activity fails at construction rather than later, when a failure is being
        // resolved.
        Checks.checkNotNull(activity, "Activity must not be null");
        this.activity = activity;
        this.requestCode = requestCode;
    }

    /**
     * Starts the resolution if the status has one, otherwise reports an unresolvable failure.
     */
    @Override
    @Hidden
    public final void onFailure(@NonNull Status status) {
        if (status.hasResolution()) {
            try {
                status.startResolutionForResult(activity, requestCode);
            } catch (IntentSender.SendIntentException e) {
                Log.e("ResolvingResultCallback", "Failed to start resolution", e);
                // When the resolution cannot be started, the subclass gets a new Status(8) instead
                // of the original status.
                onUnresolvableFailure(new Status(8));
            }
        } else {
            // A status without a resolution is passed on unchanged.
            onUnresolvableFailure(status);
        }
    }

    public abstract void onUnresolvableFailure(@NonNull Status status);

    @Override
    public abstract void onSuccess(@NonNull R r);
}
