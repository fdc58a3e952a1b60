package app.gps;

import android.location.GpsStatus;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.GpsSetup;

import java.nio.ByteBuffer;

@SuppressWarnings("deprecation")
public class LegacyNmeaListener implements GpsStatus.NmeaListener
{
    // Sentence type searched for after the talker id.
    private static final String RMC_PREFIX = "RMC,";
    private GpsSetup gpsState = null;

    public LegacyNmeaListener()
    {
        this.gpsState = MobileApplication.gpsSetup;
    }

    /**
     * Drops a NUL byte that follows "\r\n". The bytes are hex-encoded and decoded back, using the
     * platform default charset both ways.
     */
    private static String normalizeNmea(String message)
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
    public void onNmeaReceived(long timestamp, String message)
    {
        // In assisted mode NMEA is ignored completely, and the native support flag is left
        // untouched.
        if (this.gpsState.assistedMode)
            return;

        if (!this.gpsState.isNmeaSupported()) {
            this.gpsState.gpsInterface.NativeGPSNmeaSupport(false); // Make sure off in case turned on.
            return;
        }

        // Just in case previously disabled.
        this.gpsState.gpsInterface.NativeGPSNmeaSupport(this.gpsState.nmeaSupported);

        if(message.isEmpty())
            return;

        // Normalise line endings of the message.
        message = normalizeNmea(message);

        // NMEA is taken as supported once an RMC sentence with a valid fix arrives.
        if (!this.gpsState.nmeaSupported && message.length() > 7 && message.startsWith(RMC_PREFIX, 3))
        {
            // $GPRMC,191410,A
            int p = message.indexOf(',', 7);

            // The RMC test skips "$" and the two-character talker id. For example, in
            // "$GPRMC,191410,A" the comma after the time is at index 13, so the status 'A' is at
            // index 14.
            if (p > 0)
            {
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

            // The buffer is static and shared by both NMEA listeners; any reader must lock the
            // same object.
            synchronized (bb)
            {
                // A message is appended whole only when strictly more space remains than its
                // length. Otherwise it is dropped, never truncated.
                if (bb.remaining() > message.length()) {
                    bb.put(message.getBytes());
                }
            }
        }
    }
}
