/*
 * Declares a public final class that has no members of its own.
 */
package com.dorritec.polnav.mobile.activities;

public final class EmptyMarkerActivityN {





}
