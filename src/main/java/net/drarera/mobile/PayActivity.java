/*
 * Shows a purchase screen for one in-app product and drives it through a shared BillingManager.
 * onCreate wires the restore and purchase buttons, subscribes to the manager's LiveData streams
 * (errors, product details, restored, acknowledged and updated purchases), then calls connect.
 * Every stream's observer ends the busy state set by setWaiting(true) and updates the title, the
 * price text or shows a dialog. skuDetailsList is filled by the details stream and read by the
 * purchase button, and disconnectCount is shared across error events to cap automatic reconnects.
 * Restored or acknowledged purchases of the fixed SKU are saved to preferences before their
 * confirmation dialog appears.
 */
package net.drarera.mobile;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import app.billing.BillingManager;
import app.billing.Logger;
import app.billing.StorageUtil;
import app.list.MirrorActivity;
import app.list.PayCloseListener;
import app.list.PayFinishListener;
import app.main.SkuProvider;
import app.ui.ConfirmDialog;

import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.drarera.R;

public class PayActivity extends MirrorActivity {

    public static final String TAG = PayActivity.class.getSimpleName();
    public BillingManager billingManager;
    public ArrayList<SkuDetails> skuDetailsList;
    /**
     * Counts service-level errors over the activity's lifetime; the code here never resets it, so
     * after the third such error the screen stops reconnecting even if connections succeeded in
     * between.
     */
    public int disconnectCount = 0;
    public ProgressBar progressBar;
    public TextView titleText, paidText;
    public Button restoreButton, purchaseButton;

    /**
     * Switches the busy state as one unit: both buttons are disabled exactly while the progress
     * bar shows, so no second restore or purchase can start until a result event calls
     * setWaiting(false).
     */
    public final void setWaiting(boolean wait) {
        Logger.debug(TAG,"wait " + wait);
        purchaseButton.setEnabled(!wait);
        restoreButton.setEnabled(!wait);
        progressBar.setVisibility(wait ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay);
        progressBar = findViewById(R.id.pay_progress);
        restoreButton = findViewById(R.id.pay_restore);
        purchaseButton = findViewById(R.id.pay_purchase);
        titleText = findViewById(R.id.pay_title_text);
        paidText = findViewById(R.id.pay_paid_text);
        titleText.setText("Please wait...");
        paidText.setVisibility(View.INVISIBLE);

        restoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.debug(TAG, "restore click");
                setWaiting(true);
                billingManager.restorePurchases();
            }
        });

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Logger.debug(TAG, "purchase click");
                setWaiting(true);
                // With no product details yet, the click starts a fresh connect instead of a
                // billing flow; the buttons stay disabled until a details or error event arrives.
                if (skuDetailsList.size() == 0) {
                    titleText.setText("No products. Reconnecting to Google Play. Please wait...");
                    billingManager.connect();
                    return;
                }
                // Only the first product in the list is ever bought.
                SkuDetails skuDetails = skuDetailsList.get(0);
                BillingFlowParams purchaseFlowParams = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails).build();

                billingManager.launchBillingFlow(PayActivity.this, purchaseFlowParams);
            }
        });

        // Must exist before the details observer below can append to it and before the purchase
        // click reads its size.
        skuDetailsList = new ArrayList<>();

        // Set before connecting so the buttons stay disabled until the first details or error
        // event.
        setWaiting(true);
        billingManager = BillingManager.getInstance(getApplication(), new SkuProvider());

        billingManager.errors.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                // Each error event is a pair of the failing step's name (first) and a
                // BillingClient response code (second); the name appears only in the default
                // message.
                final Pair<String, Integer> error = (Pair) o;
                Logger.debug(TAG, "error event " + error.first + " " + error.second);
                int err = error.second;
                switch (err) {
                    // connection problems: retry a few times before giving up
                    case BillingClient.BillingResponseCode.SERVICE_TIMEOUT: // no break
                    case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED: // no break
                    case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                        disconnectCount++;
                        Logger.debug(TAG, "disconnect counter " + disconnectCount);
                        // Worked example: the first and second errors give counts 1 and 2, each
                        // reconnecting; the third gives 3, which stops retrying and re-enables the
                        // buttons so the user can try again by hand.
                        if (disconnectCount < 3) {
                            titleText.setText("Reconnecting to Google Play. Please wait...");
                            billingManager.connect();
                        } else {
                            setWaiting(false);
                            titleText.setText("No connection with Google Play. " +
                                    "Try again later");
                        }
                        break;
                    // item already owned
                    case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                        setWaiting(false);
                        titleText.setText("You already purchased this item. Please try to restore it");
                        break;
                    default:
                        setWaiting(false);
                        titleText.setText("Failed on " + error.first +
                                " error: " + BillingManager.getResponseText(error.second, true));
                }
            }
        });

        billingManager.skuDetailsLiveData.observe(this, new Observer<Object>() {
            @Override
            public void onChanged(Object o) {
                Map<String, SkuDetails> skuDetailsHashMap = (Map) o;
                Logger.debug(TAG, "updated event sku size " + skuDetailsHashMap.size());
                setWaiting(false);
                // addAll appends after any earlier values, so index 0 stays the first product ever
                // received.
                skuDetailsList.addAll(skuDetailsHashMap.values());

                SkuDetails skuDetails = skuDetailsList.get(0);
                titleText.setText("This is trial app version with streaming time limitation." +
                        " Would you like to purchase full app version?");
                String price = skuDetails.getPrice();
                // The label is white and the price uses the section colour; setText followed by
                // append keeps both spans in one TextView.
                SpannableString spannableString = new SpannableString("Full app version price: ");
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                paidText.setText(spannableString);
                spannableString = new SpannableString(price);
                spannableString.setSpan(new ForegroundColorSpan(
                        getResources().getColor(R.color.colorSectionText)), 0,
                        spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                paidText.append(spannableString);
                paidText.setVisibility(View.VISIBLE);
            }
        });

        // CloseAction and FinishAction are named inner classes so their dialog listeners can
        // receive them and reach this activity through payActivity.
        billingManager.restoredPurchases.observe(this, new CloseAction());

        billingManager.acknowledgedPurchase.observe(this, new FinishAction());

        billingManager.updatedPurchases.observe(this,
                new Observer<Object>() {
                    @Override
                    public void onChanged(Object o) {
                        List<Purchase> purchases = (List<Purchase>) o;
                        boolean acknowledging = false;
                        // At the first purchase whose state is not 1 the busy state ends and the
                        // loop stops. An unacknowledged purchase is sent to acknowledgePurchase
                        // and the busy state is left on, since FinishAction clears it when the
                        // acknowledged event comes; while every purchase so far was already
                        // acknowledged, it is cleared here. Example: [acknowledged,
                        // unacknowledged] clears waiting on the first pass, then sends the second
                        // for acknowledgement.
                        for(Purchase purchase : purchases) {
                            // raw state 4 means pending, everything else counts as purchased
                            int state = purchase.getPurchaseState();
                            if (state != 1) {
                                setWaiting(false);
                                break;
                            }
                            boolean acknowledged = purchase.isAcknowledged();
                            if (!acknowledged) {
                                billingManager.acknowledgePurchase(purchase);
                                acknowledging = true;
                            }
                            if (!acknowledging) {
                                setWaiting(false);
                            }
                        }
                    }
                });

        // Starts loading; every outcome returns through the observers registered above.
        billingManager.connect();
    }


    /**
     * Observes restored purchases; the restore dialog's PayCloseListener finishes payActivity.
     */
    public class CloseAction implements Observer<Object> {
        /**
         * Gives PayCloseListener, which receives this observer, access to the outer activity.
         */
        public final PayActivity payActivity = PayActivity.this;

        @Override
        public void onChanged(Object o) {
            List<Purchase> purchaseList = (List) o;
            Logger.debug(TAG, "restore event purchases size " + purchaseList.size());
            setWaiting(false);
            // The wanted SKU is taken as index 0 of a one-item list; it also serves as the
            // preference key for the saved purchase JSON.
            ArrayList<String> SKUList = new ArrayList<String>();
            SKUList.add("net.drarera.android.iap.pay");
            String sku = SKUList.get(0);

            for (Purchase purchase : purchaseList) {
                // Only the first matching purchase is saved and reported; it gets a dialog with a
                // close listener and the method returns, so the fallback dialog shows only when no
                // restored purchase holds the SKU, including an empty list.
                if (purchase.getSkus().contains(sku)){
                    StorageUtil.savePreference(PayActivity.this, sku, purchase.getOriginalJson());
                    ConfirmDialog confirmDialog = new ConfirmDialog(PayActivity.this,
                            "Restore Information",
                            "The full app version was restored");
                    confirmDialog.listener = new PayCloseListener(this);
                    confirmDialog.dialog.show();
                    return;
                }
            }
            new ConfirmDialog(PayActivity.this,
                    "Restore Information",
                    "All products were restored. You have not purchased the paid version").dialog.show();
        }
    }

    /**
     * Observes acknowledged purchases; the purchase dialog's PayFinishListener finishes payActivity.
     */
    public class FinishAction implements Observer<Object> {
        /**
         * Gives PayFinishListener, which receives this observer, access to the outer activity.
         */
        public final PayActivity payActivity = PayActivity.this;

        @Override

        public void onChanged(Object o) {
            Purchase p = (Purchase) o;
            Logger.debug(TAG, "ack event " + p.getSkus());
            setWaiting(false);
            ArrayList<String> SKUList = new ArrayList<String>();
            SKUList.add("net.drarera.android.iap.pay");
            String sku = SKUList.get(0);
            ConfirmDialog confirmDialog ;
            // A purchase without the SKU gets a plain error dialog with no listener; only a
            // matching one is stored and gets PayFinishListener.
            if (!p.getSkus().contains(sku)) {
                confirmDialog = new ConfirmDialog(PayActivity.this,
                        "Purchase Information",
                        "Error on purchase product");
            } else {
                StorageUtil.savePreference(PayActivity.this, sku, p.getOriginalJson());
                confirmDialog = new ConfirmDialog(PayActivity.this,
                        "Purchase Information",
                        "You have valid full app version");
                confirmDialog.listener = new PayFinishListener(this);
            }
            confirmDialog.dialog.show();
        }
    }

}
