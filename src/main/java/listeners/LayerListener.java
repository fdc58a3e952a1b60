package listeners;

/**
 * Told by ParkingLotManager when a parking-lot answer has been parsed.
 */
public interface LayerListener {
    /** The basic lot request (type 0) was answered. */
    void onParkingLotsUpdated();

    /** The detailed lot request (type 15) was answered. */
    void onParkingLotDetailsUpdated();
}
