/*
 * Splits a longitude into formatted magnitude text and an E or W letter chosen by its sign.
 */
package com.dorritec.polnav.mobile.comm;

import android.location.Location;

import com.dorritec.polnav.mobile.util.ExifUtils;

public class LongitudeCoordinate extends BasePrefixedValue {
    public LongitudeCoordinate(double coordinate, int formatter) {
        value = ExifUtils.formatCoordinate(Location.convert(coordinate, formatter));
        // Zero is not above 0, so the prime meridian gets W.
        prefix = coordinate > 0 ? "E" : "W";
    }
}
