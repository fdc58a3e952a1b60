/*
 * Declares an empty final class with no fields or methods.
 */
package com.dorritec.polnav.mobile.map;

public final class MapStubK {
}
