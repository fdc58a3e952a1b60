package listeners;

/**
 * Told by ShareLocationManager how a place shared from a map link turned out.
 */
public interface MapGestureListener {
    void onShareCancelled();

    void onSharePlaceReceived(String longitude, String latitude, String text);

    void onShareError();

    default void onPlaceShareStarted() {
    }
}
