package com.dorritec.polnav.mobile.billingstub;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Play Store's billing service (not available here): a BillingClient that connects, lists every
 * product asked for (at one plain made-up price, NT$100; a subscription yearly), owns no purchase and ends every
 * purchase flow unpaid (USER_CANCELED). Only a test's own addPurchase call makes it report a purchase. Handed to
 * BillingClientManager through setClientFactory.
 * The library gives a service no public reader of the products asked for, nor a public ProductDetails constructor:
 * the ids are read with QueryProductDetailsParams' own accessors of billing 8.0.0 (zza: the products, Product.zza:
 * the id, zzb: the type), the details made from their JSON through the package-private constructor.
 */
public class UnpaidBillingClient extends BillingClient {

    private final PurchasesUpdatedListener listener;
    private final List<Purchase> owned = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    /** The purchase flows launched (one entry a flow); each has ended unpaid. */
    public int launchedFlows;

    public UnpaidBillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the service will report this purchase as owned. */
    public void addPurchase(Purchase purchase) {
        owned.add(purchase);
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("stand-in").build();
    }

    @Override public int getConnectionState() { return ready ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED; }
    @Override public boolean isReady() { return ready; }

    @Override public void startConnection(BillingClientStateListener l) {
        ready = true;
        main.post(() -> l.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    @Override public void endConnection() { ready = false; }

    @Override public void queryProductDetailsAsync(QueryProductDetailsParams p, ProductDetailsResponseListener l) {
        List<ProductDetails> listed = new ArrayList<>();
        for (Object asked : (List<?>) p.zza()) {
            QueryProductDetailsParams.Product product = (QueryProductDetailsParams.Product) asked;
            listed.add(details(product.zza(), product.zzb()));
        }
        main.post(() -> l.onProductDetailsResponse(result(BillingResponseCode.OK),
                QueryProductDetailsResult.create(listed, Collections.emptyList())));
    }

    private static ProductDetails details(String id, String type) {
        String price = "\"priceCurrencyCode\":\"TWD\",\"formattedPrice\":\"NT$100\",\"priceAmountMicros\":100000000";
        String offer = ProductType.SUBS.equals(type)
                ? "\"subscriptionOfferDetails\":[{\"basePlanId\":\"yearly\",\"offerIdToken\":\"offer-" + id + "\",\"offerTags\":[],"
                        + "\"pricingPhases\":[{\"billingPeriod\":\"P1Y\",\"recurrenceMode\":1,\"billingCycleCount\":0," + price + "}]}]"
                : "\"oneTimePurchaseOfferDetails\":{\"offerIdToken\":\"offer-" + id + "\"," + price + "}";
        try {
            java.lang.reflect.Constructor<ProductDetails> make = ProductDetails.class.getDeclaredConstructor(String.class);
            make.setAccessible(true);
            return make.newInstance("{\"productId\":\"" + id + "\",\"type\":\"" + type + "\",\"title\":\"" + id
                    + "\",\"name\":\"" + id + "\",\"description\":\"\"," + offer + "}");
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override public void queryPurchasesAsync(QueryPurchasesParams p, PurchasesResponseListener l) {
        List<Purchase> list = new ArrayList<>(owned);
        main.post(() -> l.onQueryPurchasesResponse(result(BillingResponseCode.OK), list));
    }

    @Override public BillingResult launchBillingFlow(Activity a, BillingFlowParams p) {
        launchedFlows++;
        main.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    @Override public void acknowledgePurchase(AcknowledgePurchaseParams p, AcknowledgePurchaseResponseListener l) {
        main.post(() -> l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)));
    }

    @Override public void consumeAsync(ConsumeParams p, ConsumeResponseListener l) {
        main.post(() -> l.onConsumeResponse(result(BillingResponseCode.ITEM_NOT_OWNED), p.getPurchaseToken()));
    }

    @Override public BillingResult isFeatureSupported(String f) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
    @Override public BillingResult showAlternativeBillingOnlyInformationDialog(Activity a, AlternativeBillingOnlyInformationDialogListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
    @Override public BillingResult showExternalOfferInformationDialog(Activity a, ExternalOfferInformationDialogListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
    @Override public BillingResult showInAppMessages(Activity a, InAppMessageParams p, InAppMessageResponseListener l) { return result(BillingResponseCode.FEATURE_NOT_SUPPORTED); }
    @Override public void createAlternativeBillingOnlyReportingDetailsAsync(AlternativeBillingOnlyReportingDetailsListener l) { }
    @Override public void createExternalOfferReportingDetailsAsync(ExternalOfferReportingDetailsListener l) { }
    @Override public void getBillingConfigAsync(GetBillingConfigParams p, BillingConfigResponseListener l) { }
    @Override public void isAlternativeBillingOnlyAvailableAsync(AlternativeBillingOnlyAvailabilityListener l) { }
    @Override public void isExternalOfferAvailableAsync(ExternalOfferAvailabilityListener l) { }
}
