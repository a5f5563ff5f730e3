/*
 * Shared constants for the networking and media code: OR-able bit flags, enumerated codes, limits,
 * invalid sentinels and dotted string keys, with no state or methods. Each field is a compile-time
 * constant, so Java copies its value into the classes that use it, and those classes must be
 * recompiled when a value changes.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

@Keep
public class XCNetstream {

    /**
     * Powers of two, so features combine in one int: messenger plus transmitter is 0x01 | 0x04 =
     * 0x05, and NONE means no bit is set.
     */
    public static final int NODE_FEATURES_NONE = 0;
    public static final int NODE_FEATURE_MESSENGER = 0x01;
    public static final int NODE_FEATURE_BINDER = 0x02;
    public static final int NODE_FEATURE_TRANSMITTER = 0x04;
    public static final int NODE_FEATURE_MULTIMEDIA = 0x08;

    /**
     * Zero marks a missing descriptor, unlike the -1 sentinels for timestamps and indexes further
     * down.
     */
    public static final long DESCRIPTOR_INVALID = 0;
    /**
     * Single-bit flags tested with a bitwise AND; NONE is the empty set.
     */
    public static final int MESSAGE_FLAGS_NONE = 0x00;
    public static final int MESSAGE_FLAG_CONFIRMATION = 0x01;
    public static final int TRANSMITTER_FLAGS_NONE = 0x00;
    public static final int TRANSMITTER_FLAG_AUTORECV = 0x01;

    /**
     * The invalid state is zero, so a zero-initialised int field reads as invalid rather than as a
     * real state.
     */
    public static final int NODE_STATE_INVALID = 0x00;
    public static final int NODE_STATE_NOT_READY = 0x01;
    public static final int NODE_STATE_NO_TRANSPORT = 0x02;
    public static final int NODE_STATE_READY = 0x03;

    /**
     * Consecutive codes 0 to 7; they are plain values, not bits, so they cannot be combined.
     */
    public static final int SEQUENCER_TYPE_SESSION = 0;
    public static final int SEQUENCER_TYPE_OPERATIONS = 1;
    public static final int SEQUENCER_TYPE_HISTORY = 2;
    public static final int SEQUENCER_TYPE_MESSENGER = 3;
    public static final int SEQUENCER_TYPE_FILE_TRANSFER = 4;
    public static final int SEQUENCER_TYPE_BINDER = 5;
    public static final int SEQUENCER_TYPE_USER_INTERFACE = 6;
    public static final int SEQUENCER_TYPE_GENERAL = 7;

    /**
     * Provider and consumer use 0 and 1 here and in MEDIA_STREAM_TYPE below, so the two sets share
     * values.
     */
    public static final int STREAM_LINE_PROVIDER = 0;
    public static final int STREAM_LINE_CONSUMER = 1;

    /**
     * MEDIA_TYPE_INVALID is -1, outside the valid range 0 to 2; XCMediaPush starts with it.
     */
    public static final int MEDIA_TYPE_AUDIO = 0;
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_MULTIPLEXED = 2;
    public static final int MEDIA_TYPE_INVALID = -1;

    /**
     * A name length from 6 to 32 passes both bounds; the avatar cap evaluates to 131072.
     */
    public static final int FIELD_VALUE_MAX = 256;
    public static final int NAME_MAX_LEN = 32;
    public static final int NAME_MIN_LEN = 6;
    public static final int AVATAR_MAX_SIZE = 128 * 1024;

    /**
     * Modes run 0 to 4, and MAX_COUNT is 5, one past the last mode, which fits an array size or
     * loop bound.
     */
    public static final int MEDIA_REFORM_VIEW_FIT = 0;
    public static final int MEDIA_REFORM_VIEW_CROP = 1;
    public static final int MEDIA_REFORM_VIEW_STRETCH = 2;
    public static final int MEDIA_REFORM_VIEW_HALF = 3;
    public static final int MEDIA_REFORM_VIEW_ORIGINAL = 4;
    public static final int MEDIA_REFORM_VIEW_MAX_COUNT = 5;

    /**
     * 768 by 432 is 16 by 9 scaled by 48.
     */
    public static final int MEDIA_ENCODER_WIDTH = 768;
    public static final int MEDIA_ENCODER_HEIGHT = 432;
    /**
     * Rates are numerator and denominator pairs, the same shape as XCFraction, so 60 Hz is 60/1.
     */
    public static final int VIDEO_RATE_60HZ_NUMERATOR = 60;
    public static final int VIDEO_RATE_60HZ_DENOMINATOR = 1;
    public static final int VIDEO_RATE_30HZ_NUMERATOR = 30;
    public static final int VIDEO_RATE_30HZ_DENOMINATOR = 1;

    /**
     * The maximum pair equals the 60 Hz rate and the minimum pair the 30 Hz rate;
     * XCFraction.getMaximum on 60/1 and 30/1 returns the 60/1 object.
     */
    public static final int VIDEO_RATE_MAX_NUMERATOR = 60;
    public static final int VIDEO_RATE_MAX_DENOMINATOR = 1;
    public static final int VIDEO_RATE_MIN_NUMERATOR = 30;
    public static final int VIDEO_RATE_MIN_DENOMINATOR = 1;

    public static final int MEDIA_STREAM_TYPE_PROVIDER = 0x00;
    public static final int MEDIA_STREAM_TYPE_CONSUMER = 0x01;

    /**
     * Zero is reserved for undefined, so codes are not degrees: 90 degrees is 0x02 and 270 degrees
     * is 0x04.
     */
    public static final int MEDIA_STREAM_ROTATION_UNDEFINED = 0x00;
    public static final int MEDIA_STREAM_ROTATION_0 = 0x01;
    public static final int MEDIA_STREAM_ROTATION_90 = 0x02;
    public static final int MEDIA_STREAM_ROTATION_180 = 0x03;
    public static final int MEDIA_STREAM_ROTATION_270 = 0x04;

    public static final int AUDIO_SAMPLERATE = 48000;
    public static final int AUDIO_16_BITS = 16;
    public static final int AUDIO_MONO_CHANNELS = 1;
    public static final int AUDIO_STEREO_CHANNELS = 2;

    /**
     * Single-bit modes from 1 to 16 that combine with OR; server plus local gives 1 | 4 = 5.
     */
    public static final int NETWORK_MODE_NONE = 0;
    public static final int NETWORK_MODE_SERVER = 1;
    public static final int NETWORK_MODE_CLIENT = 2;
    public static final int NETWORK_MODE_LOCAL = 4;
    public static final int NETWORK_MODE_GLOBAL = 8;
    public static final int NETWORK_MODE_REJECT_SELF = 16;

    /**
     * Both cast sets use -1 for invalid so each valid code is non-negative; CAST_METHODS_COUNT
     * matches the two methods 0 and 1.
     */
    public static final int CAST_METHOD_INVALID = -1;
    public static final int CAST_METHOD_P2P = 0;
    public static final int CAST_METHOD_P2M = 1;

    public static final int CAST_METHODS_COUNT = 2;

    public static final int CAST_PROFILE_INVALID = -1;
    public static final int CAST_PROFILE_ORIGINAL = 0;
    public static final int CAST_PROFILE_DOWNSCALE = 1;
    public static final int CAST_PROFILE_NEGOTIATION = 2;

    /**
     * An alias, so it follows CAST_METHOD_P2P whenever that value changes.
     */
    public static final int CAST_MAIN_LINE_P2P = CAST_METHOD_P2P;

    public static final int CRYPTO_METHOD_NONE = 0;
    public static final int CRYPTO_METHOD_AES128 = 1;
    public static final int CRYPTO_METHOD_AES256 = 2;

    public static final int STRIDE_WIDTH = 4;
    public static final int STRIDE_HEIGHT = 4;
    public static final int MAX_STRIDE_WIDTH = 64;
    public static final int MAX_STRIDE_HEIGHT = 64;

    /**
     * Zero means no direction, so a default int maps to NONE.
     */
    public static final int DIRECTION_NONE = 0;
    public static final int DIRECTION_OUTGOING = 1;
    public static final int DIRECTION_INCOMING = 2;

    /**
     * Seven kinds, 0 to 6; OTHER has the highest code.
     */
    public static final int TRANSMITTER_TYPE_FILE = 0;
    public static final int TRANSMITTER_TYPE_DIR = 1;
    public static final int TRANSMITTER_TYPE_LINK = 2;
    public static final int TRANSMITTER_TYPE_FIFO = 3;
    public static final int TRANSMITTER_TYPE_SOCKET = 4;
    public static final int TRANSMITTER_TYPE_DEVICE = 5;
    public static final int TRANSMITTER_TYPE_OTHER = 6; // unspecified type of file

    /**
     * WAIT is zero, so a zero-initialised state reads as waiting.
     */
    public static final int TRANSMITTER_STATE_WAIT = 0;
    public static final int TRANSMITTER_STATE_TRANSFER = 1;
    public static final int TRANSMITTER_STATE_CANCEL = 2;
    public static final int TRANSMITTER_STATE_ERROR = 3;
    public static final int TRANSMITTER_STATE_COMPLETE = 4;

    /**
     * Bit flags from 0x01 to 0x10, so one medium can carry several types; SCREEN | TV is 0x0A.
     */
    public static final int DEAM_MEDIUM_TYPE_NONE = 0x00;
    public static final int DEAM_MEDIUM_TYPE_GENERAL = 0x01;
    public static final int DEAM_MEDIUM_TYPE_SCREEN = 0x02;
    public static final int DEAM_MEDIUM_TYPE_VIRTUAL = 0x04;
    public static final int DEAM_MEDIUM_TYPE_TV = 0x08;
    public static final int DEAM_MEDIUM_TYPE_TEST = 0x10;

    /**
     * The invalid timestamp and indexes are -1, which XCMediaPush uses for its default timing.
     */
    public static final int RGBA_STRIDE = 4;
    public static final long TIMESTAMP_INVALID = -1;
    public static final int INDEX32_INVALID = -1;
    public static final long INDEX64_INVALID = -1;

    public static final int NETWORK_INTERFACE_INVALID = -1;

    public static final int FOURCC_NONE = 1162760014;   // "NONE"

    // video
    public static final int FOURCC_VIDEO_I420 = 808596553;    // "I420"
    public static final int FOURCC_VIDEO_NV12 = 842094158;    // "NV12"
    public static final int FOURCC_VIDEO_NV21 = 825382478;    // "NV21"
    public static final int FOURCC_VIDEO_RGBA = 1094862674;   // "RGBA"
    public static final int FOURCC_VIDEO_ABGR = 1380401729;   // "ABGR"
    public static final int FOURCC_VIDEO_I444 = 875836489;    // "I444"
    public static final int FOURCC_VIDEO_I422 = 842150985;    // "I422"
    public static final int FOURCC_VIDEO_NV24 = 875714126;    // "NV24"
    public static final int FOURCC_VIDEO_NV16 = 909203022;    // "NV16"
    public static final int FOURCC_VIDEO_NV61 = 825644622;    // "NV61"
    public static final int FOURCC_VIDEO_NV42 = 842290766;    // "NV42"

    // audio
    public static final int FOURCC_AUDIO_LPCM = 1819304813;   // raw pcm audio
    public static final int AUDIO_FORMAT_SIGNED = 0x53;       // signed "S"
    public static final int AUDIO_ORDER_BE = 0x4245;          // big endian, "BE"
    public static final int AUDIO_ORDER_LE = 0x4c45;          // little endian, "LE"

    /**
     * Decoder and encoder both step width by 4 and height by 1, while the general STRIDE pair uses
     * 4 for both.
     */
    public static final int DECODER_STRIDE_WIDTH = 4;
    public static final int DECODER_STRIDE_HEIGHT = 1;
    public static final int ENCODER_STRIDE_WIDTH = 4;
    public static final int ENCODER_STRIDE_HEIGHT = 1;

    /**
     * Video codecs use 0x00 to 0x05 and audio codecs 0x100 to 0x104, so the two groups never
     * overlap.
     */
    public static final int RESOURCEID_CODEC_RAW = 0x00;
    public static final int RESOURCEID_CODEC_H264 = 0x01;
    public static final int RESOURCEID_CODEC_H265 = 0x02;
    public static final int RESOURCEID_CODEC_VP8 = 0x03;
    public static final int RESOURCEID_CODEC_VP9 = 0x04;
    public static final int RESOURCEID_CODEC_THEORA = 0x05;
    public static final int RESOURCEID_CODEC_ALAW = 0x100;
    public static final int RESOURCEID_CODEC_ULAW = 0x101;
    public static final int RESOURCEID_CODEC_VORBIS = 0x102;
    public static final int RESOURCEID_CODEC_AAC = 0x103;
    public static final int RESOURCEID_CODEC_OPUS = 0x104;

    /**
     * The string key comes with seven distinct integer selectors, from 0 for ROOT to 6 for
     * FRAMEWORKS.
     */
    public static final String CONFIGID_FSPATH = "fs.path";
    public static final int CONFIGID_FSPATH_ROOT = 0;
    public static final int CONFIGID_FSPATH_CACHE = 1;
    public static final int CONFIGID_FSPATH_PEERCACHE = 2;
    public static final int CONFIGID_FSPATH_INCOMING = 3;
    public static final int CONFIGID_FSPATH_SHARE = 4;
    public static final int CONFIGID_FSPATH_PHOTO = 5;
    public static final int CONFIGID_FSPATH_FRAMEWORKS = 6;

    public static final String CONFIGID_USE_HW_VIDEO_DECODER = "use.hw.video.decoder";
    public static final String CONFIGID_USE_HW_VIDEO_ENCODER = "use.hw.video.encoder";
    public static final String CONFIGID_USE_HW_AUDIO_DECODER = "use.hw.audio.decoder";
    public static final String CONFIGID_USE_HW_AUDIO_ENCODER = "use.hw.audio.encoder";
    public static final String CONFIGID_USE_OPENGL_PROVIDER = "use.opengl.provider";
    public static final String CONFIGID_USE_OPENGL_CONSUMER = "use.opengl.consumer";

    /**
     * Keys follow the pattern direction.kind.media.part, with dec or enc, hw or sw, video or
     * audio, and format or postfix, giving 16 distinct keys across this block and the next.
     */
    public static final String RESOURCEID_VIDEO_DECODER_HW_FORMAT = "dec.hw.video.format";
    public static final String RESOURCEID_VIDEO_DECODER_HW_POSTFIX = "dec.hw.video.postfix";
    public static final String RESOURCEID_AUDIO_DECODER_HW_FORMAT = "dec.hw.audio.format";
    public static final String RESOURCEID_AUDIO_DECODER_HW_POSTFIX = "dec.hw.audio.postfix";
    public static final String RESOURCEID_VIDEO_ENCODER_HW_FORMAT = "enc.hw.video.format";
    public static final String RESOURCEID_VIDEO_ENCODER_HW_POSTFIX = "enc.hw.video.postfix";
    public static final String RESOURCEID_AUDIO_ENCODER_HW_FORMAT = "enc.hw.audio.format";
    public static final String RESOURCEID_AUDIO_ENCODER_HW_POSTFIX = "enc.hw.audio.postfix";

    /**
     * The software set mirrors the hardware set key for key and differs only in the second
     * segment.
     */
    public static final String RESOURCEID_VIDEO_DECODER_SW_FORMAT = "dec.sw.video.format";
    public static final String RESOURCEID_VIDEO_DECODER_SW_POSTFIX = "dec.sw.video.postfix";
    public static final String RESOURCEID_AUDIO_DECODER_SW_FORMAT = "dec.sw.audio.format";
    public static final String RESOURCEID_AUDIO_DECODER_SW_POSTFIX = "dec.sw.audio.postfix";
    public static final String RESOURCEID_VIDEO_ENCODER_SW_FORMAT = "enc.sw.video.format";
    public static final String RESOURCEID_VIDEO_ENCODER_SW_POSTFIX = "enc.sw.video.postfix";
    public static final String RESOURCEID_AUDIO_ENCODER_SW_FORMAT = "enc.sw.audio.format";
    public static final String RESOURCEID_AUDIO_ENCODER_SW_POSTFIX = "enc.sw.audio.postfix";
}
