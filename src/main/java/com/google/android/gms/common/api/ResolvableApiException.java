package com.google.android.gms.common.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

import androidx.annotation.NonNull;

/**
 * An {@link ApiException} that contains the {@link PendingIntent} extra for
 * resolvable status codes and the associated convenience methods.
 */
public class ResolvableApiException extends ApiException {

    /**
     * The status is handed to ApiException, and the methods below read it back through
     * getStatus().
     */
    public ResolvableApiException(@NonNull Status status) {
        super(status);
    }

    /**
     * Returns the {@link PendingIntent} for the resolvable status code corresponding to this exception.
     *
     * @return pending intent for the resolvable status code.
     * @see Status#getResolution()
     */
    @NonNull
    public PendingIntent getResolution() {
        return getStatus().getResolution();
    }

    /**
     * Starts the resolution of this exception's status with the given request code.
     *
     * @param activity    activity used to start the resolution.
     * @param requestCode request code for the resolution.
     * @throws IntentSender.SendIntentException if the resolution cannot be started.
     */
    public void startResolutionForResult(@NonNull Activity activity, int requestCode) throws IntentSender.SendIntentException {
        // A SendIntentException from starting the resolution reaches the caller; nothing is caught
        // here.
        getStatus().startResolutionForResult(activity, requestCode);
    }

}
