/*
 * Reads whole text assets or raw resources as UTF-8 strings and copies byte streams. copyReader
 * and copyStream do the buffered copying, readAll collects a Reader into a String, and the read
 * methods close what they open.
 */
package com.dorritec.polnav.mobile.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;

public class StreamUtils {
	private StreamUtils() {
	}

	/**
	 * Copies until read returns -1 and does not close or flush either stream. With 10000 bytes it
	 * writes 4096, 4096, then 1808.
	 */
	public static void copyStream(InputStream input, OutputStream output) throws IOException {
		byte[] buffer = new byte[BYTE_BUFFER_SIZE];
		for (int bytesRead = input.read(buffer);
				bytesRead != -1;
				bytesRead = input.read(buffer)) {
			output.write(buffer, 0, bytesRead);
		}
	}

	/**
	 * Copies chars in 2048-char chunks until read returns -1; the caller closes both ends.
	 */
	private static void copyReader(Reader reader, Writer writer) throws IOException {
		char[] buffer = new char[CHAR_BUFFER_SIZE];
		for (int charsRead = reader.read(buffer);
				charsRead != -1;
				charsRead = reader.read(buffer)) {
			writer.write(buffer, 0, charsRead);
		}
	}

	/**
	 * The finally block closes the reader, and with it the asset stream, even when reading throws.
	 */
	public static String readAsset(Context context, String assetName) throws IOException {
		AssetManager assetManager = context.getAssets();
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(assetManager.open(assetName), UTF8_CHARSET));
		try {
			return readAll(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Closing the outer reader also closes the buffered and raw resource streams.
	 */
	public static String readRawResource(Context context, int resId) throws IOException {
		Resources resources = context.getResources();
		InputStream inputStream = new BufferedInputStream(resources.openRawResource(resId));
		Reader reader = new InputStreamReader(inputStream, UTF8_CHARSET);
		try {
			return readAll(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Empty input gives an empty string.
	 */
	private static String readAll(Reader reader) throws IOException {
		StringWriter writer = new StringWriter();
		copyReader(reader, writer);
		return writer.toString();
	}

	private static final int CHAR_BUFFER_SIZE = 2048;
	private static final int BYTE_BUFFER_SIZE = 4096;
	private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
}
