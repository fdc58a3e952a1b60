package listeners;

/**
 * Told by BillingClientManager when a billing retry or the purchase sync has finished.
 */
public interface BillingListener {
    void onRetryFinished();

    void onSyncFinished();
}
