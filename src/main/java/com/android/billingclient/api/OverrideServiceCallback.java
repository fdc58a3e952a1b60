/*
 * Completion handler for an asynchronous call to an override service, with a success path and a
 * failure path. Each path ends either by delivering a BillingResult to the consumer or by running
 * the fallback. An integer value that the service accepts becomes a result. Any other value, and
 * any thrown error, goes to the fallback, so each invocation reaches exactly one of the two.
 */
package com.android.billingclient.api;

import com.google.android.gms.internal.play_billing.n9;
import com.google.android.gms.internal.play_billing.s2_2;

import java.util.Objects;
import java.util.concurrent.TimeoutException;

final class OverrideServiceCallback implements s2_2 {

    final int errorCode;
    final androidx.core.util.Consumer consumer;
    final Runnable fallback;
    final OverrideServiceClient service;

    OverrideServiceCallback(final OverrideServiceClient serviceClient, final int errorCode, final androidx.core.util.Consumer consumer, final Runnable fallback) {
        this.errorCode = errorCode;
        this.consumer = consumer;
        this.fallback = fallback;
        service = Objects.requireNonNull(serviceClient);
    }

    @Override
    public final void a(final Object object) {
        final Integer overrideResult = (Integer) object;
        final int intValue = overrideResult;
        // The override value is unboxed and checked by the service. The constructor's errorCode is
        // combined with it only on the accepted path.
        if (OverrideServiceClient.isResponseOk(service, intValue)) {
            final BillingResult billingResult = OverrideServiceClient.buildResult(service, errorCode, overrideResult);
            consumer.accept(billingResult);
            return;
        }
        fallback.run();
    }

    @Override
    public final void b(final Throwable throwable) {
        // Timeouts and other errors are reported under different reasons but with the same status,
        // and both still run the fallback.
        if (throwable instanceof TimeoutException) {
            OverrideServiceClient.reportError(service, n9.BILLING_OVERRIDE_SERVICE_CALL_TIMEOUT, 28, BillingStatus.FAILURE);
            com.google.android.gms.internal.play_billing.c1_2.o("BillingClientTesting", "Asynchronous call to Billing Override Service timed out.", throwable);
        } else {
            OverrideServiceClient.reportError(service, n9.BILLING_OVERRIDE_SERVICE_CALL_EXCEPTION, 28, BillingStatus.FAILURE);
            com.google.android.gms.internal.play_billing.c1_2.o("BillingClientTesting", "An error occurred while retrieving billing override.", throwable);
        }
        fallback.run();
    }
}
