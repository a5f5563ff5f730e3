/*
 * Exercises the purchase screen and the paid state through the home screen's toolbar menu. Under
 * the test runner billing cannot fetch products, so every purchase or restore attempt ends in
 * UNAVAILABLE or a no-connection message, and paid() stays false. The paid branch is reached by
 * writing the first SKU's preference directly. The static helpers are shared with other test
 * classes, which use openPay to get billing connected.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.Toolbar;

import app.billing.AppUtils;
import app.billing.StorageUtil;
import app.main.SkuProvider;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Buying or restoring the full version on the phone; billing answers "billing unavailable" here. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    static final String UNAVAILABLE = "Failed on fetch products error: billing unavailable (3)";

    static Menu menuOf(Activity front) {
        return ((Toolbar) front.findViewById(R.id.front_toolbar)).getMenu();
    }

    static PayActivity openPay(Activity front) {
        // Menu item 1 opens the purchase screen. The extra idle lets its billing connection and
        // product query report before the title is read.
        PayActivity pay = (PayActivity) FrontActivityTest.menu(front, 1);
        AppHost.idle();
        return pay;
    }

    static String title(Activity pay) {
        return ((TextView) pay.findViewById(R.id.pay_title_text)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.idle();
    }

    static boolean paid() {
        // Paid means the product at index 0 of the SKU list is configured.
        return AppUtils.isProductConfigured(AppHost.app(), new SkuProvider(), 0);
    }

    /** No products: purchase reconnects and launches nothing; restore reconnects twice, then gives up. */
    @Test
    public void menuOpensPurchaseScreenThatStaysUnpaid() {
        Activity front = AppStart.startPhone();
        assertEquals("Purchase Full Version", menuOf(front).findItem(1).getTitle().toString());
        PayActivity pay = openPay(front);
        assertEquals(UNAVAILABLE, title(pay));
        // With products unavailable both buttons stay enabled, and neither the progress nor the
        // paid note shows.
        assertTrue(pay.findViewById(R.id.pay_purchase).isEnabled());
        assertTrue(pay.findViewById(R.id.pay_restore).isEnabled());
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.pay_progress).getVisibility());
        assertEquals(View.INVISIBLE, pay.findViewById(R.id.pay_paid_text).getVisibility());
        click(pay, R.id.pay_purchase);
        assertEquals(UNAVAILABLE, title(pay));
        // A failed purchase starts no other activity.
        assertNull(shadowOf(pay).getNextStartedActivity());
        for (int i = 0; i < 2; i++) {
            click(pay, R.id.pay_restore);
            assertEquals(UNAVAILABLE, title(pay));
        }
        // The third restore gives up with the no-connection message instead of retrying.
        click(pay, R.id.pay_restore);
        assertEquals("No connection with Google Play. Try again later", title(pay));
        assertFalse(paid());
    }

    /** The paid branch; this test's own call writes the SKU preference. */
    @Test
    public void paidMenuHasNoPurchaseEntry() {
        Activity front = AppStart.startPhone();
        // Any stored value under the first SKU's key counts as configured. invalidateOptionsMenu
        // plus idle rebuild the menu, so item 1 is gone and Streamer Configuration moves to the
        // top.
        StorageUtil.savePreference(front, new SkuProvider().getSkus().get(0), "{}");
        front.invalidateOptionsMenu();
        AppHost.idle();
        assertNull(menuOf(front).findItem(1));
        assertEquals("Streamer Configuration", menuOf(front).getItem(0).getTitle().toString());
    }
}
