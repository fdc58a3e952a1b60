package carapp;

/**
 * Holds the AutoCallbacks.
 */
public interface CarAppController {
    void addListener(AutoCallback listener);

    void notifyListeners();
}
