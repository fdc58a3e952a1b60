package com.android.billingclient.api;

import androidx.annotation.NonNull;

/**
 * Listener which receives a {@link ProductDetailsResult}.
 */
@ExperimentalApi
public interface ProductDetailsListener {
    /**
     * @param result result of the operation.
     */
    @ApiMarker
    void onProductDetailsResult(@NonNull final ProductDetailsResult result);
}
