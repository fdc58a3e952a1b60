package listeners;

import android.os.Bundle;

/**
 * A screen that shows the traffic route bar of TrafficManager.
 */
public interface CarCallback {
    /** New route-bar data, as built by TrafficManager. */
    void onRouteBarData(Bundle bundle);

    void onRefresh();

    /** The route bar was switched in the settings. */
    void onIdle();

    default void onSurfaceSet() {
    }
}
