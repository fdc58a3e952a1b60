package com.googlecode.javacpp;

/**
 * Stand-in for the JNIEnv handle type of the customised JavaCPP fork the engine binding was written against (no
 * JavaCPP release has it). The engine methods take it as their first argument; every caller passes null.
 */
public class JNIEnv extends Pointer {
}
