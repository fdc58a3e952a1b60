package com.dorritec.polnav.mobile.app;

/**
 * Empty final class; it declares no members and holds no state.
 */
public final class PlaceholderC {
}
