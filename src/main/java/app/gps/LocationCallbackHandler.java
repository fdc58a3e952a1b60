/*
 * Receives fused-location results and decides, for each location, whether to feed it to the native
 * layer in place of the platform listener's fixes. Once FallbackLocationListener has set hasFix,
 * positions here are dropped unless assisted mode is on and that listener has been silent for over
 * 3 s. A position that is pushed sets fixOverride.
 */
package app.gps;

import android.location.Location;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.GpsSetup;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class LocationCallbackHandler extends LocationCallback
{
    private GpsSetup gpsState = null;


    public LocationCallbackHandler()
    {
        this.gpsState = MobileApplication.gpsSetup;
    }

    private void updateLocation(Location location)
    {
        // Runs before any gating, so the last location is recorded even when the position is not
        // forwarded.
        gpsState.setLastLocation(location);

        // Only let this position through when the listener's updates are more than 3 s old.
        if (!gpsState.gpsOnlyMode)
        {
            if (gpsState.assistedMode)
            {
                gpsState.positionModeElapsed = System.currentTimeMillis();

                // Example: with lastUpdateTime at 10,000 ms and now at 13,500 ms, the difference
                // of 3,500 exceeds 3,000, so positionModeChanged is true; at 12,000 ms the
                // difference is 2,000 and it is false.
                if ((gpsState.positionModeElapsed - gpsState.lastUpdateTime) > 3000)
                {
                    gpsState.positionModeChanged = true;
                }
                else
                    gpsState.positionModeChanged = false;
            }

            if (gpsState.hasFix)
            {
                // Cleared on every gated call that has a fix, and set again only if this position
                // is pushed below.
                gpsState.fixOverride = false;

                if (gpsState.assistedMode && gpsState.positionModeChanged)
                {
                    // Drop through.
                }
                else
                {
                    return;
                }
            }
        }

        // In gps-only mode the gating above is skipped, so positions still fill the fix fields
        // here, but the return below stops them before the native call.
        if (location != null)
        {
            // Save the last GPS fix time.
            gpsState.timestamp = location.getTime(); // Milli-seconds since 1970.
            gpsState.saveGpsTime(gpsState.timestamp);

            final Calendar c = Calendar.getInstance();
            Date d = new Date(); d.setTime(location.getTime());
            c.setTime(d);
            c.set(Calendar.ZONE_OFFSET, 16); // Override the zone offset (16 ms).

            gpsState.fixYear = c.get(Calendar.YEAR);
            gpsState.fixMonth = c.get(Calendar.MONTH) + 1;
            gpsState.fixDay = c.get(Calendar.DAY_OF_MONTH);
            gpsState.fixHour = c.get(Calendar.HOUR_OF_DAY);
            gpsState.fixMinute = c.get(Calendar.MINUTE);
            gpsState.fixSecond = c.get(Calendar.SECOND);

            gpsState.latitude = location.getLatitude();
            gpsState.longitude = location.getLongitude();
            gpsState.altitude = location.getAltitude();
            gpsState.speed = (float) (location.getSpeed() * 1.943844);		// m/s to Knots
            gpsState.accuracy = location.getAccuracy();
            gpsState.bearing = location.getBearing();

            if (gpsState.gpsOnlyMode)
                return;

            if(AndroidAutoManager.getInstance().isUiLocked())
                return;

            gpsState.fixOverride = true;
            gpsState.gpsInterface.NativeGPSposition(0.0, gpsState.latitude, gpsState.longitude,
                    gpsState.altitude, gpsState.speed,	gpsState.accuracy, gpsState.bearing);
        }
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if(locationResult == null)
            return;

        List<Location> locations = locationResult.getLocations();
        // Each location in the batch is handled in order, so several may be pushed in one
        // callback.
        for (Location location : locations)
        {
            updateLocation(location);
        }
    }
}
