/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorritec.polnav.mobile.manager;

public final class UnusedManager {
}
