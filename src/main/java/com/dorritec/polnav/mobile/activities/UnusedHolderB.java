/*
 * Declares an empty final class with no fields, methods or constructors.
 */
package com.dorritec.polnav.mobile.activities;

public final class UnusedHolderB {}
