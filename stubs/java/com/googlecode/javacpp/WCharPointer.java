package com.googlecode.javacpp;

/**
 * Stand-in for the wchar_t string pointer of the customised JavaCPP fork the engine binding was written against
 * (no JavaCPP release has it). It keeps its characters in Java memory: a buffer of the given size, or a string.
 */
public class WCharPointer extends Pointer {
	private int[] chars;

	public WCharPointer(String s) {
		this(s.length() + 1);
		putString(s);
	}

	public WCharPointer(int size) {
		chars = new int[size];
		capacity = limit = size;
	}

	public WCharPointer(long size) {
		this((int) size);
	}

	/** The characters up to the first 0. */
	public String getString() {
		int n = 0;
		while (n < chars.length && chars[n] != 0) {
			n++;
		}
		return new String(chars, 0, n);
	}

	public WCharPointer putString(String s) {
		int[] cps = s.codePoints().toArray();
		if (cps.length >= chars.length) {
			chars = new int[cps.length + 1];
			capacity = limit = chars.length;
		}
		System.arraycopy(cps, 0, chars, 0, cps.length);
		chars[cps.length] = 0;
		return this;
	}

	/** The character at the current position. */
	public int get() {
		return chars[position];
	}

	/** Writes one character at the current position. */
	public WCharPointer put(int c) {
		chars[position] = c;
		return this;
	}
}
