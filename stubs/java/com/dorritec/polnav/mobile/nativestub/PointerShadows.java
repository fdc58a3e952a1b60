package com.dorritec.polnav.mobile.nativestub;

import com.googlecode.javacpp.BytePointer;
import com.googlecode.javacpp.FloatPointer;
import com.googlecode.javacpp.IntPointer;
import com.googlecode.javacpp.Pointer;
import com.googlecode.javacpp.ShortPointer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.Arrays;

/**
 * Stand-in for the natives of JavaCPP's pointer classes, which come with the missing libjniPolnav6: Robolectric
 * shadows (com.googlecode.javacpp instrumented) that keep a pointer's elements in Java memory. An element never
 * written reads 0; writing past the end grows the memory. Indexes count from the pointer's position.
 */
public class PointerShadows {
	/** Java memory of one pointer: an array that grows on write. */
	abstract static class Memory<A> {
		A data;

		abstract Pointer real();

		abstract A newArray(int size);

		void allocate(int size) {
			data = newArray(size);
		}

		int index(int i) {
			return real().position() + i;
		}

		/** The array, grown to hold index i. */
		A upTo(int i) {
			int length = data == null ? 0 : java.lang.reflect.Array.getLength(data);
			if (i >= length) {
				A grown = newArray(i + 1);
				if (data != null) {
					System.arraycopy(data, 0, grown, 0, length);
				}
				data = grown;
			}
			return data;
		}

		boolean has(int i) {
			return data != null && i < java.lang.reflect.Array.getLength(data);
		}
	}

	@Implements(BytePointer.class)
	public static class ShadowBytePointer extends Memory<byte[]> {
		@RealObject BytePointer real;

		Pointer real() { return real; }
		byte[] newArray(int size) { return new byte[size]; }

		@Implementation protected void allocateArray(int size) { allocate(size); }
		@Implementation protected byte get(int i) { i = index(i); return has(i) ? data[i] : 0; }
		@Implementation protected BytePointer put(int i, byte b) { i = index(i); upTo(i)[i] = b; return real; }
		@Implementation protected BytePointer get(byte[] a, int offset, int length) {
			for (int k = 0; k < length; k++) a[offset + k] = get(k);
			return real;
		}
		@Implementation protected BytePointer put(byte[] a, int offset, int length) {
			for (int k = 0; k < length; k++) put(k, a[offset + k]);
			return real;
		}
	}

	@Implements(IntPointer.class)
	public static class ShadowIntPointer extends Memory<int[]> {
		@RealObject IntPointer real;

		Pointer real() { return real; }
		int[] newArray(int size) { return new int[size]; }

		@Implementation protected void allocateArray(int size) { allocate(size); }
		@Implementation protected int get(int i) { i = index(i); return has(i) ? data[i] : 0; }
		@Implementation protected IntPointer put(int i, int v) { i = index(i); upTo(i)[i] = v; return real; }
		@Implementation protected IntPointer get(int[] a, int offset, int length) {
			for (int k = 0; k < length; k++) a[offset + k] = get(k);
			return real;
		}
		@Implementation protected IntPointer put(int[] a, int offset, int length) {
			for (int k = 0; k < length; k++) put(k, a[offset + k]);
			return real;
		}
		/**
		 * The characters up to the first 0, read without moving the position (JavaCPP 0.7 leaves it at the end; the
		 * engine binding's fork does not: its callers read one result string twice, e.g. to log it, then to use it).
		 */
		@Implementation protected String getString() {
			StringBuilder text = new StringBuilder();
			for (int k = 0; get(k) != 0; k++) text.appendCodePoint(get(k));
			return text.toString();
		}
	}

	@Implements(ShortPointer.class)
	public static class ShadowShortPointer extends Memory<short[]> {
		@RealObject ShortPointer real;

		Pointer real() { return real; }
		short[] newArray(int size) { return new short[size]; }

		@Implementation protected void allocateArray(int size) { allocate(size); }
		@Implementation protected short get(int i) { i = index(i); return has(i) ? data[i] : 0; }
		@Implementation protected ShortPointer put(int i, short v) { i = index(i); upTo(i)[i] = v; return real; }
	}

	@Implements(FloatPointer.class)
	public static class ShadowFloatPointer extends Memory<float[]> {
		@RealObject FloatPointer real;

		Pointer real() { return real; }
		float[] newArray(int size) { return new float[size]; }

		@Implementation protected void allocateArray(int size) { allocate(size); }
		@Implementation protected float get(int i) { i = index(i); return has(i) ? data[i] : 0; }
		@Implementation protected FloatPointer put(int i, float v) { i = index(i); upTo(i)[i] = v; return real; }
	}
}
