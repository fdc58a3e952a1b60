/*
 * Empty final class that declares no fields or methods.
 */
package com.dorritec.polnav.mobile.manager;

public final class ManagerHelper {
}
