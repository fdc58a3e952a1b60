/*
 * Builds a ConnectionProducer of HTTP messages that reads from an Apache SessionInputBuffer under
 * the given MessageConstraints.
 */
package net.jalvovia;

import org.apache.http.HttpMessage;
import org.apache.http.config.MessageConstraints;
import org.apache.http.io.SessionInputBuffer;

public interface ConnectionFactory<T extends HttpMessage> {
	ConnectionProducer<T> create(SessionInputBuffer route, MessageConstraints config);
}
