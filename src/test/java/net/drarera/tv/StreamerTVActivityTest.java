/*
 * Opens the streamer configuration from the options hub and checks it against the machine's own
 * addresses, the number of rows, and the QR code that a sub-action draws. The QR image is read
 * back from the guidance icon and decoded by the mobile test's helper.
 */
package net.drarera.tv;

import static net.drarera.tv.OptionsTVActivityTest.hub;
import static net.drarera.tv.OptionsTVActivityTest.row;
import static net.drarera.tv.OptionsTVActivityTest.step;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;

import androidx.leanback.widget.GuidedAction;
import androidx.leanback.widget.GuidedActionAdapter;

import app.billing.AppConfig;
import app.tv.guided.StreamerConfigFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.mobile.StreamerActivityTest;
import net.dortevo.xctool.XCAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 8 on TV: the streamer configuration lists this machine's addresses and shows each one's QR code. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class StreamerTVActivityTest {

    /**
     * Matching with contentEquals compares any CharSequence title, styled or not, by its
     * characters; when nothing matches, an AssertionError naming the title fails the test.
     */
    private static GuidedAction titled(List<GuidedAction> actions, String title) {
        for (GuidedAction action : actions) {
            if (title.contentEquals(action.getTitle())) {
                return action;
            }
        }
        throw new AssertionError("no action " + title);
    }

    @Test
    public void listsAddressesAndShowsTheirQrCode() throws Exception {
        Activity options = hub(AppStart.startTv());
        row(options, "Streamer Configuration").performClick();
        StreamerTVActivity streamer = (StreamerTVActivity) AppHost.follow(options);
        AppHost.idle();
        StreamerConfigFragment step = (StreamerConfigFragment) step(streamer);

        List<String> listed = new ArrayList<>();
        for (XCAddress address : step.addresses) {
            listed.add(address.buildString());
        }
        // Sorting removes the fragment's own order from the check, so the list from
        // machineAddresses must itself be in sorted order.
        Collections.sort(listed);
        assertEquals(StreamerActivityTest.machineAddresses(), listed);
        // the rows shown: one per address, then Cancel
        GuidedActionAdapter shown = (GuidedActionAdapter) step.getGuidedActionsStylist().getActionsGridView().getAdapter();
        assertEquals(listed.size() + 1, shown.getCount());

        GuidedAction first = shown.getItem(0);
        // Row titles count from 1 while adapter positions count from 0.
        assertEquals("Configuration #1", first.getTitle().toString());
        // The sub-action handler is called directly rather than through a row click, and the
        // guidance icon is read after it.
        step.onSubGuidedActionClicked(titled(first.getSubActions(), "QR Code"));
        assertEquals("drarera://" + AppConfig.getInstance().userId.getString().replace(" ", "") + "@"
                + step.addresses.get(0).buildString(), StreamerActivityTest.decode(
                ((BitmapDrawable) step.getGuidanceStylist().getIconView().getDrawable()).getBitmap()));
    }
}
