/*
 * Immutable pair of an integer mode and an optional ProductDetailsParams, built through a mutable
 * Builder whose setters return the builder for chaining. build copies the builder's current values
 * into a new instance, so setter calls made after build do not change instances already built.
 */
package com.android.billingclient.api;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

@InternalApi
public final class BillingFlowParams {

    private final int mode;
    @Nullable
    private final ProductDetailsParams config;

    @NonNull
    public static Builder newBuilder() {
        return new Builder();
    }

    public int getMode() {
        return mode;
    }

    @Nullable
    public ProductDetailsParams getConfig() {
        return config;
    }

    /**
     * Reads both fields through the builder's static accessors; the marker argument is not read,
     * and build passes null for it.
     */
    BillingFlowParams(final Builder builder, final SyntheticMarker marker) {
        mode = Builder.readMode(builder);
        config = Builder.readConfig(builder);
    }

    @InternalApi
    public static final class Builder {

        /**
         * Stays 0 if setMode is never called, just as config stays null without setConfig.
         */
        private int mode;
        @Nullable
        private ProductDetailsParams config;

        static int readMode(final Builder builder) {
            return builder.mode;
        }

        static ProductDetailsParams readConfig(final Builder builder) {
            return builder.config;
        }

        @NonNull
        public BillingFlowParams build() {
            return new BillingFlowParams(this, null);
        }

        @NonNull
        public Builder setMode(final int mode) {
            this.mode = mode;
            return this;
        }

        @NonNull
        public Builder setConfig(@Nullable final ProductDetailsParams config) {
            this.config = config;
            return this;
        }
    }
}
