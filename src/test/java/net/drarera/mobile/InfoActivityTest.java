/*
 * Checks the incoming-connection screen, opened with home menu item 3, while a viewer mirrors this
 * phone. The screen shows the peer's address and the figures the engine reports for the channel,
 * and its disconnect button ends both the channel and capture. A viewer bound to a different
 * channel must leave the screen without a peer.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import app.billing.ChannelManager;
import app.billing.ScreenCaptureHelper;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.MirrorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 7 on the phone: view or end the incoming connection. */
@RunWith(RobolectricTestRunner.class)
public class InfoActivityTest {

    @Test
    public void showsIncomingViewerAndDisconnects() {
        Activity front = AppStart.startPhone();
        MirrorTest.mirror(front);
        InfoActivity info = (InfoActivity) FrontActivityTest.menu(front, 3);
        assertEquals("127.0.0.1:58150", info.toolbar.getTitle().toString());
        // a second of frames later the engine reports the channel's figures
        MirrorTest.framesUntil(() -> !info.connectedTimeText.getText().toString().endsWith("00:00:00"));
        // Allowing 1 to 9 seconds proves the timer moved while tolerating a slow run.
        assertTrue(info.connectedTimeText.getText().toString().matches("Connected time: 00:00:0[1-9]"));
        assertTrue(info.resolutionText.getText().toString().startsWith("Display resolution: 768x576"));
        // [1-9]\d* rules out a zero or empty bitrate.
        assertTrue(info.videoBitrateText.getText().toString().matches("Video bitrate: [1-9]\\d* bit/s"));
        assertTrue(info.audioBitrateText.getText().toString().matches("Audio bitrate: [1-9].*"));

        info.disconnectButton.performClick();
        // Idle runs the teardown the click posted; afterwards the channel manager is idle and the
        // capture state is below 2.
        AppHost.idle();
        assertTrue(ChannelManager.getInstance().isIdle());
        assertTrue(ScreenCaptureHelper.getState() < 2);
        assertEquals("No Incoming Connection", info.toolbar.getTitle().toString());
        assertFalse(info.disconnectButton.isEnabled());
    }

    /** A peer bound to another of this device's channels is not shown as the incoming connection. */
    @Test
    public void aBindToAnotherChannelIsNotTheIncomingConnection() {
        InfoActivity info = (InfoActivity) FrontActivityTest.menu(AppStart.startPhone(), 3);
        // The bind to channel (1, 0) reaches the device, but the screen must not treat it as its
        // incoming connection.
        MirrorTest.viewerBinds(ChannelManager.buildChannelId(1, 0));
        assertEquals("No Incoming Connection", info.toolbar.getTitle().toString());
        assertFalse(info.disconnectButton.isEnabled());
    }
}
