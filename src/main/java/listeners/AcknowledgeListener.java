package listeners;

/**
 * Told by BillingClientManager when a purchase has been acknowledged.
 */
public interface AcknowledgeListener {
    void onAcknowledged();
}
