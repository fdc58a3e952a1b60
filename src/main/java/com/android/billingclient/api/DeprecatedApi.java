package com.android.billingclient.api;

/** Marks a deprecated type of the billing API surface (documentation only). */
public @interface DeprecatedApi {
}
