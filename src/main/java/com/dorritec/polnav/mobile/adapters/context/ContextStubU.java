package com.dorritec.polnav.mobile.adapters.context;

/**
 * Empty placeholder class.
 */
public final class ContextStubU {
}
