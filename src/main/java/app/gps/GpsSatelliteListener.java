/*
 * Turns satellite status events into a packed int array for the native layer and into
 * per-satellite arrays in the shared GpsSetup. It also switches native NMEA support on or off when
 * the GPS engine starts or stops.
 */
package app.gps;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;

import androidx.core.content.ContextCompat;

import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.util.AppLogger;

@SuppressLint("MissingPermission")
@SuppressWarnings("deprecation")
public class GpsSatelliteListener implements GpsStatus.Listener
{
	/**
	 * Holds five ints per satellite (PRN, azimuth, elevation, SNR, in-use flag) for at most 256
	 * satellites: 5 × 256 = 1280.
	 */
	private final int[] satelliteData = new int[1280];
	private GpsSetup gpsState = null;

	public GpsSatelliteListener()
	{
		this.gpsState = MobileApplication.gpsSetup;
	}

	@Override
	public void onGpsStatusChanged(int event)
	{
		if (event == GpsStatus.GPS_EVENT_FIRST_FIX)
		{
			AppLogger.log("PolnavGPS", "onGpsStatusChanged()...event=GPS_EVENT_FIRST_FIX");
		}
		else if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
		{
			// Without fine-location permission or a LocationManager the event is ignored, and the
			// previous satellite data stays in place.
			if (ContextCompat.checkSelfPermission(MobileApplication.getInstance().getAppContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
				return;

			if (this.gpsState.locationManager == null)
				return;

			GpsStatus gpsStatus = this.gpsState.locationManager.getGpsStatus(null);

			int satCount = 0;
			int gnssCount = 0;
			int j = 0;

			for (GpsSatellite sat : gpsStatus.getSatellites())
			{
				int inUse = 0;

				if (sat.usedInFix())
				{
					inUse = 1;
					gnssCount++;
				}

				this.satelliteData[j] = sat.getPrn();
				this.satelliteData[j + 1] = (int) sat.getAzimuth();
				this.satelliteData[j + 2] = (int) sat.getElevation();
				// The cast truncates, so an SNR of 23.7 is sent as 23; negative values are clamped
				// to 0 below.
				this.satelliteData[j + 3] = (int) sat.getSnr();

				if (this.satelliteData[j + 3] < 0) {
					this.satelliteData[j + 3] = 0;
				}

				this.satelliteData[j + 4] = inUse;
				j += 5;

				// Set up satellite Information.
				this.gpsState.satelliteUsed[satCount] = sat.usedInFix();
				this.gpsState.satelliteAzimuth[satCount] = sat.getAzimuth();
				this.gpsState.satelliteElevation[satCount] = sat.getElevation();
				this.gpsState.satellitePrns[satCount] = sat.getPrn();
				this.gpsState.satelliteSnr[satCount] = sat.getSnr();
				// Written inside the loop, so when no satellites are listed the previous gnssCount
				// remains.
				this.gpsState.gnssCount = gnssCount;

				// The cap of 256 keeps j + 4 at most 1279, the last index of satelliteData.
				if (++satCount >= 256)
					break; // Safety check to prevent buffer overflow.
			}

			this.gpsState.gpsInterface.NativeSatInfo(satCount, gnssCount, this.satelliteData);

			this.gpsState.satelliteCount = satCount; // Number of satellites reported.
		}
		else if (event == GpsStatus.GPS_EVENT_STARTED)
		{
			AppLogger.log("PolnavGPS", "onGpsStatusChanged()...event=GPS_EVENT_STARTED");

			// NMEA is re-enabled on start only if an earlier RMC sentence already marked it
			// supported.
			if (this.gpsState.nmeaSupported)
				this.gpsState.gpsInterface.NativeGPSNmeaSupport(true);
		}
		else if (event == GpsStatus.GPS_EVENT_STOPPED)
		{
			AppLogger.log("PolnavGPS", "onGpsStatusChanged()...event=GPS_EVENT_STOPPED");
			this.gpsState.gpsInterface.NativeGPSNmeaSupport(false);
			this.gpsState.resetCounters();
			// A count of zero tells the native side there are no satellites; the array contents
			// are not cleared.
			this.gpsState.gpsInterface.NativeSatInfo(0, 0, this.satelliteData);
		}
	}
}
