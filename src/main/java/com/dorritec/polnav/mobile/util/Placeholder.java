/*
 * Declares an empty final class with no members.
 */
package com.dorritec.polnav.mobile.util;

public final class Placeholder {
}
