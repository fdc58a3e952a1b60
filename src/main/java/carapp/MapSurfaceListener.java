package carapp;

/**
 * Draws the map on the car surface.
 */
public interface MapSurfaceListener {
    void start();

    void resume();

    void stop();
}
