/*
 * Declares an empty final class, which cannot be subclassed.
 */
package com.dorritec.polnav.mobile.manager;

public final class ReservedY {
}
