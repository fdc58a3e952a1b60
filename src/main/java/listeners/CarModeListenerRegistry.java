/*
 * A registry contract: notifyCarModeListeners is meant to reach each listener that has been added.
 */
package listeners;

/**
 * Holds the CarModeListeners.
 */
public interface CarModeListenerRegistry {
    void addCarModeListener(CarModeListener listener);

    void removeCarModeListener(CarModeListener listener);

    void notifyCarModeListeners();
}
