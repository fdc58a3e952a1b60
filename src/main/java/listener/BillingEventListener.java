/*
 * A registry contract: the listeners added here are the ones that notifyAcknowledgeListeners is
 * meant to reach.
 */
package listener;

import listeners.AcknowledgeListener;

/**
 * Holds the AcknowledgeListeners.
 */
public interface BillingEventListener {
    void addAcknowledgeListener(AcknowledgeListener listener);

    void removeAcknowledgeListener(AcknowledgeListener listener);

    void notifyAcknowledgeListeners();
}
