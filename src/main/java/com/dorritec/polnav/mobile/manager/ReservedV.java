/*
 * An empty final class; only the implicit public constructor exists.
 */
package com.dorritec.polnav.mobile.manager;

public final class ReservedV {
}
