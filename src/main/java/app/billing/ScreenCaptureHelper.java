/*
 * Drives screen mirroring in steps. getIntent supplies the consent intent. start turns the consent
 * result into a MediaProjection, sets up ScreenCapture's handler thread, callback and virtual
 * display, and starts an AudioRecorder thread when audio capture is saved as on. destroy stops
 * both and removes the engine's virtual devices. Shared state lives in the ScreenCapture and
 * AudioRecorder singletons and in ScreenCapture.captureIntent, which keeps the consent result for
 * reuse.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;

import app.main.SettingsManager;

import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCXID;

/**
 * Starts and stops mirroring this screen: the consent intent, ScreenCapture with its projection
 * and virtual display, and AudioRecorder when audio capture is on.
 */
public class ScreenCaptureHelper {

    /**
     * Receives captured audio; AudioCaptureTask hands each buffer to DrareraApplication.pushAudio.
     */
    public interface AudioListener {
    }

    /**
     * Receives captured frames; ScreenCapture pushes them through DrareraApplication.
     */
    public interface VideoListener {
    }

    /**
     * 0 nothing, 1 consent result held, 2 or more capturing.
     */
    public static int getState() {
        return ScreenCapture.getInstance().state;
    }

    /**
     * The held consent result, or else a new consent request for startActivityForResult. renew
     * drops the held result first.
     */
    public static Intent getIntent(Context context, boolean renew) {
        if (renew)
            ScreenCapture.captureIntent = null;
        // The held result is returned only while the state is at least 1; otherwise a fresh
        // request is built, even if an older result is still held.
        if (getState() >= 1 && ScreenCapture.captureIntent != null)
            return ScreenCapture.captureIntent;
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        if (manager == null) {
            Logger.error(ScreenCapture.TAG, "no media projection manager");
            return null;
        }
        return manager.createScreenCaptureIntent();
    }

    /**
     * Starts capture with the consent result data. Returns 0 on success, -1 when no projection
     * could be had or the virtual display failed.
     */
    public static int start(Context context, Intent data, AudioListener audioListener, VideoListener videoListener) {
        ScreenCapture capture = ScreenCapture.getInstance();
        if (capture.state >= 2) {
            Logger.debug(ScreenCapture.TAG, "already capturing");
            return 0;
        }
        if (data == null) {
            Logger.error(ScreenCapture.TAG, "no capture intent");
            return -1;
        }
        MediaProjectionManager manager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        MediaProjection projection = manager != null ? manager.getMediaProjection(Activity.RESULT_OK, data) : null;
        if (projection == null) {
            Logger.error(ScreenCapture.TAG, "no media projection");
            return -1;
        }
        // The consent data is stored only after it has produced a projection, so getIntent never
        // hands back data that failed here.
        ScreenCapture.captureIntent = data;

        // Projection callbacks are delivered on this dedicated handler thread, not on the caller's
        // thread.
        capture.handlerThread = new HandlerThread("ScreenCapture");
        capture.handlerThread.start();
        capture.handler = new Handler(capture.handlerThread.getLooper());
        capture.projection = projection;
        capture.projectionCallback = capture.new ProjectionCallback();
        projection.registerCallback(capture.projectionCallback, capture.handler);
        capture.callback = videoListener;
        capture.dpi = context.getResources().getDisplayMetrics().densityDpi;
        // The state is raised to 2 before the virtual display is made; if that fails, stop is
        // called and -1 is returned.
        capture.state = 2;
        if (capture.ensureVirtualDisplay() == null) {
            capture.stop();
            return -1;
        }

        // The saved setting is reread through SettingsManager at each start.
        if (SettingsManager.getInstance().load(context).audioCapture) {
            AudioRecorder recorder = AudioRecorder.getInstance();
            // An already running capture thread is kept, and its listener is not replaced.
            if (recorder.captureThread == null) {
                recorder.listener = audioListener;
                recorder.captureThread = new Thread(new AudioCaptureTask(recorder));
                recorder.captureThread.start();
            }
        }
        return 0;
    }

    /**
     * Stops ScreenCapture and AudioRecorder and destroys the streamer's virtual display and audio
     * devices with these ids.
     */
    public static void destroy(String displayId, String audioId) {
        // ScreenCapture and AudioRecorder are stopped before the engine devices they feed are
        // destroyed.
        ScreenCapture.getInstance().stop();
        AudioRecorder.getInstance().stopCapture();
        XCCenterAction.getInstance().mediaDestroyVirtualVideoDevice(0, new XCXID().setFromString(displayId));
        XCCenterAction.getInstance().mediaDestroyVirtualAudioDevice(0, new XCXID().setFromString(audioId));
    }
}
