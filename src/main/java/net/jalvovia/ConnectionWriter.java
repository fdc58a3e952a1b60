package net.jalvovia;

import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpException;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.http.HttpMessage;

import java.io.IOException;

public interface ConnectionWriter<T extends HttpMessage> {
	/**
	 * Callers must handle both IOException and HttpException from every write.
	 */
	void write(T msg) throws IOException, HttpException;
}
