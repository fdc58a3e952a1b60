/*
 * Tracks which location provider, "gps" or "network", positions are taken from, and copies each
 * accepted fix into the shared GpsSetup taken from MobileApplication. Provider callbacks (enable,
 * disable, status) update availability flags and then run refreshProviderState, which only moves
 * the state upward from none to network to gps. onLocationChanged drops positions from any
 * provider other than the current one, except gps, which it switches to. Accepted positions fill
 * gpsState's fix fields and, unless gps-only mode or the Android Auto UI lock applies, are pushed
 * to the native layer. The lastUpdateTime it stamps is what LocationCallbackHandler compares
 * against.
 */
package app.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

import com.dorritec.polnav.mobile.androidAuto.AndroidAutoManager;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.app.GpsSetup;
import com.dorritec.polnav.mobile.util.AppLogger;

import java.util.Calendar;
import java.util.Date;

public class FallbackLocationListener implements LocationListener
{
    private static final String TAG = "PolnavGPS";
    /**
     * The three states are ordered by preference, and the transitions in this class only ever go
     * to a higher value.
     */
    private static final int STATE_NONE = 0;
    private static final int STATE_NETWORK = 1;
    private static final int STATE_GPS = 2;

    /**
     * Empty until the first switch; onLocationChanged treats empty as "no provider chosen yet" and
     * accepts whatever provider the first location names.
     */
    private String currentProvider = "";
    private int state = STATE_NONE;
    private boolean networkEnabled = false;
    private boolean gpsEnabled = false;
    private boolean networkAvailable = false;
    private boolean gpsAvailable = false;

    private GpsSetup gpsState = null;

    public FallbackLocationListener()
    {
        this.gpsState = MobileApplication.gpsSetup;
    }

    /**
     * Example: with gps unavailable and network available, NONE goes to NETWORK, and a later gps
     * AVAILABLE moves it to GPS. Once in GPS nothing here changes the state, even if gps later
     * reports OUT_OF_SERVICE.
     */
    private synchronized void refreshProviderState()
    {
        switch (state)
        {
            case STATE_NONE:
                if (gpsAvailable)
                    switchToState(STATE_GPS);
                else if (networkAvailable)
                    switchToState(STATE_NETWORK);
                break;

            case STATE_NETWORK:
                if (gpsAvailable)
                    switchToState(STATE_GPS);
                break;

            case STATE_GPS:
                break;
        }

        AppLogger.log(TAG, "CurrentLocState " + currentProvider + " " + state);
    }

    private synchronized void switchToState(int newState)
    {
        switch (newState)
        {
            case STATE_NETWORK:
                state = STATE_NETWORK;
                currentProvider = "network";
                break;

            case STATE_GPS:
                state = STATE_GPS;
                currentProvider = "gps";
                break;

            default:
                AppLogger.log(TAG, "SwitchToState(): Unknown state.");
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location)
    {
        // Stored and timestamped before the null check, so a null location still refreshes
        // lastUpdateTime and therefore still counts as recent for LocationCallbackHandler.
        this.gpsState.setLastLocation(location);
        this.gpsState.lastUpdateTime = System.currentTimeMillis();

        if (location == null)
            return;

        if (currentProvider.length() == 0)
        {
            // First location: marks its provider available, which runs refreshProviderState and
            // sets currentProvider when that provider is gps or network.
            onStatusChanged(location.getProvider(), LocationProvider.AVAILABLE, null);
        }
        else if (!currentProvider.equals(location.getProvider()))
        {
            // A gps location while on network switches the listener to gps; locations from any
            // other non-current provider are dropped before the fix fields are touched.
            if (location.getProvider().equals("gps"))
                onStatusChanged("gps", LocationProvider.AVAILABLE, null);
            else
                return; // Ignore other providers.
        }

        this.gpsState.timestamp = location.getTime(); // Milli-seconds since 1970.
        this.gpsState.saveGpsTime(this.gpsState.timestamp);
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

        this.gpsState.latitude = location.getLatitude();
        this.gpsState.longitude = location.getLongitude();
        this.gpsState.altitude = location.getAltitude();
        // Example: 10 m/s becomes 19.43844 knots.
        this.gpsState.speed = (float) (location.getSpeed() * 1.943844);		// m/s to Knots
        this.gpsState.accuracy = location.getAccuracy();
        this.gpsState.bearing = location.getBearing();
        // LocationCallbackHandler reads this flag to decide whether its own fused positions are
        // suppressed.
        this.gpsState.hasFix = true;

        // In gps-only mode the fix fields are still updated, but nothing is sent to the native
        // layer.
        if (this.gpsState.gpsOnlyMode)
            return;

        if(AndroidAutoManager.getInstance().isUiLocked())
            return;

        this.gpsState.gpsInterface.NativeGPSposition(0.0, this.gpsState.latitude, this.gpsState.longitude,
                this.gpsState.altitude, this.gpsState.speed, this.gpsState.accuracy, this.gpsState.bearing);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
        AppLogger.log(TAG, "onProviderDisabled(): " + provider);

        if (provider.equals("gps"))
            gpsEnabled = false;
        else if (provider.equals("network"))
            networkEnabled = false;

        // Disabling is reported as OUT_OF_SERVICE so the availability flag drops; the state
        // machine itself does not move down.
        onStatusChanged(provider, LocationProvider.OUT_OF_SERVICE, null);
    }

    @Override
    public void onProviderEnabled(String provider) {
        AppLogger.log(TAG, "onProviderEnabled(): " + provider);

        if (provider.equals("gps"))
            gpsEnabled = true;
        else if (provider.equals("network"))
            networkEnabled = true;

        onStatusChanged(provider, LocationProvider.AVAILABLE, null);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Statuses other than AVAILABLE and OUT_OF_SERVICE, such as TEMPORARILY_UNAVAILABLE, leave
        // both flags unchanged but still rerun the state refresh.
        AppLogger.log(TAG, "onStatusChanged(): " + provider + ", " + status);

        if (status == LocationProvider.AVAILABLE)
        {
            if (provider.equals("gps"))
                gpsAvailable = true;
            else if (provider.equals("network"))
                networkAvailable = true;
        }
        else if (status == LocationProvider.OUT_OF_SERVICE)
        {
            if (provider.equals("gps"))
                gpsAvailable = false;
            else if (provider.equals("network"))
                networkAvailable = false;
        }

        refreshProviderState();
    }
}
