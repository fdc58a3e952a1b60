/*
 * Runs one car app session: it builds the first car screen from the launching intent, uses the
 * session lifecycle to register with AndroidAutoManager, bind NavigationService and start or stop
 * the SurfaceRenderer, and turns "geo:" navigate intents into a ThirdPartyRequest or a search.
 * onCreateScreen must run before settings, configuration changes or location updates are used,
 * since it creates settingsAction and surfaceRenderer, which those paths read. GPS fixes flow from
 * locationListener through formatLocation into the renderer's location text. The lifecycle
 * observer is attached in the constructor, so it receives every lifecycle event of the session.
 */
package com.dorritec.polnav.mobile.androidAuto;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.ScreenManager;
import androidx.car.app.Session;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarColor;
import androidx.car.app.model.CarIcon;
import androidx.core.graphics.drawable.IconCompat;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.DefaultLifecycleObserver;

import com.dorritec.polnav.mobile.R;
import com.dorritec.polnav.mobile.androidAuto.nav.NavigationService;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.manager.ThirdPartyRequest;
import com.dorritec.polnav.mobile.util.ResourceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

class NavigationSession extends Session
{

  static final String TAG = "NavigationSession";
  static final String SAMPLES_TAG = "samples";
  static final String NAVIGATION_TAG = "navigation";

  /**
   * Created in onCreateScreen and null before it, which is why the lifecycle callbacks check it.
   */
  @Nullable SurfaceRenderer surfaceRenderer;
  @Nullable NavigationScreen navigationScreen;
  /**
   * Built in onCreateScreen and handed to every root, search and map screen so each can open
   * SettingsScreen.
   */
  @NonNull
  Action settingsAction;

  /**
   * Set when the bound service connects; cleared on disconnect and in onStop, so it is null
   * whenever the service is not bound.
   */
  @Nullable NavigationService navigationService;
  /**
   * Created in onCreateScreen; it is either returned as the first screen or pushed when data or
   * engine is not ready.
   */
  @Nullable LoadingScreen loadingScreen;

  /**
   * Registered for GPS by startLocationUpdates and removed in onDestroy; each fix replaces the
   * renderer's location text.
   */
  LocationListener locationListener =
      new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
          surfaceRenderer.updateLocationString(formatLocation(location));
        }

        @Override
        @Deprecated
        public void onStatusChanged(String provider, int status, Bundle extras) {
          // do nothing
        }

        @Override
        public void onProviderEnabled(String provider) {
          // do nothing
        }

        @Override
        public void onProviderDisabled(String provider) {
          // do nothing
        }
      };

  /**
   * Connection used by the bindService call in onStart; it hands the car context to the service
   * while bound.
   */
  final ServiceConnection serviceConnection =
      new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
          // The cast holds because this connection is only bound to NavigationService, whose
          // binder is a LocalBinder.
          NavigationService.LocalBinder localBinder = (NavigationService.LocalBinder) binder;
          navigationService = localBinder.getService();
          navigationService.setCarContext(getCarContext());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
          // The service drops the car context before this session drops its reference to the
          // service.
          navigationService.clearCarContext();
          navigationService = null;
        }
      };

  /**
   * Example: a fix at time 1000 with latitude 25.0 and longitude 121.5 gives "time: 1000 lat: 25.0
   * lng: 121.5"; a null location gives "unknown", which startLocationUpdates shows when there is
   * no last known fix.
   */
  static String formatLocation(@Nullable Location location) {
    if (location == null) {
      return "unknown";
    } else {
      return "time: " + location.getTime() + " lat: " + location.getLatitude() + " lng: "
          + location.getLongitude();
    }
  }

  private final LifecycleObserver lifecycleObserver = new DefaultLifecycleObserver() {
    @Override
    public void onDestroy(@NonNull LifecycleOwner lifecycleOwner) {
      Log.i("0229", "NavigationSession - In onDestroy() : terminateCarApp(true)");

      // GPS updates are removed first so no more fixes reach the renderer once the session is
      // gone.
      LocationManager locationManager =
          (LocationManager) getCarContext().getSystemService(Context.LOCATION_SERVICE);
      locationManager.removeUpdates(locationListener);

      // Teardown order: mark disconnected, stop the navigation service via the manager, shut down
      // the bound service if any, then terminate the car app with true; a failure in
      // terminateCarApp2 is caught and printed so onDestroy still completes.
      AndroidAutoManager.getInstance().setConnected(false);
      AndroidAutoManager.getInstance().stopNavigationService();
      if (navigationService != null) {
        navigationService.shutdown();
      }
      try {
        com.dorritec.polnav.mobile.util.AppLogger.write("InitialLog", "AUTO_CRASH: NavigationSession - In onDestroy( terminateCarApp(true) )");
        AndroidAutoManager.getInstance().terminateCarApp2(true);
      } catch (Exception ex) {
        ex.printStackTrace();
      }
    }

    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
      // The manager gets the car context and the connected flag before the application is told
      // that a car session exists.
      AndroidAutoManager.getInstance().setCarContext(getCarContext());
      AndroidAutoManager.getInstance().setConnected(true);
      MobileApplication.getInstance().onCarSessionCreated();
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {

    }

    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
      // BIND_AUTO_CREATE creates the service if needed; each bind here is paired with the unbind
      // in onStop.
      getCarContext()
          .bindService(
              new Intent(getCarContext(), NavigationService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
      getCarContext().unbindService(serviceConnection);
      // Cleared here because onServiceDisconnected is not called when the client unbinds on its
      // own.
      navigationService = null;
      if (surfaceRenderer != null) {
        surfaceRenderer.stop();
      }
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
      if (surfaceRenderer != null){
        surfaceRenderer.resume();
      }
    }
  };

  /**
   * Adding the observer at construction lets it see onCreate and all later lifecycle events of
   * this session.
   */
  NavigationSession() {
    getLifecycle().addObserver(lifecycleObserver);
  }

  /**
   * Target of settingsAction; the settings screen shares this session's renderer.
   */
  private void openSettings() {
    getCarContext().getCarService(ScreenManager.class).push(
        new SettingsScreen(getCarContext(), this.surfaceRenderer));
  }

  /**
   * Click handler of the "Stop" action on the "Not Ready" screen; the application's car callback
   * is cleared even when terminating the car app throws.
   */
  private static void stopCarNavigation() {
    try {
      AndroidAutoManager.getInstance().terminateCarApp2(false);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    MobileApplication.getInstance().setCarCallback(null);
  }

  /**
   * Result callback for pushForResult that discards the result.
   */
  private static void ignore(Object object) {
  }

  /**
   * True when the text is a number other than zero; non-numeric text gives false.
   */
  private static boolean isNonZeroNumber(String text) {
    // Examples: "121.5" and "1e3" give true; "0" and "-0.0" give false because they equal zero;
    // "abc" throws NumberFormatException and gives false.
    try {
      return Float.valueOf(text) != 0.0;
    } catch (NumberFormatException exception) {
      return false;
    }
  }

  /**
   * Acts only on ACTION_NAVIGATE intents whose data URI has the "geo" scheme; other intents return
   * null with no side effects. Coordinates and name go into the shared ThirdPartyRequest, and the
   * return value is non-null only on the no-name path when map info exists and no error is set.
   */
  private @Nullable String parseGeoIntent(@NonNull Intent intent) {
    String destination = null;
    Uri location = intent.getData();
    Log.i("20260910", "parseGeoIntent: action=" + intent.getAction() + " uri = " + location);
    if (CarContext.ACTION_NAVIGATE.equals(intent.getAction())) {
      if (location != null) {
        String locationScheme = location.getScheme();
        if (locationScheme != null && locationScheme.length() > 0) {
          if (locationScheme.equals("geo")) {
            // Validity is reset first so it reflects only the coordinates of this URI.
            ThirdPartyRequest.getInstance().setValid(false);

            Log.d("20260910", "parseGeoIntent location => " + location);
            // splitGeoUri always returns three strings, with empty strings for parts it could not
            // find.
            String[] splitResult = splitGeoUri("" + location);
            if (splitResult.length > 0)
            {
              for(int nCnt = 0; nCnt < splitResult.length; nCnt++) {
                switch(nCnt) {
                  case 0:
                    if(splitResult[nCnt] != null && !splitResult[nCnt].isEmpty()) {
                      // Each non-zero coordinate sets state 0 and sets validity from its own
                      // parsed value, so when both are present the second coordinate decides
                      // validity.
                      if(isNonZeroNumber(splitResult[nCnt])) {
                        ThirdPartyRequest.getInstance().setXCoord(ResourceHelper.getInstance().parseCoordinate(splitResult[nCnt]));
                        ThirdPartyRequest.getInstance().setState(0);
                        ThirdPartyRequest.getInstance().setValid(ResourceHelper.getInstance().parseCoordinate(splitResult[nCnt]) != 0);
                      }
                    }
                    break;
                  case 1:
                    if(splitResult[nCnt] != null && !splitResult[nCnt].isEmpty()) {
                      if(isNonZeroNumber(splitResult[nCnt])) {
                        ThirdPartyRequest.getInstance().setYCoord(ResourceHelper.getInstance().parseCoordinate(splitResult[nCnt]));
                        ThirdPartyRequest.getInstance().setState(0);
                        ThirdPartyRequest.getInstance().setValid(ResourceHelper.getInstance().parseCoordinate(splitResult[nCnt]) != 0);
                      }
                    }
                    break;
                  case 2:
                    // An empty name is stored as null.
                    if(splitResult[nCnt] != null && !splitResult[nCnt].isEmpty())
                      ThirdPartyRequest.getInstance().setQuery(splitResult[nCnt]);
                    else
                      ThirdPartyRequest.getInstance().setQuery(null);
                    break;
                }
              }
              Log.d("20260910", "parseGeoIntent loc = " + splitResult[2] + ", [" + splitResult[0] + ", " + splitResult[1] + "]");
              // With no name, coordinates drive the request: a valid one keeps state 0, otherwise
              // parseQuery is tried; hasMapInfo then picks between the error toast and accepting
              // the request.
              if(splitResult[2].isEmpty()){
                if(ThirdPartyRequest.getInstance().isValid()){
                  ThirdPartyRequest.getInstance().setState(0);
                }
                else{
                  ThirdPartyRequest.getInstance().parseQuery();
                }

                if(ThirdPartyRequest.getInstance().hasMapInfo(MobileApplication.getInstance().getPolnavApp())){
                  // An error shows the toast, clears the error and re-enables the request;
                  // otherwise the request is disabled and the empty name is returned as
                  // destination.
                  if(ThirdPartyRequest.getInstance().isError()){
                    Log.d("20260910", "invalid_navi_request_hint_toast 2");
                    CarToast.makeText(getCarContext(), getCarContext().getResources().getString(R.string.invalid_navi_request_hint_toast), CarToast.LENGTH_LONG).show();
                    ThirdPartyRequest.getInstance().setError(false);
                    ThirdPartyRequest.getInstance().setEnabled(true);
                  }
                  else{
                    ThirdPartyRequest.getInstance().setEnabled(false);
                    destination = splitResult[2];
                  }
                }
                else{
                  Log.d("20260910", "invalid_navi_request_hint_toast 1");
                  CarToast.makeText(getCarContext(), getCarContext().getResources().getString(R.string.invalid_navi_request_hint_toast), CarToast.LENGTH_LONG).show();
                  ThirdPartyRequest.getInstance().setEnabled(true);
                }
              }
              else{
                // With a name, the top screen is replaced by a SearchScreen seeded with the last
                // comma part. Example: "Taipei 101, Xinyi, Taipei" becomes "Taipei
                // 101,Xinyi,Taipei", and the search text is "Taipei".
                ScreenManager sm = getCarContext().getCarService(ScreenManager.class);
                sm.pop();
                String strAddress = splitResult[2].replace(", ", ",");
                String[] arrAddress = strAddress.split(",");
                sm.pushForResult(
                        new SearchScreen(
                                getCarContext(), this.settingsAction, this.surfaceRenderer, arrAddress[arrAddress.length - 1]),
                        NavigationSession::ignore);
                ThirdPartyRequest.getInstance().setError(false);
                ThirdPartyRequest.getInstance().setEnabled(true);
              }
            }
          }
        }
      }
    }
    return destination;
  }
  /**
   * Splits a geo URI into latitude, longitude and decoded name. Example:
   * "geo:25.03,121.56?q=Taipei%20101" gives ["25.03", "121.56", "Taipei 101"]. Each part not found
   * stays "".
   */
  private String[] splitGeoUri(String str)
  {
    String splitResult[] = {"","",""};

    String query = "";
    String url;
    String[] geoSplit;
    String[] latiLongiSplit;
    String[] querySplit;
    String[] tmpSplit;

    url = "" + str;
    // Spaces are removed before any split, so literal spaces never reach the coordinates or the
    // name; encoded spaces come back after decoding.
    url = url.replace(" ", "");
    geoSplit = url.split(":");

    // Exactly one colon is required; "geo:0,0?q=a:b" splits into three parts and every result
    // stays empty.
    if (geoSplit.length == 2)
    {
      // coordinate, name
      tmpSplit = geoSplit[1].split("\\?");

      // Coordinates need exactly two comma parts; the name needs exactly one "=", so "q=a=b"
      // leaves the name empty.
      if (tmpSplit.length < 3)
      {
        // coordinate
        latiLongiSplit = tmpSplit[0].split(",");
        if (latiLongiSplit.length == 2)
        {
          splitResult[0] = latiLongiSplit[0];
          splitResult[1] = latiLongiSplit[1];
        }
        else
        {
          Log.d(TAG, "latiLongiSplit error");
        }

        if (tmpSplit.length == 2)
        {
          // destination name
          querySplit = tmpSplit[1].split("=");

          if (querySplit.length == 2)
          {
            query = querySplit[1];
            splitResult[2] = query;
            try
            {
              // The raw name was stored first, so a decode failure keeps the undecoded text; CR
              // and LF become spaces so the name stays on one line.
              splitResult[2] = URLDecoder.decode(query, "UTF-8");
              splitResult[2] = splitResult[2].replace("\n", " ");
              splitResult[2] = splitResult[2].replace("\r", " ");
            } catch (UnsupportedEncodingException | IllegalArgumentException exception)
            {
            }
          }
          else
          {
            Log.d(TAG, "querySplit error");
          }
        }
      }
      else
      {
        Log.d(TAG, "tmpSplit error");
      }
    }
    else
    {
      Log.d(TAG, "geoSplit error");
    }
    return splitResult;
  }


  @Override
  public void onCarConfigurationChanged(@NonNull Configuration newConfiguration) {
    // Redraws the map for the new day or night mode; it needs surfaceRenderer from onCreateScreen.
    this.surfaceRenderer.applyDayNightMode();
  }

  @Override
  @NonNull
  public Screen onCreateScreen(@NonNull Intent intent) {
    Log.i("20260910", "Navi/gationSession -4 In onCreateScreen() ");

    // settingsAction and surfaceRenderer are built before parseGeoIntent because its search branch
    // passes both to SearchScreen.
    this.settingsAction =
        new Action.Builder()
            .setIcon(new CarIcon.Builder(IconCompat.createWithResource(getCarContext(), R.drawable.ic_settings)).build())
            .setOnClickListener(this::openSettings)
            .build();

    this.surfaceRenderer = new SurfaceRenderer(getCarContext(), getLifecycle());

    String destination = parseGeoIntent(intent);
    if(destination != null) {
      Log.i("20260910", "NavigationSession::onCreateScreen() destination=" + destination);
    }

    this.loadingScreen = new LoadingScreen(getCarContext());

    // Below Android 9 (API 28), a message screen is pushed and the loading screen is returned.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
      String msg = getCarContext().getResources().getString(R.string.auto_only_support_above_android_9);
      getCarContext().getCarService(ScreenManager.class).push(new SimpleMessageScreen(getCarContext(), 1, "", msg, null));
      return this.loadingScreen;
    }
    else if (AndroidAutoManager.getInstance().hasRequiredPermissions(getCarContext())) {
      getCarContext().getCarService(ScreenManager.class).push(
          new RootNavigationMapOnlyScreen(
              getCarContext(), this.settingsAction, this.surfaceRenderer));
      if (!MobileApplication.getInstance().isDataReady() ||
          !MobileApplication.getInstance().isEngineReady()) {
        getCarContext().getCarService(ScreenManager.class).push(this.loadingScreen);
      }
      return new LocationPermissionScreen(getCarContext(), this::startLocationUpdates);

    } else {
      // Without those permissions, a ready app returns the map screen directly; otherwise the map,
      // then a "Not Ready" message with a Stop action, is pushed, and the loading screen is
      // returned.
      if (MobileApplication.getInstance().isDataReady() &&
          MobileApplication.getInstance().isEngineReady()) {

        return new RootNavigationMapOnlyScreen(
            getCarContext(), this.settingsAction,this.surfaceRenderer);

      } else {
        getCarContext().getCarService(ScreenManager.class).push(
            new RootNavigationMapOnlyScreen(
                getCarContext(), this.settingsAction, this.surfaceRenderer));
        Action backAction = new Action.Builder()
            .setTitle("Stop").setBackgroundColor(CarColor.DEFAULT)
            .setOnClickListener(NavigationSession::stopCarNavigation)
            .build();
        getCarContext().getCarService(ScreenManager.class).push(
            new SimpleMessageScreen(getCarContext(), 1, "", "Not Ready", backAction));
        return this.loadingScreen;
      }
    }
  }

  @Override
  public void onNewIntent(@NonNull Intent intent) {
    Log.i("20260910", "NavigationSession -8 onNewIntent() ");

    // A later navigate intent is parsed the same way and has the same effects on ThirdPartyRequest
    // and the screen stack.
    String destination = parseGeoIntent(intent);
    if(destination != null) {
      Log.i("20260910", "NavigationSession::onNewIntent() destination=" + destination);
    }


    ScreenManager sm = getCarContext().getCarService(ScreenManager.class);
  }

  @SuppressLint("MissingPermission")
  void startLocationUpdates() {
    LocationManager locationManager =
        (LocationManager) getCarContext().getSystemService(Context.LOCATION_SERVICE);
    // if last known location exists, send it to the client
    Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    this.surfaceRenderer.updateLocationString(formatLocation(location));

    // now subscribe to location updates
    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
        /* minTimeMs= */ 100,
        /* minDistanceM= */ 1, locationListener);
  }
}
