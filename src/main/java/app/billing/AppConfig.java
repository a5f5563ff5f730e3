/*
 * Holds the process-wide settings in one shared instance that is created on first use. Callers
 * read and write its public fields directly, with no accessors, checks or locking around them.
 * Until settings are applied, a read gives the defaults set here: empty ids, a network mode
 * combining the server, client, local and reject-self flags, streamers off and viewers on, and
 * capture on the virtual medium type.
 */
package app.billing;

import java.util.ArrayList;
import java.util.Arrays;

import net.dortevo.xctool.XCAudioDimension;
import net.dortevo.xctool.XCCastMethod;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCNetstream;
import net.dortevo.xctool.XCXID;

/**
 * Process-wide runtime configuration. SettingsManager.applyToEngine and DrareraApplication.onCreate
 * fill it, the settings screens and Quit change it, and XCDeam builds the foreground parameters
 * from it. Fields only; each value lives under one name.
 */
public class AppConfig {
    /**
     * volatile, so a thread that sees a non-null instance also sees its fully constructed fields
     * under the double-checked locking below.
     */
    private static volatile AppConfig instance;

    public static AppConfig getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each constructing one.
        if (instance == null) {
            synchronized (AppConfig.class) {
                if (instance == null)
                    instance = new AppConfig();
            }
        }
        return instance;
    }

    // identity: userId is also the share token of this device's links
    public XCXID userId = new XCXID();
    /**
     * Like userId, these start as empty ids until the settings are applied.
     */
    public XCXID sessionId = new XCXID();
    public XCXID systemId = new XCXID();
    public ImageBytes avatar = new ImageBytes();

    // saved settings
    public int mainPort = 58149;
    public boolean audioCaptureEnabled = true;
    public ResolutionPreset resolution = new ResolutionPreset();
    public PlaybackMode syncMode = new PlaybackMode();

    // network
    public XCXID[] interfaceIds = new XCXID[0];
    /**
     * Starts as NETWORK_INTERFACE_INVALID, so no interface is selected until one is set;
     * interfaceIds starts as an empty array, not null.
     */
    public int interfaceNumber = XCNetstream.NETWORK_INTERFACE_INVALID;
    /**
     * A bit set of the four mode flags OR-ed together, so testing one mode means masking with its
     * constant.
     */
    public int networkMode = XCNetstream.NETWORK_MODE_SERVER | XCNetstream.NETWORK_MODE_CLIENT
            | XCNetstream.NETWORK_MODE_LOCAL | XCNetstream.NETWORK_MODE_REJECT_SELF;
    /**
     * Also a bit set, here holding the binder and multimedia node features.
     */
    public int features = XCNetstream.NODE_FEATURE_BINDER | XCNetstream.NODE_FEATURE_MULTIMEDIA;
    /** Bit 4 makes XCNetstreamService hold a Wi-Fi multicast lock. */
    public int flags = 4;
    public boolean allowConnections = false;

    // media
    public int streamerAudioMedium = XCNetstream.DEAM_MEDIUM_TYPE_VIRTUAL;
    /**
     * Streamers default to the virtual medium for audio and video, while viewers use the general
     * medium for audio and the screen medium for video.
     */
    public int streamerVideoMedium = XCNetstream.DEAM_MEDIUM_TYPE_VIRTUAL;
    public int viewerAudioMedium = XCNetstream.DEAM_MEDIUM_TYPE_GENERAL;
    public int viewerVideoMedium = XCNetstream.DEAM_MEDIUM_TYPE_SCREEN;
    public XCDirection streamerDirection = new XCDirection();
    public XCDirection viewerDirection = new XCDirection();
    public XCDirection binderDirection = new XCDirection();
    /**
     * By default the device is a viewer only: both streamer switches are off and both viewer
     * switches are on.
     */
    public boolean enableAudioStreamer = false;
    public boolean enableVideoStreamer = false;
    public boolean enableAudioViewer = true;
    public boolean enableVideoViewer = true;
    public XCAudioDimension audioDimension = new XCAudioDimension();
    /** Index 0 is the p2p method, index 1 the p2m method. */
    public ArrayList<XCCastMethod> castMethods = new ArrayList<>(Arrays.asList(new XCCastMethod(), new XCCastMethod()));

    // capture: bit 4 of a mode marks the virtual device as in use
    public boolean screenCaptureEnabled = true;
    /**
     * Both capture modes start on the virtual medium type, the same constant as the streamer media
     * above.
     */
    public int screenCaptureMode = XCNetstream.DEAM_MEDIUM_TYPE_VIRTUAL;
    public int audioCaptureMode = XCNetstream.DEAM_MEDIUM_TYPE_VIRTUAL;
    /**
     * Colour and pixel format both default to the RGBA FOURCC code.
     */
    public int colorFormat = XCNetstream.FOURCC_VIDEO_RGBA;
    public int pixelFormat = XCNetstream.FOURCC_VIDEO_RGBA;
    /** The "hardware" choice of CodecFinder.selectAvcCodec for the capture's encoder profile. */
    public boolean videoProfile = false;
    /**
     * The quality level, slice count and buffer and sink counts all start at zero, and the four
     * switches for buffers and sinks start off.
     */
    public int qualityLevel = 0;
    public int sliceCount = 0;
    public boolean useAudioBuffers = false;
    public boolean useVideoBuffers = false;
    public boolean useAudioSinks = false;
    public boolean useVideoSinks = false;
    public int audioBufferCount = 0;
    public int videoBufferCount = 0;
    public int audioSinkCount = 0;
    public int videoSinkCount = 0;

    // engine start (XCNetstreamService): OpenGL consumer, hardware video encoder and decoder
    public boolean useOpenglConsumer = false;
    public boolean useHwVideoEncoder = false;
    public boolean useHwVideoDecoder = false;
}
