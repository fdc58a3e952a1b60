package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Listener which receives a {@link BillingResult}.
 */
@ApiMarker
public interface BillingResultListener {
    /**
     * @param billingResult BillingResult of the operation.
     */
    void onBillingResult(@NonNull final BillingResult billingResult);
}
