package com.dorritec.polnav.mobile.comm;

/**
 * A coordinate shown as a hemisphere prefix (N/S, E/W) and its formatted value.
 */
public interface CoordinateValue {
    String getValue();

    String getPrefix();

    void setValue(String value);

    void setPrefix(String prefix);
}
