package app.billing;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.android.billingclient.api.ProxyBillingActivity;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.main.SkuProvider;

import b.n.o;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridges the billing client to observable results. Each request ends in one of two ways: a value
 * posted to its own field, or a label-and-code pair posted to errors. connect() must run first,
 * because billingClient stays null until then.
 */
public class BillingManager implements c.a.a.a.h,
        c.a.a.a.e,
        c.a.a.a.i {
    public final String TAG = BillingManager.class.getSimpleName();
    /**
     * volatile is needed for the double-checked lock in getInstance. Without it, another thread
     * could see the reference before the constructor has finished.
     */
    public static volatile BillingManager instance;
    public c.a.a.a.c_2 billingClient;
    public o<Purchase> acknowledgedPurchase = new o<>();
    public o<Pair<String, Integer>> errors = new o<>();
    /**
     * This is copied from the provider at construction. Its size is the count that g() expects
     * from a SKU details response.
     */
    public List<String> skuList;
    public o<Map<String, SkuDetails>> skuDetailsLiveData = new o<>();
    public o<List<Purchase>> restoredPurchases = new o<>();
    public o<List<Purchase>> updatedPurchases = new o<>();
    public Application application;

    /**
     * A null skuProvider fails at once. A null application is accepted here, but connect() then
     * throws.
     */
    public BillingManager(Application application, SkuProvider skuProvider) {
        Objects.requireNonNull(skuProvider);
        this.skuList = new ArrayList<>(new ArrayList<>());
        this.skuList.addAll(skuProvider.getSkus());
        this.application = application;
    }

    /**
     * Answers the listener exactly once. On code 0 the purchase is posted to acknowledgedPurchase;
     * any other code is posted to errors as "acknowledge purchase".
     */
    public void acknowledgePurchase(final Purchase purchase) {
        Logger.debug(TAG, "acknowledgePurchase");
        JSONObject purchaseJson = purchase.c;
        // The fallback is used only when "token" is absent. If both keys are missing the token is
        // the empty string, and the empty-token branch below rejects it.
        String purchaseToken = purchaseJson.optString("token", purchaseJson.optString("purchaseToken"));
        if (purchaseToken == null) {
            throw new IllegalArgumentException("Purchase token must be set");
        }
        c.a.a.a.a_2 acknowledgePurchaseParams = new c.a.a.a.a_2();
        acknowledgePurchaseParams.a = purchaseToken;

        c.a.a.a.b_2 listener = new c.a.a.a.b_2() {
            @Override
            public void a(c.a.a.a.g skuDetailsResult) {
                int billingResponse = skuDetailsResult.a;
                String debugMessage = skuDetailsResult.b;
                Logger.debug(TAG, "acknowledgePurchase: " + billingResponse + " " + debugMessage);
                if (skuDetailsResult.a == 0) {
                    acknowledgedPurchase.i(purchase);
                } else {
                    errors.i(new Pair("acknowledge purchase", billingResponse));
                }
            }
        };

        c.a.a.a.d_2 client = (c.a.a.a.d_2) billingClient;
        c.a.a.a.g billingResult;
        // The first failing check picks the result. Every outcome reaches the same listener.
        if (!client.a()) {
            billingResult = c.a.a.a.r.l;
        } else if (TextUtils.isEmpty(acknowledgePurchaseParams.a)) {
            c.c.a.a.a.a.a_2.b("BillingClient", "Please provide a valid purchase token.");
            billingResult = c.a.a.a.r.i;
        } else if (!client.l) {
            billingResult = c.a.a.a.r.b;
        } else {
            // The listener is answered asynchronously once the request was scheduled
            if (client.e(new c.a.a.a.z(client, acknowledgePurchaseParams, listener), 30000L,
                    new c.a.a.a.a0(listener)) != null) {
                // Returning here keeps the listener from also being called with an immediate
                // result below.
                return;
            }
            // Scheduling returned null, so the result from b() is reported synchronously instead.
            billingResult = client.b();
        }
        listener.a(billingResult);
    }

    /**
     * Builds a new client on every call, replacing the previous one. The setup result reaches e()
     * either later or directly at the end of this method.
     */
    public void connect() {
        Logger.debug(TAG, "connect");
        if (application == null) {
            throw new IllegalArgumentException("Please provide a valid Context.");
        }
        billingClient = new c.a.a.a.d_2(null, application, this);

        if (!billingClient.a()) {
            Logger.debug(TAG, "start connection...");
            c.a.a.a.d_2 client = (c.a.a.a.d_2) billingClient;
            c.a.a.a.g billingResult;
            if (client.a()) {
                c.c.a.a.a.a.a_2.a("BillingClient", "Service connection is valid. No need to re-initialize.");
                billingResult = c.a.a.a.r.k;
            } else {
                // Going by the log text, state 1 means connecting and 3 means closed. Any other
                // state starts a new connection.
                int connectionState = client.a;
                if (connectionState == 1) {
                    c.c.a.a.a.a.a_2.b("BillingClient",
                            "Client is already in the process of connecting to billing service.");
                    billingResult = c.a.a.a.r.d;
                } else if (connectionState == 3) {
                    c.c.a.a.a.a.a_2.b("BillingClient",
                            "Client was already closed and can't be reused. Please create another instance.");
                    billingResult = c.a.a.a.r.l;
                } else {
                    // Marking the client as connecting before binding makes a second connect on
                    // the same client report that state. Every path that does not return resets it
                    // to 0 below.
                    client.a = 1;
                    c.a.a.a.v broadcastManager = client.d;
                    c.a.a.a.u purchasesReceiver = broadcastManager.b;
                    Context context = broadcastManager.a;
                    IntentFilter filter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    // The flag stops the same receiver from being registered twice.
                    if (!purchasesReceiver.b) {
                        context.registerReceiver(purchasesReceiver.c_4.b, filter);
                        purchasesReceiver.b = true;
                    }
                    c.c.a.a.a.a.a_2.a("BillingClient", "Starting in-app billing setup.");
                    client.g = new c.a.a.a.q(client, this);
                    Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
                    // This limits resolution to the Play Store package. The resolved service is
                    // checked again below and bound with an explicit component, because
                    // bindService rejects implicit intents on Android 5.0 and later.
                    intent.setPackage("com.android.vending");
                    List<ResolveInfo> services = client.e.getPackageManager().queryIntentServices(intent, 0);
                    if (services != null && !services.isEmpty()) {
                        ServiceInfo serviceInfo = services.get(0).serviceInfo;
                        if (serviceInfo != null) {
                            String packageName = serviceInfo.packageName;
                            String className = serviceInfo.name;
                            String warning;
                            if ("com.android.vending".equals(packageName) && className != null) {
                                ComponentName component = new ComponentName(packageName, className);
                                Intent explicitIntent = new Intent(intent);
                                explicitIntent.setComponent(component);
                                explicitIntent.putExtra("playBillingLibraryVersion", client.b);
                                // Flag 1 is Context.BIND_AUTO_CREATE. After a successful bind, no
                                // result is reported from this method.
                                if (client.e.bindService(explicitIntent, client.g, 1)) {
                                    c.c.a.a.a.a.a_2.a("BillingClient", "Service was bonded successfully.");
                                    return;
                                }
                                warning = "Connection to Billing service is blocked.";
                            } else {
                                warning = "The device doesn't have valid Play Store.";
                            }
                            c.c.a.a.a.a.a_2.b("BillingClient", warning);
                        }
                    }
                    // Reached when no service resolves, the resolved package differs, or binding
                    // fails.
                    client.a = 0;
                    c.c.a.a.a.a.a_2.a("BillingClient", "Billing service unavailable on device.");
                    billingResult = c.a.a.a.r.c;
                }
            }
            e(billingResult);
        }
    }

    /**
     * billingFlowParams.g must hold at least one entry; the first gives the SKU and its type.
     * Returns the response code, and a non-zero code is also posted to errors.
     */
    public int launchBillingFlow(final Activity activity, c.a.a.a.f billingFlowParams) {
        String sku = billingFlowParams.g.get(0).a();
        String oldSku = billingFlowParams.c;
        Logger.debug(TAG, "launchBillingFlow: sku: " + sku + ", oldSku: " + oldSku);
        if (!billingClient.a()) {
            Logger.error(TAG, "launchBillingFlow: BillingClient is not ready");
        }
        c.a.a.a.d_2 client = (c.a.a.a.d_2) billingClient;
        c.a.a.a.g billingResult;
        // "break failed" falls through to the f() call. "break launch" skips it, both on success
        // and on a non-zero buy-intent code, which goes to client.d() instead.
        launch:
        {
            // Every failure in this block is also reported to the purchases listener
            failed:
            {
                if (!client.a()) {
                    billingResult = c.a.a.a.r.l;
                    break failed;
                }
                ArrayList<SkuDetails> skuDetailsList = new ArrayList<>();
                skuDetailsList.addAll(billingFlowParams.g);
                // Only the first entry sets the item type, the subscription check and the package
                // name. The remaining entries travel as additionalSkus.
                SkuDetails skuDetails = skuDetailsList.get(0);
                String skuType = skuDetails.b();
                if (skuType.equals("subs") && !client.h) {
                    c.c.a.a.a.a.a_2.b("BillingClient", "Current client doesn't support subscriptions.");
                    billingResult = c.a.a.a.r.n;
                    break failed;
                }
                String skuToReplace = billingFlowParams.c;
                if (skuToReplace != null && !client.i) {
                    c.c.a.a.a.a.a_2.b("BillingClient", "Current client doesn't support subscriptions update.");
                    billingResult = c.a.a.a.r.o;
                    break failed;
                }
                // Any one of these extras being set requires support flag k.
                boolean hasExtraParams = billingFlowParams.h || billingFlowParams.b != null
                        || billingFlowParams.e != null || billingFlowParams.f != 0 || billingFlowParams.a;
                if (hasExtraParams && !client.k) {
                    c.c.a.a.a.a.a_2.b("BillingClient",
                            "Current client doesn't support extra params for buy intent.");
                    billingResult = c.a.a.a.r.g;
                    break failed;
                }
                if (skuDetailsList.size() > 1 && !client.p) {
                    c.c.a.a.a.a.a_2.b("BillingClient", "Current client doesn't support multi-item purchases.");
                    billingResult = c.a.a.a.r.p;
                    break failed;
                }

                // For two entries the text is "<first>, <second>", using each entry's toString. No
                // separator follows the last entry.
                String skuListText = "";
                for (int index = 0; index < skuDetailsList.size(); index++) {
                    skuListText = skuListText + skuDetailsList.get(index);
                    if (index < skuDetailsList.size() - 1) {
                        skuListText = skuListText + ", ";
                    }
                }
                c.c.a.a.a.a.a_2.a("BillingClient",
                        "Constructing buy intent for " + skuListText + ", item type: " + skuType);

                Callable callable;
                // Without k, no extras bundle is sent. e0 is used only when a SKU to replace is
                // given.
                if (client.k) {
                    Bundle extraParams = new Bundle();
                    extraParams.putString("playBillingLibraryVersion", client.b);
                    int prorationMode = billingFlowParams.f;
                    // A proration mode of 0 counts as unset and is left out.
                    if (prorationMode != 0) {
                        extraParams.putInt("prorationMode", prorationMode);
                    }
                    if (!TextUtils.isEmpty(billingFlowParams.b)) {
                        extraParams.putString("accountId", billingFlowParams.b);
                    }
                    if (!TextUtils.isEmpty(billingFlowParams.e)) {
                        extraParams.putString("obfuscatedProfileId", billingFlowParams.e);
                    }
                    if (billingFlowParams.h) {
                        extraParams.putBoolean("vr", true);
                    }
                    if (!TextUtils.isEmpty(billingFlowParams.c)) {
                        extraParams.putStringArrayList("skusToReplace",
                                new ArrayList<>(Arrays.asList(new String[]{billingFlowParams.c})));
                    }
                    if (!TextUtils.isEmpty(billingFlowParams.d)) {
                        extraParams.putString("oldSkuPurchaseToken", billingFlowParams.d);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("oldSkuPurchaseId", null);
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("paymentsPurchaseParams", null);
                    }
                    if (client.l && client.q) {
                        extraParams.putBoolean("enablePendingPurchases", true);
                    }
                    ArrayList<String> skuDetailsTokens = new ArrayList<>();
                    ArrayList<String> offerIdTokens = new ArrayList<>();
                    ArrayList<String> offerIds = new ArrayList<>();
                    ArrayList<Integer> offerTypes = new ArrayList<>();
                    boolean hasOfferIdToken = false;
                    boolean hasOfferId = false;
                    boolean hasOfferType = false;
                    // Offer tokens, ids and types get one entry per SKU, even when empty or 0, so
                    // their indices match skuDetailsList. skuDetailsTokens keeps only non-empty
                    // tokens and may be shorter.
                    for (int index = 0; index < skuDetailsList.size(); index++) {
                        SkuDetails details = skuDetailsList.get(index);
                        if (!details.b.optString("skuDetailsToken").isEmpty()) {
                            skuDetailsTokens.add(details.b.optString("skuDetailsToken"));
                        }
                        String offerIdToken = "";
                        // If the raw JSON in details.a fails to parse, the offer token stays empty
                        // and the flow continues.
                        try {
                            offerIdToken = new JSONObject(details.a).optString("offer_id_token");
                        } catch (JSONException e) {
                        }
                        String offerId = details.b.optString("offer_id");
                        int offerType = details.b.optInt("offer_type");
                        offerIdTokens.add(offerIdToken);
                        hasOfferIdToken |= !TextUtils.isEmpty(offerIdToken);
                        offerIds.add(offerId);
                        hasOfferId |= !TextUtils.isEmpty(offerId);
                        offerTypes.add(Integer.valueOf(offerType));
                        hasOfferType |= offerType != 0;
                    }
                    if (!skuDetailsTokens.isEmpty()) {
                        extraParams.putStringArrayList("skuDetailsTokens", skuDetailsTokens);
                    }
                    if (hasOfferIdToken) {
                        // An offer token without support flag n stops the flow before anything is
                        // launched.
                        if (!client.n) {
                            billingResult = c.a.a.a.r.h;
                            break failed;
                        }
                        extraParams.putStringArrayList("SKU_OFFER_ID_TOKEN_LIST", offerIdTokens);
                    }
                    if (hasOfferId) {
                        extraParams.putStringArrayList("SKU_OFFER_ID_LIST", offerIds);
                    }
                    if (hasOfferType) {
                        extraParams.putIntegerArrayList("SKU_OFFER_TYPE_LIST", offerTypes);
                    }
                    boolean hasSkuPackageName;
                    if (!TextUtils.isEmpty(skuDetails.c())) {
                        extraParams.putString("skuPackageName", skuDetails.c());
                        hasSkuPackageName = true;
                    } else {
                        hasSkuPackageName = false;
                    }
                    if (!TextUtils.isEmpty(null)) {
                        extraParams.putString("accountName", null);
                    }
                    if (skuDetailsList.size() > 1) {
                        // Capacity is size - 1 because index 0 is the primary SKU.
                        ArrayList<String> additionalSkus = new ArrayList<>(skuDetailsList.size() - 1);
                        ArrayList<String> additionalSkuTypes = new ArrayList<>(skuDetailsList.size() - 1);
                        for (int index = 1; index < skuDetailsList.size(); index++) {
                            additionalSkus.add(skuDetailsList.get(index).a());
                            additionalSkuTypes.add(skuDetailsList.get(index).b());
                        }
                        extraParams.putStringArrayList("additionalSkus", additionalSkus);
                        extraParams.putStringArrayList("additionalSkuTypes", additionalSkuTypes);
                    }
                    // The proxy package comes from the launching activity's intent. If it is not
                    // installed, its version is sent as "package not found".
                    if (!TextUtils.isEmpty(activity.getIntent().getStringExtra("PROXY_PACKAGE"))) {
                        String proxyPackage = activity.getIntent().getStringExtra("PROXY_PACKAGE");
                        extraParams.putString("proxyPackage", proxyPackage);
                        try {
                            extraParams.putString("proxyPackageVersion",
                                    client.e.getPackageManager().getPackageInfo(proxyPackage, 0).versionName);
                        } catch (PackageManager.NameNotFoundException e) {
                            extraParams.putString("proxyPackageVersion", "package not found");
                        }
                    }
                    // The API version depends on the features the connected service supports
                    int apiVersion = client.o && hasSkuPackageName ? 15 : client.l ? 9 : billingFlowParams.h ? 7 : 6;
                    callable = new c.a.a.a.d0(client, apiVersion, skuDetails, skuType, billingFlowParams, extraParams);
                } else {
                    callable = skuToReplace != null
                            ? new c.a.a.a.e0(client, billingFlowParams, skuDetails)
                            : new c.a.a.a.j(client, skuDetails, skuType);
                }

                Future future = client.e(callable, 5000L, null);
                try {
                    // Blocks the calling thread for up to 5000 ms. A timeout or cancellation
                    // yields r.m; any other exception yields r.l.
                    Bundle buyIntentBundle = (Bundle) future.get(5000L, TimeUnit.MILLISECONDS);
                    int responseCode = c.c.a.a.a.a.a_2.d(buyIntentBundle, "BillingClient");
                    String debugMessage = c.c.a.a.a.a.a_2.e(buyIntentBundle, "BillingClient");
                    if (responseCode != 0) {
                        c.c.a.a.a.a.a_2.b("BillingClient",
                                "Unable to buy item, Error response code: " + responseCode);
                        billingResult = new c.a.a.a.g();
                        billingResult.a = responseCode;
                        billingResult.b = debugMessage;
                        client.d(billingResult);
                        break launch;
                    }
                    Intent intent = new Intent(activity, ProxyBillingActivity.class);
                    intent.putExtra("BUY_INTENT", (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT"));
                    activity.startActivity(intent);
                } catch (TimeoutException | CancellationException e) {
                    c.c.a.a.a.a.a_2.b("BillingClient",
                            "Time out while launching billing flow: ; for sku: " + skuListText + "; try to reconnect");
                    billingResult = c.a.a.a.r.m;
                    break failed;
                } catch (Exception e) {
                    c.c.a.a.a.a.a_2.b("BillingClient",
                            "Exception while launching billing flow: ; for sku: " + skuListText + "; try to reconnect");
                    billingResult = c.a.a.a.r.l;
                    break failed;
                }
                // On success the purchases listener is not called here.
                billingResult = c.a.a.a.r.k;
                break launch;
            }
            ((BillingManager) client.d.b.a).f(billingResult, null);
        }
        int responseCode = billingResult.a;
        String debugMessage = billingResult.b;
        Logger.debug(TAG, "launchBillingFlow: BillingResponse " + responseCode + " " + debugMessage);
        if (responseCode != 0) {
            errors.i(new Pair("launch billing flow", responseCode));
        }
        return responseCode;
    }

    @Override
    public void e(c.a.a.a.g skuDetailsResult) {
        int billingResponse = skuDetailsResult.a;
        String debugMessage = skuDetailsResult.b;
        Logger.debug(TAG, "onBillingSetupFinished: " + billingResponse + " " + debugMessage);
        if (billingResponse == 0) {
            List<String> skuList = this.skuList;
            List<String> inAppSkuList = new ArrayList<>(skuList);
            Logger.debug(TAG, "onBillingSetupFinished querySkuDetailsAsync");
            c.a.a.a.d_2 client = (c.a.a.a.d_2) billingClient;
            c.a.a.a.g queryResult;
            if (!client.a()) {
                queryResult = c.a.a.a.r.l;
            } else if (TextUtils.isEmpty("inapp")) {
                c.c.a.a.a.a.a_2.b("BillingClient", "Please fix the input params. SKU type can't be empty.");
                queryResult = c.a.a.a.r.f;
            } else {
                ArrayList<c.a.a.a.t> skuEntries = new ArrayList<>();
                for (String sku : inAppSkuList) {
                    if (TextUtils.isEmpty(sku)) {
                        throw new IllegalArgumentException("SKU must be set.");
                    }
                    skuEntries.add(new c.a.a.a.t(sku));
                }
                // The SKU details arrive asynchronously once the query was scheduled
                if (client.e(new c.a.a.a.m(client, "inapp", skuEntries, this), 30000L,
                        new c.a.a.a.w(this)) != null) {
                    // Returning here keeps g() from also being called with an immediate result
                    // below.
                    return;
                }
                queryResult = client.b();
            }
            // With a null list, g() reports an error whatever code queryResult holds.
            g(queryResult, null);
        } else {
            Logger.debug(TAG, "onBillingSetupFinished: error");
            errors.i(new Pair<>("fetch products", billingResponse));
        }
    }

    @Override
    public void f(c.a.a.a.g skuDetailsResult, List<Purchase> purchases) {
        int billingResponse = skuDetailsResult.a;
        String debugMessage = skuDetailsResult.b;
        Logger.debug(TAG, "onPurchasesUpdated: " + billingResponse + " " + debugMessage);

        if (billingResponse != 0) {
            errors.i(new Pair("update purchases", billingResponse));
        } else {
            String message = purchases != null
                    ? "processPurchases: " + purchases.size() + " purchase(s)"
                    : "processPurchases: with no purchases";
            Logger.debug(TAG, message);
            List<Purchase> updatedPurchases = new ArrayList<>();
            if (purchases != null) updatedPurchases.addAll(purchases);
            this.updatedPurchases.i(updatedPurchases);
        }
    }

    /**
     * Any non-zero code is posted to errors as 6; the actual code appears only in the log.
     */
    public void g(c.a.a.a.g skuDetailsResult, List<SkuDetails> skuDetailsList) {
        int billingResponse = skuDetailsResult.a;
        String debugMessage = skuDetailsResult.b;
        if (billingResponse != 0) {
            errors.i(new Pair("parse response", 6));
            Logger.warn(TAG, "onSkuDetailsResponse: " + billingResponse + " " + debugMessage);
        } else {
            Logger.debug(TAG, "onSkuDetailsResponse: " + billingResponse + " " + debugMessage);
            int expectedSkuDetailsCount = skuList.size();
            if (skuDetailsList == null) {
                Logger.error(TAG, "onSkuDetailsResponse: Expected " + expectedSkuDetailsCount + "Found null SkuDetails. ");
                errors.i(new Pair("checking products", 6));
            } else {
                // Details are keyed by a(), so entries sharing a key collapse into one. The map is
                // posted only when the number of distinct keys equals skuList.size(). With 3 SKUs
                // and 2 distinct keys, "processing products" is posted and nothing else.
                Map<String, SkuDetails> postValue = new HashMap<>();
                for (SkuDetails details : skuDetailsList) {
                    postValue.put(details.a(), details);
                }
                int foundSkuDetailsCount = postValue.size();
                if (foundSkuDetailsCount != expectedSkuDetailsCount) {
                    Logger.error(TAG, "onSkuDetailsResponse: Expected " + expectedSkuDetailsCount + "Found " + foundSkuDetailsCount + " SkuDetails");
                    errors.i(new Pair("processing products", 6));
                } else {
                    this.skuDetailsLiveData.i(postValue);
                    Logger.debug(TAG, "onSkuDetailsResponse: Found " + foundSkuDetailsCount + " SkuDetails");
                }
            }
        }
    }

    /**
     * Runs synchronously, blocking for up to 5000 ms. When a() is false it posts -1 and returns. A
     * timeout yields r.m and any other exception r.j.
     */
    public void restorePurchases() {
        if (!billingClient.a()) {
            Logger.error(TAG, "restorePurchases: BillingClient is not ready");
            errors.i(new Pair("restore purchases", -1));
            return;
        }
        c.a.a.a.d_2 client = (c.a.a.a.d_2) billingClient;
        Purchase.a_2 purchasesResult;
        if (!client.a()) {
            purchasesResult = new Purchase.a_2(c.a.a.a.r.l, null);
        } else if (TextUtils.isEmpty("inapp")) {
            c.c.a.a.a.a.a_2.b("BillingClient", "Please provide a valid SKU type.");
            purchasesResult = new Purchase.a_2(c.a.a.a.r.f, null);
        } else {
            Future future = client.e(new c.a.a.a.k(client, "inapp"), 5000L, null);
            try {
                purchasesResult = (Purchase.a_2) future.get(5000L, TimeUnit.MILLISECONDS);
            } catch (TimeoutException | CancellationException e) {
                purchasesResult = new Purchase.a_2(c.a.a.a.r.m, null);
            } catch (Exception e) {
                purchasesResult = new Purchase.a_2(c.a.a.a.r.j, null);
            }
        }
        if (purchasesResult.b.a != 0) {
            errors.i(new Pair("restore purchases", purchasesResult.b.a));
            return;
        }
        List<Purchase> purchasesList = purchasesResult.a;
        // A null list is posted as empty, so observers never receive null.
        if (purchasesList == null) purchasesList = new ArrayList<>();
        restoredPurchases.i(purchasesList);
    }

    /**
     * Once an instance exists, the arguments of later calls are ignored.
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
