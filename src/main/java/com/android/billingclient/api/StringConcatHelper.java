package com.android.billingclient.api;

public final class StringConcatHelper {
    /**
     * Appends the number to the text.
     */
    static String appendNumber(final int number, final String text) {
        // The number goes after the text, e.g. appendNumber(5, "code ") returns "code 5".
        return text + number;
    }
}
