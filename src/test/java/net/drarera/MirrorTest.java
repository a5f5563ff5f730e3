/*
 * Exercises screen mirroring end to end under Robolectric. The tests play the engine by calling
 * XCDeam's notice methods through reflection, and play the system by answering the screen-capture
 * consent with a fake projection token. Frames and microphone buffers are fed in by hand. A
 * viewer's bind asks for consent; accepted, it starts capture, the first frame binds the channel
 * and streaming starts, and the viewer's unbind stops it all. The static helpers are public so
 * other tests can repeat the same sequence.
 */
package net.drarera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.Image;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;

import app.billing.AudioRecorder;
import app.billing.ChannelManager;
import app.billing.Logger;
import app.billing.ScreenCapture;
import app.billing.ScreenCaptureHelper;
import app.billing.StorageUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCDeam;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCXID;
import net.drarera.tv.FrontTVActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;

/** Job 6: mirror this screen to an incoming viewer, and the trial limits on it. */
@RunWith(RobolectricTestRunner.class)
public class MirrorTest {

    /** A viewer on the loopback; the engine names a peer by its address text. */
    public static final XCXID PEER = new XCXID().setFromString("127.0.0.1:58150");
    /** The channel a viewer of this screen binds, the one the info screens watch. */
    public static final XCXID CHANNEL = ChannelManager.buildChannelId(0, 0);

    /** Acts as the engine: calls XCDeam's private notify method, as libnative does. */
    public static void engine(String notice, Object... args) {
        // Every declared method with that name is invoked with the same args, so the args must
        // match its parameter list.
        try {
            for (Method method : XCDeam.class.getDeclaredMethods()) {
                if (method.getName().equals(notice)) {
                    method.setAccessible(true);
                    method.invoke(XCDeam.getInstance(), args);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // Runs what the notice posted to the main looper before the caller checks the result.
        AppHost.idle();
    }

    /** The viewer's session at PEER goes through these engine notices, in order. */
    public static void viewerSession(String... notices) {
        // 0x7f000001 is the loopback address in host order, with port 58150, matching PEER's
        // address text.
        XCAddress address = new XCAddress(0x7f000001L, 58150);
        for (String notice : notices) {
            // Every notice in the session gets the same arguments: PEER three times, then its
            // address.
            engine(notice, PEER, PEER, PEER, address);
        }
    }

    /** The viewer at PEER connects and binds to this device's screen (notice 56). */
    public static void viewerBinds() {
        viewerBinds(CHANNEL);
    }

    /** The viewer at PEER connects and binds to this channel. */
    public static void viewerBinds(XCXID channel) {
        // The session is added and confirmed before the media bind, in the same order as a real
        // viewer.
        viewerSession("nativeDeamNotifySessionAdd", "nativeDeamNotifySessionConfirm");
        // The fourth argument is an empty XCXID.
        engine("nativeDeamNotifyMediaBind", channel, PEER, PEER, new XCXID(), new XCDirection(2));
    }

    /** The viewer ends the stream (notice 59). */
    public static void viewerLeaves() {
        engine("nativeDeamNotifyMediaUnbind", CHANNEL, PEER, PEER, new XCXID(), new XCDirection(2));
    }

    /** The host answers the screen-capture consent the activity asked for (code 1000). */
    public static void consent(Activity from, int result) {
        ShadowActivity.IntentForResult asked = shadowOf(from).getNextStartedActivityForResult();
        // Only the screen-capture request, code 1000, is answered; another pending result request
        // would fail these asserts.
        assertEquals(1000, asked.requestCode);
        assertEquals(new MediaProjectionManager(from).createScreenCaptureIntent().getComponent(),
                asked.intent.getComponent());
        // the system's projection token, whose calls all succeed
        Binder token = new Binder();
        // The proxy answers asBinder with the token, any boolean call with true and any int call
        // with 0; every other method returns null.
        IMediaProjection projection = (IMediaProjection) Proxy.newProxyInstance(
                MirrorTest.class.getClassLoader(), new Class<?>[] {IMediaProjection.class},
                (proxy, method, args) -> method.getName().equals("asBinder") ? token
                        : method.getReturnType() == boolean.class ? (Object) true
                        : method.getReturnType() == int.class ? (Object) 0 : null);
        // attachInterface makes queryLocalInterface on the token return the proxy, so the
        // projection built from it calls the proxy directly.
        token.attachInterface(projection, IMediaProjection.class.getName());
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token);
        // The token goes in the extra that MediaProjectionManager reads the projection binder
        // from; with RESULT_CANCELED the app sees a refused consent.
        shadowOf(from).receiveResult(asked.intent, result, new Intent().putExtras(extras));
        AppHost.idle();
    }

    /**
     * The host's display composes one frame into the capture's 800x600 RGBA surface and the
     * capture gets it (Robolectric's ImageReader hands out images without pixel planes).
     */
    public static void frame() {
        // 800 x 600 pixels x 4 bytes gives a zeroed 1,920,000-byte buffer; each row is 3200 bytes.
        ByteBuffer pixels = ByteBuffer.allocateDirect(800 * 600 * 4);
        Image.Plane plane = new Image.Plane() {
            public int getRowStride() { return 800 * 4; }
            public int getPixelStride() { return 4; }
            public ByteBuffer getBuffer() { return pixels; }
        };
        Image image = new Image() {
            public int getFormat() { return 1; }
            public int getWidth() { return 800; }
            public int getHeight() { return 600; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return new Plane[] {plane}; }
            public void close() { }
        };
        // processImage must accept the frame, or the test fails here.
        assertTrue(ScreenCapture.getInstance().processImage(image));
        AppHost.idle();
    }

    /**
     * Frames go on, one each 100 ms, until the screen shows what the test waits for, for 3 s at
     * most: the engine reports a streamed channel's figures about once a second.
     */
    public static void framesUntil(BooleanSupplier shown) {
        // At most 30 rounds, each 100 ms of looper time followed by one frame; the check runs
        // before each round, so nothing is sent once it holds.
        for (int i = 0; i < 30 && !shown.getAsBoolean(); i++) {
            AppHost.waitFor(100);
            frame();
        }
    }

    /** A viewer binds and the user consents (the host grants audio): capture starts. */
    public static void accept(Activity from) {
        // Audio is granted before the bind, so the capture that consent starts can include the
        // microphone.
        shadowOf(AppHost.app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // the microphone delivers a buffer every 10 ms
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        viewerBinds();
        consent(from, Activity.RESULT_OK);
        // ScreenCaptureHelper state 2 is what the tests expect once capture runs; assertStopped
        // treats anything below 2 as stopped.
        assertEquals(2, ScreenCaptureHelper.getState());
    }

    /** Mirroring to a viewer: capture starts and its first frame binds the stream. */
    public static void mirror(Activity from) {
        accept(from);
        frame();
    }

    private static boolean pushed(String device) {
        // Any error log containing "failed on source" fails the test at once, whatever is being
        // waited for.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("error")) {
            assertFalse(item.msg, item.msg.contains("failed on source"));
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("verbose")) {
            // A push is recognised only by this exact verbose log line from ChannelManager, so
            // verbose logging must be on; the test using it sets Logger.level to 5 first.
            if (item.msg.equals(ChannelManager.TAG + " source push " + device)) {
                return true;
            }
        }
        return false;
    }

    private static void assertStopped() {
        // Stopped means the channel is idle, capture is below state 2 and the application no
        // longer marks streaming as started.
        assertTrue(ChannelManager.getInstance().isIdle());
        assertTrue(ScreenCaptureHelper.getState() < 2);
        assertFalse(AppHost.app().streamingStarted);
    }

    @Test
    public void phoneMirrorsToViewerUntilItLeaves() {
        Activity front = AppStart.startPhone();
        // Set before mirroring, so the push log lines checked below are written.
        Logger.level = 5;
        mirror(front);
        // the first frame bound the channel and the engine started the stream
        assertEquals(3, ChannelManager.getInstance().state);
        assertTrue(AppHost.app().streamingStarted);
        // The first frame bound the stream; this second one is expected to be pushed to the
        // display source.
        frame();
        assertTrue(pushed("android.virtual.streamer.display"));
        // the microphone's thread pushes its buffers as they come
        for (int i = 0; i < 100 && !pushed("android.virtual.streamer.audio"); i++) {
            AppHost.waitFor(20);
        }
        assertTrue(pushed("android.virtual.streamer.audio"));

        viewerLeaves();
        assertStopped();
    }

    @Test
    public void microphoneShortReadsThenItsFailureEndCapture() throws InterruptedException {
        Activity front = AppStart.startPhone();
        Logger.level = 4;
        mirror(front);
        // The thread is taken before the source is replaced, so the join below waits on the
        // capture that was running.
        Thread capture = AudioRecorder.getInstance().captureThread;
        // The minimum buffer size for the recorder's rate, mono and 16-bit PCM; each half read
        // then logs size / 2.
        int size = AudioRecord.getMinBufferSize(AudioRecorder.getSampleRate(),
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        // reads fill half the buffer, then the audio server dies
        AtomicInteger reads = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            public int readInDirectBuffer(ByteBuffer buffer, int asked, boolean blocking) {
                // Reads 1 to 4 return half the requested size; read 5 and later return
                // ERROR_DEAD_OBJECT, which the capture thread must end on.
                return reads.incrementAndGet() < 5 ? asked / 2 : AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        // Waits up to 2 s for the thread to exit after the failure.
        capture.join(2000);
        assertFalse(capture.isAlive());
        assertTrue(ShadowLog.getLogsForTag("debug").stream().anyMatch(
                item -> item.msg.equals(AudioRecorder.TAG + " audio record data size " + size / 2)));
        viewerLeaves();
        assertStopped();
    }

    @Test
    @Config(qualifiers = "television")
    public void tvMirrorsToViewer() {
        FrontTVActivity front = AppStart.startTv();
        mirror(front);
        assertEquals(3, ChannelManager.getInstance().state);
        assertTrue(AppHost.app().streamingStarted);
        viewerLeaves();
        assertStopped();
    }

    @Test
    public void refusedConsentUnbindsViewer() {
        Activity front = AppStart.startPhone();
        viewerBinds();
        // Binding alone already occupies the channel, before any consent.
        assertFalse(ChannelManager.getInstance().isIdle());
        consent(front, Activity.RESULT_CANCELED);
        // A refused consent undoes the bind: the channel is idle again and capture never left
        // state 0.
        assertTrue(ChannelManager.getInstance().isIdle());
        assertEquals(0, ScreenCaptureHelper.getState());
    }

    @Test
    public void trialLimitsStopStreaming() {
        Activity front = AppStart.startPhone();
        mirror(front);
        // a trial stream runs 30 s on a java.util.Timer (real time): fire its task as it would
        assertNotNull(AppHost.app().limitationTask);
        // Runs the limit task directly on this thread; the idle after it runs whatever it posted
        // to the main looper.
        AppHost.app().limitationTask.run();
        AppHost.idle();
        assertStopped();

        // after ten tries the next stream is stopped as soon as it starts
        AppHost.app().getSharedPreferences(StorageUtil.getPrefsName(null), Context.MODE_PRIVATE)
                .edit().putInt("streamingCounter", 10).commit();
        viewerBinds();
        // Consent is still held from the first stream, so the bind alone brings capture to state
        // 2.
        assertEquals(2, ScreenCaptureHelper.getState());
        frame();
        // The first frame would start the stream, and the spent trial stops it right away.
        assertStopped();
    }

    /** A second bind of the notice centre still handles each engine notice once: consent is asked once. */
    @Test
    public void aRepeatedBindAsksConsentOnce() {
        Activity front = AppStart.startPhone();
        // The notice centre is bound a second time, on top of the bind made during startup.
        XCCenterNotify.getInstance().bindService(AppHost.app());
        viewerBinds();
        int asked = 0;
        ShadowActivity.IntentForResult started;
        // Drains every result request the activity made and counts those with the consent code
        // 1000.
        while ((started = shadowOf(front).getNextStartedActivityForResult()) != null) {
            asked += started.requestCode == 1000 ? 1 : 0;
        }
        assertEquals(1, asked);
    }
}
