/*
 * Manages the device's location sources and feeds them to the native GPS interface. The
 * constructor reads the position mode from config and builds a Play services client and a
 * high-accuracy fused location request. startGps must then be called: it creates the native
 * GPSInterface and attaches its NMEA buffer. It starts native GPS, connects the client, registers
 * platform listeners and finally applies the position mode. When the client connects, onConnected
 * subscribes a fused-location callback, and removeGpsListeners unregisters everything again. The
 * latest fix, the sentence counters and the per-satellite arrays are public fields that this class
 * resets but does not fill.
 */
package com.dorritec.polnav.mobile.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.googlecode.javacpp.BytePointer;
import com.dorritec.polnav.mobile.jni.Polnav6;
import com.dorritec.polnav.mobile.manager.ConfigManager;
import com.dorritec.polnav.mobile.manager.GPSManager;
import com.dorritec.polnav.mobile.quickdialog.Config;
import com.dorritec.polnav.mobile.util.AppLogger;

import app.gps.GnssStatusCallback;
import app.gps.FallbackLocationListener;
import app.gps.GpsSatelliteListener;
import app.gps.LocationCallbackHandler;
import app.gps.NmeaMessageListener;

import java.nio.ByteBuffer;
import java.util.List;

public class GpsSetup implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener
{
    private PolnavAndroidApplication settings = null;
    private final Context context;
    public final LocationManager locationManager;
    private final GPSManager gpsManager = GPSManager.getInstance();
    private final GoogleApiClient apiClient;
    private final LocationRequest locationRequest;
    /**
     * Used as the minimum time between GPS-provider updates and as the fastest fused interval; the
     * normal fused interval is 1000 ms.
     */
    private static final int LOCATION_INTERVAL_MS = 500;
    private static final int ONE_DAY_MS =  86400000;
    /**
     * Sets the length of each per-satellite array below.
     */
    public static final int MAX_SATELLITES = 256;
    private static final int NMEA_BUFFER_SIZE = 10240;
    /**
     * A static 10240-byte heap buffer shared by all instances; each startGps call clears it.
     */
    public static final ByteBuffer nmeaBuffer = ByteBuffer.allocate(NMEA_BUFFER_SIZE);
    /**
     * Null until startGps sets it to the NMEA buffer of the native interface it has just created.
     */
    public static BytePointer nmeaPointer = null;

    private Location lastLocation;
    public long timestamp = 0;
    public double latitude = 0.0;
    public double longitude = 0.0;
    public double altitude = 0.0;
    public float speed = 0.0f;
    public float bearing = 0.0f;
    public float accuracy = 0.0f;
    public int fixSentences = 0;
    public int rmcSentences = 0;
    public int gsvSentences = 0;
    public int gsaSentences = 0;
    public int vtgSentences = 0;
    public int ggaSentences = 0;

    public final int[] satellitePrns = new int[MAX_SATELLITES];
    public final float[] satelliteSnr = new float[MAX_SATELLITES];
    public final float[] satelliteElevation = new float[MAX_SATELLITES];
    public final float[] satelliteAzimuth = new float[MAX_SATELLITES];
    public final boolean[] satelliteUsed = new boolean[MAX_SATELLITES];
    public int satelliteCount;
    public int gnssCount = 0;

    private FallbackLocationListener gpsListener = null;
	private LocationCallbackHandler networkListener = null;
    private NmeaMessageListener nmeaListener = null;
    private GpsSatelliteListener gpsStatusListener = null;
    private GnssStatusCallback gnssStatusListener = null;

    private int playServicesStatus = ConnectionResult.SUCCESS;
    public boolean nmeaSupported = false;
    public Polnav6.GPSInterface gpsInterface = null;

    /**
     * Manufacturers that isNmeaSupported accepts, compared case-insensitively with
     * Build.MANUFACTURER.
     */
    private final String[] nmeaVendors = new String[] { "HTC", "SONY", "SAMSUNG", "GOOGLE", "LG", "HMD Global" };
    /**
     * Each entry has the form vendor#model-substring. A device of that vendor whose Build.MODEL
     * contains the substring is refused NMEA support.
     */
    private final String[] nmeaExcludedModels = new String[] { "HTC#HTC_D820u", "HTC#HTC D820u", "SONY#D6708", "HTC#HTC_A9u" };
    private List<String> providers = null;

    public boolean hasFix = false;
    public boolean active = false;
    public long positionModeStart = 0;
    public long positionModeElapsed = 0;
    // Time of the last location update, and the UTC date/time of the last fix (GPS info page).
    public long lastUpdateTime = 0;
    public int fixYear, fixMonth, fixDay, fixHour, fixMinute, fixSecond;
    public boolean positionModeChanged = false;

    public boolean assistedMode = false;
    public boolean gpsOnlyMode = false;
    public boolean fixOverride = false;

    /**
     * Values stored in the location_provider config. setPositionMode2 treats any other value like
     * MODE_OFF.
     */
    public final int MODE_OFF = 0;
    public final int MODE_GPS_ONLY = 1;
    public final int MODE_ASSISTED = 2;
    private int positionMode = MODE_OFF;
	
    /**
     * Becomes true once saveGpsTime has stored a value; from then on saveGpsTime returns at once.
     */
    private boolean gpsTimeSet = false;

    public GpsSetup(Context context) {

        // @formatter:off
        AppLogger.debug2("InitialLog", "GPSSetup");
        this.context = context;
        MobileApplication app = (MobileApplication) context.getApplicationContext();
        settings = app.getSettings();
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // getProviders(false) lists providers whether or not they are enabled; without a
        // LocationManager the list stays null, and addGpsListeners then skips the GPS-provider
        // listener.
        if (locationManager != null)
            providers = locationManager.getProviders(false);

        // Checked once, here; startupGps connects the client only if this result was SUCCESS.
        playServicesStatus = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);
        apiClient =  new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(LOCATION_INTERVAL_MS);
        // On API 23 and lower the stored mode is overwritten with MODE_ASSISTED. setPositionMode2
        // forces the same mode on those versions, so the value read here does not survive
        // startGps.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			positionMode = settings.getConfigInt(settings.findConfig("location_provider"), MODE_ASSISTED);
            settings.setConfigValue("location_provider", String.valueOf(MODE_ASSISTED));
        }else{
            positionMode = settings.getConfigInt(settings.findConfig("location_provider"), MODE_OFF);
        }
        // @formatter:on
    }

    /**
     * Order: native init, Play services connect, platform listeners, then native start with 1.
     * gpsInterface must already exist, which startGps ensures.
     */
    private void startupGps()
    {
        // @formatter:off
        AppLogger.debug2("InitialLog", "GPSSetup::initProcedure_StartupGPS");
        gpsInterface.NativeGPSinit();
        if (playServicesStatus == ConnectionResult.SUCCESS) {
            AppLogger.debug2("InitialLog", "GPSSetup::initProcedure_StartupGPS isGooglePlayServiceAvailable SUCCESS");
            apiClient.connect();
        }
        addGpsListeners();
        gpsInterface.NativeGPSstart(1);
        // @formatter:on
    }

    /**
     * Each listener is created only while its field is null, so repeated calls never register
     * twice. Without fine-location permission nothing is added. With fine permission but without
     * coarse permission, only the status and NMEA listeners are added.
     */
    public void addGpsListeners()
    {
        // @formatter:off
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // API 24 and later use GnssStatus callbacks; earlier versions use the older GpsStatus
        // listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            if (gnssStatusListener == null)
            {
                AppLogger.debug2("InitialLog", "GPSSetup::addGPSListeners new gnssStatusCallback");
                gnssStatusListener = new GnssStatusCallback();
                locationManager.registerGnssStatusCallback(gnssStatusListener);
            }
        }else{
            if (gpsStatusListener == null)
            {
                AppLogger.debug2("InitialLog", "GPSSetup::addGPSListeners new gpsStatusListener");
                gpsStatusListener = new GpsSatelliteListener();
                locationManager.addGpsStatusListener(gpsStatusListener);
            }
        }
        // The NMEA listener is added only on API 24 and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (nmeaListener == null)
            {
                AppLogger.debug2("GpsNmeaLog", "GPSSetup::addGPSListeners new nmeaMessageListener()");
                nmeaListener = new NmeaMessageListener();
                locationManager.addNmeaListener(nmeaListener);
            }
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return;

        // Requests GPS-provider updates every 500 ms with no minimum distance, and only when the
        // provider is in the list read at construction.
        if (gpsListener == null && providers != null && providers.contains(LocationManager.GPS_PROVIDER))
        {
            AppLogger.debug2("InitialLog", "GPSSetup::addGPSListeners new GPSLocationListener");
            gpsListener = new FallbackLocationListener();
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0, gpsListener);
        }

        // @formatter:on
    }

    /**
     * Clears the sentence counters, position, speed, altitude, satellite counts and fix flag.
     * Bearing, accuracy, timestamp, the satellite arrays and lastLocation keep their values.
     */
    public void resetCounters() {

        // @formatter:off
        fixSentences = 0;
        rmcSentences = 0;
        gsvSentences = 0;
        gsaSentences = 0;
        vtgSentences = 0;
        ggaSentences = 0;
        longitude = 0.0;
        latitude = 0.0;
        speed = 0.0f;
        altitude = 0.0;
        satelliteCount = 0;
        gnssCount = 0;
        hasFix = false;
        // @formatter:on
    }

    public Location getLastLocation() {

        // @formatter:off
        return lastLocation;
        // @formatter:on
    }

    /**
     * fixOverride always reports a signal; otherwise any nonzero native signal state counts as
     * available.
     */
    public boolean isGpsSignalAvailable() {

        // @formatter:off
        if (fixOverride)
            return true;
        return settings.getNaviEngine().GetGPSSignalState() != 0;
        // @formatter:on
    }

    /**
     * Returns true in GPS-only mode. Otherwise it returns true only for a listed vendor whose
     * model is not excluded. Example: MANUFACTURER "Sony" with MODEL "D6708" matches SONY, then
     * the SONY#D6708 entry excludes it, so the result is false.
     */
    public boolean isNmeaSupported()
    {
        // @formatter:off
        /*
         * GPS only mode is always "NMEA" supported.
         */
        if (gpsOnlyMode)
            return true;

        String vendor = Build.MANUFACTURER;
        String model = Build.MODEL;

        for (String vnd : nmeaVendors)
        {
            if (vendor.equalsIgnoreCase(vnd))
            {
                AppLogger.debug2("InitialLog", "GPSSetup: Vendor is qualified for providing nmea. " + vendor);
                for (String model_check : nmeaExcludedModels)
                {
                    /*
                     * Check whether model is excludable.
                     */
                    String[] tokens = model_check.split("#");
                    // The vendor must match as well, so an exclusion for one vendor never affects
                    // another vendor's models.
                    if (vendor.equalsIgnoreCase(tokens[0]) && model.contains(tokens[1]))
                    {
                        AppLogger.debug2("InitialLog", "GPSSetup: Model is not qualified for providing nmea. " + model);
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
        // @formatter:on
    }

    /**
     * Unregisters each listener that is set, disconnects the Play services client, and nulls the
     * fields so that addGpsListeners and onConnected can register fresh ones. Native GPS is not
     * stopped here.
     */
    public void removeGpsListeners() {

        // @formatter:off
        AppLogger.debug2("InitialLog", "GPSSetup::removeGPSListeners");

        if (gpsListener != null)
        {
            locationManager.removeUpdates(gpsListener);
            gpsListener = null;
        }
        if (networkListener != null)
        {
            // Fused updates are removed through the fused provider client, not through the
            // GoogleApiClient.
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(networkListener);
            networkListener = null;
        }
        if(apiClient.isConnected()){
            apiClient.disconnect();
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
            if (gnssStatusListener != null) {
                locationManager.unregisterGnssStatusCallback(gnssStatusListener);
                gnssStatusListener = null;
            }
        }else{
            if (gpsStatusListener != null) {
                locationManager.removeGpsStatusListener(gpsStatusListener);
                gpsStatusListener = null;
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            if (nmeaListener != null) {
                locationManager.removeNmeaListener(nmeaListener);
                nmeaListener = null;
            }
        }
        // @formatter:on
    }

    /**
     * Stores the mode (forced to MODE_ASSISTED on API 23 and lower), clears the mode timing
     * fields, and sets the three mode flags. Only MODE_GPS_ONLY turns on native NMEA support.
     * Needs gpsInterface, so it must run after startGps has created it.
     */
    public void setPositionMode2(int mode)
    {
        // @formatter:off
        positionMode = mode;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            positionMode = MODE_ASSISTED;
        }

        // The log shows the requested mode, not the one forced on older versions.
        Log.d("GPSSetup", String.format("setPositionMode(%d)", mode));
        positionModeStart = 0;
        positionModeElapsed = 0;
        positionModeChanged = false;
        switch (positionMode) {
            case MODE_GPS_ONLY:
                assistedMode = false;
                gpsOnlyMode = true;
                nmeaSupported = true;
                gpsInterface.NativeGPSNmeaSupport(true);
                break;
            case MODE_ASSISTED:
                assistedMode = true;
                gpsOnlyMode = false;
                nmeaSupported = false;
                gpsInterface.NativeGPSNmeaSupport(false);
                break;
            case MODE_OFF:
            default:
                assistedMode = false;
                gpsOnlyMode = false;
                nmeaSupported = false;
                gpsInterface.NativeGPSNmeaSupport(false);
                break;
        }
        // @formatter:on
    }

    /**
     * Creates a new native interface on each call. The NMEA pointer is taken from that interface
     * and the shared buffer is cleared before native GPS starts. The position mode is applied
     * last, because setPositionMode2 calls into gpsInterface.
     */
    public void startGps() {

        // @formatter:off
        AppLogger.debug2("InitialLog", "GPSSetup::startGps");

        gpsInterface = new Polnav6.GPSInterface();
        nmeaPointer = gpsInterface.GetNmeaBuffer();
        nmeaBuffer.clear();

        settings.set_gps_manager(null, gpsManager);
        startupGps();
        setPositionMode2(positionMode);
        // @formatter:on
    }

    /**
     * Only the first value is stored: the gps_time config takes the value, its dirty state becomes
     * 3, and the Configuration group is refreshed. If no gps_time entry exists, gpsTimeSet stays
     * false and later calls try again.
     */
    public void saveGpsTime(long gpsTime)
    {
        // @formatter:off
        if (gpsTimeSet)
            return;

        Config configGpsTime = settings.findConfig("gps_time");
        if (configGpsTime != null)
        {
            configGpsTime.setValue(String.valueOf(gpsTime));
            configGpsTime.setDirtyState(3);
            ConfigManager.getInstance().getConfigs("Configuration").refresh();

            gpsTimeSet = true;
            return;
        }
        // @formatter:on
    }

    public void setLastLocation(Location location) {

        // @formatter:off
        lastLocation = location;
        // @formatter:on
    }

    @Override
    public void onConnectionSuspended(int cause)
    {
        // @formatter:off
        AppLogger.debug2("InitialLog", "GPSSetup::onConnectionSuspended");
        // Fused updates are removed through the fused provider client, which does not need this
        // connection. The listener is dropped so onConnected creates a new one.
        if (networkListener != null)
        {
            LocationServices.getFusedLocationProviderClient(context).removeLocationUpdates(networkListener);
            networkListener = null;
        }
        // @formatter:on
    }

    /**
     * Failure is only logged; nothing retries the connection, so no fused updates are requested.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult result)
    {
        // @formatter:off
        AppLogger.debug2("InitialLog", "GPSSetup::onConnectionFailed");
        // @formatter:on
    }

    /**
     * Requires either fine or coarse location permission; with neither, it returns without
     * subscribing. An existing callback object is reused, and a new one is made only when removal
     * has cleared the field.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        // @formatter:off
        AppLogger.debug2("InitialLog", "GPSSetup::onConnected");
        if (ContextCompat.checkSelfPermission(((MobileApplication) MobileApplication.getInstance()).getAppContext(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(((MobileApplication) MobileApplication.getInstance()).getAppContext(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
        {
            return;
        }

		if (networkListener == null)
        {
            AppLogger.debug2("InitialLog", "GPSSetup::Register Network Location Listener to GooglePlay.");
            networkListener = new LocationCallbackHandler();
        }

        LocationServices.getFusedLocationProviderClient(context)
                .requestLocationUpdates(locationRequest, networkListener, null);
        // @formatter:on
    }
}
