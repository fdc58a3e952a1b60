/*
 * Declares a final class whose body declares no members at all.
 */
package com.dorritec.polnav.mobile.manager;

public final class ReservedW {
}
