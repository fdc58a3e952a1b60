package com.android.billingclient.api;

/** Marks a type or member of the billing API surface (documentation only). */
public @interface ApiMarker {
}
