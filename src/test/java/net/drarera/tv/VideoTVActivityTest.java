/*
 * Plays a stored connection on the TV player and checks what the remote, picture-in-picture and
 * the upsell do to it. open reaches the player from a home grid card's Connect row, builds it from
 * the intent that row started, and keeps its controller in player so tests can drive the
 * lifecycle; connect then hands it a surface. ChannelManager's state and idle check, together with
 * XCCenterNotify's session, show whether the stream is held or released.
 */
package net.drarera.tv;

import static net.drarera.tv.OptionsTVActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.billing.ChannelManager;

import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCXID;
import net.drarera.AppHost;
import net.drarera.R;
import net.drarera.mobile.VideoActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Viewing a streamer on the TV: connect from the home grid's card, the remote's controls, the upsell. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class VideoTVActivityTest {

    /**
     * The stored connection's address; it also names the session looked up through XCXID and is
     * the text the user label shows.
     */
    static final String PEER = "127.0.0.1:6000";

    /**
     * Set by open and reused by each test to pause, stop and destroy the same player.
     */
    ActivityController<VideoTVActivity> player;

    /** A stored connection's card, then Connect, opens the player. */
    VideoTVActivity open() {
        Activity step = ConnectionTVActivityTest.clickCard(ConnectionTVActivityTest.startWith("desk", PEER), 0);
        row(step, "Connect").performClick();
        // setup takes the player from creation to resumed, built from the exact intent that
        // Connect started.
        player = Robolectric.buildActivity(VideoTVActivity.class, shadowOf(step).getNextStartedActivity()).setup();
        return player.get();
    }

    /** The player opened; the system then hands it its surface. */
    VideoTVActivity connect() {
        open();
        SurfaceView surface = player.get().findViewById(R.id.video_tv_surface);
        // The fake holder reports a 1920 by 1080 surface with format 0, and idling lets the
        // connection that follows complete.
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1920, 1080);
        AppHost.idle();
        return player.get();
    }

    static void press(VideoTVActivity video, int key) {
        // onKeyDown is called directly with a down event, skipping dispatch, so no key up follows.
        video.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void connectingFromTheHomeGridShowsTheStream() {
        VideoTVActivity video = connect();

        assertEquals(3, ChannelManager.getInstance().state);
        assertTrue(XCCenterNotify.getInstance().getSession(new XCXID().setFromString(PEER)).confirmed);
        assertEquals(View.GONE, video.findViewById(R.id.video_tv_connection_status).getVisibility());
        assertEquals(PEER, ((TextView) video.findViewById(R.id.video_tv_user)).getText().toString());
    }

    @Test
    public void theRemoteShowsTheBarsChangesTheAspectAndCloses() {
        VideoTVActivity video = connect();
        View topBar = video.findViewById(R.id.video_tv_top_bar);
        TextView aspect = video.findViewById(R.id.video_tv_aspect_message);

        // The center key brings up the control bars; each size press then moves to the next
        // aspect, FIT and then CROP.
        press(video, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        video.findViewById(R.id.video_tv_size).performClick();
        assertEquals("FIT", aspect.getText().toString());
        video.findViewById(R.id.video_tv_size).performClick();
        assertEquals("CROP", aspect.getText().toString());

        // The first BACK only hides the bars; the second, with the bars hidden, finishes the
        // player.
        press(video, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, topBar.getVisibility());
        assertFalse(video.isFinishing());
        press(video, KeyEvent.KEYCODE_BACK);
        assertTrue(video.isFinishing());
        // The lifecycle is run down by hand after finishing, and idling lets the channel release;
        // no toast may appear along the way.
        player.pause().stop().destroy();
        AppHost.idle();
        assertTrue(ChannelManager.getInstance().isIdle());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pictureInPictureKeepsTheStreamUntilItsWindowCloses() {
        // The feature is declared on the application's package manager before connect builds the
        // player.
        shadowOf(AppHost.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        VideoTVActivity video = connect();
        press(video, KeyEvent.KEYCODE_DPAD_CENTER);

        video.findViewById(R.id.video_tv_pip).performClick();
        assertTrue(video.isInPictureInPictureMode());
        // The mode-change callback is delivered by hand, and handling it hides the bars.
        video.onPictureInPictureModeChanged(true, video.getResources().getConfiguration());
        assertEquals(View.GONE, video.findViewById(R.id.video_tv_top_bar).getVisibility());
        // Pausing in picture-in-picture leaves the channel state as it was after connecting.
        player.pause();
        assertEquals(3, ChannelManager.getInstance().state);

        // Only stopping and destroying the window releases the channel and drops the peer's
        // session.
        player.stop().destroy();
        AppHost.idle();
        assertTrue(ChannelManager.getInstance().isIdle());
        assertNull(XCCenterNotify.getInstance().getSession(new XCXID().setFromString(PEER)));
    }

    /** A session ready before the player has its surface, and so its connection, is not the player's. */
    @Test
    public void aSessionReadyBeforeTheSurfaceIsLeftAlone() {
        // open hands over no surface, so the player has no connection of its own yet.
        VideoTVActivity video = open();
        VideoActivityTest.otherSessionReady();
        assertFalse(video.isFinishing());
        // The other session neither closes the player nor engages the channel.
        assertTrue(ChannelManager.getInstance().isIdle());
    }

    @Test
    public void withoutALicenceThePlayerOffersTheFullVersion() {
        VideoTVActivity video = connect();
        press(video, KeyEvent.KEYCODE_DPAD_CENTER);
        // The next button, reachable once the bars are shown, raises a dialog offering the full
        // version.
        video.findViewById(R.id.video_tv_next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        // Accepting the dialog opens the upgrade screen and finishes the player behind it.
        assertTrue(AppHost.follow(video) instanceof PayTVActivity);
        assertTrue(video.isFinishing());
    }
}
