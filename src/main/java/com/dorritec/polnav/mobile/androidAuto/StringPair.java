/*
 * Holds two fixed strings; getFirst() returns the first constructor argument and getSecond() the
 * second, e.g. ("a", "b") gives "a" then "b".
 */
package com.dorritec.polnav.mobile.androidAuto;

import androidx.annotation.NonNull;

public class StringPair {
    private final String second;
    private final String first;

    public StringPair(@NonNull String second, @NonNull String first) {
        this.second = second;
        this.first = first;
    }

    @NonNull
    public String getSecond() {
        return first;
    }
    @NonNull
    public String getFirst() {
        return second;
    }
}
