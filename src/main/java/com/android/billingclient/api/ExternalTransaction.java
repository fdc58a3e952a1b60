package com.android.billingclient.api;

import androidx.annotation.NonNull;

import annotations.Keep;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds an external transaction token parsed from JSON.
 */
@Keep
@ApiMarker
public final class ExternalTransaction {

    private final String externalTransactionToken;

    ExternalTransaction(final String jsonString) throws JSONException {
        // A missing key does not throw. Only text that does not parse as a JSON object raises
        // JSONException.
        externalTransactionToken = new JSONObject(jsonString).optString("externalTransactionToken");
    }

    /**
     * @return the external transaction token.
     */
    @NonNull
    public String getExternalTransactionToken() {
        return externalTransactionToken;
    }
}
