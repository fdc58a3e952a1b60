package listeners;

/**
 * Holds the LayerListeners told about parking-lot answers.
 */
public interface ParkingNotifier {
    void addListener(LayerListener listener);

    void removeListener(LayerListener listener);

    void notifyListeners();
}
