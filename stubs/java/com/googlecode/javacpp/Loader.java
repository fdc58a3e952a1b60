package com.googlecode.javacpp;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the Loader of the customised JavaCPP fork the engine binding was written against: JavaCPP 0.x's
 * Loader has no loadBaseClass(). Only the members the app calls. load() loads, once, the native library
 * "jni" + the simple name of the calling class's outermost class (JavaCPP's naming: libjniPolnav6 for Polnav6).
 */
public class Loader {
	private static final Set<String> loaded = new HashSet<>();

	/** Loads the library of the calling class and returns its name. */
	public static synchronized String load() {
		String caller = new Throwable().getStackTrace()[1].getClassName();
		String outer = caller.substring(caller.lastIndexOf('.') + 1).split("\\$")[0];
		String library = "jni" + outer;
		if (loaded.add(library)) {
			System.loadLibrary(library);
		}
		return library;
	}

	/**
	 * Called before any engine class is used. JavaCPP 0.x has no such step: the natives of Pointer and its
	 * subclasses come with the library each engine class loads, so this loads nothing.
	 */
	public static void loadBaseClass() {
	}
}
