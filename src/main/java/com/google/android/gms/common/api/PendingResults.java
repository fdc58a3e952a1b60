package com.google.android.gms.common.api;

import android.os.Looper;

import androidx.annotation.NonNull;

import annotation.Hidden;

import com.google.android.gms.common.api.internal.BasePendingResult;
import com.google.android.gms.common.api.internal.ImmediateOptionalPendingResult;
import com.google.android.gms.common.api.internal.StatusPendingResult;
import com.google.android.gms.common.internal.Checks;

/**
 * A utility class for creating {@link PendingResult} instances.
 */
public final class PendingResults {

    /**
     * Creates a canceled {@link PendingResult} of {@link Status} on the main looper.
     *
     * @return the canceled pending result
     */
    @NonNull
    public static PendingResult<Status> canceledPendingResult() {
        // Built on the main looper and canceled before it is returned, so callers only ever see it
        // in the canceled state.
        final BasePendingResult<Status> pendingResult = new StatusPendingResult(Looper.getMainLooper());
        pendingResult.cancel();
        return pendingResult;
    }

    /**
     * Creates a canceled {@link PendingResult} for the given {@link Result}, whose status code must be 16 (canceled).
     *
     * @param r the result
     * @return the canceled pending result
     */
    @NonNull
    public static <R extends Result> PendingResult<R> immediatePendingResult(@NonNull R r) {
        Checks.checkNotNull(r, "Result must not be null");
        // Checked before anything is created, so a result with any other status code throws and no
        // pending result is built.
        Checks.checkArgument(r.getStatus().getStatusCode() == 16, "Status code must be CommonStatusCodes.CANCELED");
        final BasePendingResult<R> pendingResult = new ImmediatePendingResult<R>(r);
        pendingResult.cancel();
        return pendingResult;
    }

    /**
     * Creates a completed {@link PendingResult} for a failed result, bound to the given client.
     */
    @Hidden
    @NonNull
    public static <R extends Result> PendingResult<R> immediatePendingResultWithLooper(@NonNull R r, @NonNull ApiClient apiClient) {
        Checks.checkNotNull(r, "Result must not be null");
        // Only failed results are accepted here; a successful status makes checkArgument throw.
        Checks.checkArgument(!r.getStatus().isSuccess(), "Status code must not be SUCCESS");
        BasePendingResult<R> pendingResult = new CallbackPendingResult<R>(apiClient, r);
        // The result is set before returning, so the caller receives an already completed pending
        // result.
        pendingResult.setResult(r);
        return pendingResult;
    }

    /**
     * Creates an {@link OptionalPendingResult} that is already completed.
     *
     * @param r the result
     * @return the completed optional pending result
     */
    @NonNull
    public static <R extends Result> OptionalPendingResult<R> immediateOptionalPendingResult(@NonNull R r) {
        Checks.checkNotNull(r, "Result must not be null");
        // Passes null where immediateOptionalPendingResultWithLooper passes the client.
        ResultPendingResult<R> resultPendingResult = new ResultPendingResult<R>(null);
        // Completed before it is wrapped, so the optional result holds its value from the start.
        resultPendingResult.setResult(r);
        return new ImmediateOptionalPendingResult<R>(resultPendingResult);
    }

    /**
     * Creates an already completed {@link OptionalPendingResult} bound to the given client.
     */
    @Hidden
    @NonNull
    public static <R extends Result> OptionalPendingResult<R> immediateOptionalPendingResultWithLooper(@NonNull R r, @NonNull ApiClient apiClient) {
        Checks.checkNotNull(r, "Result must not be null");
        ResultPendingResult<R> resultPendingResult = new ResultPendingResult<R>(apiClient);
        resultPendingResult.setResult(r);
        return new ImmediateOptionalPendingResult<R>(resultPendingResult);
    }

    /**
     * Creates a {@link PendingResult} with the given {@link Status} result.
     *
     * @param status the status result
     *
     * @return the completed pending result
     */
    @NonNull
    public static PendingResult<Status> immediateStatusPendingResult(@NonNull Status status) {
        Checks.checkNotNull(status, "Result must not be null");
        // Tied to the main looper, unlike the WithLooper variant, which binds the given client.
        final StatusPendingResult statusPendingResult = new StatusPendingResult(Looper.getMainLooper());
        statusPendingResult.setResult(status);
        return statusPendingResult;
    }

    /**
     * Creates a completed {@link PendingResult} with the given {@link Status}, bound to the given client.
     */
    @Hidden
    @NonNull
    public static PendingResult<Status> immediateStatusPendingResultWithLooper(@NonNull Status status, @NonNull ApiClient apiClient) {
        Checks.checkNotNull(status, "Result must not be null");
        final StatusPendingResult statusPendingResult = new StatusPendingResult(apiClient);
        statusPendingResult.setResult(status);
        return statusPendingResult;
    }

    /**
     * Private so the class is used only through its static factories.
     */
    private PendingResults() {}
}
