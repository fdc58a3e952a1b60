/*
 * Declares an empty final class that has no fields, methods or behaviour.
 */
package com.dorritec.polnav.mobile.adapters.context;

public final class PlaceholderContext12 {
}
