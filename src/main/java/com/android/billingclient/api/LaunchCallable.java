/*
 * Callable that hands its client and pending task to BillingClientImpl.runTask when called and
 * returns null, so running the task can be deferred to an executor.
 */
package com.android.billingclient.api;

import java.util.concurrent.Callable;

public final class LaunchCallable implements Callable {
    @Override
    public final Object call() {
        BillingClientImpl.runTask(client, task);
        return null;
    }

    public final BillingClientImpl client;
    public final PendingTask task;

    public LaunchCallable(final BillingClientImpl billingClientImpl, final PendingTask pendingTask) {
        client = billingClientImpl;
        task = pendingTask;
    }
}
