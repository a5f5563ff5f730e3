/*
 * Wraps the Play Billing client for one-time in-app products and reports outcomes through LiveData
 * fields that observers watch. connect() builds the client with this object as both purchase and
 * connection listener. A successful setup queries details for the provider's SKUs, and
 * onSkuDetailsResponse checks the count before publishing them. Purchases arrive through
 * onPurchasesUpdated after launchBillingFlow, or from restorePurchases, and acknowledgePurchase
 * confirms one; failures are posted to errors as (label, code) pairs. Those three entry points
 * dereference billingClient, so connect() must run first, and getInstance keeps one shared
 * manager.
 */
package app.billing;

import android.app.Activity;
import android.app.Application;
import android.util.Pair;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import app.main.SkuProvider;

import androidx.lifecycle.MutableLiveData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class BillingManager implements PurchasesUpdatedListener,
        BillingClientStateListener,
        SkuDetailsResponseListener {
    public final String TAG = BillingManager.class.getSimpleName();
    /**
     * Shared instance set by getInstance; volatile so the unsynchronized first null check sees a
     * fully constructed object.
     */
    public static volatile BillingManager instance;
    /**
     * Null until connect() runs, and replaced by a new client on each connect() call.
     */
    public BillingClient billingClient;
    /**
     * Receives the exact purchase captured by acknowledgePurchase once its acknowledgement returns
     * code 0.
     */
    public MutableLiveData<Purchase> acknowledgedPurchase = new MutableLiveData<>();
    /**
     * Each failure is posted as a step label with a response code, which getResponseText can turn
     * into readable text.
     */
    public MutableLiveData<Pair<String, Integer>> errors = new MutableLiveData<>();
    /**
     * This is copied from the provider at construction. Its size is the count that
     * onSkuDetailsResponse() expects from a SKU details response.
     */
    public List<String> skuList;
    public MutableLiveData<Map<String, SkuDetails>> skuDetailsLiveData = new MutableLiveData<>();
    /**
     * Filled by restorePurchases; like updatedPurchases below (filled by onPurchasesUpdated), it
     * always receives a non-null list, empty when the client returned none.
     */
    public MutableLiveData<List<Purchase>> restoredPurchases = new MutableLiveData<>();
    public MutableLiveData<List<Purchase>> updatedPurchases = new MutableLiveData<>();
    /**
     * Context used to build the client; connect() throws if it is null, while the constructor does
     * not check it.
     */
    public Application application;
    public SkuProvider skuProvider;
    /**
     * The listeners handed to the client by connect(); this manager itself until a release clears
     * them.
     */
    public PurchasesUpdatedListener purchasesListener;
    public BillingClientStateListener connectionListener;
    /**
     * The last details map posted to skuDetailsLiveData and the last purchase list posted to
     * updatedPurchases or restoredPurchases.
     */
    public Map<String, SkuDetails> skuDetails;
    public List<Purchase> purchases;

    /**
     * Only the provider is required to be non-null here.
     */
    public BillingManager(Application application, SkuProvider skuProvider) {
        Objects.requireNonNull(skuProvider);
        this.skuList = new ArrayList<>(new ArrayList<>());
        // The SKUs are copied into a list owned by this manager, so later changes to the
        // provider's list do not alter the expected count.
        this.skuList.addAll(skuProvider.getSkus());
        this.application = application;
        this.skuProvider = skuProvider;
        this.purchasesListener = this;
        this.connectionListener = this;
    }

    /**
     * The result comes back asynchronously in the listener below: code 0 posts to
     * acknowledgedPurchase, anything else posts the code to errors.
     */
    public void acknowledgePurchase(final Purchase purchase) {
        Logger.debug(TAG, "acknowledgePurchase");
        String purchaseToken = purchase.getPurchaseToken();
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchaseToken).build();

        AcknowledgePurchaseResponseListener listener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult skuDetailsResult) {
                int billingResponse = skuDetailsResult.getResponseCode();
                String debugMessage = skuDetailsResult.getDebugMessage();
                Logger.debug(TAG, "acknowledgePurchase: " + billingResponse + " " + debugMessage);
                if (skuDetailsResult.getResponseCode() == 0) {
                    // The captured purchase is posted rather than the response, so observers know
                    // which item was confirmed.
                    acknowledgedPurchase.setValue(purchase);
                } else {
                    errors.setValue(new Pair("acknowledge purchase", billingResponse));
                }
            }
        };

        billingClient.acknowledgePurchase(acknowledgePurchaseParams, listener);
    }

    /**
     * Builds a new client on every call, replacing the previous one. The setup result reaches
     * onBillingSetupFinished() either later or directly from startConnection.
     */
    public void connect() {
        Logger.debug(TAG, "connect");
        if (application == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = BillingClient.newBuilder(application).setListener(purchasesListener)
                .enablePendingPurchases().build();

        // The connection is started only when the new client reports it is not ready.
        if (!billingClient.isReady()) {
            Logger.debug(TAG, "start connection...");
            billingClient.startConnection(connectionListener);
        }
    }

    /**
     * billingFlowParams must hold the SKU details to buy.
     * Returns the response code, and a non-zero code is also posted to errors.
     */
    public int launchBillingFlow(final Activity activity, BillingFlowParams billingFlowParams) {
        Logger.debug(TAG, "launchBillingFlow");
        if (!billingClient.isReady()) {
            Logger.error(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        // This code covers only starting the flow; the purchase itself is reported later through
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, billingFlowParams);
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        Logger.debug(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        if (responseCode != 0) {
            errors.setValue(new Pair("launch billing flow", responseCode));
        }
        return responseCode;
    }

    @Override
    public void onBillingSetupFinished(BillingResult skuDetailsResult) {
        int billingResponse = skuDetailsResult.getResponseCode();
        String debugMessage = skuDetailsResult.getDebugMessage();
        Logger.debug(TAG, "onBillingSetupFinished: " + billingResponse + " " + debugMessage);
        // On success the details query starts at once, so one connect() call ends in either
        // skuDetailsLiveData or errors without further calls.
        if (billingResponse == 0) {
            List<String> skuList = this.skuList;
            List<String> inAppSkuList = new ArrayList<>(skuList);
            Logger.debug(TAG, "onBillingSetupFinished querySkuDetailsAsync");
            // Type "inapp" limits the query to one-time products, and this manager receives the
            // response.
            billingClient.querySkuDetailsAsync(SkuDetailsParams.newBuilder().setSkusList(inAppSkuList)
                    .setType("inapp").build(), this);
        } else {
            Logger.debug(TAG, "onBillingSetupFinished: error");
            errors.setValue(new Pair<>("fetch products", billingResponse));
        }
    }

    /**
     * A lost service connection is posted to errors as -1 (service disconnected).
     */
    @Override
    public void onBillingServiceDisconnected() {
        // Nothing reconnects here; calling connect() again builds a fresh client and starts a new
        // connection.
        errors.setValue(new Pair<>("billing service", -1));
    }

    @Override
    public void onPurchasesUpdated(BillingResult skuDetailsResult, List<Purchase> purchases) {
        int billingResponse = skuDetailsResult.getResponseCode();
        String debugMessage = skuDetailsResult.getDebugMessage();
        Logger.debug(TAG, "onPurchasesUpdated: " + billingResponse + " " + debugMessage);

        // Any non-zero code, including a user cancelling the flow, goes to errors and leaves the
        // purchases field unchanged.
        if (billingResponse != 0) {
            errors.setValue(new Pair("update purchases", billingResponse));
        } else {
            String message = purchases != null
                    ? "processPurchases: " + purchases.size() + " purchase(s)"
                    : "processPurchases: with no purchases";
            Logger.debug(TAG, message);
            // A null list from the client becomes an empty list, and that copy is both stored in
            // purchases and posted.
            List<Purchase> updatedPurchases = new ArrayList<>();
            if (purchases != null) updatedPurchases.addAll(purchases);
            this.purchases = updatedPurchases;
            this.updatedPurchases.setValue(updatedPurchases);
        }
    }

    @Override
    public void onSkuDetailsResponse(BillingResult skuDetailsResult, List<SkuDetails> skuDetailsList) {
        int billingResponse = skuDetailsResult.getResponseCode();
        String debugMessage = skuDetailsResult.getDebugMessage();
        if (billingResponse != 0) {
            // The posted code is fixed at 6 whatever the client returned; the real code appears
            // only in the log.
            errors.setValue(new Pair("parse response", 6));
            Logger.warn(TAG, "onSkuDetailsResponse: " + billingResponse + " " + debugMessage);
        } else {
            Logger.debug(TAG, "onSkuDetailsResponse: " + billingResponse + " " + debugMessage);
            // The expected count comes from skuList, which holds the provider's SKUs as copied at
            // construction.
            int expectedSkuDetailsCount = skuList.size();
            if (skuDetailsList == null) {
                Logger.error(TAG, "onSkuDetailsResponse: Expected " + expectedSkuDetailsCount + "Found null SkuDetails. ");
                errors.setValue(new Pair("checking products", 6));
            } else {
                // Details are keyed by getSku(), so entries sharing a key collapse into one. The map is
                // posted only when the number of distinct keys equals skuList.size(). With 3 SKUs
                // and 2 distinct keys, "processing products" is posted and nothing else.
                Map<String, SkuDetails> postValue = new HashMap<>();
                for (SkuDetails details : skuDetailsList) {
                    postValue.put(details.getSku(), details);
                }
                int foundSkuDetailsCount = postValue.size();
                if (foundSkuDetailsCount != expectedSkuDetailsCount) {
                    Logger.error(TAG, "onSkuDetailsResponse: Expected " + expectedSkuDetailsCount + "Found " + foundSkuDetailsCount + " SkuDetails");
                    errors.setValue(new Pair("processing products", 6));
                } else {
                    // Stored and posted together so skuDetails matches the last map observers
                    // received.
                    this.skuDetails = postValue;
                    this.skuDetailsLiveData.setValue(postValue);
                    Logger.debug(TAG, "onSkuDetailsResponse: Found " + foundSkuDetailsCount + " SkuDetails");
                }
            }
        }
    }

    /**
     * Runs synchronously, blocking for up to 5000 ms. When isReady() is false it posts -1 and
     * returns. A timeout or other failure arrives as a non-zero code.
     */
    public void restorePurchases() {
        if (!billingClient.isReady()) {
            Logger.error(TAG, "restorePurchases: BillingClient is not ready");
            errors.setValue(new Pair("restore purchases", -1));
            return;
        }
        // Only "inapp" purchases are read, matching the product type used in the details query.
        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases("inapp");
        if (purchasesResult.getResponseCode() != 0) {
            errors.setValue(new Pair("restore purchases", purchasesResult.getResponseCode()));
            return;
        }
        List<Purchase> purchasesList = purchasesResult.getPurchasesList();
        // A null list becomes empty, as in onPurchasesUpdated, and replaces the stored purchases.
        if (purchasesList == null) purchasesList = new ArrayList<>();
        purchases = purchasesList;
        restoredPurchases.setValue(purchasesList);
    }

    /**
     * Names a billing response code for the user, e.g. 3 gives "billing unavailable", followed by
     * " (3)" when withCode is set.
     */
    public static String getResponseText(int responseCode, boolean withCode) {
        String text;
        switch (responseCode) {
            case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
                text = "service timeout";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                text = "feature not supported";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                text = "service disconnected";
                break;
            case BillingClient.BillingResponseCode.OK:
                text = "ok";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                text = "user canceled";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                text = "service unavailable";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                text = "billing unavailable";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                text = "item unavailable";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                text = "developer error";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                text = "error";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                text = "item already owned";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                text = "item not owned";
                break;
            // Any code not matched above gives "unknown", and withCode still appends the number,
            // so 99 gives "unknown (99)".
            default:
                text = "unknown";
        }
        return withCode ? text + " (" + responseCode + ")" : text;
    }

    /**
     * The lock is taken only while no instance exists. Arguments matter only on the first call;
     * later calls return the existing manager and ignore them.
     */
    public static BillingManager getInstance(Application application, SkuProvider skuProvider) {
        if (instance == null) {
            synchronized (BillingManager.class) {
                if (instance == null) {
                    instance = new BillingManager(application, skuProvider);
                }
            }
        }
        return instance;
    }
}
