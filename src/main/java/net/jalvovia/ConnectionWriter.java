/*
 * Writes one HTTP message of type T, failing with IOException or HttpException.
 */
package net.jalvovia;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;

import java.io.IOException;

public interface ConnectionWriter<T extends HttpMessage> {
	void write(T msg) throws IOException, HttpException;
}
