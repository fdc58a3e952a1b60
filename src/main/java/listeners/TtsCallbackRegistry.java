package listeners;

/**
 * Holds the TtsCallbacks told about volume changes.
 */
public interface TtsCallbackRegistry {
    void addCallback(TtsCallback callback);

    void removeCallback(TtsCallback callback);

    void notifyVolumeChanged();
}
