/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorritec.polnav.mobile.androidAuto;

public final class AndroidAutoHolder {
}
