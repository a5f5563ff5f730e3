/*
 * Runs the capture loop for an AudioRecorder. It records mono 16-bit PCM from the default source
 * into the owner's buffer and passes each non-empty chunk to the owner's listener, cast to the
 * application class, through pushAudio. On first run it creates the owner's FrameBuffer and
 * AudioRecord and reuses them afterwards. The loop ends when owner.recording turns false, when a
 * read returns an error, or on any exception. Stopping and releasing the recorder is left to the
 * owner's stopCapture.
 */
package app.billing;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import net.drarera.DrareraApplication;

public class AudioCaptureTask implements Runnable {

    public final AudioRecorder owner;

    public AudioCaptureTask(AudioRecorder owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // The same rate sizes the buffer here and configures the recorder below, so the two always
        // agree.
        int sampleRate = AudioRecorder.getSampleRate();
        final int minBufferSize =
                AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (owner.buffer == null) {
            Logger.debug(AudioRecorder.TAG, "create buffer");
            owner.buffer = new FrameBuffer(minBufferSize);
        }
        owner.recording = true;
        try {
            if (owner.audioRecord == null) {
                Logger.debug(AudioRecorder.TAG, "create recorder");
                owner.audioRecord =
                        new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                                        AudioRecorder.getSampleRate(),
                                        AudioFormat.CHANNEL_IN_MONO,
                                        AudioFormat.ENCODING_PCM_16BIT,
                                        minBufferSize);
            }
            owner.audioRecord.startRecording();
            while (owner.recording) {
                // Every read refills the same owner buffer, so pushAudio must use or copy the data
                // before the next iteration overwrites it.
                int result = owner.audioRecord.read(owner.buffer.buffer, minBufferSize);
                // Any negative result is an error code and ends capture; the two negative branches
                // log and stop in the same way. A zero result simply loops again.
                if (result == AudioRecord.ERROR_INVALID_OPERATION) {
                    String errString = new StringBuilder().append("audio record error ").
                                                           append(result).
                                                           toString();
                    Logger.error(AudioRecorder.TAG, errString);
                    break;
                } else if (result < 0) {
                    String errString = new StringBuilder().append("audio record error ").
                                                           append(result).
                                                           toString();
                    Logger.error(AudioRecorder.TAG, errString);
                    break;
                } else if (result == 0) {
                    Logger.debug(AudioRecorder.TAG, "audio record no data");
                } else {
                    // Only a positive count is passed on, and result tells the listener how much
                    // of the buffer is valid.
                    Logger.debug(AudioRecorder.TAG, "audio record data size " + result);
                    ((DrareraApplication) owner.listener).pushAudio(owner.buffer, result);
                }
            }
        } catch (Exception ex) {
            Logger.error(AudioRecorder.TAG, new StringBuilder().append("audio record exception ").append(ex.getMessage()).toString());
        }
    }
}
