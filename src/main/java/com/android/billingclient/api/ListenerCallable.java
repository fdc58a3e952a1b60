/*
 * Callable that passes its client and listener to BillingClientImpl.notifyListener when called and
 * returns null. Both fields are fixed at construction, so the deferred call always uses the same
 * pair.
 */
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class ListenerCallable implements Callable {
    @Override
    public final Object call() {
        BillingClientImpl.notifyListener(client, listener);
        return null;
    }

    public final BillingClientImpl client;
    public final BillingResultListener listener;

    public ListenerCallable(final BillingClientImpl billingClientImpl, final BillingResultListener billingResultListener) {
        client = billingClientImpl;
        listener = billingResultListener;
    }
}
