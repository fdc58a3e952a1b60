package listeners;

/**
 * A speech output that follows the guidance volume.
 */
public interface TtsCallback {
    void onVolumeChanged(int volume);

    default void onStreamTypeChanged(int streamType) {
    }
}
