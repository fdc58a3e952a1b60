/*
 * Add and remove manage the set; notifyNeedsUpdate and notifyRefresh are separate broadcasts.
 */
package listener;

/**
 * Holds the ApiListeners.
 */
public interface ApiListenerRegistry {
    void addListener(ApiListener listener);

    void removeListener(ApiListener listener);

    void notifyNeedsUpdate();

    void notifyRefresh();
}
