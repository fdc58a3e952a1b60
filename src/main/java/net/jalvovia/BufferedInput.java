/*
 * Declares an input source with read, available and length, each returning an int.
 */
package net.jalvovia;

public interface BufferedInput {
	int read();

	int available();

	int length();
}
