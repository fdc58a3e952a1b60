/*
 * Checks the Polnav6 Java bindings without their native library: the application object still
 * starts and answers with refusals and empty strings. CDownload fetches a URL from an in-process
 * HTTP server into a file. The test thread polls getDownloadState, so download runs on another
 * thread and has to reach DOWNLOAD_STATE_DONE whether or not the URL serves a body.
 */
package com.dorritec.polnav.mobile.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.googlecode.javacpp.WCharPointer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Polnav6Test {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void engineRunsWithoutItsLibraryAndRefusesTheLicence() {
		Polnav6.PolnavApplication app = new Polnav6.PolnavApplication(800, 480, "/data/polnav");
		app.init(800, 480);

		assertFalse(app.getConfigManager().IsLicenseValid());
		assertEquals("", app.getDbFinder().GetStreetName(app.getNaviEngine().GetCurrentStreetId()).getString());
		// A 64-character buffer, which the failed call leaves empty.
		WCharPointer roadName = new WCharPointer(64);
		assertFalse(app.getNaviEngine().GetCurrentRoadName(roadName));
		assertEquals("", roadName.getString());
	}

	@Test
	public void downloadFetchesTheUrlIntoTheFile() throws Exception {
		byte[] body = new byte[100_000];
		// Bytes cycle through 0..255 via the narrowing cast, so a shifted or truncated copy would
		// not match.
		for (int i = 0; i < body.length; i++) body[i] = (byte) i;
		// Port 0 lets the system pick a free port, which is read back below to build the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/map.zip", exchange -> {
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			// The maps folder does not exist yet, so the download has to create it.
			File file = new File(folder.getRoot(), "maps/map.zip");
			String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/map.zip";
			Polnav6.CDownload download = new Polnav6.CDownload(url, file.getPath(), "");
			download.start();
			// Polls at most 500 × 10 ms, about 5 s.
			for (int i = 0; i < 500 && download.getDownloadState() != Polnav6.CDownload.DOWNLOAD_STATE_DONE; i++) {
				Thread.sleep(10);
			}

			assertEquals(Polnav6.CDownload.DOWNLOAD_STATE_DONE, download.getDownloadState());
			assertEquals(body.length, download.getDownloadSize(), 0);
			assertEquals(download.getFileSize(), download.getDownloadSize(), 0);
			assertTrue(download.isMd5Correct());
			assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(file.toPath())));

			// No context serves none.zip, so the server answers 404; the download still ends in
			// the done state, with nothing counted.
			Polnav6.CDownload missing = new Polnav6.CDownload(url.replace("map.zip", "none.zip"), file.getPath() + ".2", "");
			missing.start();
			for (int i = 0; i < 500 && missing.getDownloadState() != Polnav6.CDownload.DOWNLOAD_STATE_DONE; i++) {
				Thread.sleep(10);
			}
			assertEquals(Polnav6.CDownload.DOWNLOAD_STATE_DONE, missing.getDownloadState());
			assertFalse(missing.getDownloadSize() > 0);
		} finally {
			server.stop(0);
		}
	}
}
