package net.drarera.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;

import app.billing.ChannelManager;
import app.billing.Connection;
import app.billing.ConnectionStore;
import app.tv.guided.ConnectionFragment;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCXID;
import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Viewing a streamer on the TV: connect from the connection step, the remote's controls, the upsell. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "television")
public class VideoTVActivityTest {

    static final String PEER = "127.0.0.1:6000";

    ActivityController<VideoTVActivity> player;

    @After
    public void endPlayer() {
        if (player != null && !player.get().isDestroyed()) {
            player.pause().stop().destroy();
            AppHost.idle();
        }
    }

    /** Connect on a stored connection's step opens the player; the system then hands it its surface. */
    VideoTVActivity connect() {
        Connection stored = new Connection();
        stored.alias = "desk";
        stored.address = new XCAddress(PEER);
        ConnectionStore.saveConnection(AppHost.app(), stored);
        FrontTVActivity front = AppStart.startTv();
        Intent open = new Intent(front, ConnectionTVActivity.class).putExtra("GENERATEDID", stored.uniqueId);
        ConnectionTVActivity step = Robolectric.buildActivity(ConnectionTVActivity.class, open).setup().get();
        ConnectionFragment fragment = (ConnectionFragment) step.getSupportFragmentManager().getFragments().get(0);
        fragment.onGuidedActionClicked(fragment.getActions().get(0));
        player = Robolectric.buildActivity(VideoTVActivity.class, shadowOf(step).getNextStartedActivity()).setup();
        SurfaceView surface = player.get().findViewById(R.id.video_tv_surface);
        shadowOf(surface).getFakeSurfaceHolder().emitSurfaceChanged(0, 1920, 1080);
        AppHost.idle();
        return player.get();
    }

    static void press(VideoTVActivity video, int key) {
        video.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
    }

    @Test
    public void connectingFromTheConnectionStepShowsTheStream() {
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

        press(video, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(View.VISIBLE, topBar.getVisibility());
        video.findViewById(R.id.video_tv_size).performClick();
        assertEquals("FIT", aspect.getText().toString());
        video.findViewById(R.id.video_tv_size).performClick();
        assertEquals("CROP", aspect.getText().toString());

        press(video, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, topBar.getVisibility());
        assertFalse(video.isFinishing());
        press(video, KeyEvent.KEYCODE_BACK);
        assertTrue(video.isFinishing());
        endPlayer();
        assertTrue(ChannelManager.getInstance().isIdle());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void pictureInPictureKeepsTheStreamUntilItsWindowCloses() {
        shadowOf(AppHost.app().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        VideoTVActivity video = connect();
        press(video, KeyEvent.KEYCODE_DPAD_CENTER);

        video.findViewById(R.id.video_tv_pip).performClick();
        assertTrue(video.isInPictureInPictureMode());
        video.onPictureInPictureModeChanged(true, video.getResources().getConfiguration());
        assertEquals(View.GONE, video.findViewById(R.id.video_tv_top_bar).getVisibility());
        player.pause();
        assertEquals(3, ChannelManager.getInstance().state);

        player.stop().destroy();
        AppHost.idle();
        assertTrue(ChannelManager.getInstance().isIdle());
    }

    @Test
    public void withoutALicenceThePlayerOffersTheFullVersion() {
        VideoTVActivity video = connect();
        press(video, KeyEvent.KEYCODE_DPAD_CENTER);
        video.findViewById(R.id.video_tv_next).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        assertTrue(AppHost.follow(video) instanceof PayTVActivity);
        assertTrue(video.isFinishing());
    }
}
