/*
 * Checks the TV Connection Info screen while this device is being mirrored. The test reaches it
 * from the options hub and waits for the engine to fill in the channel's figures. It then reads
 * the viewer's address and the detail lines, and ends the connection through the screen's first
 * action. The capture and channel state are read back from `ChannelManager` and
 * `ScreenCaptureHelper`.
 */
package net.drarera.tv;

import static net.drarera.tv.OptionsTVActivityTest.click;
import static net.drarera.tv.OptionsTVActivityTest.hub;
import static net.drarera.tv.OptionsTVActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import app.billing.ChannelManager;
import app.billing.ScreenCaptureHelper;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.MirrorTest;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 7 on TV: view or end the incoming connection from the options hub. */
@RunWith(RobolectricTestRunner.class)
public class InfoTVActivityTest {

    @Test
    @Config(qualifiers = "television")
    public void showsIncomingViewerAndDisconnects() {
        FrontTVActivity front = AppStart.startTv();
        // Sets up mirroring from the home screen, so the hub has an incoming viewer to show.
        MirrorTest.mirror(front);
        Activity options = hub(front);
        row(options, "Connection Info").performClick();
        InfoTVActivity info = (InfoTVActivity) AppHost.follow(options);
        TextView name = info.findViewById(R.id.guidance_breadcrumb);
        TextView details = info.findViewById(R.id.guidance_description);
        // a second of frames later the engine reports the channel's figures
        MirrorTest.framesUntil(() -> !details.getText().toString().contains("00:00:00"));
        assertEquals("127.0.0.1:58150", name.getText().toString());
        String[] lines = details.getText().toString().split("\n");
        assertTrue(lines[0].startsWith("Display resolution: 768x576"));
        // The bitrate must be a positive whole number with no leading zero.
        assertTrue(lines[3].matches("Video bitrate: [1-9]\\d* bit/s"));
        // After the wait, the connected time must be between 1 and 9 seconds.
        assertTrue(lines[4].matches("Connected time: 00:00:0[1-9]"));

        // The screen's first action ends the connection. Afterwards the channel is idle, the
        // capture state is below 2, and the header reads "No Incoming Connection".
        click(info, 0);
        assertTrue(ChannelManager.getInstance().isIdle());
        assertTrue(ScreenCaptureHelper.getState() < 2);
        assertEquals("No Incoming Connection", name.getText().toString());
    }
}
