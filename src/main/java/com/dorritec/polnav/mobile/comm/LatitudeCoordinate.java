/*
 * Splits a latitude into formatted magnitude text and an N or S letter chosen by its sign.
 */
package com.dorritec.polnav.mobile.comm;

import android.location.Location;

import com.dorritec.polnav.mobile.util.ExifUtils;

public class LatitudeCoordinate extends BasePrefixedValue {
    public LatitudeCoordinate(double coordinate, int formatter) {
        value = ExifUtils.formatCoordinate(Location.convert(coordinate, formatter));
        // Zero is not above 0, so the equator gets S.
        prefix = coordinate > 0 ? "N" : "S";
    }
}
