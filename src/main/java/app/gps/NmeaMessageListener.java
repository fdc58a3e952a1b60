/*
 * Receives raw NMEA sentences and, once an RMC sentence with status A shows that NMEA works,
 * copies each sentence into the shared GpsSetup.nmeaBuffer. It also keeps the native layer's NMEA
 * flag in step.
 */
package app.gps;

import android.location.OnNmeaMessageListener;
import android.os.Build;

import androidx.annotation.RequiresApi;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.GpsSetup;

import java.nio.ByteBuffer;

@RequiresApi(api = Build.VERSION_CODES.N)
public class NmeaMessageListener implements OnNmeaMessageListener
{
	// Sentence type searched for after the talker id.
	private static final String RMC_PREFIX = "RMC,";
	private GpsSetup gpsState = null;

	public NmeaMessageListener()
	{
		this.gpsState = MobileApplication.gpsSetup;
	}
	
	/**
	 * Hex-encodes the bytes in the platform default charset, replaces CR LF NUL (0D0A00) with CR
	 * LF, and decodes the bytes back, so a NUL after a line ending is dropped.
	 */
	private static  String normalizeNmea(String message)
	{
		byte[] content = message.getBytes();
		StringBuilder sb = new StringBuilder();
		for (byte b : content) {
			sb.append(String.format("%02X", b & 0xff));
		}
		String str = sb.toString().replace(" ", "").replace("0D0A00", "0D0A");
		final String dh = "0123456789ABCDEF";
		byte[] data = new byte[str.length()/2];
		char[] hexc = str.toCharArray();
		for (int i = 0; i < data.length; i++) {
			data[i] = (byte) (dh.indexOf(hexc[2*i]) << 4);
			data[i] = (byte) (data[i] | dh.indexOf(hexc[2*i+1]));
		}
		return new String(data);
	}
	
	@Override 
	public void onNmeaMessage(String message, long timestamp)
	{
		if (this.gpsState.assistedMode)
			return;

		if (!this.gpsState.isNmeaSupported()) {
			this.gpsState.gpsInterface.NativeGPSNmeaSupport(false); // Make sure off in case turned on.
			return;
		}

		this.gpsState.gpsInterface.NativeGPSNmeaSupport(this.gpsState.nmeaSupported); // Just in case previously disabled.

		if(message.isEmpty())
			return;

		// Normalise line endings of the message.
		message = normalizeNmea(message);

		// NMEA is taken as supported once an RMC sentence with a valid fix arrives.
		if (!this.gpsState.nmeaSupported && message.length() > 7 && message.startsWith(RMC_PREFIX, 3))
		{
			// $GPRMC,191410,A
			int p = message.indexOf(',', 7);

			if (p > 0)
			{
				// Example "$GPRMC,191410,A": index 7 starts the time field, its closing comma is
				// at 13, and character 14 is the status A.
				char ch = message.charAt(p + 1);

				if (ch == 'A')
				{
					this.gpsState.nmeaSupported = true;
					this.gpsState.gpsInterface.NativeGPSNmeaSupport(true);
				}
			}
		}

		if (this.gpsState.nmeaSupported)
		{
			ByteBuffer bb = GpsSetup.nmeaBuffer;

			// Locks the shared static buffer so this write is serialised with any other code that
			// synchronizes on it.
			synchronized (bb)
			{
				// A sentence is written whole or not at all: it is dropped when the remaining
				// space is not strictly larger than its length.
				if (bb.remaining() > message.length()) {
					bb.put(message.getBytes());
				}
			}
		}
	}
}
