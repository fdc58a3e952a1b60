/*
 * An empty final class with no fields, methods or nested types.
 */
package com.dorritec.polnav.mobile.manager;

public final class ReservedX {
}
