/*
 * An empty final class that declares no fields or methods.
 */
package com.dorritec.polnav.mobile.androidAuto.nav;

public final class NavPlaceholderB {
}
