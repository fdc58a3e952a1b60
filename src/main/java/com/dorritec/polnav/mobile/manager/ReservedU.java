/*
 * Declares an empty final class with no declared fields or methods.
 */
package com.dorritec.polnav.mobile.manager;

public final class ReservedU {
}
