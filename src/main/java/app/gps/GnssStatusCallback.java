/*
 * Turns each GnssStatus report into two views of the same satellites. One is a flat int array of
 * five values per satellite, passed to the native side through NativeSatInfo. The other is the
 * per-satellite arrays and counts of the GpsSetup that MobileApplication holds at construction.
 * Starting turns native NMEA support on only when GpsSetup reports NMEA support. Stopping turns it
 * off, resets the counters and reports zero satellites to the native side.
 */
package app.gps;

import android.location.GnssStatus;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.util.AppLogger;

/**
 * The GnssStatus counterpart of GpsSatelliteListener, used from Android N on: packs up to 256
 * satellites times 5 ints (PRN, azimuth, elevation, SNR, used flag) for the native side and fills
 * the GpsSetup satellite arrays.
 */
public class GnssStatusCallback extends GnssStatus.Callback
{
	/**
	 * 1280 is 256 satellites times 5 ints, and the loop stops at 256 satellites, so j stays in
	 * range: satellite index 255 writes slots 1275 to 1279.
	 */
	private final int[] satelliteData = new int[1280];
	private GpsSetup gpsState = null;

	public GnssStatusCallback()
	{
		// The shared state is read once here, so MobileApplication.gpsSetup must already be
		// assigned; every callback except onFirstFix dereferences it.
		this.gpsState = MobileApplication.gpsSetup;
	}

	@Override
	public void onFirstFix(int ttffMillis)
	{
		AppLogger.debug2("PolnavGPS", "onFirstFix()...ttff=" + ttffMillis);
	}

	@Override
	public void onSatelliteStatusChanged(GnssStatus status)
	{
		int satCount = 0;
		int gnssCount = 0;
		int j = 0;

		for (int i = 0; i < status.getSatelliteCount() && satCount < 256; i++)
		{
			boolean used = status.usedInFix(i);
			if (used)
				gnssCount++;

			this.satelliteData[j] = status.getSvid(i);
			this.satelliteData[j + 1] = (int) status.getAzimuthDegrees(i);
			this.satelliteData[j + 2] = (int) status.getElevationDegrees(i);
			// Only the native copy is clamped and truncated, so 23.7 dB-Hz becomes 23 and a
			// negative value becomes 0; GpsSetup keeps the raw float.
			this.satelliteData[j + 3] = Math.max(0, (int) status.getCn0DbHz(i));
			this.satelliteData[j + 4] = used ? 1 : 0;
			j += 5;

			this.gpsState.satelliteUsed[satCount] = used;
			this.gpsState.satelliteAzimuth[satCount] = status.getAzimuthDegrees(i);
			this.gpsState.satelliteElevation[satCount] = status.getElevationDegrees(i);
			this.gpsState.satellitePrns[satCount] = status.getSvid(i);
			this.gpsState.satelliteSnr[satCount] = status.getCn0DbHz(i);
			satCount++;
		}

		// gnssCount counts only satellites used in the fix, so 12 reported satellites with 7 used
		// give satCount 12 and gnssCount 7.
		this.gpsState.gnssCount = gnssCount;
		this.gpsState.gpsInterface.NativeSatInfo(satCount, gnssCount, this.satelliteData);
		this.gpsState.satelliteCount = satCount;
	}

	@Override
	public void onStarted()
	{
		AppLogger.debug2("PolnavGPS", "onStarted()");

		if (this.gpsState.nmeaSupported)
			this.gpsState.gpsInterface.NativeGPSNmeaSupport(true);
	}

	@Override
	public void onStopped()
	{
		AppLogger.debug2("PolnavGPS", "onStopped()");
		this.gpsState.gpsInterface.NativeGPSNmeaSupport(false);
		this.gpsState.resetCounters();
		this.gpsState.gpsInterface.NativeSatInfo(0, 0, this.satelliteData);
	}
}
