/*
 * Opens the TV upgrade screen from the options hub and checks the guidance text it shows as its
 * actions are pressed. It then checks that a saved SKU preference removes the purchase row.
 * guidance reads the leanback guidance description, where the screen reports billing results.
 */
package net.drarera.tv;

import static net.drarera.tv.OptionsTVActivityTest.click;
import static net.drarera.tv.OptionsTVActivityTest.hub;
import static net.drarera.tv.OptionsTVActivityTest.step;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import app.billing.AppUtils;
import app.billing.StorageUtil;
import app.main.SkuProvider;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Upgrading to the full version on TV; billing answers "billing unavailable" here. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class PayTVActivityTest {

    static String guidance(Activity activity) {
        return ((TextView) activity.findViewById(R.id.guidance_description)).getText().toString();
    }

    @Test
    public void optionsOpenUpgradeStepThatShowsBillingUnavailable() {
        Activity options = hub(AppStart.startTv());
        // Action id 0 is the purchase row while no SKU preference is saved.
        assertEquals("Purchase Full Version", step(options).findActionById(0).getTitle().toString());
        click(options, 0);
        Activity pay = AppHost.follow(options);
        // Idling lets the first billing answer reach the guidance text before it is read.
        AppHost.idle();
        String unavailable = "Failed on fetch products error: billing unavailable (3)";
        assertEquals(unavailable, guidance(pay));
        click(pay, 1);
        assertEquals(unavailable, guidance(pay));
        // The message changes only on the third press of action 0, so the exact count of presses
        // is what this sequence pins down.
        click(pay, 0);
        click(pay, 0);
        assertEquals(unavailable, guidance(pay));
        click(pay, 0);
        assertEquals("No connection with Google Play. Try again later", guidance(pay));
        // The first SKU stays unconfigured after these failures.
        assertFalse(AppUtils.isProductConfigured(pay, new SkuProvider(), 0));
        // Action 2 closes the screen.
        click(pay, 2);
        assertTrue(pay.isFinishing());
    }

    /** The paid branch; this test's own call writes the SKU preference. */
    @Test
    public void paidOptionsHaveNoPurchaseRow() {
        FrontTVActivity front = AppStart.startTv();
        StorageUtil.savePreference(front, new SkuProvider().getSkus().get(0), "{}");
        Activity options = hub(front);
        // With the preference saved, no action has id 0 and the streamer row comes first.
        assertNull(step(options).findActionById(0));
        assertEquals("Streamer Configuration", step(options).getActions().get(0).getTitle().toString());
    }
}
