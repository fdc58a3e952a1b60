/*
 * Declares an empty final class with no members.
 */
package com.dorritec.polnav.mobile.app;

public final class AppUtils
{
}
