/*
 * Presents a three-choice guided step on a TV screen for buying or restoring the full version
 * through Google Play billing, and reports progress by rewriting the guidance description text.
 * onCreateActions builds the Restore, Purchase and Cancel actions, obtains the shared
 * BillingManager, subscribes to its five LiveData streams with the fragment as lifecycle owner,
 * and then connects. Clicks drive billingManager calls, and the results come back asynchronously
 * through those observers. The observers update the text, save a matching purchase with
 * StorageUtil, send a notification and close the activity. Nearly every step dereferences the
 * activity field, which is set in onAttach and cleared in onDetach.
 */
package app.tv.guided;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.lifecycle.Observer;

import app.billing.BillingManager;
import app.billing.Logger;
import app.billing.StorageUtil;
import app.imaging.BitmapUtils;
import app.main.SkuProvider;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.drarera.R;

public class UpgradeStepFragment extends GuidedStepSupportFragment {

    /**
     * Set only when the context passed to onAttach is an Activity, and set back to null in
     * onDetach; guidance, action building, text updates and observer callbacks all dereference it.
     */
    public Activity activity;
    public BillingManager billingManager;
    /**
     * Filled from skuDetailsLiveData emissions; a purchase always uses the first element, and an
     * empty list at click time triggers a reconnect instead of a billing flow.
     */
    public ArrayList<SkuDetails> skuDetailsList;
    /**
     * Counts disconnect-type error events over the fragment's life; the error observer reconnects
     * only while the count stays below three.
     */
    public int disconnectCount = 0;
    public static final String TAG = UpgradeStepFragment.class.getSimpleName();

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = "Upgrade to Full Version";
        // Shown until a billing observer replaces the description through setGuidanceText.
        String description = "Please wait...";
        String breadcrumb = "Purchase Streamer & Viewer";
        Drawable icon = activity.getDrawable(R.drawable.payment);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public int onProvideTheme() {
        return R.style.AppTVTheme_Leanback_GuidedStep;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "onAttach");
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    /**
     * Looks up the description view through the activity rather than the fragment's own view, and
     * does nothing when no such view is found.
     */
    public final void setGuidanceText(final String text) {
        TextView view = activity.findViewById(R.id.guidance_description);
        if (view != null) {
            view.setText(text);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public void onGuidedActionClicked(GuidedAction action) {

        // The ids match those given in onCreateActions: 0 is restore, 1 is purchase and 2 is
        // cancel. The long id is narrowed to int, and any other id does nothing.
        switch ((int) action.getId()) {
            case 0:
                Logger.debug(TAG, "restore click");
                setLoading(true);
                // The result arrives later through the restoredPurchases or errors observer.
                billingManager.restorePurchases();
                break;
            case 1:
                Logger.debug(TAG, "purchase click");
                setLoading(true);

                // The list is empty when no product details have arrived yet, for example after a
                // failed connection. Connecting again lets skuDetailsLiveData refill it, and the
                // user must then press Purchase again.
                if (skuDetailsList.size() == 0) {
                    setGuidanceText("No products. Reconnecting to Google Play. Please wait...");
                    billingManager.connect();
                    return;
                }

                SkuDetails mSelectedSkuDetails = skuDetailsList.get(0);
                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(mSelectedSkuDetails).build();

                // The outcome comes back through updatedPurchases and then acknowledgedPurchase,
                // or through errors.
                billingManager.launchBillingFlow(
                        activity,
                        purchaseParams
                );

                break;
            case 2:
                activity.finish();
            default:
        }
    }

    /**
     * Only true changes the text; false just logs, and every caller passing false follows it with
     * its own message.
     */
    public final void setLoading(boolean b) {
        Logger.debug(TAG, "wait " + b);
        if (b) {
            setGuidanceText("Please wait...");
        }
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // Plain text actions: input type 524289, flags 112
        // Restore action
        GuidedAction restore = new GuidedAction.Builder(activity)
                .id(0L)
                .title("Restore")
                .description("Press to restore purchases")
                .build();
        // Purchase action
        GuidedAction purchase = new GuidedAction.Builder(activity)
                .id(1L)
                .title("Purchase")
                .description("Press to purchase full app version")
                .build();
        // Cancel action
        GuidedAction cancel = new GuidedAction.Builder(activity)
                .id(2L)
                .title("Cancel")
                .description("Return Back")
                .build();
        actions.add(restore);
        actions.add(purchase);
        actions.add(cancel);
        // Created here, before the observers that fill it are registered and before any click can
        // read it.
        skuDetailsList = new ArrayList<>();
        setLoading(true);
        // Create billing manager
        billingManager = BillingManager.getInstance(
                activity.getApplication(),
                new SkuProvider()
        );
        // Each event is a pair of an operation name and a billing response code. Codes not listed
        // below fall through to a generic message built with getResponseText.
        billingManager.errors.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object value) {
                Pair<String, Integer> event = (Pair<String, Integer>) value;
                Logger.debug(TAG, "error event " + event.first + " " + event.second);
                switch (event.second) {
                    // Item already owned
                    case 7:
                        setLoading(false);
                        setGuidanceText("You already purchased this item. Please try to restore it");
                        break;
                    // Service timeout, disconnected or unavailable
                    case -3:
                    case -1:
                    case 2:
                        disconnectCount++;
                        Logger.debug(TAG, "disconnect counter " + disconnectCount);
                        // Trace: the first disconnect makes the count 1 and reconnects, and the
                        // second makes it 2 and reconnects. The third makes it 3 and shows the
                        // no-connection message without reconnecting.
                        if (disconnectCount < 3) {
                            setGuidanceText("Reconnecting to Google Play. Please wait...");
                            billingManager.connect();
                        } else {
                            setLoading(false);
                            setGuidanceText("No connection with Google Play. Try again later");
                        }
                        break;
                    default:
                        setLoading(false);
                        setGuidanceText(
                                "Failed on "
                                        + event.first
                                        + " error: "
                                        + BillingManager.getResponseText(event.second, true)
                        );
                }
            }
        });
        // Setup subscription for products
        billingManager.skuDetailsLiveData.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object value) {
                Map<String, SkuDetails> skuDetailsMap = (Map<String, SkuDetails>) value;
                Logger.debug(TAG, "updated event sku size " + skuDetailsMap.size());
                setLoading(false);
                // Appends rather than replaces, so each emission adds its values after those
                // already held, and the price shown always comes from the first element.
                skuDetailsList.addAll(skuDetailsMap.values());
                SkuDetails det = skuDetailsList.get(0);
                setGuidanceText("This is trial app version with streaming time limitation. " +
                        "Full app version price: " + det.getPrice());
            }
        });
        // Restored purchases
        billingManager.restoredPurchases.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object value) {
                List<Purchase> purchases = (List<Purchase>) value;
                Logger.debug(TAG, "restore event purchases size " + purchases.size());
                setLoading(false);
                ArrayList<String> skus = new ArrayList<>();
                skus.add("net.drarera.android.iap.pay");
                // The product id is read back from a one-element list, so my always holds that
                // single id.
                String my = skus.get(0);
                // Only the first purchase carrying the product id is saved, keyed by that id with
                // its original JSON. The activity then finishes, and the return skips the fallback
                // notification below.
                for (Purchase purchase : purchases) {
                    if (!purchase.getSkus().contains(my)) continue;
                    StorageUtil.savePreference(
                            activity,
                            my, purchase.getOriginalJson()
                    );

                    SparseArray<Object> args = new SparseArray<>();
                    args.put(32, 20);
                    args.put(9, "Restore Information. The full app version was restored");
                    BitmapUtils.sendNotification(activity, args);
                    activity.finish();
                    return;
                }
                // Reached when no restored purchase holds the product, including when the list is
                // empty.
                SparseArray<Object> args = new SparseArray<>();
                args.put(32, 20);
                args.put(9, "Restore Information. All products were restored. " +
                        "You have not purchased the paid version");
                BitmapUtils.sendNotification(activity, args);
            }
        });
        // Acknowledged purchase
        billingManager.acknowledgedPurchase.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object value) {
                Purchase purchase = (Purchase) value;
                Logger.debug(TAG, "ack event " + purchase.getSkus());
                setLoading(false);

                ArrayList<String> skus = new ArrayList<>();
                skus.add("net.drarera.android.iap.pay");
                String my = skus.get(0);
                // An acknowledged purchase of any other product is reported as a purchase error,
                // and the screen stays open.
                if (purchase.getSkus().contains(my)) {
                    StorageUtil.savePreference(
                            activity,
                            my,
                            purchase.getOriginalJson()
                    );
                    SparseArray<Object> args = new SparseArray<>();
                    args.put(32, 20);
                    args.put(9, "Purchase Information. You have valid full app version");
                    BitmapUtils.sendNotification(activity, args);
                    activity.finish();
                } else {
                    SparseArray<Object> args = new SparseArray<>();
                    args.put(32, 20);
                    args.put(9, "Purchase Information. Error on purchase product");
                    BitmapUtils.sendNotification(activity, args);
                }
            }
        });
        // Updated purchases: acknowledge completed ones, stop at a pending one
        billingManager.updatedPurchases.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object value) {
                // Once true, this stays true for the rest of the loop, so later purchases that are
                // already acknowledged leave the wait text in place.
                boolean acknowledgeStarted = false;
                for (Purchase purchase : (List<Purchase>) value) {
                    // Raw purchase state 4 means pending
                    if (purchase.getPurchaseState() != 1) {
                        setLoading(false);
                        break;
                    }
                    if (!purchase.isAcknowledged()) {
                        billingManager.acknowledgePurchase(purchase);
                        acknowledgeStarted = true;
                    }
                    // Example: for an acknowledged purchase followed by an unacknowledged one, the
                    // first clears loading and the second starts acknowledgement. For the reverse
                    // order, loading stays on until acknowledgedPurchase fires.
                    if (!acknowledgeStarted) {
                        setLoading(false);
                    }
                }
            }
        });
        // Connect billing client
        billingManager.connect();
    }
}
