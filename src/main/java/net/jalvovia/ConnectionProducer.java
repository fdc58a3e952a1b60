package net.jalvovia;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpException;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpMessage;

import java.io.IOException;

public interface ConnectionProducer<T extends HttpMessage> {
	/**
	 * Callers must handle both IOException and HttpException from each produce call.
	 */
	T produce() throws IOException, HttpException;
}
