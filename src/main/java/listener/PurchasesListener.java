package listener;

import listeners.BillingListener;

/**
 * Holds the BillingListeners waiting for a billing retry or the purchase sync.
 */
public interface PurchasesListener {
    void addRetryListener(BillingListener listener);

    void removeRetryListener(BillingListener listener);

    void notifyRetryListeners();

    void notifyFinishedRetry();
}
