/*
 * Process-wide holder of audio-capture state, reached through getInstance. Its public fields are
 * read and filled by an AudioCaptureTask running on a separate thread. Nothing in this class
 * assigns listener or a running captureThread. stopCapture tears down in a fixed order: it clears
 * recording so the loop exits, waits for the thread, releases the buffer, then stops and releases
 * the AudioRecord and clears each field.
 */
package app.billing;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class AudioRecorder {

    // Log
    public final static String TAG = "c";

    /**
     * Tries the rates from highest to lowest and returns the first one for which getMinBufferSize
     * reports a positive size for mono 16-bit input. It returns 0 when none passes.
     */
    public static int getSampleRate() {
        int sampleRates[] = {
                48000,
                44100,
                22050,
                16000,
                11025,
                8000};
        for (int sampleRate : sampleRates) {
            int minBufferSize =
                    AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            if (minBufferSize > 0)
                return sampleRate;
        }
        return 0;
    }

    /**
     * Volatile because the capture thread polls this flag while stopCapture clears it from another
     * thread.
     */
    public volatile boolean recording;
    public FrameBuffer buffer;
    public AudioRecord audioRecord;
    public Thread captureThread;
    public ScreenCaptureHelper.AudioListener listener;

    public static volatile AudioRecorder instance = null;

    /**
     * Double-checked locking: the volatile instance field makes the unsynchronized first check see
     * a fully built object.
     */
    public static AudioRecorder getInstance() {
        if (null == instance) {
            synchronized (AudioRecorder.class) {
                if (null == instance) {
                    instance = new AudioRecorder();
                }
            }
        }
        return instance;
    }

    public AudioRecorder() {
        recording = false;
    }

    public void stopCapture() {
        recording = false;

        // capture thread
        if (captureThread != null) {
            try {
                Logger.debug(TAG, "join thread");
                // The wait is capped at 2000 ms. If the thread has not exited by then, the method
                // still continues and releases the buffer and the recorder.
                captureThread.join(2000);
            } catch (Exception ex) {
                String errString = new StringBuilder().append("done failed on join ").
                                                       append(ex.getMessage()).
                                                       toString();
                Logger.error(TAG, errString);
            }
            // release thread
            captureThread = null;
        }

        // release buffer first
        if (buffer != null) {
            Logger.debug(TAG, "release audio buffer");
            buffer.release();
            buffer = null;
        }

        // release recorder
        try {
            if (audioRecord != null) {
                Logger.debug(TAG, "stop audio capture");
                audioRecord.stop();
            }
        } catch (Exception ex) {
            String errString = new StringBuilder().append("exception ").
                                                   append(ex.getMessage()).
                                                   toString();
            Logger.error(TAG, errString);
        }

        if (audioRecord != null) {
            Logger.debug(TAG, "release audio capture");
            audioRecord.release();
        }
        audioRecord = null;
    }
}
