package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Callback which receives a {@link BillingResult}.
 */
@ApiMarker
public interface BillingResultCallback {
    /**
     * @param billingResult BillingResult of the operation.
     */
    void onBillingResult(@NonNull final BillingResult billingResult);
}
