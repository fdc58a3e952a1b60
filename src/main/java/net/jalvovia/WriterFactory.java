/*
 * Creates a ConnectionWriter for messages of type T over a SessionOutputBuffer.
 */
package net.jalvovia;

import org.apache.http.HttpMessage;

public interface WriterFactory<T extends HttpMessage> {
	ConnectionWriter<T> create(SessionOutputBuffer buffer);
}
