/*
 * Provides four numeric settings, each read from its own supplier, with a fixed default when
 * reading fails. The defaults are 2.0, 3, 100 and 60000 for the backoff multiplier, retry count,
 * batch size and timeout getters, in that order. The getters are static synchronized, so they
 * share the class lock and run one at a time.
 */
package com.android.billingclient.api;

import android.content.Context;

/**
 * Reads runtime flags, falling back to a default value when a flag cannot be read.
 */
final class RuntimeFlags {

    static synchronized double getBackoffMultiplier(final Context context) {
        return (Double) getFlagValue(new DoubleFlagSupplier(context), 2.0);
    }

    static synchronized long getRetryCount(final Context context) {
        return (Long) getFlagValue(new LongFlagSupplier(context), 3L);
    }

    static synchronized long getBatchSize(final Context context) {
        return (Long) getFlagValue(new BatchSizeFlagSupplier(context), 100L);
    }

    static synchronized long getTimeoutMillis(final Context context) {
        return (Long) getFlagValue(new TimeoutFlagSupplier(context), 60000L);
    }

    /**
     * Any Exception from the supplier is logged and replaced by the given default, so callers get
     * that default instead of the exception.
     */
    private static Object getFlagValue(final FlagSupplier flagSupplier, final Object invalidFlagValue) {
        try {
            return flagSupplier.get();
        } catch (Exception e) {
            com.google.android.gms.internal.play_billing.c1_2.n("RuntimeFlags", "Fail to get the runtime flags: ".concat(e.toString()));
            return invalidFlagValue;
        }
    }
}
