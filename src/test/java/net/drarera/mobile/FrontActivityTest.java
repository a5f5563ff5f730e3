/*
 * Checks the home screen and the app's lifecycle under the test runner. It covers the connection
 * status and progress driven by a local broadcast, the splash screen's handoff, the first-run
 * licence dialog, and the pages and quit reached from the toolbar menu. It also checks the
 * streaming service's teardown. Most tests start from AppStart.startPhone and reach other screens
 * through menu, which other test classes reuse.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toolbar;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.BillingManager;
import app.billing.StorageUtil;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCNetstreamService;
import net.dortevo.xctool.XCXID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FrontActivityTest {

    /** Picks an item of the home screen's toolbar menu as a user would. */
    static Activity menu(Activity screen, int item) {
        Toolbar toolbar = screen.findViewById(R.id.front_toolbar);
        // performIdentifierAction is true only when an item with that id exists and was handled,
        // so a wrong id fails here rather than later.
        assertTrue(toolbar.getMenu().performIdentifierAction(item, 0));
        AppHost.idle();
        // follow gives the screen the item started, or null for items that open none, such as 8,
        // which quits.
        return AppHost.follow(screen);
    }

    /** The ready state rests on the started service bringing the engine to the foreground, with the viewer display. */
    @Test
    public void showsNodeState() {
        Activity front = AppStart.startPhone();
        TextView status = front.findViewById(R.id.front_connection);
        assertEquals(front.getString(R.string.streamer_ready), status.getText().toString());
        assertEquals(View.VISIBLE, front.findViewById(R.id.front_progress).getVisibility());
        // A non-zero resolution count for the viewer display shows the engine has registered that
        // display.
        XCXID display = new XCXID().setFromString("android.virtual.viewer.display");
        assertTrue(XCCenterAction.getInstance().mediaGetVideoResolutionCount(display) > 0);

        Intent lost = new Intent("net.local.notify.center").putExtra("NOTIFY", 32).putExtra("STATE", 2);
        // The broadcast goes through LocalBroadcastManager to the home screen's receiver; idle
        // runs the delivery before the status is read.
        LocalBroadcastManager.getInstance(front).sendBroadcast(lost);
        AppHost.idle();
        assertEquals(front.getString(R.string.no_connection), status.getText().toString());
        assertEquals(View.GONE, front.findViewById(R.id.front_progress).getVisibility());
    }

    /** Backing out of the splash screen before the engine answers: no home screen opens later. */
    @Test
    public void splashLeftEarlyOpensNothing() {
        // The service is offered before the splash is built, and the splash is torn down before
        // the started service runs, so the engine answers a destroyed screen.
        AppHost.offerService();
        ActivityController<DrareraActivity> splash = Robolectric.buildActivity(DrareraActivity.class).setup();
        splash.pause().stop().destroy();
        AppHost.runStartedService();
        // Waiting 1600 lets any delayed launch come due before checking that nothing was started.
        AppHost.waitFor(1600);
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void eulaOnFirstRunOnlyUntilAgreed() {
        AppStart.startPhone();
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(eula.isShowing());
        assertTrue(shadowOf(eula).getMessage().toString().contains("END USER LICENSE AGREEMENT"));
        // Agreeing clears the first-run flag, so the second home screen built below shows no
        // dialog.
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertFalse(eula.isShowing());
        assertFalse(StorageUtil.isFirstTimeRun(AppHost.app()));

        // After the reset, a null latest dialog means the new screen showed none.
        ShadowAlertDialog.reset();
        Robolectric.buildActivity(FrontActivity.class).setup();
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void instructionsAndAbout() {
        Activity front = AppStart.startPhone();
        assertPage(menu(front, 6), R.id.instruction_web_view, "How to use the app");
        assertPage(menu(front, 7), R.id.about_web_view, "Screen mirroring and streaming");
    }

    private static void assertPage(Activity page, int webId, String text) {
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) page.findViewById(webId))
                .getLastLoadDataWithBaseURL();
        // Pages are loaded as inline HTML with the raw resource folder as base, so relative
        // resource references resolve there.
        assertEquals("file:///android_res/raw/", loaded.baseUrl);
        assertTrue(loaded.data.contains(text));
    }

    /** Quit, once the purchase screen has connected billing: service stopped, billing released. */
    @Test
    public void quitStopsServiceAndFinishes() {
        Activity front = AppStart.startPhone();
        // Opening the purchase screen connects billing, so quit has a client and listeners to
        // release.
        PayActivityTest.openPay(front);
        BillingManager billing = BillingManager.instance;
        assertNotNull(billing.billingClient);
        assertTrue(AppHost.app().initialized);
        // Item 8 quits: no screen opens, the home screen finishes, the app is marked not
        // initialized and the stopped service is XCNetstreamService.
        assertEquals(null, menu(front, 8));
        assertTrue(front.isFinishing());
        assertFalse(AppHost.app().initialized);
        Intent stopped = shadowOf(AppHost.app()).getNextStoppedService();
        assertEquals(XCNetstreamService.class.getName(), stopped.getComponent().getClassName());
        // All three billing references are cleared, not just the client.
        assertNull(billing.billingClient);
        assertNull(billing.purchasesListener);
        assertNull(billing.connectionListener);
    }

    /** A service the app bound but never started (or started without its notification) ends cleanly. */
    @Test
    public void aServiceOnlyBoundEndsCleanly() {
        // Passes when destroy throws nothing for a service that was created and bound but never
        // started.
        Robolectric.buildService(XCNetstreamService.class).create().bind().destroy();
    }
}
