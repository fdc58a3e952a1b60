/*
 * Output sink that writes single bytes, byte arrays and ranges, ASCII text and CharArrayBuffer
 * lines, can flush, and exposes a Timeout through getMetrics.
 */
package net.jalvovia;

import org.apache.http.util.CharArrayBuffer;

import java.io.IOException;

public interface SessionOutputBuffer {
	void writeLine(CharArrayBuffer buffer) throws IOException;

	void writeAscii(String text) throws IOException;

	void flush() throws IOException;

	void write(int b) throws IOException;

	void write(byte[] bytes) throws IOException;

	void write(byte[] bytes, int offset, int length) throws IOException;

	Timeout getMetrics();
}
