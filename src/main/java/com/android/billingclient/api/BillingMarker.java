/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.android.billingclient.api;

public interface BillingMarker {
}
