/*
 * Declares an empty final class with no members, fields or behavior.
 */
package com.dorritec.polnav.mobile.keyboards;

public final class PackagePlaceholder {
}
