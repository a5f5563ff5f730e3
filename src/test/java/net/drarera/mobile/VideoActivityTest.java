/*
 * Drives the phone player against a stored connection to `PEER`: connecting, the on-screen
 * controls, the ways it ends, and the unlicensed upsell. `open` saves the connection, starts the
 * phone home screen, picks the connection, and sets up the player from the intent that was
 * started. `open` leaves `front` and `player` set for the test that follows. `surface` hands the
 * player its surface, which is what starts the connection, so tests that need a stream call it
 * after `open`. `end` runs the finishing lifecycle. Engine notices are simulated through
 * `MirrorTest.engine`, and results are read from the shared `ChannelManager`, `XCCenterNotify` and
 * `ShadowToast` state.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import app.billing.AppUtils;
import app.billing.ChannelManager;
import app.billing.ConnectionStore;
import app.billing.ConnectionStoreTest;
import app.billing.StorageUtil;

import java.time.Duration;

import net.dortevo.GStreamerSurfaceView;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCXID;
import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.MirrorTest;
import net.drarera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Viewing a streamer from the phone: connect, the player's controls, its ends and its upsell. */
@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    /**
     * The same string serves as the stored address, the expected user text and cell name, and the
     * text inside the toasts.
     */
    static final String PEER = "127.0.0.1:6000";
    /**
     * Built from `PEER`, so a session lookup by this id finds the player's own session.
     */
    static final XCXID PEER_ID = new XCXID().setFromString(PEER);
    /**
     * The player's channel is expected to be the one built from (0, 0).
     */
    static final XCXID CHANNEL = ChannelManager.buildChannelId(0, 0);

    /**
     * Set by `open`. The home screen is kept for later checks of its grid, its dialogs and the
     * activities it starts.
     */
    Activity front;
    ActivityController<VideoActivity> player;

    /** A stored connection to this machine; the home screen's Connect on its cell opens the player. */
    ActivityController<VideoActivity> open() {
        // Saved before the home screen starts, so the connection appears as its first cell.
        ConnectionStore.saveConnection(AppHost.app(), ConnectionStoreTest.connection("desk", PEER));
        front = AppStart.startPhone();
        AddNodeActivityTest.pick(front, 0, 1);
        // Building from the intent the home screen actually started gives the player what that
        // screen sent.
        player = Robolectric.buildActivity(VideoActivity.class, shadowOf(front).getNextStartedActivity());
        // `setup` takes the player through creation to a resumed, visible state; there is no
        // surface yet, so no connection has started.
        return player.setup();
    }

    /** The system hands the player its surface, which starts the connection. */
    static VideoActivity surface(ActivityController<VideoActivity> player) {
        // A 1920x1080 surface change on the fake holder stands in for the system delivering the
        // surface; the idle afterwards lets the connection work that follows run.
        shadowOf(player.get().surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 1920, 1080);
        AppHost.idle();
        return player.get();
    }

    /** Android ends a finishing activity. */
    static void end(ActivityController<VideoActivity> player) {
        // Pause, stop and destroy must follow that order, as Android drives them. The idle lets
        // posted teardown finish before the test asserts.
        player.pause().stop().destroy();
        AppHost.idle();
    }

    @Test
    public void connectingFromTheHomeScreenShowsTheStream() {
        VideoActivity video = surface(open());

        // While a stream is viewed, `ChannelManager.state` reads 3; the picture-in-picture test
        // expects the same value after a pause.
        assertEquals(3, ChannelManager.getInstance().state);
        assertTrue(ChannelManager.getInstance().isActiveChannel(CHANNEL));
        assertTrue(XCCenterNotify.getInstance().getSession(PEER_ID).confirmed);
        // The connection status view is hidden once the stream shows.
        assertEquals(View.GONE, video.connectionStatus.getVisibility());
        assertEquals(PEER, video.userText.getText().toString());
        assertTrue(video.aspectButton.isEnabled());
        // the home screen's cell now names the peer the session reported
        GridView grid = front.findViewById(R.id.front_list);
        TextView name = grid.getAdapter().getView(0, null, grid).findViewById(R.id.cell_session_name);
        assertEquals(PEER, name.getText().toString());
    }

    @Test
    public void theControlsActOnThePlayerAndDoneDisconnects() {
        open();
        VideoActivity video = player.get();
        // Info is pressed before the surface arrives, so the info bar must already be showing when
        // the stream starts.
        video.infoButton.performClick();
        surface(player);
        assertEquals(View.VISIBLE, video.infoBar.getVisibility());
        // The resolution line must begin with digits, "x", then digits, for example "Resolution:
        // 1920x1080".
        assertTrue(video.resolutionText.getText().toString().matches("Resolution: \\d+x\\d+.*"));

        // A tap on the root hides the info bar. The top bar stays up until the main looper's clock
        // moves on.
        video.rootLayout.performClick();
        assertEquals(View.GONE, video.infoBar.getVisibility());
        // Advancing the main looper by three seconds runs the delayed hide of the top bar; a
        // shorter wait would leave it visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, video.topBar.getVisibility());
        video.rootLayout.performClick();
        assertEquals(View.VISIBLE, video.topBar.getVisibility());

        // Successive presses step the aspect: the first shows "FIT", the second "CROP".
        video.aspectButton.performClick();
        assertEquals("FIT", video.aspectMessage.getText().toString());
        video.aspectButton.performClick();
        assertEquals("CROP", video.aspectMessage.getText().toString());

        // Locking hides the top bar, and while locked a tap brings back neither bar; only the
        // unlock button restores the top bar.
        video.lockButton.performClick();
        assertEquals(View.GONE, video.topBar.getVisibility());
        video.rootLayout.performClick();
        assertEquals(View.GONE, video.unlockBar.getVisibility());
        assertEquals(View.GONE, video.topBar.getVisibility());
        video.rootLayout.performClick();
        video.unlockButton.performClick();
        assertEquals(View.VISIBLE, video.topBar.getVisibility());

        video.rotateButton.performClick();
        // Rotate pins the current orientation rather than choosing a new one.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, video.getRequestedOrientation());

        // Done only marks the player finishing. The channel goes idle and the session is removed
        // once `end` has run the lifecycle.
        video.findViewById(R.id.video_done).performClick();
        assertTrue(video.isFinishing());
        end(player);
        assertTrue(ChannelManager.getInstance().isIdle());
        assertEquals(null, XCCenterNotify.getInstance().getSession(PEER_ID));
        // the engine's unbind notice for a channel this side ended is no "ended by the peer"
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pictureInPictureKeepsTheStreamUntilItsWindowCloses() {
        // The picture-in-picture feature is declared on the package manager before the player
        // starts.
        shadowOf(AppHost.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        open();
        VideoActivity video = surface(player);
        // Two presses reach CROP, so the 0 read after entering picture-in-picture shows the mode
        // was reset, not left as chosen.
        video.aspectButton.performClick();
        video.aspectButton.performClick();

        video.pipButton.performClick();
        assertTrue(video.isInPictureInPictureMode());
        // The test delivers the mode-change callback itself, with the current configuration.
        video.onPictureInPictureModeChanged(true, video.getResources().getConfiguration());
        assertEquals(View.GONE, video.topBar.getVisibility());
        assertEquals(0, video.aspectMode);
        // Pausing while in picture-in-picture must leave the channel at state 3, so the stream
        // keeps running.
        player.pause();
        assertEquals(3, ChannelManager.getInstance().state);

        // Stop and destroy stand for the small window closing; only then must the player be
        // finishing and the channel idle.
        player.stop().destroy();
        AppHost.idle();
        assertTrue(video.isFinishing());
        assertTrue(ChannelManager.getInstance().isIdle());
    }

    @Test
    public void thePeerEndingTheStreamClosesThePlayer() {
        open();
        VideoActivity video = surface(player);
        // the engine reports the peer's stream end and unbind
        MirrorTest.engine("nativeDeamNotifyMediaStreamEnd", CHANNEL, PEER_ID, 1);
        MirrorTest.engine("nativeDeamNotifyMediaUnbind", CHANNEL, PEER_ID, PEER_ID, new XCXID(), new XCDirection(1));

        assertTrue(video.isFinishing());
        assertTrue(ChannelManager.getInstance().isIdle());
        // Unlike the Done path, an end from the peer shows a toast naming the peer.
        assertEquals("User " + PEER + " disconnected", toast());
    }

    @Test
    public void anUnreachableStreamerClosesThePlayer() {
        // No surface is given, so the notice arrives while the player is still connecting.
        VideoActivity video = open().get();
        MirrorTest.engine("nativeDeamNotifyNodeNotConnected", new XCAddress(PEER));

        assertTrue(video.isFinishing());
        assertEquals("Could not connect to the streamer " + PEER, toast());
    }

    @Test
    public void aSecondConnectIsRefusedWhileViewing() {
        surface(open());
        // Tapping the same cell again while viewing must raise an "Information" alert and start no
        // second activity.
        AddNodeActivityTest.tapCell(front, 0);

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Information", shadowOf(notice).getTitle().toString());
        assertEquals(null, shadowOf(front).getNextStartedActivity());
    }

    @Test
    public void withoutALicenceThePlayerOffersTheFullVersion() {
        VideoActivity video = surface(open());
        // Unlicensed, Next raises a dialog; accepting it must lead on to `PayActivity` and finish
        // the player.
        video.findViewById(R.id.video_next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(AppHost.follow(video) instanceof PayActivity);
        assertTrue(video.isFinishing());
    }

    @Test
    public void withoutALicenceTheTrialTriesLimitStopsViewing() {
        // The counter is written with `commit`, which writes synchronously, so the player reads 10
        // as soon as it starts and ends viewing with the purchase toast.
        AppHost.app().getSharedPreferences(StorageUtil.getPrefsName(null), Context.MODE_PRIVATE)
                .edit().putInt("streamingCounter", 10).commit();
        VideoActivity video = surface(open());

        assertTrue(video.isFinishing());
        assertTrue(ChannelManager.getInstance().isIdle());
        assertTrue(toast().endsWith("please purchase full app version"));
    }

    /** Given at most a width and a height (wrap_content), the surface fills the width at the media's 4:3. */
    @Test
    public void theSurfaceFillsTheWidthAtTheMediaAspect() {
        // Under AT_MOST 800 by 1000 the view takes the full 800 width. At 4:3 that gives 800 * 3 /
        // 4 = 600 height, which fits under 1000.
        GStreamerSurfaceView surface = new GStreamerSurfaceView(AppHost.app());
        surface.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        assertEquals(800, surface.getMeasuredWidth());
        assertEquals(600, surface.getMeasuredHeight());
    }

    /** Turning the phone fits the crop to the turned screen: it fills the screen, spilling over one side only. */
    @Test
    public void turningThePhoneRefitsTheCrop() {
        // Two presses leave the player in CROP before the turn.
        VideoActivity video = surface(open());
        video.aspectButton.performClick();
        video.aspectButton.performClick();
        assertEquals("CROP", video.aspectMessage.getText().toString());

        // The `+land` qualifier changes the reported display, and `configurationChange` hands the
        // new configuration to the player.
        RuntimeEnvironment.setQualifiers("+land");
        player.configurationChange();
        Point screen = AppUtils.getDisplaySize(video.getWindowManager().getDefaultDisplay());
        ViewGroup.LayoutParams cover = video.surfaceCover.getLayoutParams();
        // Confirms the display really turned before the cover is checked.
        assertTrue(screen.x > screen.y);
        // One side must match the screen exactly and the other may only spill over. For example,
        // on a 1000x500 screen a 4:3 cover of 1000x750 passes, and 667x500 fails.
        assertTrue(cover.width == screen.x && cover.height >= screen.y
                || cover.height == screen.y && cover.width >= screen.x);
    }

    /** Back from picture-in-picture to full screen, the player handles each notice once. */
    @Test
    public void backFromPictureInPictureEachNoticeIsHandledOnce() {
        // As in the picture-in-picture test, the feature must be declared for the pip button to
        // enter that mode.
        shadowOf(AppHost.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        VideoActivity video = surface(open());
        video.pipButton.performClick();
        video.onPictureInPictureModeChanged(true, video.getResources().getConfiguration());
        player.pause();
        // the user expands the window again
        ReflectionHelpers.setField(shadowOf(video), "isInPictureInPictureMode", false);
        video.onPictureInPictureModeChanged(false, video.getResources().getConfiguration());
        player.resume();

        // A single notice after the round trip must yield exactly one toast; a count of 2 would
        // mean the player acted on it twice.
        MirrorTest.engine("nativeDeamNotifyNodeNotConnected", new XCAddress(PEER));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** The engine reports a session ready that is not the player's: a viewer's, at MirrorTest.PEER. */
    public static void otherSessionReady() {
        // The three engine notices are passed in order: add, confirm, then ready.
        MirrorTest.viewerSession("nativeDeamNotifySessionAdd", "nativeDeamNotifySessionConfirm",
                "nativeDeamNotifySessionReady");
    }

    /** A session ready before the player has its surface, and so its connection, is not the player's. */
    @Test
    public void aSessionReadyBeforeTheSurfaceIsLeftAlone() {
        // `get` is taken without `surface`, so the player has no connection of its own when the
        // other session becomes ready.
        VideoActivity video = open().get();
        otherSessionReady();
        assertFalse(video.isFinishing());
        assertTrue(ChannelManager.getInstance().isIdle());
    }

    /** The text of the latest toast (phone and TV toast layouts hold it in their first child). */
    public static String toast() {
        // The toast view is cast to `ViewGroup` and its first child to `TextView`. When no toast
        // has been shown, the call fails rather than returning empty text.
        return ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText().toString();
    }
}
