package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Listener which receives a {@link BillingResult}.
 */
@Deprecated
@DeprecatedApi
public interface LegacyBillingResultListener {

    /**
     * @param billingResult BillingResult of the operation.
     */
    void onBillingResult(@NonNull final BillingResult billingResult);
}
