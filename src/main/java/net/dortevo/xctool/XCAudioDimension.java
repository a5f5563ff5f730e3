/*
 * Serializable description of an audio format: sample rate, channel count, bit depth, byte order
 * and sample format. The default constructor takes all five from XCNetstream constants, and the
 * copy constructor copies every field, so the copy can be changed without touching the source.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCAudioDimension implements Serializable {

    public int sampleRate;
    public int channels;
    public int bits;
    public int order;
    public int format;

    public XCAudioDimension() {
        sampleRate = XCNetstream.AUDIO_SAMPLERATE;
        channels = XCNetstream.AUDIO_STEREO_CHANNELS;
        bits = XCNetstream.AUDIO_16_BITS;
        order = XCNetstream.AUDIO_ORDER_LE;
        format = XCNetstream.AUDIO_FORMAT_SIGNED;
    }

    public XCAudioDimension(int s, int c, int b, int o, int f) {
        sampleRate = s;
        channels = c;
        bits = b;
        order = o;
        format = f;
    }

    public XCAudioDimension(XCAudioDimension x) {
        sampleRate = x.sampleRate;
        channels = x.channels;
        bits = x.bits;
        order = x.order;
        format = x.format;
    }
}
