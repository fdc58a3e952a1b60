package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Callback which receives a {@link BillingResult}.
 */
@Deprecated
@DeprecatedApi
public interface LegacyBillingResultCallback {
    /**
     * Same method signature as BillingResultCallback, but declared on a deprecated type.
     */
    void onBillingResult(@NonNull final BillingResult billingResult);
}
