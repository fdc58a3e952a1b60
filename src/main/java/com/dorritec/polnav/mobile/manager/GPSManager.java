/*
 * Copies the NMEA bytes collected in GpsSetup.nmeaBuffer into GpsSetup.nmeaPointer as a
 * NUL-terminated block and empties the source buffer for new input.
 */
package com.dorritec.polnav.mobile.manager;

import com.dorritec.polnav.mobile.app.GpsSetup;

public class GPSManager {

	private static GPSManager uniqueInstance = null;

	public int GetNmeaBuffer() {

		int len = 0;

		// Locking on nmeaBuffer keeps a writer that locks the same object from appending during
		// the copy.
		synchronized (GpsSetup.nmeaBuffer) {

			// flip sets the limit to the bytes written so far: after 12 bytes are written, len is
			// 12, those 12 bytes are copied and a NUL goes to index 12.
			GpsSetup.nmeaBuffer.flip();
			len = GpsSetup.nmeaBuffer.limit();
			byte[] target = GpsSetup.nmeaBuffer.array();

			GpsSetup.nmeaPointer.put(target, 0, len);
			// The absolute put writes the terminator at index len, so nmeaPointer must hold at
			// least len + 1 bytes; the relative put before it writes from nmeaPointer's current
			// position.
			GpsSetup.nmeaPointer.put(len, (byte) '\0');

			// clear buffer
			GpsSetup.nmeaBuffer.clear();
		}

		// Returns 0 when nothing was buffered, in which case only the NUL at index 0 is written.
		return len;
	}

	public static GPSManager getInstance() {
		if (uniqueInstance == null) {
			uniqueInstance = new GPSManager();
		}
		return uniqueInstance;
	}

	private GPSManager() {
		super();
	}

}
