/*
 * Copies one stream into another in 1024-byte chunks until end of stream, stopping silently on any
 * exception; neither stream is closed.
 */
package com.dorritec.polnav.mobile.util.image;

import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
	public static void copy(InputStream is, OutputStream os) {
		try {
			byte[] buffer = new byte[1024];
			int read;
			while ((read = is.read(buffer, 0, 1024)) != -1)
				os.write(buffer, 0, read);
		} catch (Exception ex) {
		}
	}
}
