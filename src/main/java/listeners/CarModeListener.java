package listeners;

/**
 * Told when the phone enters or leaves car mode.
 */
public interface CarModeListener {
    void onCarModeChanged();
}
