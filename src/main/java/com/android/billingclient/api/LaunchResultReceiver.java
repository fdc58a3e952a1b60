/*
 * Turns the response code and bundle delivered to a ResultReceiver into a BillingResult for a
 * ReceiverListener, reporting failures to the client along the way. Results are delivered through
 * the Handler given to the constructor, and the client is checked for null at construction.
 */
package com.android.billingclient.api;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.play_billing.n9;
import com.google.android.gms.internal.play_billing.u9;

import java.util.Objects;

/**
 * Result receiver for launching an external link.
 */
final class LaunchResultReceiver extends ResultReceiver {

    final ReceiverListener callback;
    final BillingClientImpl client;

    LaunchResultReceiver(final BillingClientImpl billingClientImpl, final Handler handler, final ReceiverListener onResult) {
        super(handler);
        callback = onResult;
        client = Objects.requireNonNull(billingClientImpl);
    }

    @Override
    public final void onReceiveResult(final int i, @Nullable final Bundle bundle) {
        final BillingResult.Builder builder = BillingResult.newBuilder();
        builder.setResponseCode(i);
        // With a zero code no reporting happens, and the listener gets a result that carries only
        // that code.
        if (i != 0) {
            // A failure without a bundle is reported with ERROR status, and the method returns
            // before the listener call at the end.
            if (bundle == null) {
                BillingClientImpl.reportLaunchError(client, callback, BillingStatus.ERROR, n9.NULL_BUNDLE_IN_LAUNCH_EXTERNAL_LINK_RESULT_RECEIVER, null);
                return;
            }
            builder.setDebugMessage(com.google.android.gms.internal.play_billing.c1_2.j(bundle, "BillingClient"));
            // Bundle.getInt gives 0 when the key is absent, and 0 selects the generic
            // received-result reason instead of mapping the value through n9.a.
            final int internalLogErrorReason = bundle.getInt("INTERNAL_LOG_ERROR_REASON");
            final BillingClientImpl client2 = this.client;
            final int defaultCode = ErrorBuilder.DEFAULT_CODE;
            BillingClientImpl.reportResult(client2, ErrorBuilder.build(internalLogErrorReason != 0 ? n9.a(internalLogErrorReason) : n9.BILLING_RESULT_RECEIVED_FROM_PHONESKY, 37, builder.build(), bundle.getString("INTERNAL_LOG_ERROR_ADDITIONAL_DETAILS"), u9.BROADCAST_ACTION_UNSPECIFIED));
        }
        callback.onReceive(builder.build());
    }
}
