package listener;

/**
 * Told by ServerApiManager how the API version check turned out.
 */
public interface ApiListener {
    /** The answer was read; its traffic areas, if any, can be taken. */
    void onTrafficAreasReady();

    /** The answer could not be read, so the areas must be asked for again. */
    void onTrafficAreasInvalidated();
}
