package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

/**
 * The base interface for results delivered through a {@link PendingResult}.
 *
 * @see PendingResult
 */
public interface Result {
    /**
     * Returns the status of this result; never {@code null}.
     */
    @NonNull
    Status getStatus();
}
