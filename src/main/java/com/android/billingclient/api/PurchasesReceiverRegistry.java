/*
 * Holds two broadcast receiver wrappers bound to this registry, together with the listeners, the
 * optional config, the event logger and a replaceable state value, which the static accessors
 * expose. registerReceivers always registers both wrappers with the stored context, and
 * unregisterReceivers removes both with that same context. Registration must therefore come first
 * for unregistering to have anything to remove.
 */
package com.android.billingclient.api;

import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.Nullable;

import com.google.android.gms.internal.play_billing.i1_2;

/**
 * Registers and unregisters the receivers for purchase update broadcasts.
 */
final class PurchasesReceiverRegistry {

    private final Context context;
    private final PurchasesUpdatedListener client;
    private final ProductDetailsListener updatedListener;
    private final EventLogger eventLogger;
    private final BroadcastReceiverWrapper purchasesReceiver;
    private final BroadcastReceiverWrapper nonLocalReceiver;
    @Nullable
    private final ProductDetailsParams config;
    private boolean registered;
    private i1_2 state;

    PurchasesReceiverRegistry(final Context context, final PurchasesUpdatedListener client, final BillingMarker billingMarker, final ProductDetailsListener detailsListener, @Nullable final ProductDetailsParams config, final EventLogger eventLogger) {
        // State starts as i1_2.p() and is replaced only through setState.
        state = i1_2.p();
        this.context = context;
        this.client = client;
        updatedListener = detailsListener;
        this.config = config;
        this.eventLogger = eventLogger;
        // The boolean passed to each wrapper tells the two apart: purchasesReceiver gets true and
        // nonLocalReceiver gets false.
        purchasesReceiver = new BroadcastReceiverWrapper(this, true);
        nonLocalReceiver = new BroadcastReceiverWrapper(this, false);
    }

    /**
     * These static accessors give code holding a registry reference read access to its private
     * fields.
     */
    static EventLogger getEventLogger(final PurchasesReceiverRegistry registry) {
        return registry.eventLogger;
    }

    static ProductDetailsParams getConfigFrom(final PurchasesReceiverRegistry registry) {
        return registry.config;
    }

    static PurchasesUpdatedListener getClientFrom(final PurchasesReceiverRegistry registry) {
        return registry.client;
    }

    static ProductDetailsListener getUpdatedListener(final PurchasesReceiverRegistry registry) {
        return registry.updatedListener;
    }

    static i1_2 getStateFrom(final PurchasesReceiverRegistry registry) {
        return registry.state;
    }

    @Nullable
    final ProductDetailsParams getConfig() {
        return config;
    }

    @Nullable
    final PurchasesUpdatedListener getClient() {
        return client;
    }

    final void unregisterReceivers() {
        purchasesReceiver.unregister(context);
        nonLocalReceiver.unregister(context);
    }

    final void registerReceivers(final boolean enablePendingPurchases) {
        final IntentFilter intentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
        final IntentFilter intentFilter2 = new IntentFilter("com.android.vending.billing.LOCAL_BROADCAST_PURCHASES_UPDATED");
        // The second filter matches two actions, so nonLocalReceiver receives broadcasts for
        // either one.
        intentFilter2.addAction("com.android.vending.billing.ALTERNATIVE_BILLING");
        // The flag is stored before any registration and decides whether purchasesReceiver
        // requires senders to hold the Play billing broadcast permission. nonLocalReceiver is
        // registered without a permission in both cases.
        registered = enablePendingPurchases;
        nonLocalReceiver.register(context, intentFilter2);
        if (registered) {
            purchasesReceiver.registerWithPermission(context, intentFilter, "com.google.android.finsky.permission.PLAY_BILLING_LIBRARY_BROADCAST");
        } else {
            purchasesReceiver.register(context, intentFilter);
        }
    }

    /**
     * Replaces the value that getStateFrom returns to later readers.
     */
    final void setState(final i1_2 next) {
        state = next;
    }
}
