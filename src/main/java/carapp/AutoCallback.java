package carapp;

/**
 * A phone screen told by AndroidAutoManager when the car route is reset.
 */
public interface AutoCallback {
    void onRouteReset();

    void refresh();
}
