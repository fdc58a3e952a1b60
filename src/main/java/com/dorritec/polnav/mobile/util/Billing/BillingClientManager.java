/*
 * Wraps the Play Billing Library client as a single shared manager that loads product prices,
 * reads owned purchases and writes the resulting ownership state into the local purchase tables.
 * After startConnection, a successful setup (or a client that is already ready) calls
 * queryProductPrices. That call fires one product-details query per known product and then two
 * purchase queries, INAPP and SUBS, whose answers both land in onQueryPurchasesResponse. Each
 * answer adds to purchasedList and bumps acknowledgeCount; once the second arrives,
 * restoreTransaction2 marks each collected product as owned or not and tells the registered retry
 * listener that the sync finished. launchPurchase runs one user purchase whose outcome arrives in
 * onPurchasesUpdated and goes to the stored PurchaseCallback, while testSyncDb followed by
 * syncPurchasedStateByDb rebuilds the same ownership state from database rows instead of from the
 * store.
 */
package com.dorritec.polnav.mobile.util.Billing;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.QueryProductDetailsResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.dorritec.polnav.mobile.app.MobileApplication;
import com.dorritec.polnav.mobile.dao.ItemEntity;
import com.dorritec.polnav.mobile.dao.PurchaseDao;
import com.dorritec.polnav.mobile.dao.PurchaseDataDao;
import com.dorritec.polnav.mobile.dao.ScheduleEntry;
import com.dorritec.polnav.mobile.manager.DatabaseManager;
import com.dorritec.polnav.mobile.manager.PurchaseInfoManager;
import com.dorritec.polnav.mobile.purchase.PurchaseInfo;
import com.dorritec.polnav.mobile.purchase.PurchaseItem;
import com.dorritec.polnav.mobile.util.AppLogger;
import com.dorritec.polnav.mobile.util.Md5Utils;

import de.greenrobot.dao.AbstractDao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import listeners.AcknowledgeListener;
import listener.BillingEventListener;
import listeners.BillingListener;
import listener.PurchasesListener;

public class BillingClientManager implements PurchasesUpdatedListener, BillingEventListener,
        ProductDetailsResponseListener, BillingClientStateListener, PurchasesResponseListener, PurchasesListener {

    /**
     * Set once by getInstance under the class lock; volatile so the unsynchronized first null
     * check in getInstance sees a fully built instance.
     */
    private static volatile BillingClientManager instance;
    private static final String TAG = "BillingClientManager";
    /**
     * Error code recorded by processPurchases2 when a purchase query hands back a null list, so
     * isBillingClientError reports that case like a store error.
     */
    private static final int purchasesNullCode = 87;
    /**
     * Joined to a product id after MobileApplication.KEY_SEPARATOR and passed to
     * Md5Utils.md5AsInt; the resulting int is stored as the entity's fallback in
     * applyAcknowledgedPurchase and applyDbPurchase.
     */
    public static final String secretSalt = "REPLACE_WITH_SALT";
    private Date purchaseDate;
    /**
     * Set by launchPurchase and set back to null right after its first call, so each purchase flow
     * reports at most once; onPurchasesUpdated checks it for null before use.
     */
    private PurchaseCallback purchaseCallback;

    /**
     * Created by startConnection through clientFactory and never replaced afterwards; methods
     * other than isBillingClientReady2 dereference it without a null check, so startConnection
     * must run first.
     */
    private BillingClient billingClient = null;

    /**
     * Catalogue captured once in the constructor; the apply and restore methods look items up
     * here, while the product id lists are collected from a catalogue fetched again from
     * PurchaseInfoManager.
     */
    private PurchaseInfo purchaseInfo = null;
    /**
     * Both DAOs are taken from DatabaseManager during construction, so the database manager must
     * be usable before the first getInstance call.
     */
    private final PurchaseDao purchaseDao = DatabaseManager.getInstance().getPurchaseDao();
    private final PurchaseDataDao purchaseDataDao = DatabaseManager.getInstance().getPurchaseDataDao();

    /**
     * Store purchases in PURCHASED state; queryPurchasesAsync empties it and each INAPP or SUBS
     * answer appends to it, so it is complete only after both answers.
     */
    private List<Purchase> purchasedList = new ArrayList<>();
    /**
     * Product ids whose database row shows a nonzero availability, rebuilt by testSyncDb; null
     * until then, which containsProduct treats as owning nothing.
     */
    private List<String> dbPurchasedProductIds = null;

    private boolean billingFinishedRetry = false;
    boolean setupFinished = false;
    boolean setupSucceeded = false;
    private Context context = null;
    /**
     * Number of non-null purchase answers processed since the last reset; restoreTransaction2 runs
     * when it reaches exactly 2, one INAPP plus one SUBS answer.
     */
    private int acknowledgeCount = 0;
    /**
     * Response code of the most recent product-details answer; it starts as BILLING_UNAVAILABLE so
     * isSuccessGetProductDetails reports false until an answer arrives.
     */
    private int productDetailsCode = BillingClient.BillingResponseCode.BILLING_UNAVAILABLE;
    private List<ProductDetails.SubscriptionOfferDetails> subscriptionOffers = new ArrayList<>();
    /**
     * Last formatted price computed by updatePrice, shared across products and overwritten by each
     * answer.
     */
    private String price = "";
    private List<AcknowledgeListener> acknowledgeListeners = new ArrayList<>();
    /**
     * Holds at most one listener, because addRetryListener clears the list before adding.
     */
    private List<BillingListener> retryListeners = new ArrayList<>();
    private PurchaseItem currentItem = null;
    /**
     * Set by retryProductDetails after its second attempt; onBillingSetupFinished consumes it to
     * raise billingFinishedRetry and notify retry listeners.
     */
    private boolean startRetry = false;
    /**
     * Error codes newest first: setBillingClientErrorCode inserts at index 0, and
     * clearBillingErrors empties the list at the start of each price query and after each non-null
     * purchase answer.
     */
    private ArrayList<Integer> billingErrorCodes = new ArrayList<>();
    private int billingErrorCode = -99;
    int retryCount = 1;
    private final int maxRetry = 3;
    private int state = 1;
    private boolean syncedDb = false;
    /**
     * Creation dates read from the database by testSyncDb, keyed by product id; getPurchaseDate
     * matches the keys without regard to case.
     */
    private HashMap<String, Date> purchaseDates = new HashMap<>();
    /**
     * Set to false before each refresh; while it is false, restoreTransaction2 notifies and
     * removes the retry listener when it finishes.
     */
    private boolean accountSynced = false;
    private boolean restoreFinished = false;

    /** Makes the BillingClient; the one point where a test may put its own client. */
    public interface ClientFactory {
        BillingClient create(Context context, PurchasesUpdatedListener listener);
    }

    /**
     * The default factory enables pending purchases for one-time products, so purchases can arrive
     * in PENDING state; processPurchases2 keeps only PURCHASED ones.
     */
    static ClientFactory clientFactory = (context, listener) -> {
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder().enableOneTimeProducts().build();
        return BillingClient.newBuilder(context).setListener(listener).enablePendingPurchases(pendingPurchasesParams).build();
    };

    /**
     * Takes effect only if called before the first startConnection, because the client is built
     * only while billingClient is null.
     */
    public static void setClientFactory(ClientFactory factory) {
        clientFactory = factory;
    }

    /**
     * Receives false with a null purchase on failure or cancel, and true with the purchase when
     * onPurchasesUpdated reports OK.
     */
    public interface PurchaseCallback {
        void onPurchaseResult(boolean success, Purchase purchase);
    }

    private BillingClientManager() {
        purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two threads that both saw null from building two managers.
     */
    public static BillingClientManager getInstance() {
        if (instance == null) {
            synchronized (BillingClientManager.class) {
                if (instance == null) {
                    instance = new BillingClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * Starts a user purchase in three asynchronous steps: fetch the product details for the item,
     * launch the store flow from the matching details, then receive the outcome in
     * onPurchasesUpdated. The callback is stored before anything else because both the details
     * answer and onPurchasesUpdated reach it only through the field.
     */
    public void launchPurchase(Activity activity, PurchaseItem item, PurchaseCallback callback) {
        this.purchaseCallback = callback;
        currentItem = item;

        String productId = item.getProductId();
        String skuType = BillingClient.ProductType.INAPP;

        // A null product id fails at once without touching billingClient, and the callback is
        // cleared so a later onPurchasesUpdated cannot call it again.
        if (null == productId) {
            Log.d("InitialLog", "Can't get productId from this purchase item");
            Log.i(TAG, "Can't get productId from this purchase item");
            this.purchaseCallback.onPurchaseResult(false, null);
            this.purchaseCallback = null;
            return;
        }

        // Item type 1 selects a subscription query; any other type is queried as a one-time
        // product.
        if (1 == item.getItemType()) {
            skuType = BillingClient.ProductType.SUBS;
        }

        List<QueryProductDetailsParams.Product> productList = null;
        if (BillingClient.ProductType.SUBS.equals(skuType)) {
            productList = Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(item.getProductId())
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        } else if (BillingClient.ProductType.INAPP.equals(skuType)) {
            productList = Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(item.getProductId())
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        // This anonymous listener, not the class's own onProductDetailsResponse, handles the
        // answer, so productDetailsCode, prices and error codes are left unchanged by a purchase
        // lookup.
        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                new ProductDetailsResponseListener() {
                    public void onProductDetailsResponse(@NonNull BillingResult billingResult,
                                                         @NonNull QueryProductDetailsResult productDetailsResult) {

                        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

                        if (null == billingResult) {
                            Log.d("InitialLog", "onProductDetailsResponse: null BillingResult");
                            Log.i(TAG, "onProductDetailsResponse: null BillingResult");

                            purchaseCallback.onPurchaseResult(false, null);
                            purchaseCallback = null;
                            return;
                        }

                        int responseCode = billingResult.getResponseCode();
                        String debugMessage = billingResult.getDebugMessage();

                        switch (responseCode) {
                            case BillingClient.BillingResponseCode.OK:
                                // An OK answer with no list returns without calling the callback,
                                // so purchaseCallback stays set.
                                if (null == productDetailsList) {
                                    Log.d("InitialLog", "onProductDetailsResponse: null productDetailsList list");
                                    Log.i(TAG, "onProductDetailsResponse: null productDetailsList list");
                                    return;
                                }
                                Log.d("InitialLog", "onProductDetailsResponse: productDetailsList size=> " + productDetailsList.size());
                                Log.i(TAG, "onProductDetailsResponse: productDetailsList size=> " + productDetailsList.size());

                                for (ProductDetails productDetails : productDetailsList) {
                                    // Only details whose id equals the item's id start a flow; if
                                    // none match, nothing is launched and the callback is not
                                    // called.
                                    if (productDetails.getProductId().equals(item.getProductId())) {
                                        Log.d("InitialLog", "***** prepare to LaunchBillingFlow[ " + productDetails.getProductId() + " ] *****");

                                        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = null;
                                        // Subscriptions need an offer token, and the first offer
                                        // returned for the product is used; one-time products
                                        // (type 0) are built without one.
                                        if (1 == item.getItemType()) {

                                            String offerToken = productDetails.getSubscriptionOfferDetails().get(0).getOfferToken();
                                            productDetailsParamsList = Collections.singletonList(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .setOfferToken(offerToken)
                                                            .build());

                                        } else if (item.getItemType() == 0) {

                                            productDetailsParamsList = Collections.singletonList(
                                                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                            .setProductDetails(productDetails)
                                                            .build());
                                        }


                                        BillingFlowParams purchaseParams =
                                                BillingFlowParams.newBuilder()
                                                        .setProductDetailsParamsList(productDetailsParamsList)
                                                        .build();

                                        // The progress indicator shown here is hidden again in
                                        // onPurchasesUpdated.
                                        MobileApplication.getInstance().showPurchaseProgress();
                                        launchBillingFlow(activity, purchaseParams);
                                    }
                                }
                                break;
                            // Service and configuration failures, user cancel and each remaining
                            // code end the purchase with a false result and clear the callback;
                            // the branches differ only in log level.
                            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                            case BillingClient.BillingResponseCode.ERROR:
                                Log.d("InitialLog", "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                                Log.e(TAG, "onSkuDetailsResponse: " + responseCode + " " + debugMessage);
                                purchaseCallback.onPurchaseResult(false, null);
                                purchaseCallback = null;
                                break;
                            case BillingClient.BillingResponseCode.USER_CANCELED:
                                Log.d("InitialLog", "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                                Log.i(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                                purchaseCallback.onPurchaseResult(false, null);
                                purchaseCallback = null;
                                break;
                            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                            default:
                                Log.d("InitialLog", "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                                Log.wtf(TAG, "onProductDetailsResponse: " + responseCode + " " + debugMessage);
                                purchaseCallback.onPurchaseResult(false, null);
                                purchaseCallback = null;
                                break;
                        }
                    }
                });
    }

    /**
     * True while billingErrorCodes holds a code, that is, some query reported a failure since the
     * last clearBillingErrors call.
     */
    public boolean isBillingClientError() {
        Log.d("BillingClientManager", "20260803 isBillingClientError:" + (!billingErrorCodes.isEmpty()));
        return !billingErrorCodes.isEmpty();
    }

    /**
     * Can be called before startConnection: a missing client reads as not ready.
     */
    public boolean isBillingClientReady2() {
        Log.i(TAG, "isBillingClientReady() - 1");
        if (null == billingClient) {
            Log.i(TAG, "isBillingClientReady() - 2");
            AppLogger.debug2("InitialLog", "BillingClientManager null == mBillingClient");
            return false;
        } else {
            Log.i(TAG, "isBillingClientReady() - 3");
            AppLogger.debug2("InitialLog", "BillingClientManager isBillingClientReady(" + billingClient.isReady() + ")");
            Log.i(TAG, "isBillingClientReady() = " + billingClient.isReady());
            return billingClient.isReady();
        }
    }

    /**
     * True after onBillingSetupFinished has consumed a startRetry flag; cleared by startConnection
     * and resetBillingFinishedRetry.
     */
    public boolean isBillingFinishedRetry() {
        return billingFinishedRetry;
    }

    /**
     * Set only by syncPurchasedStateByDb and cleared by resetFinishedSyncDB.
     */
    public boolean isFinishedSyncDB() {
        Log.d("BillingClientManager", "20260803 isFinishedSyncDB = " + syncedDb);
        return syncedDb;
    }

    public boolean isAccountSynced() {
        return accountSynced;
    }

    public boolean isRestoreFinished(){
        return restoreFinished;
    }

    public boolean isStartRetry2(){
        return startRetry;
    }

    /**
     * Reflects only the most recent product-details answer, so one failing product after several
     * successful ones makes this false.
     */
    public boolean isSuccessGetProductDetails() {
        Log.i(TAG, "isSuccessGetSkuDetails(): " + productDetailsCode);
        AppLogger.debug2(TAG, "isSuccessGetProductDetails[ " + productDetailsCode + " ]");
        return BillingClient.BillingResponseCode.OK == productDetailsCode;
    }

    /**
     * The readiness check only logs and the flow is launched either way; the immediate result is
     * logged, while the purchase outcome arrives later through onPurchasesUpdated.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!billingClient.isReady()) {
            Log.d("InitialLog", "launchBillingFlow: BillingClient is not ready");
            Log.i(TAG, "launchBillingFlow: BillingClient is not ready");
        }

        BillingResult billingResult = billingClient.launchBillingFlow(activity, params);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Log.d("InitialLog", "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        Log.i(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
    }

    /**
     * Begins a full refresh. Errors and the acknowledgement counter are reset first, so the two
     * purchase answers that follow are counted from zero and can trigger restoreTransaction2.
     * Prices are queried one product at a time, type 0 items as INAPP first, then type 1 items as
     * SUBS, and items of other types get no price query. Purchases are then queried without
     * waiting for the price answers, so the two kinds of answer may arrive in any order.
     */
    public void queryProductPrices() {
        clearBillingErrors();
        resetAcknowledgeCount();

        List<String> productIds = new ArrayList<>();
        // Local catalogue fetched fresh from PurchaseInfoManager; it shadows the field captured in
        // the constructor.
        PurchaseInfo purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo();

        purchaseInfo.collectNames(productIds);

        String skuType = BillingClient.ProductType.INAPP;

        for (String productId : productIds) {
            if (purchaseInfo.findItem(productId).getItemType() == 0) {
                Log.i(TAG, "Query price INAPP");
                queryProductDetails(skuType, productId);
            }
        }

        skuType = BillingClient.ProductType.SUBS;

        for (String productId : productIds) {
            Log.i(TAG, "Query price SUBS");
            if (1 == purchaseInfo.findItem(productId).getItemType()) {
                queryProductDetails(skuType, productId);
            }
        }
        queryPurchasesAsync();
    }

    /**
     * When the client is not ready the query is skipped with only a log line, so no answer arrives
     * and productDetailsCode keeps its previous value.
     */
    private void queryProductDetails(String skuType, String productId) {
        List<QueryProductDetailsParams.Product> productList = null;
        if (BillingClient.ProductType.SUBS.equals(skuType)) {
            productList = Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.SUBS)
                            .build());
        } else if (BillingClient.ProductType.INAPP.equals(skuType)) {
            productList = Collections.singletonList(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                .setProductList(productList)
                .build();
        if (billingClient.isReady()) {
            billingClient.queryProductDetailsAsync(params, this);
        } else {
            Log.i(TAG, "queryProductDetails ::mBillingClient NOT ready");
            Log.d("InitialLog", "BillingClientManager queryProductDetails ::mBillingClient NOT ready");
        }

    }

    /**
     * Clearing purchasedList before both queries matters because each answer only appends; without
     * it, purchases from an earlier refresh would be counted again.
     */
    private void queryPurchasesAsync() {
        purchasedList.clear();

        Log.i(TAG, "queryPurchasesAsync[ INAPP ]");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                this::onQueryPurchasesResponse);

        Log.i(TAG, "queryPurchasesAsync[ SUBS ]");
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build(),
                this::onQueryPurchasesResponse);
    }

    /**
     * Re-issues the details query for the same product up to twice, each time only while the
     * client is ready. The finally block sets the flags on the second pass only: count 1 gives 1 +
     * 1 = 2, not above 2; count 2 gives 3, so the failure code is recorded and startRetry set
     * once, whatever the outcome. The re-issued queries answer asynchronously into
     * onProductDetailsResponse.
     */
    private void retryProductDetails(ProductDetails details, int responseCode) {
        for (int count = 1; count <= 2; count++) {
            try {
                if (billingClient.isReady()) {
                    Log.i(TAG, "simpleRetryProductDetails - " + count);
                    queryProductDetails(details.getProductType(), details.getProductId());
                }
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e(TAG, e.getMessage());
                }
            } finally {
                if (count + 1 > 2) {
                    setBillingClientErrorCode(responseCode);
                    setStartRetry(true);
                }
            }
        }
    }

    /**
     * For a subscription the loop leaves price at the first pricing phase of the last offer
     * listed: with offers A then B, B's first-phase price wins. A one-time product takes its
     * single offer's formatted price. The result is written onto the catalogue item with the same
     * id.
     */
    private void updatePrice(ProductDetails details) {
        if (BillingClient.ProductType.SUBS.equals(details.getProductType())) {
            subscriptionOffers.clear();
            subscriptionOffers = details.getSubscriptionOfferDetails();
            for (ProductDetails.SubscriptionOfferDetails offerDetails : subscriptionOffers) {
                price = offerDetails.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice();
            }
        } else if (BillingClient.ProductType.INAPP.equals(details.getProductType())) {
            price = details.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }

        PurchaseInfoManager.getInstance().getPurchaseInfo().findItem(details.getProductId())
                .setPrice(price);
    }

    /**
     * Writes an owned store purchase into the database. The item is found by the purchase's first
     * product id, and its entity gets the hashed fallback, the store purchase time as created
     * date, and state 0. Its schedule record, found through findByUniqueMapArea, is then adjusted
     * by item type before being saved with the entity.
     */
    private void applyAcknowledgedPurchase(Purchase purchase) {
        Long purchasetime = purchase.getPurchaseTime();

        // A product id missing from the catalogue ends here without any write.
        PurchaseItem item = purchaseInfo.findItem(purchase.getProducts().get(0));

        if (null == item) {
            return;
        }

        PurchaseInfo purchaseInfoByMapArea = purchaseInfo.findByUniqueMapArea(purchase.getProducts().get(0));

        ItemEntity entity = item.getPurchase();
        String productId = item.getProductId();
        int fallback = Md5Utils.md5AsInt(productId + MobileApplication.KEY_SEPARATOR + secretSalt);
        entity.setFallback(fallback);
        entity.setCreated(new Date(purchasetime));

        entity.setState(0);


        ScheduleEntry record = purchaseInfoByMapArea.getRecord();
        int itemType = item.getType();

        // For types 2, 6 and 15 the checks use the record's original rank. Examples: rank 3, score
        // 2 and a real date give rank 1, score 1; rank 0 with a real date stays 0 and gets score
        // 1; rank 4 with a Date(0) date keeps rank 4 and gets score 0; score 6 forces rank 1 even
        // from rank 4 and keeps score 6.
        switch (itemType) {
            case 2:
            case 6:
            case 15:
                int rank = record.getRank();
                if (0 != rank && 4 != rank) {
                    record.setRank(1);
                }

                boolean isOneWeek = record.getScore() == 6;
                // The branch is chosen when the record date is the epoch instant, Date(0); equals
                // compares milliseconds.
                boolean isDateNull = record.getDate().equals(new Date(0));

                if (isOneWeek) {
                    record.setRank(1);
                } else if (isDateNull) {
                    if (4 != rank) {
                        record.setRank(1);
                    }
                    record.setScore(0);
                } else {
                    record.setScore(1);
                }

                purchaseDataDao.update(record);
                purchaseDao.update(entity);
                break;
            // Type 11 always ends with score 1 and rank 0, while other types outside this switch
            // save only the entity.
            case 11:
                record.setScore(1);
                record.setRank(0);
                purchaseDataDao.update(record);
                purchaseDao.update(entity);
                break;
            default:
                purchaseDao.update(entity);
                break;
        }
    }

    /**
     * Same writes as applyAcknowledgedPurchase, but the product comes from the database list, and
     * the created date comes from getPurchaseDate, which falls back to the current time when no
     * date was stored.
     */
    private void applyDbPurchase(String productId) {
        PurchaseItem item = purchaseInfo.findItem(productId);

        if (null == item) {
            return;
        }

        PurchaseInfo purchaseInfoByMapArea = purchaseInfo.findByUniqueMapArea(productId);

        ItemEntity entity = item.getPurchase();
        entity.setFallback(Md5Utils.md5AsInt(item.getProductId() + MobileApplication.KEY_SEPARATOR + secretSalt));
        entity.setCreated(getPurchaseDate(productId));
        entity.setState(0);

        ScheduleEntry record = purchaseInfoByMapArea.getRecord();
        int type = item.getType();
        switch (type) {
            case 2:
            case 6:
            case 15:
                int rank = record.getRank();
                if (0 != rank
                        && 4 != rank) {
                    record.setRank(1);
                }

                boolean isOneWeek = record.getScore() == 6;
                boolean isDateNull = record.getDate().equals(new Date(0));

                if (isOneWeek) {
                    record.setRank(1);
                } else if (isDateNull) {
                    if (4 != rank) {
                        record.setRank(1);
                    }
                    record.setScore(0);
                } else {
                    record.setScore(1);
                }

                purchaseDataDao.update(record);
                purchaseDao.update(entity);
                break;
            case 11:
                record.setScore(1);
                record.setRank(0);
                purchaseDataDao.update(record);
                purchaseDao.update(entity);
                break;
            default:
                purchaseDao.update(entity);
                break;
        }
    }

    /**
     * Matches on the first product id only and returns null when no purchase matches;
     * restoreTransaction2 checks containsProduct first with the same test.
     */
    private Purchase findPurchase(String productId) {
        for (Purchase purchase : purchasedList) {

            if (purchase.getProducts().get(0).equals(productId)) {
                return purchase;
            }
        }
        return null;
    }

    /**
     * Also stores its answer in the purchaseDate field. Key matching ignores case, unlike
     * containsProduct, so a stored key ABC serves a lookup for abc.
     */
    private Date getPurchaseDate(String productId) {
        purchaseDate = new Date();
        for (Map.Entry<String, Date> pair : purchaseDates.entrySet()) {
            if (productId.equalsIgnoreCase(pair.getKey())) {
                purchaseDate = pair.getValue();
                break;
            }
        }
        return purchaseDate;
    }

    // Feature support is not checked; always reports unsupported.
    private boolean isSupported() {
        return false;
    }

    /**
     * checkDbData picks the database list built by testSyncDb; otherwise the store list from the
     * last purchase queries is used. A null or empty list means not owned, and ids match exactly,
     * for store purchases only against the first product of each.
     */
    private boolean containsProduct(String productId, boolean checkDbData) {
        boolean bIsContainsProduct;

        if (checkDbData) {
            //Check dbPurchasedProductIds
            if (null == dbPurchasedProductIds)
                return false;

            if (dbPurchasedProductIds.size() == 0)
                return false;

            List<String> list = dbPurchasedProductIds;
            bIsContainsProduct = false;
            for (String p : list) {
                if (productId.equals(p)) {
                    bIsContainsProduct = true;
                    break;
                }
            }
        } else {
            if (null == purchasedList)
                return false;

            if (purchasedList.size() == 0)
                return false;

            bIsContainsProduct = false;
            for (Purchase p : purchasedList) {
                if (p.getProducts().get(0).equals(productId)) {
                    bIsContainsProduct = true;
                    break;
                }
            }
        }
        return bIsContainsProduct;
    }

    /**
     * Called once per non-null purchase answer, from logAcknowledgementStatus.
     */
    private void countAcknowledged() {
        ++acknowledgeCount;
    }

    /**
     * queryProductPrices calls this before new purchase answers are counted; calling it between
     * the two answers would keep the count from reaching 2, so restoreTransaction2 would not run
     * for that refresh.
     */
    public void resetAcknowledgeCount() {
        acknowledgeCount = 0;
    }

    /**
     * Also run after each non-null purchase answer, which drops codes recorded before that answer,
     * including product-details failures from the same refresh.
     */
    public void clearBillingErrors() {
        billingErrorCodes.clear();
    }

    public void resetBillingFinishedRetry() {
        billingFinishedRetry = false;
    }

    public void resetFinishedSyncDB() {
        Log.d("BillingClientManager", "20260803 resetIsFinishedSyncDB");
        syncedDb = false;
    }

    /**
     * Handles answers to queryProductDetails and retryProductDetails. Each answer with a result
     * overwrites productDetailsCode before the switch, even when its list is null. OK updates
     * prices; service failures retry or record the code; user cancel, billing or item unavailable,
     * developer error and unknown codes record the code and mark purchase sync finished.
     */
    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @NonNull QueryProductDetailsResult productDetailsResult) {
        List<ProductDetails> productDetailsList = productDetailsResult.getProductDetailsList();

        if (null == billingResult) {
            Log.i(TAG, " onProductDetailsResponse: null BillingResult");
            Log.d("InitialLog", "BillingClientManager onProductDetailsResponse: null BillingResult");
            return;
        }

        productDetailsCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();

        // Returning on a null list before the switch means the branches below always have a list.
        if (null == productDetailsList) {
            Log.i(TAG, "onProductDetailsResponse*: " + productDetailsCode + " " + debugMessage);
            Log.d("InitialLog", "BillingClientManager onProductDetailsResponse*: " + productDetailsCode + " " + debugMessage);
            return;
        }

        switch (productDetailsCode) {
            case BillingClient.BillingResponseCode.OK:
                if (null == productDetailsList) {
                    Log.i(TAG, "onProductDetailsResponse*: " + productDetailsCode + " " + debugMessage);
                    Log.d("InitialLog", "BillingClientManager onProductDetailsResponse*: " + productDetailsCode + " " + debugMessage);
                }

                for (ProductDetails details : productDetailsList) {
                    updatePrice(details);
                    Log.i(TAG, "onProductDetailsResponse: productDetails " + details.getProductId() + ". Finish update price");
                }
                Log.i(TAG, "Finish update price");
                Log.d("InitialLog", "BillingClientManager onProductDetailsResponse: Finish update price");
                break;

            // A non-empty list retries with its first product, while an empty list only records
            // the code.
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Log.d("InitialLog", "BillingClientManager onProductDetailsResponse - SERVICE_UNAVAILABLE" + productDetailsCode + " " + debugMessage);
                Log.e(TAG, "onProductDetailsResponse - SERVICE_UNAVAILABLE" + productDetailsCode + " " + debugMessage);
                if (null != productDetailsList && productDetailsList.size() > 0) {
                    retryProductDetails(productDetailsList.get(0), productDetailsCode);
                } else {
                    Log.d("InitialLog", "BillingClientManager onProductDetailsResponse - SERVICE_UNAVAILABLE" + productDetailsCode + " " + debugMessage + "null == productDetailsListlist");
                    setBillingClientErrorCode(productDetailsCode);
                }
                // falls through to the error handling below
            case BillingClient.BillingResponseCode.ERROR:
                // For ERROR, a non-empty list retries its first product, and an empty list records
                // nothing here.
                Log.d("InitialLog", "BillingClientManager onProductDetailsResponse - ERROR" + productDetailsCode + " " + debugMessage);
                Log.e(TAG, "onProductDetailsResponse - ERROR" + productDetailsCode + " " + debugMessage);
                if (null == productDetailsList) {
                    Log.d("InitialLog", "BillingClientManager onProductDetailsResponse - SERVICE_UNAVAILABLE" + productDetailsCode + " " + debugMessage + "null == productDetailsListlist");
                    setBillingClientErrorCode(productDetailsCode);
                } else if (productDetailsList.size() > 0) {
                    retryProductDetails(productDetailsList.get(0), productDetailsCode);
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.d("InitialLog", "BillingClientManager onProductDetailsResponse - - " + productDetailsCode + " " + debugMessage);
                Log.i(TAG, "onProductDetailsResponse - - " + productDetailsCode + " " + debugMessage);
                setBillingClientErrorCode(productDetailsCode);
                MobileApplication.getInstance().setPurchaseSyncFinished(true);
                break;

            default:
                Log.d("InitialLog", "BillingClientManager onProductDetailsResponse - unexpected - " + productDetailsCode + " " + debugMessage);
                Log.i(TAG, "onProductDetailsResponse - unexpected - " + productDetailsCode + " " + debugMessage);
                MobileApplication.getInstance().setPurchaseSyncFinished(true);
                setBillingClientErrorCode(productDetailsCode);
        }
    }

    /**
     * Applies the store's view of ownership to each collected product: owned ones go through
     * applyAcknowledgedPurchase, unowned ones have fallback and state reset to 0. The product
     * taiwan_rm_jv_forever also drives taiwan_rm_3d_forever and taiwan_rm_3d_city_model_forever.
     * An exception ends the whole loop and leaves later products unchanged, but the finally block
     * still notifies the retry listener unless accountSynced is set.
     */
    public void restoreTransaction2() {
        List<String> productIds = new ArrayList<>();
        PurchaseInfoManager.getInstance().getPurchaseInfo().collectNames(productIds);

        Log.d(TAG, "Trace - 3 restoreTransaction :: productIdList, size[" + productIds.size() + "]");
        Log.d("InitialLog", "BillingClientManager Trace - 3 restoreTransaction :: productIdList, size[" + productIds.size() + "]");
        try {
            for (String productId : productIds) {
                if (containsProduct(productId, false)) {
                    Log.i(TAG, "Trace - 3.1 Purchased[ " + productId + " ]");
                    Log.d("InitialLog", "BillingClientManager Trace - 3.1 Purchased[ " + productId + " ]");
                    // Not null here, because containsProduct has just matched this id with the
                    // same first-product test findPurchase uses.
                    Purchase purchase = findPurchase(productId);

                    if ("taiwan_rm_jv_forever".equals(productId)) {

                        // When the jv item or its entity is missing, the linked items are skipped
                        // as well.
                        PurchaseItem jv = purchaseInfo.findItem("taiwan_rm_jv_forever");
                        if (null == jv || null == jv.getPurchase()) {
                            continue;
                        }
                        ItemEntity jvEntity = jv.getPurchase();

                        applyAcknowledgedPurchase(purchase);

                        PurchaseItem item3d = purchaseInfo.findItem("taiwan_rm_3d_forever");
                        if (null != item3d && null != item3d.getPurchase()) {
                            ItemEntity item3dEntity = item3d.getPurchase();
                            // Linked items copy fallback (from getAvailability), state and created
                            // time from jvEntity, read after applyAcknowledgedPurchase has run for
                            // that product.
                            item3dEntity.setFallback(jvEntity.getAvailability());
                            item3dEntity.setState(jvEntity.getState());
                            item3dEntity.setCreated(jvEntity.getCreated());
                            purchaseDao.update(item3dEntity);
                        }

                        PurchaseItem city = purchaseInfo.findItem("taiwan_rm_3d_city_model_forever");
                        if (null != city && null != city.getPurchase()) {
                            ItemEntity cityEntity = city.getPurchase();
                            cityEntity.setFallback(jvEntity.getAvailability());
                            cityEntity.setState(jvEntity.getState());
                            cityEntity.setCreated(jvEntity.getCreated());
                            purchaseDao.update(cityEntity);
                        }

                    } else {
                        applyAcknowledgedPurchase(purchase);
                    }
                } else {
                    // Unowned jv: its own entity is not written here. A linked item is reset only
                    // if its created time equals jvEntity's, so a linked item with a different
                    // created time of its own keeps its state.
                    if ("taiwan_rm_jv_forever".equals(productId)) {

                        PurchaseItem jv = purchaseInfo.findItem("taiwan_rm_jv_forever");
                        if (null == jv || null == jv.getPurchase()) {
                            continue;
                        }
                        ItemEntity jvEntity = jv.getPurchase();

                        PurchaseItem item3d = purchaseInfo.findItem("taiwan_rm_3d_forever");
                        if (null != item3d && null != item3d.getPurchase()) {
                            ItemEntity item3dEntity = item3d.getPurchase();

                            if (item3dEntity.getCreated().compareTo(jvEntity.getCreated()) == 0) {
                                item3dEntity.setFallback(0);
                                item3dEntity.setState(0);
                                purchaseDao.update(item3dEntity);
                            }
                        }

                        PurchaseItem city = purchaseInfo.findItem("taiwan_rm_3d_city_model_forever");
                        if (null != city && null != city.getPurchase()) {
                            ItemEntity cityEntity = city.getPurchase();

                            if (cityEntity.getCreated().compareTo(jvEntity.getCreated()) == 0) {
                                cityEntity.setFallback(0);
                                cityEntity.setState(0);
                                purchaseDao.update(cityEntity);
                            }
                        }

                    } else {
                        // findItem is not null-checked here; a null item throws, and the catch
                        // below then ends the loop.
                        ItemEntity itemEntity = purchaseInfo.findItem(productId).getPurchase();
                        itemEntity.setFallback(0);
                        itemEntity.setState(0);
                        purchaseDao.update(itemEntity);
                        Log.i(TAG, "Trace - 3.1 NotPurchased[ " + productId + " ]");
                        Log.d("InitialLog", "BillingClientManager Trace - 3.1 NotPurchased[ " + productId + " ]");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("InitialLog", "BillingClientManager RestoreTransaction error => " + e.getMessage());
            Log.d("BillingClientManager", "RestoreTransaction error => " + e.getMessage());
        } finally {
            Log.d(TAG, "Trace - 3.2 Finished restoreTransaction ");
            Log.d("InitialLog", "Trace - 3.2 Finished restoreTransaction ");
            if (!isAccountSynced()) {
                notifyFinishedRetry();
            }
        }
    }

    /**
     * Marks each collected product as not owned without asking the store, using the same rules as
     * the unowned branch of restoreTransaction2. Unlike restoreTransaction2, it notifies no retry
     * listener when done.
     */
    public void restoreTransactionByFirstInstallation() {
        Log.i(TAG, "BillingClientManager: restoreTransactionByFirstInstallationBySetupAllItemsUnpurchased");
        Log.d("InitialLog", "BillingClientManager BillingClientManager: restoreTransactionByFirstInstallationBySetupAllItemsUnpurchased - start");
        List<String> productIds = new ArrayList<>();
        PurchaseInfoManager.getInstance().getPurchaseInfo().collectNames(productIds);

        try {
            for (String productId : productIds) {
                if ("taiwan_rm_jv_forever".equals(productId)) {

                    PurchaseItem jv = purchaseInfo.findItem("taiwan_rm_jv_forever");
                    if (null == jv || null == jv.getPurchase()) {
                        continue;
                    }
                    ItemEntity jvEntity = jv.getPurchase();

                    PurchaseItem item3d = purchaseInfo.findItem("taiwan_rm_3d_forever");
                    if (null != item3d && null != item3d.getPurchase()) {
                        ItemEntity item3dEntity = item3d.getPurchase();

                        if (item3dEntity.getCreated().compareTo(jvEntity.getCreated()) == 0) {
                            item3dEntity.setFallback(0);
                            item3dEntity.setState(0);
                            purchaseDao.update(item3dEntity);
                        }
                    }

                    PurchaseItem city = purchaseInfo.findItem("taiwan_rm_3d_city_model_forever");
                    if (null != city && null != city.getPurchase()) {
                        ItemEntity cityEntity = city.getPurchase();

                        if (cityEntity.getCreated().compareTo(jvEntity.getCreated()) == 0) {
                            cityEntity.setFallback(0);
                            cityEntity.setState(0);
                            purchaseDao.update(cityEntity);
                        }
                    }
                } else {
                    ItemEntity itemEntity = purchaseInfo.findItem(productId).getPurchase();
                    itemEntity.setFallback(0);
                    itemEntity.setState(0);
                    purchaseDao.update(itemEntity);
                }
            }
            Log.i(TAG, "BillingClientManager: FINISH restoreTransactionByFirstInstallationBySetupAllItemsUnpurchased");
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("InitialLog", "BillingClientManager RestoreTransaction error => " + e.getMessage());
            Log.d("BillingClientManager", "RestoreTransaction error => " + e.getMessage());
        }
        Log.d("InitialLog", "BillingClientManager BillingClientManager: restoreTransactionByFirstInstallationBySetupAllItemsUnpurchased - finish");
    }

    /**
     * Handles one purchase-query answer. Only PURCHASED entries are kept in purchasedList;
     * unacknowledged ones are also sent for acknowledgement, which completes asynchronously and
     * does not hold up the rest. A null answer records purchasesNullCode and is not counted, so
     * that refresh cannot reach restoreTransaction2.
     */
    private void processPurchases2(List<Purchase> purchasesList) {
        if (null != purchasesList) {
            Log.d(TAG, "Trace - *: purchasesList.size(" + purchasesList.size() + ")");
            for (Purchase purchase : purchasesList) {
                Log.d(TAG, "Trace - 0: product[" + purchase.getProducts().get(0) + "], isAcknowledged(" + purchase.isAcknowledged() + ")");
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    if (!purchase.isAcknowledged()) {
                        Log.d("InitialLog", "BillingClientManager query -> processPurchases() start to acknowledgePurchase  ++++++++++");
                        Log.d(TAG, "Trace - 0.1 : start to Acknowledged[" + purchase.getProducts().get(0) + "]");
                        acknowledgePurchase(purchase);
                    } else {
                        Log.d(TAG, "Acknowledged[" + purchase.getProducts().get(0) + "]");
                    }
                    purchasedList.add(purchase);
                }
            }
            Log.d(TAG, "Trace - 1, mPurchasedList.size( " + purchasedList.size() + " ),purchasesList.size(" + purchasesList.size() + ")");
            // Purchase sync is flagged finished for each answer, null or not, and again inside
            // logAcknowledgementStatus.
            MobileApplication.getInstance().setPurchaseSyncFinished(true);
            clearBillingErrors();
            logAcknowledgementStatus(purchasesList);
        } else {
            MobileApplication.getInstance().setPurchaseSyncFinished(true);
            setBillingClientErrorCode(purchasesNullCode);
            Log.d("InitialLog", "BillingClientManager processPurchases:  purchasesList == null");
            Log.d(TAG, "processPurchases: with no purchases");
        }
    }

    /**
     * True only for a PURCHASED purchase not yet acknowledged; pending purchases give false.
     */
    private boolean checkAcknowledgement2(Purchase purchase) {
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            Log.d("InitialLog", " checkAcknowledgement(Purchase purchase): purchased");
            if (!purchase.isAcknowledged()) {
                return true;
            }
        }
        Log.d("InitialLog", " ------ checkAcknowledgement(Purchase purchase): no");
        Log.i(TAG, " ------ checkAcknowledgement(Purchase purchase): no");
        return false;
    }

    /**
     * Only the log line depends on the acknowledgement answer; neither success nor failure changes
     * any field of this manager.
     */
    private void acknowledgePurchase(Purchase purchase) {
        Log.d("InitialLog", "acknowledgePurchase");
        Log.d(TAG, "acknowledgePurchase");
        AcknowledgePurchaseParams params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        billingClient.acknowledgePurchase(params, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                int responseCode = billingResult.getResponseCode();
                String debugMessage = billingResult.getDebugMessage();

                switch (responseCode) {
                    case BillingClient.BillingResponseCode.OK:
                        Log.d("InitialLog", " acknowledgePurchase[ " + purchase.getProducts().get(0) + " ]success!");
                        Log.i(TAG, " acknowledgePurchase[ " + purchase.getProducts().get(0) + " ]success!");
                        break;
                    default:
                        Log.d("InitialLog", "acknowledgePurchase: " + responseCode + " " + debugMessage);
                        Log.i(TAG, "acknowledgePurchase: " + responseCode + " " + debugMessage);
                        break;
                }
            }
        });
    }

    /**
     * Counts acknowledged entries as the store reported them, before any acknowledgement just
     * requested completes, so the tally feeds only the logs. Each call bumps acknowledgeCount, and
     * the second call since the last reset runs restoreTransaction2 on the calling thread.
     * Example: the INAPP answer gives count 1 and nothing more; the SUBS answer gives 2 and the
     * restore runs; a third answer would give 3 and not run it.
     */
    private void logAcknowledgementStatus(List<Purchase> purchasesList) {
        boolean bIsAllAcknowledged = false;
        int acknowledged = 0, unacknowledged = 0;
        for (Purchase p : purchasesList) {
            if (p.isAcknowledged()) {
                Log.d("InitialLog", "BillingClientManager ack_yes = " + p.getProducts().get(0));
                Log.i(TAG, "Finish Acknowledgement : " + p.getProducts().get(0));
                acknowledged++;
            } else unacknowledged++;
        }

        if (unacknowledged == 0)
            bIsAllAcknowledged = true;

        countAcknowledged();
        MobileApplication.getInstance().setPurchaseSyncFinished(true);
        Log.d("InitialLog", "BillingClientManager logAcknowledgementStatus: bIsAllAcknowledged =" + bIsAllAcknowledged);
        Log.i(TAG, "logAcknowledgementStatus: bIsAllAcknowledged =" + bIsAllAcknowledged);
        Log.d("InitialLog", "BillingClientManager logAcknowledgementStatus: acknowledged =" + acknowledged + " unacknowledged=" + unacknowledged);
        Log.i(TAG, "logAcknowledgementStatus: acknowledged =" + acknowledged + " unacknowledged=" + unacknowledged);

        if (getAcknowledgeCount() == 2) {
            Object lock = new Object();
            synchronized (lock) {
                Log.d(TAG, "Trace - 2 Start to restoreTransaction()");
                Log.d("InitialLog", "BillingClientManager Trace - 2 Start to restoreTransaction()");
                restoreTransaction2();
                lock.notify();
            }
        }
    }

    public int getAcknowledgeCount() {
        return acknowledgeCount;
    }

    /**
     * Returns the newest recorded code. With no code recorded, get(0) throws
     * IndexOutOfBoundsException, so check isBillingClientError first.
     */
    public int getBillingClientErrorCode() {
        Log.d("BillingClientManager", "20260803 getBillingClientErrorCode:" + String.valueOf(billingErrorCodes.get(0)));
        return billingErrorCodes.get(0);
    }

    /**
     * Inserting at index 0 keeps the list newest first; repeated codes are kept as separate
     * entries.
     */
    public void setBillingClientErrorCode(int code) {
        Log.d("BillingClientManager", "20260803 setBillingClientErrorCode:" + code);
        billingErrorCode = code;
        billingErrorCodes.add(0, code);
    }

    @Override
    public void addAcknowledgeListener(AcknowledgeListener listener) {
        acknowledgeListeners.add(listener);
    }

    @Override
    public void removeAcknowledgeListener(AcknowledgeListener listener) {
        acknowledgeListeners.remove(listener);
    }

    /**
     * Called from onPurchasesUpdated once per purchase in an OK update, after the acknowledgement
     * request is sent but before it completes; listeners stay registered.
     */
    @Override
    public void notifyAcknowledgeListeners() {
        Log.d("InitialLog", "BillingClientManager :: notifyAcknowledgePurchaseListener");
        Log.i(TAG, "BillingClientManager :: notifyAcknowledgePurchaseListener 1");
        if (acknowledgeListeners.size() > 0) {
            for (AcknowledgeListener listener : acknowledgeListeners) {
                Log.i(TAG, "BillingClientManager :: notifyAcknowledgePurchaseListener 2");
                listener.onAcknowledged();
            }
        }
    }

    /**
     * Replaces any registered listener, so only the latest one receives retry and sync notices.
     */
    @Override
    public void addRetryListener(BillingListener listener) {
        retryListeners.clear();
        retryListeners.add(listener);
    }

    @Override
    public void removeRetryListener(BillingListener listener) {
        retryListeners.remove(listener);
    }

    /**
     * Calls onRetryFinished without removing the listener; onBillingSetupFinished calls this after
     * a retry cycle.
     */
    @Override
    public void notifyRetryListeners() {
        if (retryListeners.size() <= 0) {
            return;
        }

        for (BillingListener listener : retryListeners) {
            Log.i(TAG, "In for loop notifyBillingClientFinishedRetryListener ");
            listener.onRetryFinished();
        }
    }

    /**
     * Calls onSyncFinished and unregisters the listener, so each registration hears about one
     * sync; a sync that ends with no listener registered is not remembered for a later one.
     */
    @Override
    public void notifyFinishedRetry() {
        Log.i(TAG, "billingClientFinisheddRetryListeners[ " + retryListeners.size() + " ]");
        Log.d("InitialLog", "billingClientFinisheddRetryListeners[ " + retryListeners.size() + " ]");

        if (retryListeners.size() <= 0) {
            return;
        }

        // Iterate over a copy because each listener is removed after it is notified.
        for (BillingListener listener : new ArrayList<>(retryListeners)) {
            Log.i(TAG, "In for loop notifyFinishedSyncPurchasedData ");
            Log.d("InitialLog", "In for loop notifyFinishedSyncPurchasedData ");
            listener.onSyncFinished();
            removeRetryListener(listener);
        }
    }

    /**
     * Rebuilds dbPurchasedProductIds from the purchase table, then calls syncPurchasedStateByDb.
     * Each product's row is looked up by a name made of the unique name from findByUniqueMapArea,
     * an underscore and the item type, so unique name abc with type 2 gives abc_2. A product
     * counts as owned when its row exists with a nonzero availability, and the row's created date
     * is kept for applyDbPurchase.
     */
    public void testSyncDb() {
        dbPurchasedProductIds = new ArrayList<>();
        List<String> productIds = new ArrayList<>();
        PurchaseInfo purchaseInfo = PurchaseInfoManager.getInstance().getPurchaseInfo();

        purchaseInfo.collectNames(productIds);
        Log.d(TAG, "SyncLocalDB - 1 testSyncDB:: productIdList, size[" + productIds.size() + "]");
        AppLogger.debug2("InitialLog", "BillingClientManager SyncLocalDB - 1 testSyncDB:: productIdList, size[" + productIds.size() + "]");
        AbstractDao dao = DatabaseManager.getInstance().getPurchaseDao();
        for (String productId : productIds) {
            Log.d(TAG, "SyncLocalDB - 1.1 getPurchaseInfoByProductId");
            AppLogger.debug2("InitialLog", "BillingClientManager SyncLocalDB - 1.1 getPurchaseInfoByProductId[" + productId + "]");

            PurchaseInfo info = purchaseInfo.findByUniqueMapArea(productId);
            // The type comes from the catalogue captured in the constructor, while the unique name
            // comes from the one fetched just above.
            int type = this.purchaseInfo.findItem(productId).getType();
            String purchaseName = info.getUniqueName() + "_" + type;

            Log.d(TAG, "SyncLocalDB - 1.2 purchaseName = " + purchaseName);
            AppLogger.debug2("InitialLog", "BillingClientManager SyncLocalDB - 1.2 purchaseName = " + purchaseName);

            // limit(1) before unique() means duplicate names yield the first row found instead of
            // an error.
            ItemEntity queryPurchase = (ItemEntity) dao.queryBuilder().where(PurchaseDao.Properties.name.eq(purchaseName)).limit(1).unique();

            if (null != queryPurchase && !(0 == queryPurchase.getAvailability())) {
                Log.d(TAG, "SyncLocalDB - 1.3 queryPurchase = " + queryPurchase.getTitle());
                AppLogger.debug2("InitialLog", "BillingClientManager SyncLocalDB - 1.3 queryPurchase = " + queryPurchase.getTitle());

                dbPurchasedProductIds.add(productId);
                putPurchaseDate(productId, queryPurchase.getCreated());
            }
        }
        Log.d(TAG, "SyncLocalDB - 2 testSyncDB:: mDBPurchasedProductIdList, size[" + dbPurchasedProductIds.size() + "]");
        AppLogger.debug2("InitialLog", "BillingClientManager SyncLocalDB - 2 testSyncDB:: mDBPurchasedProductIdList, size[" + dbPurchasedProductIds.size() + "]");
        syncPurchasedStateByDb();
    }

    /**
     * Mirrors restoreTransaction2, with the database list in place of store purchases and
     * applyDbPurchase in place of applyAcknowledgedPurchase. Exceptions end the loop and are only
     * printed; syncedDb is set true in the finally block either way, so isFinishedSyncDB reports
     * finished even after a failure. It notifies no retry listener.
     */
    public void syncPurchasedStateByDb() {
        List<String> productIds = new ArrayList<>();
        PurchaseInfoManager.getInstance().getPurchaseInfo().collectNames(productIds);

        Log.d(TAG, "SyncLocalDB - 3 ,syncPurchasedStatebyDB::productIdList, size[" + productIds.size() + "]");
        AppLogger.debug2("InitialLog", "SyncLocalDB - 3 ,syncPurchasedStatebyDB::productIdList, size[" + productIds.size() + "]");
        try {
            for (String productId : productIds) {
                if (containsProduct(productId, true)) {
                    Log.i(TAG, "Trace - 4 syncPurchasedStatebyDB::Purchased[ " + productId + " ]");
                    if ("taiwan_rm_jv_forever".equals(productId)) {

                        PurchaseItem jv = purchaseInfo.findItem("taiwan_rm_jv_forever");
                        if (null == jv || null == jv.getPurchase()) {
                            continue;
                        }

                        ItemEntity jvEntity = jv.getPurchase();

                        applyDbPurchase(productId);

                        PurchaseItem item3d = purchaseInfo.findItem("taiwan_rm_3d_forever");
                        if (null != item3d && null != item3d.getPurchase()) {
                            ItemEntity item3dEntity = item3d.getPurchase();
                            item3dEntity.setFallback(jvEntity.getAvailability());
                            item3dEntity.setState(jvEntity.getState());
                            item3dEntity.setCreated(jvEntity.getCreated());
                            purchaseDao.update(item3dEntity);
                        }

                        PurchaseItem city = purchaseInfo.findItem("taiwan_rm_3d_city_model_forever");
                        if (null != city && null != city.getPurchase()) {
                            ItemEntity cityEntity = city.getPurchase();
                            cityEntity.setFallback(jvEntity.getAvailability());
                            cityEntity.setState(jvEntity.getState());
                            cityEntity.setCreated(jvEntity.getCreated());
                            purchaseDao.update(cityEntity);
                        }

                    } else {
                        applyDbPurchase(productId);
                    }
                } else {
                    if ("taiwan_rm_jv_forever".equals(productId)) {

                        PurchaseItem jv = purchaseInfo.findItem("taiwan_rm_jv_forever");
                        if (null == jv || null == jv.getPurchase()) {
                            continue;
                        }
                        ItemEntity jvEntity = jv.getPurchase();

                        PurchaseItem item3d = purchaseInfo.findItem("taiwan_rm_3d_forever");
                        if (null != item3d && null != item3d.getPurchase()) {
                            ItemEntity item3dEntity = item3d.getPurchase();

                            if (item3dEntity.getCreated().compareTo(jvEntity.getCreated()) == 0) {
                                item3dEntity.setFallback(0);
                                item3dEntity.setState(0);
                                purchaseDao.update(item3dEntity);
                            }
                        }

                        PurchaseItem city = purchaseInfo.findItem("taiwan_rm_3d_city_model_forever");
                        if (null != city && null != city.getPurchase()) {
                            ItemEntity cityEntity = city.getPurchase();

                            if (cityEntity.getCreated().compareTo(jvEntity.getCreated()) == 0) {
                                cityEntity.setFallback(0);
                                cityEntity.setState(0);
                                purchaseDao.update(cityEntity);
                            }
                        }

                    } else {
                        ItemEntity itemEntity = purchaseInfo.findItem(productId).getPurchase();
                        itemEntity.setFallback(0);
                        itemEntity.setState(0);
                        purchaseDao.update(itemEntity);
                    }
                }
            }
            AppLogger.debug2("InitialLog", "End for loop, FinishedSyncDB ");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            Log.d(TAG, "Trace - 5 FinishedSyncDB");
            AppLogger.debug2("InitialLog", "bIsFinishedSyncDB = true");
            syncedDb = true;
        }
    }

    public void setAccountSynced(boolean synced) {
        accountSynced = synced;
    }

    public void setRestoreFinished(boolean restoreFinished){
        this.restoreFinished = restoreFinished;
    }

    /**
     * A repeated id replaces the earlier date.
     */
    private void putPurchaseDate(String productId, Date date) {
        purchaseDates.put(productId, date);
    }

    public void setStartRetry(boolean startRetry) {
        this.startRetry = startRetry;
    }

    /**
     * Sleeps, re-issues the details query and returns at the first attempt that does not throw;
     * after an exception the delay is multiplied by factor. Example: 100 ms with factor 2 waits
     * 100, then 200. retryCount is an instance field that starts at 1, is never reset and rises
     * only on failure, so after two failed attempts in total, later calls with maxRetries 3 skip
     * the loop and run the query once with no delay.
     */
    private void retryWithBackoff(int maxRetries, long delayMillis, int factor, ProductDetails details) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                queryProductDetails(details.getProductType(), details.getProductId());
            }
        };

        while (retryCount < maxRetries) {
            try {
                Thread.sleep(delayMillis);
                task.run();
                Log.d(TAG, "Retry succeeded");
                return;
            } catch (Exception e) {
                Log.e(TAG, "Retry Failed -- Cause: " + e.getCause() + " -- Message: " + e.getMessage());
                delayMillis *= factor;
                retryCount++;
            }
        }
        task.run();
    }

    /**
     * Clears the setup flags and builds the client on first use. If the client is not ready it
     * connects, and the setup result in onBillingSetupFinished starts the refresh; if it is
     * already ready, the refresh starts at once after accountSynced is cleared, as it is in
     * onBillingSetupFinished. The context only matters on first use; later calls reuse the
     * existing client.
     */
    public void startConnection(Context context) {
        billingFinishedRetry = false;
        this.context = context;
        setupFinished = false;
        setupSucceeded = false;

        if (null == billingClient) {
            billingClient = clientFactory.create(context, this);
        }

        Object obj = new Object();
        synchronized (obj) {
            if (!billingClient.isReady()) {
                Log.d("InitialLog", "BillingClientManager BillingClient: Start connection 1...");
                Log.d(TAG, "BillingClient: Start connection...");
                billingClient.startConnection(this);
            } else {
                Log.d(TAG, "BillingClient: Start connection 2...");
                Object obj2 = new Object();

                synchronized (obj2) {
                    BillingClientManager.getInstance().setAccountSynced(false);
                    queryProductPrices();
                    obj2.notify();
                }
            }
            obj.notify();
        }
    }

    /**
     * Ends the connection only if ready; billingClient keeps the same object, so a later
     * startConnection works with that client instead of building a new one.
     */
    public void onDestroyBilling() {
        Log.d("InitialLog", "ON_DESTROY");
        if (billingClient.isReady()) {
            Log.d("InitialLog", "BillingClient can only be used once -- closing connection");
            billingClient.endConnection();
        }
    }

    /**
     * Receives both the INAPP and SUBS answers from queryPurchasesAsync; only the list is
     * examined, not the result code.
     */
    @Override
    public void onQueryPurchasesResponse(@NonNull BillingResult result, @NonNull List<Purchase> purchasesList) {
        if (null == purchasesList) {
            Log.d("InitialLog", "BillingClientManager onQueryPurchasesResponse: null purchase list");
            Log.i(TAG, "onQueryPurchasesResponse: null purchase list");
            processPurchases2(null);
        } else {
            Log.i(TAG, "onQueryPurchasesResponse");
            processPurchases2(purchasesList);
        }
    }

    /**
     * Outcome of a flow started by launchPurchase. OK with purchases acknowledges each PURCHASED,
     * unacknowledged one, reports success with the first purchase only because the callback is
     * cleared after one call, and notifies acknowledge listeners once per purchase. OK with no
     * list only hides progress and leaves the callback set. Cancel reports failure; already-owned
     * and developer error only hide progress; other codes fall out of the switch with no action.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        if (null == result) {
            Log.d("InitialLog", "onPurchasesUpdated: null BillingResult");
            Log.i(TAG, "onPurchasesUpdated: null BillingResult");

            if (null != purchaseCallback) {
                purchaseCallback.onPurchaseResult(false, null);
                purchaseCallback = null;
            }

            MobileApplication.getInstance().hidePurchaseProgress();
            return;
        }

        int responseCode = result.getResponseCode();

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.i(TAG, "onPurchasesUpda:: 1");

                if (null == purchases) {
                    Log.d("InitialLog", "onPurchasesUpdated: null purchase list");
                    Log.i(TAG, "onPurchasesUpdated: null purchase list");
                    MobileApplication.getInstance().hidePurchaseProgress();
                } else {
                    for (Purchase p : purchases) {
                        if (checkAcknowledgement2(p)) {
                            Log.d("InitialLog", "+++++++++ onPurchasesUpdated() start to acknowledgePurchase  ++++++++++");
                            Log.d(TAG, "+++++++++ onPurchasesUpdated() start to acknowledgePurchase  ++++++++++");
                            acknowledgePurchase(p);
                        }
                        if (null != purchaseCallback) {
                            purchaseCallback.onPurchaseResult(true, p);
                            purchaseCallback = null;
                        }
                        MobileApplication.getInstance().hidePurchaseProgress();
                        notifyAcknowledgeListeners();
                    }
                }
                break;

            case BillingClient.BillingResponseCode.USER_CANCELED:
                Log.d("InitialLog", "onPurchasesUpdated: User canceled the purchase");
                if (null != purchaseCallback) {
                    purchaseCallback.onPurchaseResult(false, null);
                    purchaseCallback = null;
                }
                MobileApplication.getInstance().hidePurchaseProgress();
                break;

            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Log.d("InitialLog", "onPurchasesUpdated: The user already owns this item");
                MobileApplication.getInstance().hidePurchaseProgress();
                break;

            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Log.d("InitialLog", "onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");
                MobileApplication.getInstance().hidePurchaseProgress();
                break;
        }
    }

    /**
     * Only logs; connecting again is left to the next startConnection call.
     */
    @Override // BillingClientStateListener
    public void onBillingServiceDisconnected() {
        Log.d(TAG, "onBillingServiceDisconnected");
        Log.d("InitialLog", "BillingClientManager onBillingServiceDisconnected");
        Log.d(TAG, "onBillingServiceDisconnected");
    }

    /**
     * On OK it marks success, clears accountSynced so that restoreTransaction2 notifies the retry
     * listener when it finishes, and starts the refresh; setupFinished is set only here. A
     * startRetry flag raised by retryProductDetails is consumed here: billingFinishedRetry becomes
     * true and retry listeners get onRetryFinished. Any other setup code is only logged, with no
     * error recorded and setupFinished left false.
     */
    @Override // BillingClientStateListener
    public void onBillingSetupFinished(BillingResult result) {
        Log.i(TAG, "onBillingSetupFinished: ");
        int responseCode = result.getResponseCode();
        String debugMessage = result.getDebugMessage();

        Log.d("InitialLog", "BillingClientManager onBillingSetupFinished: " + responseCode + " " + debugMessage);

        switch (responseCode) {
            case BillingClient.BillingResponseCode.OK:
                Log.d("InitialLog", "BillingClientManager onBillingSetupFinished: " + responseCode + " " + debugMessage);
                Log.i(TAG, "onBillingSetupFinished: " + responseCode + " " + debugMessage);
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    setupSucceeded = true;
                    BillingClientManager.getInstance().setAccountSynced(false);
                    queryProductPrices();
                } else {
                    Log.d("InitialLog", "BillingClientManager Failure to setup BillingClient: " + responseCode + " " + debugMessage);
                    Log.d(TAG, "Failure to setup BillingClient: " + responseCode + " " + debugMessage);
                    MobileApplication.getInstance().setPurchaseSyncFinished(true);
                    setBillingClientErrorCode(responseCode);
                }
                setupFinished = true;
                Log.i(TAG, "BillingClientManager onBillingSetupFinished :: isStartRetry( " + isStartRetry2() + " )");

                if (isStartRetry2()) {
                    Log.i(TAG, "notifyBillingClientFinishedRetryListener()");
                    startRetry = false;
                    billingFinishedRetry = true;
                    notifyRetryListeners();
                }
                break;
            default:
                Log.i(TAG, "BillingClient response not ok. responseCode[" + responseCode + "], debugMessage[ " + debugMessage + " ]");
        }
    }
}
