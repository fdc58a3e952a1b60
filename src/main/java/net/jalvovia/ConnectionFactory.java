package net.jalvovia;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpMessage;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.config.MessageConstraints;

public interface ConnectionFactory<T extends HttpMessage> {
	/**
	 * Builds a producer bound to one input buffer and its constraints.
	 */
	ConnectionProducer<T> create(SessionInputBuffer route, MessageConstraints config);
}
