/*
 * Produces one HTTP message of type T per call, failing with IOException or HttpException.
 */
package net.jalvovia;

import org.apache.http.HttpException;
import org.apache.http.HttpMessage;

import java.io.IOException;

public interface ConnectionProducer<T extends HttpMessage> {
	T produce() throws IOException, HttpException;
}
