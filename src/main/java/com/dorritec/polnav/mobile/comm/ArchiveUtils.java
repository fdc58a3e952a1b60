/*
 * Declares a final class with no fields or methods.
 */
package com.dorritec.polnav.mobile.comm;

public final class ArchiveUtils
{
}
