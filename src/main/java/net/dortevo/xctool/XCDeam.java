/*
 * Connects a Java layer to a native library. A singleton loads the library, registers platform
 * codecs and paths with it in init, and then passes most public calls straight to the matching
 * native methods. Foreground and background switches are not run on the caller's thread:
 * changeState queues them under a lock, and a worker thread started by init drains the queue,
 * configures the native side from AppConfig and calls it in a fixed order. Results come back
 * through private nativeDeamNotify methods, each turning its arguments into one local broadcast
 * with action net.local.notify.deam and a NOTIFY code. The expected order is getInstance, init,
 * other calls, then release.
 */
package net.dortevo.xctool;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppConfig;
import app.billing.CodecFinder;
import app.billing.ConnectionInfo;
import app.billing.Logger;
import app.billing.MediaInfo;
import app.billing.SessionInfo;
import app.billing.StreamConfig;
import app.billing.UserStatus;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Marks the class for code shrinkers to keep. JNI finds native methods by class and method name,
 * and renaming would break that lookup.
 */
@Keep
public class XCDeam {
    /**
     * Carries init's arguments to initDeam. The booleans are stored as 0 or 1 ints because
     * initDeam passes them straight to nativeDeamConfigAddNumber as numbers.
     */
    public static class InitConfig {
        public String rootfsPath = "";
        public String cachePath = "";
        public int useOpenglProvider = 0;
        public int useOpenglConsumer = 0;
        public int useHwAudioEncoder = 0;
        public int useHwAudioDecoder = 0;
        public int useHwVideoEncoder = 0;
        public int useHwVideoDecoder = 0;
        /**
         * Null until init fills them. initDeam walks each array with for-each, so all four must be
         * set before it runs.
         */
        public CodecFinder.AudioCodecInfo[] audioEncoders = null;
        public CodecFinder.AudioCodecInfo[] audioDecoders = null;
        public CodecFinder.VideoCodecInfo[] videoEncoders = null;
        public CodecFinder.VideoCodecInfo[] videoDecoders = null;
    }

    /**
     * TYPE values read by the worker's switch. changeState accepts any int, but a value other than
     * these two is queued, taken off the queue and skipped, because the switch has no default.
     */
    public static final int STATE_BACKGROUND = 0;
    public static final int STATE_FOREGROUND = 1;

    private static final String TAG = "XCDeam";

    /**
     * Map key under which changeState stores the requested state. The worker stops the rest of a
     * batch at the first command without it.
     */
    private static final String TYPE = "TYPE";

    /**
     * Set by init and cleared by release. Every broadcast helper passes it to
     * LocalBroadcastManager, so notifications depend on init having run.
     */
    private Context mContext;
    /**
     * A new thread is created on each init. release joins it and then drops the reference.
     */
    private Thread mExecThread;

    /**
     * Guards mCommands and owns mReady. Both are created in init and set to null in release, so
     * outside that window addCommand fails its lock call and reports -1.
     */
    private Lock mLock;
    private Condition mReady;

    /**
     * Set true only at the end of initDeam, after native init and every config and resource entry.
     * Until then the worker does not touch the command queue. Volatile, as the worker polls it.
     */
    private volatile boolean mInited;
    /**
     * The worker loop runs while this is true. release clears it before signalling, so the woken
     * worker exits instead of waiting again. Volatile, as the worker reads it without the lock.
     */
    private volatile boolean mRunning;

    /**
     * Copies of init's hardware choices. The foreground step reads the two video flags to choose
     * between hardware and software codecs.
     */
    private boolean mUseHWAudioEncoder;
    private boolean mUseHWAudioDecoder;
    private boolean mUseHWVideoEncoder;
    private boolean mUseHWVideoDecoder;

    /**
     * Platform codec lists fetched in init. The foreground step searches the video lists for AVC
     * codecs to size resolutions and strides.
     */
    private CodecFinder.VideoCodecInfo[] mVideoEncoders;
    private CodecFinder.VideoCodecInfo[] mVideoDecoders;
    private CodecFinder.AudioCodecInfo[] mAudioEncoders;
    private CodecFinder.AudioCodecInfo[] mAudioDecoders;


    /**
     * Holds the result of the last lifecycle native call the worker made. Each result is compared
     * with zero, which is treated as failure. The constructor starts it at 0.
     */
    private long mOperation;

    /**
     * Pending commands shared between addCommand callers and the worker. It is touched only under
     * mLock, except for the final clear in release after the worker has been joined or timed out.
     */
    private List<Map<String, Object>> mCommands;

    /**
     * Passed as the sync argument to each of the four lifecycle native calls made by the worker.
     */
    private static final boolean SYNC_POLICY = true;

    /**
     * Volatile so that the double-checked test in getInstance sees a fully constructed instance.
     */
    private static volatile XCDeam mInstance = null;

    /**
     * Worker body. Before initDeam finishes, it polls mInited every 100 ms. Afterwards it waits on
     * mReady, moves every queued command into a private list under the lock, and runs them with
     * the lock released, so changeState callers never wait on native work. If initDeam fails,
     * mInited stays false and the loop keeps polling until release.
     */
    private Runnable mProcessing = new Runnable() {
        @Override
        public void run() {
            // Reused across passes and cleared after each batch, so one allocation serves the
            // thread's lifetime.
            ArrayList<Map<String, Object>> localCommands = new ArrayList<>();

            while (mRunning) {
                if (!mInited) {
                    try {
                        // An interrupt is only logged. The loop then tests mRunning again, so an
                        // interrupt by itself never stops the worker.
                        Thread.sleep(100L);
                    } catch (InterruptedException e) {
                        Logger.debug(TAG, new StringBuilder("processing thread exception ").append(e.getMessage()).toString());
                    }
                } else {
                    mLock.lock();
                    try {
                        // The worker blocks only when nothing is queued. Commands added while it
                        // was busy are picked up right away on the next pass. mRunning is read
                        // again under the lock, so a release that signalled before the worker got
                        // here is not waited through.
                        if (mCommands.size() == 0 && mRunning) {
                            mReady.await();
                        }

                        Logger.debug(TAG, "wakeup");

                        // The whole queue is taken in one step, so commands run in the order
                        // changeState queued them. A wake with an empty queue, from release or a
                        // spurious wakeup, yields an empty batch, and the loop re-tests mRunning.
                        localCommands.addAll(mCommands);
                        mCommands.clear();

                    } catch (InterruptedException e) {
                        // If await is interrupted, the queue is left in place and copied on the
                        // next pass. The lock is still released just below, because unlock sits
                        // outside the try.
                        Logger.error(TAG, new StringBuilder("processing thread exception ").append(e.getMessage()).toString());
                    }

                    mLock.unlock();

                    // Runs without the lock. A batch copied just before release cleared mRunning
                    // is still run to its end before the while loop exits.
                    for (Map<String, Object> command : localCommands) {
                        Integer type = (Integer) command.get(TYPE);
                        if (type == null) {
                            // This break leaves the for loop, not a switch, and the clear below
                            // drops whatever followed. For example, a batch of [1, no TYPE, 0]
                            // runs only the foreground step.
                            break;
                        }

                        Logger.debug(TAG, "processing command " + type);

                        switch (type) {
                            // Foreground sequence: write the profile fields, broadcast
                            // WILL_FOREGROUND, build XCForegroundParams from AppConfig and the
                            // codec lists, call nativeDeamForeground, then nativeDeamFire, and
                            // broadcast DID_FOREGROUND only if the fire call returned nonzero.
                            case STATE_FOREGROUND: {
                                final AppConfig config = AppConfig.getInstance();

                                Logger.debug(TAG, "foreground begin configure");
                                // The field writes sit between begin and end. Each field pairs a
                                // key XCXID, built from an XCExchange key string, with a byte
                                // value. A field that fails is logged and the remaining fields are
                                // still written.
                                nativeDeamConfigureBegin();

                                if (nativeDeamConfigureField(new XCXID().setFromString(XCExchange.KEY_PROFILE_USERID), new XCXID(config.userId).getBytes()) != 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamConfigureField KEY_PROFILE_USERID");
                                }

                                if (nativeDeamConfigureField(new XCXID().setFromString(XCExchange.KEY_PROFILE_BINDER), new XCDirection(config.binderDirection).getBytes()) != 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamConfigureField KEY_PROFILE_BINDER");
                                }

                                // The status field is always set from the fixed online status key,
                                // not from any caller value. nodeSetStatus can change it later
                                // through the same KEY_PROFILE_STATUS key.
                                if (nativeDeamConfigureField(new XCXID().setFromString(XCExchange.KEY_PROFILE_STATUS), new UserStatus("status.online.value").statusKey.getBytes()) != 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamConfigureField KEY_PROFILE_STATUS");
                                }

                                if (nativeDeamConfigureField(new XCXID().setFromString(XCExchange.KEY_PROFILE_AVATAR), config.avatar.data.clone()) != 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamConfigureField KEY_PROFILE_AVATAR");
                                }

                                Logger.debug(TAG, "foreground end configure");
                                nativeDeamConfigureEnd();

                                Logger.debug(TAG, new StringBuilder("foreground user ").append(config.userId.getString()).append(" session ").append(config.sessionId.getHexString()).toString());

                                Logger.debug(TAG, "notify will foreground");
                                // Receivers get WILL_FOREGROUND after the profile is configured
                                // but before any native foreground call.
                                notifyDeamState(XCExchange.NOTIFY_DEAM_WILL_FOREGROUND);

                                XCForegroundParams params = new XCForegroundParams();

                                // Interface ids are wrapped one by one into an array of the same
                                // length. An empty interfaceIds gives an empty array.
                                params.interfacesID = new XCXID[config.interfaceIds.length];
                                for (int index = 0; index < config.interfaceIds.length; ++ index) {
                                    XCXID interfaceID = config.interfaceIds[index];
                                    params.interfacesID[index] = new XCXID(interfaceID);
                                }

                                params.sessionid = new XCXID(config.sessionId);
                                params.nodeid = new XCXID(config.userId);
                                params.systemid = new XCXID(config.systemId);
                                params.networkMode     = config.networkMode;
                                params.features        = config.features;

                                params.streamerAudioMedium = config.streamerAudioMedium;
                                params.streamerVideoMedium = config.streamerVideoMedium;
                                params.viewerAudioMedium   = config.viewerAudioMedium;
                                params.viewerVideoMedium   = config.viewerVideoMedium;

                                params.mainPort      = config.mainPort;
                                // The discovery port is always sent as 0. Only the main port comes
                                // from AppConfig.
                                params.discoveryPort = 0;

                                params.interfaceNumber = config.interfaceNumber;

                                params.streamerDirection = new XCDirection(config.streamerDirection);
                                params.viewerDirection   = new XCDirection(config.viewerDirection);
                                params.binderDirection   = new XCDirection(config.binderDirection);

                                params.enableAudioStreamer = config.enableAudioStreamer;
                                params.enableVideoStreamer = config.enableVideoStreamer;
                                params.enableAudioViewer   = config.enableAudioViewer;
                                params.enableVideoViewer   = config.enableVideoViewer;

                                // Default strides from the XCNetstream constants. Each is replaced
                                // below only when a matching codec is found.
                                params.encoderStride = new XCSize(XCNetstream.ENCODER_STRIDE_WIDTH, XCNetstream.ENCODER_STRIDE_HEIGHT);
                                params.decoderStride = new XCSize(XCNetstream.DECODER_STRIDE_WIDTH, XCNetstream.DECODER_STRIDE_HEIGHT);

                                // selectAvcCodec receives a new list of all video encoders and the
                                // hardware flag. When it returns a codec, that codec's maximum
                                // resolution and block size override the defaults. The stride
                                // width is twice the block width and the height equals the block
                                // height, so a 16x16 block gives a 32x16 stride.
                                CodecFinder.VideoCodecInfo encoderInfo = CodecFinder.selectAvcCodec(new ArrayList<>(Arrays.asList(mVideoEncoders)), mUseHWVideoEncoder);
                                if (encoderInfo != null) {
                                    params.maxEncoderResolution = new XCVideoResolution(encoderInfo.maxResolution);
                                    params.encoderStride = new XCSize(encoderInfo.blockSize.width * 2, encoderInfo.blockSize.height);
                                }

                                CodecFinder.VideoCodecInfo decoderInfo = null;

                                // Wraps the decoder array in a fresh list. The loop below reads it
                                // and does not change it.
                                List<CodecFinder.VideoCodecInfo> decoders = new ArrayList<>(Arrays.asList(mVideoDecoders));
                                boolean hardware = mUseHWVideoDecoder;

                                // first AVC decoder whose hardware flag matches the requested one
                                for (CodecFinder.VideoCodecInfo decoder : decoders) {
                                    // compareTo returns 0 only for the exact, case-sensitive
                                    // string video/avc. Any other MIME type is skipped.
                                    if (decoder.mimeType.compareTo("video/avc") != 0) {
                                        continue;
                                    }

                                    // Together with the next test, this requires
                                    // decoder.isHardware to equal hardware. With hardware false
                                    // the first software AVC decoder is taken, and with true the
                                    // first hardware one. If nothing matches, decoderInfo stays
                                    // null and the defaults remain.
                                    if (decoder.isHardware && !hardware) {
                                        continue;
                                    }

                                    if (!decoder.isHardware && hardware) {
                                        continue;
                                    }

                                    decoderInfo = decoder;
                                    break;
                                }

                                if (decoderInfo != null) {
                                    // Same stride rule as the encoder: for example, a 16x16
                                    // decoder block size gives a 32x16 stride.
                                    params.maxDecoderResolution = new XCVideoResolution(decoderInfo.maxResolution);
                                    params.decoderStride = new XCSize(decoderInfo.blockSize.width * 2, decoderInfo.blockSize.height);
                                }

                                params.audio = new XCAudioDimension(config.audioDimension);

                                // The first two castMethods entries fill p2p and p2m, so the list
                                // needs at least two entries.
                                params.p2p = new XCCastMethod(config.castMethods.get(0));
                                params.p2m = new XCCastMethod(config.castMethods.get(1));

                                // syncPreview is true only when the mode is exactly smooth. Any
                                // other value, including a different letter case, gives false.
                                params.syncPreview = config.syncMode.mode.compareTo("smooth") == 0;

                                // A zero result here is logged, but the worker still calls
                                // nativeDeamFire. Only a zero from nativeDeamFire suppresses
                                // DID_FOREGROUND.
                                mOperation = nativeDeamForeground(params, SYNC_POLICY);
                                if (mOperation == 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamForeground");
                                }

                                Logger.debug(TAG, "foreground fire");

                                mOperation = nativeDeamFire(SYNC_POLICY);
                                if (mOperation == 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamFire");
                                    // Leaves the switch, not the for loop, so later commands in
                                    // the same batch still run even though DID_FOREGROUND is not
                                    // sent.
                                    break;
                                }

                                Logger.debug(TAG, "notify did foreground");
                                notifyDeamState(XCExchange.NOTIFY_DEAM_DID_FOREGROUND);
                                break;
                            }

                            // Background sequence: broadcast WILL_BACKGROUND, call
                            // nativeDeamFreeze, then nativeDeamBackground, and broadcast
                            // DID_BACKGROUND only if the second call returned nonzero.
                            case STATE_BACKGROUND:
                                Logger.debug(TAG, "notify will background");
                                notifyDeamState(XCExchange.NOTIFY_DEAM_WILL_BACKGROUND);

                                Logger.debug(TAG, "background freeze");
                                // A zero from the freeze call is only logged, and
                                // nativeDeamBackground is still called.
                                mOperation = nativeDeamFreeze(SYNC_POLICY);
                                if (mOperation == 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamFreeze");
                                }

                                Logger.debug(TAG, "background");
                                mOperation = nativeDeamBackground(SYNC_POLICY);
                                if (mOperation == 0) {
                                    Logger.error(TAG, "foreground failed on nativeDeamBackground");
                                    // Skips DID_BACKGROUND only. As in the foreground case, the
                                    // rest of the batch still runs.
                                    break;
                                }

                                Logger.debug(TAG, "notify did background");
                                notifyDeamState(XCExchange.NOTIFY_DEAM_DID_BACKGROUND);
                                break;
                        }
                    }

                    // Empties the private list so the next pass starts with only newly queued
                    // commands.
                    localCommands.clear();
                }
            }
        }
    };

    /**
     * Private constructor, so getInstance is the only way to get an instance and the library is
     * loaded once per process.
     */
    private XCDeam() {
        super();

        try {
            // On Android, System.loadLibrary maps the name native to libnative.so. Each failure
            // listed below is only logged, so the object is still built, and any later native call
            // then throws UnsatisfiedLinkError.
            System.loadLibrary("native");
        } catch (SecurityException se) {
            Logger.debug(TAG, new StringBuilder("loadLibrary SecurityException ").append(se.getMessage()).toString());
        } catch (UnsatisfiedLinkError ue) {
            Logger.debug(TAG, new StringBuilder("loadLibrary UnsatisfiedLinkError ").append(ue.getMessage()).toString());
        } catch (NullPointerException npe) {
            Logger.debug(TAG, new StringBuilder("loadLibrary NullPointerException ").append(npe.getMessage()).toString());
        }

        mOperation = 0;
        // The queue is created once per instance, not per init. release clears it instead of
        // replacing it.
        mCommands = new ArrayList<>();
    }

    /**
     * Called only from the worker thread, in the order set by the foreground and background steps.
     */
    private native int nativeDeamConfigureBegin();
    private native int nativeDeamConfigureEnd();
    private native int nativeDeamConfigureField(XCXID fieldid, byte[] buffer);
    private native long nativeDeamForeground(XCForegroundParams params, boolean sync);
    private native long nativeDeamFreeze(boolean sync);
    private native long nativeDeamFire(boolean sync);
    private native long nativeDeamBackground(boolean sync);

    /**
     * Called only from initDeam, and only after nativeDeamInit returned 0.
     */
    private native int nativeDeamConfigAddNumber(String key, int index, long number);
    private native int nativeDeamConfigAddString(String key, int index, String string);
    private native int nativeDeamResourceAddNumber(String key, int index, long number);
    private native int nativeDeamResourceAddString(String key, int index, String string);

    /**
     * Exercised only by initTest.
     */
    private native void nativeDeamTestJ2NByteArray(byte[] buffer, long counter);
    private native byte[] nativeDeamTestJ2NByteArrayReturn(long counter);
    private native void nativeDeamTestJ2NString(String string, long counter);
    private native String nativeDeamTestJ2NStringReturn(String string, long counter);
    private native void nativeDeamTestJ2NXCXID(XCXID xcxid, long counter);
    private native XCXID nativeDeamTestJ2NXCXIDReturn(XCXID xcxid, long counter);
    private native void nativeDeamTestJ2NXCDirection(XCDirection direction, long counter);
    private native XCDirection nativeDeamTestJ2NXCDirectionReturn(XCDirection direction, long counter);

    private native void nativeDeamNodeResync();
    private native void nativeDeamNodeFieldChange(XCXID fieldid, byte[] value);
    private native void nativeDeamNodeRequestIfaces();
    private native void nativeDeamNodeRequestState();

    private native long nativeDeamConnect(XCAddress address);
    private native long nativeDeamDisconnect(XCAddress address);

    private native long nativeDeamStartBroadcast(XCXID channelId, XCXID syncId);
    private native long nativeDeamStopBroadcast(XCXID channelId, XCXID syncId);

    private native long nativeDeamStartSynchro(long bandwidth, long duration, long interval);
    private native long nativeDeamStopSynchro();

    private native XCXID nativeDeamBuildStreamID(int mappedRate, int inputChannels, int outputChannels);

    private native void nativeDeamSessionResync();
    private native void nativeDeamSessionAddBan(XCXID id);
    private native void nativeDeamSessionDeleteBan(XCXID id);
    private native void nativeDeamHistoryClear(XCXID session);
    private native void nativeDeamHistoryRequest(XCXID session, int sessionOffset, int entriesCount);

    /**
     * nativeDeamInit receives the Context stored by init. nativeDeamDone is called from release
     * after the worker has been joined or timed out.
     */
    private native int nativeDeamInit(Context activity);
    private native void nativeDeamDone();
    private native XCXID nativeDeamSequencerGenereate(XCXID memberId, int connections);

    /**
     * The int result is discarded by waitOperation.
     */
    private native int nativeDeamWait(long timeoutMs);

    private native long nativeDeamMediaSetForceAspectRatio(boolean force);
    private native long nativeDeamMediaSetReformView(int view, XCSize screenResolution);
    private native long nativeDeamMediaSetAspectRatio(XCFraction ratio);

    private native long nativeDeamMediaBind(XCXID sourceId, XCXID  sessionId, XCXID syncId, XCDirection viewerDirection);
    private native long nativeDeamMediaUnbind(XCXID sourceId, XCXID  sessionId, XCXID syncId);

    private native void nativeDeamMediaCreateVirtualAudioDevice (XCAudioDimension audioDimension, int mappedRate, int inputChannels, int outputChannels, XCXID sourceid, String deviceName);
    private native void nativeDeamMediaDestroyVirtualAudioDevice(int inputChannels, XCXID sourceid);
    private native void nativeDeamMediaCreateVirtualVideoDevice (XCVideoResolution maxResolution, XCVideoResolution targetResolution, XCVideoResolution captureResolution, int screenWidth, int screenHeight, int scale, XCXID sourceid, String deviceName);
    private native void nativeDeamMediaDestroyVirtualVideoDevice(int inputChannels, XCXID sourceid);

    private native long nativeDeamMediaGetVideoResolutionCount(XCXID sourceId);
    private native XCVideoResolution nativeDeamMediaGetVideoResolution(XCXID sourceId, long index);
    private native int nativeDeamMediaSelectVideoResolution(XCXID sourceId, XCVideoResolution videoResolution);

    private native XCValue nativeDeamMediaGetBrightness();
    private native XCValue nativeDeamMediaGetContrast();
    private native XCValue nativeDeamMediaGetHue();
    private native XCValue nativeDeamMediaGetSaturation();

    private native int nativeDeamMediaSetBrightness(XCValue brightness);
    private native int nativeDeamMediaSetContrast(XCValue contrast);
    private native int nativeDeamMediaSetHue(XCValue hue);
    private native int nativeDeamMediaSetSaturation(XCValue saturation);

    private native long nativeDeamMediaSendBrightness(XCValue brightness);
    private native long nativeDeamMediaSendContrast(XCValue contrast);
    private native long nativeDeamMediaSendHue(XCValue hue);
    private native long nativeDeamMediaSendSaturation(XCValue saturation);

    private native void nativeDeamMediaSetSourceDevice(int index, XCXID sourceId);
    private native void nativeDeamMediaSetEntryDevice(int index, XCXID sourceId);
    private native int nativeDeamMediaSetSyncPreview(boolean preview);
    private native void nativeDeamMediaConfigure(Object cameraParameters, Object microphoneParameters);
    private native int nativeDeamMediaPreviewStart();
    private native int nativeDeamMediaPreviewStop();

    private native int nativeDeamMediaAudioPushBuffer(XCXID sourceId, ByteBuffer buffer, long timestamp, XCMediaPush status, XCAudioInfo audioInfo);
    private native int nativeDeamMediaVideoPushBuffer(XCXID sourceId, ByteBuffer buffer, long timestamp, XCMediaPush status, XCVideoInfo videoInfo);

    private native void nativeDeamTransmitterSend(XCXID sessionid, String fileName, long offset, int attributes, long syncid, long size, long streamid, boolean compression);
    private native void nativeDeamTransmitterCancel(XCXID sessionid, XCXID syncid);
    private native void nativeDeamTransmitterOk(XCXID sessionid, XCXID syncid);

    private native void nativeDeamMessageSend(XCXID sessionid, String message);

    private native void nativeDeamExtensionGLReadPixels(int x, int y, int width, int height, int format, int type);

    /**
     * Setup order matters. The lock, flags and worker come first, and the worker idles until
     * initDeam sets mInited, so commands queued by changeState straight after init wait in
     * mCommands instead of reaching an unconfigured native side. Returns initDeam's result: 0 on
     * success, or -1 when nativeDeamInit fails. After a failure the worker keeps idling, and
     * release is still needed to stop it.
     */
    public int init(Context context,
    		        String rootfs,
    		        String cache,
    		        boolean openglProvider,
    		        boolean openglConsumer,
                    boolean hwAudioEncoder,
                    boolean hwAudioDecoder,
                    boolean hwVideoEncoder,
                    boolean hwVideoDecoder) {

        Logger.debug(TAG, "init");

        mContext = context;

        // A fresh lock and condition are created each time, because release sets both to null.
        mLock = new ReentrantLock();
        mReady = mLock.newCondition();

        mInited = false;
        // mRunning is set before the thread starts, so the loop does not exit on its first test.
        mRunning = true;

        mExecThread = new Thread(mProcessing);
        mExecThread.start();

        InitConfig config = new InitConfig();

        config.rootfsPath = rootfs;
        config.cachePath = cache;
        // Stored as 0 or 1 for the numeric config entries written in initDeam.
        config.useOpenglProvider = openglProvider ? 1 : 0;
        config.useOpenglConsumer = openglConsumer ? 1 : 0;

        config.useHwAudioEncoder = hwAudioEncoder ? 1 : 0;
        config.useHwAudioDecoder = hwAudioDecoder ? 1 : 0;
        config.useHwVideoEncoder = hwVideoEncoder ? 1 : 0;
        config.useHwVideoDecoder = hwVideoDecoder ? 1 : 0;

        mUseHWAudioEncoder = hwAudioEncoder;
        mUseHWAudioDecoder = hwAudioDecoder;
        mUseHWVideoEncoder = hwVideoEncoder;
        mUseHWVideoDecoder = hwVideoDecoder;

        Logger.debug(TAG, "init get platform video encoders");
        // Each list is queried twice. One result stays in the fields for the worker's codec
        // choice, and the other travels in config to initDeam for logging and registration.
        mVideoEncoders = CodecFinder.getVideoEncoders();
        config.videoEncoders = CodecFinder.getVideoEncoders();

        Logger.debug(TAG, "init get platform video decoders");
        mVideoDecoders = CodecFinder.getVideoDecoders();
        config.videoDecoders = CodecFinder.getVideoDecoders();

        Logger.debug(TAG, "init get platform audio encoders");
        mAudioEncoders = CodecFinder.getAudioEncoders();
        config.audioEncoders = CodecFinder.getAudioEncoders();

        Logger.debug(TAG, "init get platform audio decoders");
        mAudioDecoders = CodecFinder.getAudioDecoders();
        config.audioDecoders = CodecFinder.getAudioDecoders();

        return initDeam(config);
    }

    /**
     * Passes the arguments straight through in the OpenGL glReadPixels order: x, y, width, height,
     * format and type.
     */
    public void glReadPixels(int x, int y, int width, int height, int format, int type) {
        nativeDeamExtensionGLReadPixels(x, y, width, height, format, type);
    }

    /**
     * Stops the worker, then shuts the native side down. The wait is bounded: join gives up after
     * 5000 ms and release continues anyway. Commands the worker had not yet taken are dropped by
     * the final clear. After release, init must run again before changeState can queue anything,
     * since mLock is null.
     */
    public void release() {
        Logger.debug(TAG, "release");

        mRunning = false;

        // The check covers a release called before any init, when no lock exists yet.
        if (mLock != null) {
            Logger.debug(TAG, "set signal");
            mLock.lock();
            // mRunning was cleared before this signal. Whether the worker is parked in await or
            // about to re-test mRunning under the lock, it leaves its loop.
            mReady.signal();
            mLock.unlock();
        }

        if (mExecThread != null) {
            try {
                Logger.debug(TAG, "join thread");
                // Returns after at most 5000 ms, even if the worker is still inside a native call.
                mExecThread.join(5000);
            } catch (Exception e) {
                Logger.error(TAG, new StringBuilder("done failed on join ").append(e.getMessage()).toString());
            }

            mExecThread = null;
        }

        // With the lock set to null, addCommand returns -1 until the next init.
        mLock = null;
        mReady = null;

        Logger.debug(TAG, "done");
        // Called after the join, so in the usual case the worker has left its loop before the
        // native side is torn down.
        nativeDeamDone();

        mCommands.clear();
        mContext = null;
        mInited = false;
    }

    /**
     * Double-checked locking on the volatile field. The first call runs the constructor and
     * therefore loads the native library.
     */
    public static XCDeam getInstance() {
        if (mInstance == null) {
            synchronized (XCDeam.class) {
                if (mInstance == null) {
                    mInstance = new XCDeam();
                }
            }
        }

        return mInstance;
    }

    /**
     * Runs eight loops of 4096 JNI calls each, 32768 in total: four send ids, strings, XCXIDs and
     * directions, and four read returned values and log them.
     */
    public void initTest() {
        Logger.debug(TAG, "test");

        for (long index=0; index<4096L; ++index) {
            String testValue = "TestArrayJNI " + index;
            XCXID xcxid = new XCXID().setFromString(testValue);
            Logger.debug(TAG, "test array " + index);
            nativeDeamTestJ2NByteArray(xcxid.getBytes(), index);
        }

        for (long index=0; index<4096L; ++index) {
            String testValue = "TestString " + index;
            Logger.debug(TAG, "test string " + index);
            nativeDeamTestJ2NString(testValue, index);
        }

        for (long index=0; index<4096L; ++index) {
            String testValue = "TestXCXIDJNI " + index;
            XCXID xcxid = new XCXID().setFromString(testValue);
            Logger.debug(TAG, "test xcxid " + index);
            nativeDeamTestJ2NXCXID(xcxid, index);
        }

        for (long index=0; index<4096L; ++index) {
            // The cast binds tighter than %, so the index is cast first and the result cycles
            // through 0, 1 and 2. For example, index 7 gives 1.
            XCDirection direction = new XCDirection((int) index % 3);
            Logger.debug(TAG, "test direction " + index);
            nativeDeamTestJ2NXCDirection(direction, index);
        }

        for (long index=0; index<4096L; ++index) {
            byte[] array =  nativeDeamTestJ2NByteArrayReturn(index);
            Logger.debug(TAG, "test return array " + index + " length " + array.length);
        }

        for (long index=0; index<4096L; ++index) {
            String testValue = "test string" + index;
            String retString = nativeDeamTestJ2NStringReturn(testValue, index);
            Logger.debug(TAG, "test return string " + index + " string " + retString);
        }

        for (long index=0; index<4096L; ++index) {
            String testValue = "test xcxid" + index;
            XCXID xcxid = new XCXID().setFromString(testValue);
            xcxid = nativeDeamTestJ2NXCXIDReturn(xcxid, index);
            Logger.debug(TAG, "test return xcxid " + index + " xcxid " + xcxid.getHexString());
        }

        for (long index=0; index<4096L; ++index) {
            // Every call in this loop sends direction 2. Only the counter changes.
            XCDirection testValue = new XCDirection().setDirection(2);
            XCDirection retDirection = nativeDeamTestJ2NXCDirectionReturn(testValue, index);
            Logger.debug(TAG, "test return direction " + index + " direction " + retDirection.getString());
        }
    }

    /**
     * Appends under the lock and signals one waiter. The worker is the only thread that waits on
     * mReady. Any exception is logged and reported as -1; with mLock null before init or after
     * release, the lock call throws and the command is not queued.
     */
    private int addCommand(Map<String, Object> command) {
        try {
            mLock.lock();

            mCommands.add(command);

            mReady.signal();
            mLock.unlock();

        } catch (Exception e) {
            Logger.error(TAG, new StringBuilder("addCommand exception ").append(e.getMessage()).toString());
            return -1;
        }

        return 0;
    }

    /**
     * Returns as soon as the state is queued; the work happens later on the worker, which reports
     * progress through WILL and DID broadcasts. Returns 0 once queued and -1 if queuing failed.
     * Native failures during the switch never reach this return value.
     */
    public int changeState(int state) {
        Logger.debug(TAG, "changeState state " + state);

        HashMap<String, Object> command = new HashMap<>();
        command.put(TYPE, state);
        if (addCommand(command) != 0) {
            return -1;
        }

        return 0;
    }

    /**
     * Returns the native result unchanged. connect and disconnect run on the caller's thread, not
     * the worker.
     */
    public long connect(XCAddress address) {
        Logger.debug(TAG, "connect");
        return nativeDeamConnect(address);
    }

    public long disconnect(XCAddress address) {
        Logger.debug(TAG, "disconnect");
        return nativeDeamDisconnect(address);
    }

    /**
     * Wraps the native result in a new XCXID for the caller.
     */
    public XCXID buildStreamID(int mappedRate, int inputChannels, int outputChannels) {
        return new XCXID(nativeDeamBuildStreamID(mappedRate, inputChannels, outputChannels));
    }

    public void messageSend(XCXID destination, String message) {
        Logger.debug(TAG, new StringBuilder("session ").append(destination.getHexString()).append(" message ").append(message).toString());
        nativeDeamMessageSend(destination, message);
    }

    public void nodeRequestIfaces() {
        Logger.debug(TAG, "node request ifaces");
        nativeDeamNodeRequestIfaces();
    }

    public void nodeRequestState() {
        Logger.debug(TAG, "node request state");
        nativeDeamNodeRequestState();
    }

    /**
     * Sends the status string as bytes in the platform default charset, which is UTF-8 on Android.
     * It uses the KEY_PROFILE_STATUS field, the same key the foreground step sets from a fixed
     * status key.
     */
    public void nodeSetStatus(String status) {
        XCXID statusField = new XCXID();
        Logger.debug(TAG, "set node status " + status);
        statusField.setFromString(XCExchange.KEY_PROFILE_STATUS);
        nativeDeamNodeFieldChange(statusField, status.getBytes());
    }

    /**
     * Logs the field id as a string and passes the caller's array to native code as is.
     */
    public void nodeFieldChange(XCXID id, byte[] value) {
        Logger.debug(TAG, new StringBuilder("update node field ").append(id.getString()).toString());
        nativeDeamNodeFieldChange(id, value);
    }

    public void nodeResync() {
        Logger.debug(TAG, "node resync");
        nativeDeamNodeResync();
    }

    /**
     * The arguments keep their order: channels goes to channelId and streams to syncId. The native
     * result is returned unchanged.
     */
    public long startBroadcast(XCXID channels, XCXID streams) {
        return nativeDeamStartBroadcast(channels, streams);
    }

    public long stopBroadcast(XCXID channels, XCXID streams) {
        return nativeDeamStopBroadcast(channels, streams);
    }

    /**
     * The long result of the native call is discarded, here and in stopSynchro.
     */
    public void startSynchro(long bandwidth, long duration, long interval) {
        nativeDeamStartSynchro(bandwidth, duration, interval);
    }

    public void stopSynchro() {
        nativeDeamStopSynchro();
    }

    /**
     * Wraps the XCXID returned by native code in a new XCXID.
     */
    public XCXID sequencerGenerateID(XCXID memberid, int connections) {
        return new XCXID(nativeDeamSequencerGenereate(memberid, connections));
    }

    public void waitOperation(long timeoutMs) {
        Logger.debug(TAG, "wait " + timeoutMs);
        nativeDeamWait(timeoutMs);
    }

    /**
     * This and the next two methods log their argument, then return the native long unchanged.
     */
    public long mediaSetForceAspectRatio(boolean force) {
        Logger.debug(TAG, "set force ratio " + force);
        return nativeDeamMediaSetForceAspectRatio(force);
    }

    public long mediaSetReformView(int view, XCSize screenResolution) {
        Logger.debug(TAG, "set view " + view + " screen " + screenResolution.width + "x" + screenResolution.height);
        return nativeDeamMediaSetReformView(view, screenResolution);
    }

    public long mediaSetAspectRatio(XCFraction ratio) {
        Logger.debug(TAG, new StringBuilder("set ratio ").append(ratio.numerator).append(" / ").append(ratio.denominator).toString());
        return nativeDeamMediaSetAspectRatio(ratio);
    }

    /**
     * The log shows the source and sync ids as strings and the target as hex. The viewer direction
     * is passed but not logged.
     */
    public long mediaBind(XCXID sourceId, XCXID targetId, XCXID syncId, XCDirection viewerDirection) {
        Logger.debug(TAG, new StringBuilder("bind channel ").append(sourceId.getString()).append(" session ").append(targetId.getHexString()).append(" sync ").append(syncId.getString()).toString());
        return nativeDeamMediaBind(sourceId, targetId, syncId, viewerDirection);
    }

    public long mediaUnbind(XCXID sourceId, XCXID targetId, XCXID syncId) {
        Logger.debug(TAG, new StringBuilder("unbind channel ").append(sourceId.getString()).append(" session ").append(targetId.getHexString()).append(" sync ").append(syncId.getString()).toString());
        return nativeDeamMediaUnbind(sourceId, targetId, syncId);
    }

    /**
     * Arguments pass in order: streamerChannels and viewerChannels become the native input and
     * output channel counts.
     */
    public void mediaCreateVirtualAudioDevice(XCAudioDimension audioDimension, int mappedRate, int streamerChannels, int viewerChannels, XCXID sourceid, String deviceName) {
        Logger.debug(TAG, new StringBuilder("create audio device ").append(sourceid.getString()).toString());
        nativeDeamMediaCreateVirtualAudioDevice(audioDimension, mappedRate, streamerChannels, viewerChannels, sourceid, deviceName);
    }

    public void mediaDestroyVirtualAudioDevice(int streamerChannels, XCXID sourceid) {
        Logger.debug(TAG, new StringBuilder("destroy audio device ").append(sourceid.getString()).toString());
        nativeDeamMediaDestroyVirtualAudioDevice(streamerChannels, sourceid);
    }

    /**
     * The Java names differ from the native ones but the order is kept: resolution becomes
     * maxResolution, inputResolution becomes targetResolution, and outputResolution becomes
     * captureResolution.
     */
    public void mediaCreateVirtualVideoDevice(XCVideoResolution resolution, XCVideoResolution inputResolution, XCVideoResolution outputResolution, int screenWidth, int screenHeight, int scale, XCXID sourceid, String deviceName) {
        Logger.debug(TAG, new StringBuilder("create video device ").append(sourceid.getString()).toString());
        nativeDeamMediaCreateVirtualVideoDevice(resolution, inputResolution, outputResolution, screenWidth, screenHeight, scale, sourceid, deviceName);
    }

    public void mediaDestroyVirtualVideoDevice(int streamerChannels, XCXID sourceid) {
        Logger.debug(TAG, new StringBuilder("destroy video device ").append(sourceid.getString()).toString());
        nativeDeamMediaDestroyVirtualVideoDevice(streamerChannels, sourceid);
    }

    /**
     * Returns the native count unchanged, for use with mediaGetVideoResolution.
     */
    public long mediaGetVideoResolutionCount(XCXID streamerId) {
        Logger.debug(TAG, new StringBuilder("get resolution count ").append(streamerId.getString()).toString());
        return nativeDeamMediaGetVideoResolutionCount(streamerId);
    }

    /**
     * Wraps the XCVideoResolution returned by native code in a new object for the caller.
     */
    public XCVideoResolution mediaGetVideoResolution(XCXID streamerId, long resolutionIndex) {
        Logger.debug(TAG, new StringBuilder("get resolution ").append(streamerId.getString()).append(" index ").append(resolutionIndex).toString());
        return new XCVideoResolution(nativeDeamMediaGetVideoResolution(streamerId, resolutionIndex));
    }

    public int mediaSelectVideoResolution(XCXID streamerId, XCVideoResolution videoResolution) {
        Logger.debug(TAG, new StringBuilder("select resolution ").append(streamerId.getString()).append(" resolution ").append(videoResolution.toString()).toString());
        return nativeDeamMediaSelectVideoResolution(streamerId, videoResolution);
    }

    /**
     * Each getter wraps the XCValue returned by native code in a new XCValue.
     */
    public XCValue mediaGetBrightness() {
        Logger.debug(TAG, "get brightness");
        return new XCValue(nativeDeamMediaGetBrightness());
    }

    public XCValue mediaGetContrast() {
        Logger.debug(TAG, "get contrast");
        return new XCValue(nativeDeamMediaGetContrast());
    }

    public XCValue mediaGetHue() {
        Logger.debug(TAG, "get hue");
        return new XCValue(nativeDeamMediaGetHue());
    }

    public XCValue mediaGetSaturation() {
        Logger.debug(TAG, "get saturation");
        return new XCValue(nativeDeamMediaGetSaturation());
    }

    /**
     * The set methods return the native int, while the matching send methods below return a native
     * long. Both log the value first.
     */
    public int mediaSetBrightness(XCValue brightness) {
        Logger.debug(TAG, new StringBuilder("set brightness ").append(brightness.value).toString());
        return nativeDeamMediaSetBrightness(brightness);
    }

    public int mediaSetContrast(XCValue contrast) {
        Logger.debug(TAG, new StringBuilder("set contrast ").append(contrast.value).toString());
        return nativeDeamMediaSetContrast(contrast);
    }

    public int mediaSetHue(XCValue hue) {
        Logger.debug(TAG, new StringBuilder("set hue ").append(hue.value).toString());
        return nativeDeamMediaSetHue(hue);
    }

    public int mediaSetSaturation(XCValue saturation) {
        Logger.debug(TAG, new StringBuilder("set saturation ").append(saturation.value).toString());
        return nativeDeamMediaSetSaturation(saturation);
    }

    public long mediaSendBrightness(XCValue brightness) {
        Logger.debug(TAG, new StringBuilder("send brightness ").append(brightness.value).toString());
        return nativeDeamMediaSendBrightness(brightness);
    }

    public long mediaSendContrast(XCValue contrast) {
        Logger.debug(TAG, new StringBuilder("send contrast ").append(contrast.value).toString());
        return nativeDeamMediaSendContrast(contrast);
    }

    public long mediaSendHue(XCValue hue) {
        Logger.debug(TAG, new StringBuilder("send hue ").append(hue.value).toString());
        return nativeDeamMediaSendHue(hue);
    }

    public long mediaSendSaturation(XCValue saturation) {
        Logger.debug(TAG, new StringBuilder("send saturation ").append(saturation.value).toString());
        return nativeDeamMediaSendSaturation(saturation);
    }

    /**
     * Passes the channel count as the native index argument and logs only the source id.
     */
    public void mediaSetSourceDevice(int streamerChannels, XCXID sourceid) {
        Logger.debug(TAG, new StringBuilder("set source device ").append(sourceid.getString()).toString());
        nativeDeamMediaSetSourceDevice(streamerChannels, sourceid);
    }

    public void mediaSetEntryDevice(int viewerChannels, XCXID sourceid) {
        Logger.debug(TAG, new StringBuilder("set entry device ").append(sourceid.getString()).toString());
        nativeDeamMediaSetEntryDevice(viewerChannels, sourceid);
    }

    /**
     * Passes the flag through. The foreground step sends its own syncPreview setting inside the
     * foreground parameters.
     */
    public int mediaSetSyncPreview(boolean preview) {
        Logger.debug(TAG, "set sync preview " + preview);
        return nativeDeamMediaSetSyncPreview(preview);
    }

    /**
     * Both parameter objects go to native code untyped. Their expected classes are decided on the
     * native side.
     */
    public void mediaConfigure(Object cameraParameters, Object microphoneParameters) {
        Logger.debug(TAG, "configure media");
        nativeDeamMediaConfigure(cameraParameters, microphoneParameters);
    }

    public int mediaStartPreview() {
        Logger.debug(TAG, "start preview");
        return nativeDeamMediaPreviewStart();
    }

    public int mediaStopPreview() {
        Logger.debug(TAG, "stop preview");
        return nativeDeamMediaPreviewStop();
    }

    /**
     * Unlike most wrappers, the two push methods log nothing and return the native int as is.
     */
    public int mediaAudioPushBuffer(XCXID sourceId, ByteBuffer buffer, long timestamp, XCMediaPush status, XCAudioInfo audioInfo) {
        return nativeDeamMediaAudioPushBuffer(sourceId, buffer, timestamp, status, audioInfo);
    }

    public int mediaVideoPushBuffer(XCXID sourceId, ByteBuffer buffer, long timestamp, XCMediaPush status, XCVideoInfo videoInfo) {
        return nativeDeamMediaVideoPushBuffer(sourceId, buffer, timestamp, status, videoInfo);
    }

    /**
     * Here syncid and streamid are longs, while transmitterCancel and transmitterOk take the sync
     * id as an XCXID.
     */
    public void transmitterSend(XCXID sessionid, String fileName, long offset, int attribute, long syncid, long size, long streamid, boolean compression) {
        Logger.debug(TAG, new StringBuilder("session ").append(sessionid.getHexString()).append(" filename ").append(fileName).toString());
        nativeDeamTransmitterSend(sessionid, fileName, offset, attribute, syncid, size, streamid, compression);
    }

    public void transmitterCancel(XCXID sessionid, XCXID syncid) {
        Logger.debug(TAG, new StringBuilder("session ").append(sessionid.getHexString()).append(" ftrans cancel syncid ").append(syncid.getString()).toString());
        nativeDeamTransmitterCancel(sessionid, syncid);
    }

    public void transmitterOk(XCXID sessionid, XCXID syncid) {
        Logger.debug(TAG, new StringBuilder("session ").append(sessionid.getHexString()).append(" ftrans ok syncid ").append(syncid.getString()).toString());
        nativeDeamTransmitterOk(sessionid, syncid);
    }

    public void sessionResync() {
        Logger.debug(TAG, "session resync");
        nativeDeamSessionResync();
    }

    public void sessionAddBan(XCXID session) {
        Logger.debug(TAG, new StringBuilder("add ban ").append(session.getHexString()).toString());
        nativeDeamSessionAddBan(session);
    }

    public void sessionDeleteBan(XCXID session) {
        Logger.debug(TAG, new StringBuilder("delete ban ").append(session.getHexString()).toString());
        nativeDeamSessionDeleteBan(session);
    }

    public void sessionHistoryClear(XCXID session) {
        Logger.debug(TAG, new StringBuilder("session ").append(session.getHexString()).append(" history clear").toString());
        nativeDeamHistoryClear(session);
    }

    /**
     * Passes the offset and entry count through unchanged after logging them.
     */
    public void sessionHistoryRequest(XCXID session, int sessionOffset, int entriesCount) {
    	Logger.debug(TAG, new StringBuilder("session ").append(session.getHexString()).append(" history start ").append(sessionOffset).append(" count ").append(entriesCount).toString());
        nativeDeamHistoryRequest(session, sessionOffset, entriesCount);
    }

    /**
     * Logs every codec, then starts the native side and feeds it configuration. If nativeDeamInit
     * fails, nothing is registered, -1 is returned and mInited stays false. On success it adds two
     * paths and six flags, then one name and one format resource per codec keyed by codecId. Only
     * then does it set mInited, so the worker takes commands only after registration. Return
     * values of the add calls are not checked.
     */
    private int initDeam(InitConfig config) {
        CodecFinder.VideoCodecInfo[] videoEncoders = config.videoEncoders;
        CodecFinder.VideoCodecInfo[] videoDecoders = config.videoDecoders;

        Logger.debug(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~ codec config");

        Logger.debug(TAG, "initDeam rootfs   " + config.rootfsPath);
        Logger.debug(TAG, "initDeam cache    " + config.cachePath);

        for (CodecFinder.VideoCodecInfo encoder : videoEncoders) {
            Logger.debug(TAG, new StringBuilder("initDeam hw ").append(encoder.isHardware).append(" mime '").append(encoder.mimeType).append("' name '").append(encoder.name).append("' resource id ").append(encoder.codecId).toString());
            Logger.debug(TAG, "initDeam encoder baseline '" + encoder.hasBaselineProfile + "' main '" + encoder.hasMainProfile + "' high '" + encoder.hasHighProfile + "' constrained baseline '" + encoder.hasConstrainedBaselineProfile + "' constrained high '" + encoder.hasConstrainedHighProfile + "'");

            // Only levels marked supported are logged.
            for (CodecFinder.VideoCodecInfo.LevelSupport level : encoder.levels) {
                if (level.supported) {
                    Logger.debug(TAG, new StringBuilder("initDeam support level ").append(level.levelName).toString());
                }
            }
        }

        for (CodecFinder.VideoCodecInfo decoder : videoDecoders) {
            Logger.debug(TAG, new StringBuilder("initDeam hw ").append(decoder.isHardware).append(" mime '").append(decoder.mimeType).append("' name '").append(decoder.name).append("' resource id ").append(decoder.codecId).toString());
            Logger.debug(TAG, "initDeam decoder baseline '" + decoder.hasBaselineProfile + "' main '" + decoder.hasMainProfile + "' high '" + decoder.hasHighProfile + "' constrained baseline '" + decoder.hasConstrainedBaselineProfile + "' constrained high '" + decoder.hasConstrainedHighProfile + "'");

            for (CodecFinder.VideoCodecInfo.LevelSupport level : decoder.levels) {
                if (level.supported) {
                    Logger.debug(TAG, new StringBuilder("initDeam support level ").append(level.levelName).toString());
                }
            }
        }

        CodecFinder.AudioCodecInfo[] audioEncoders = config.audioEncoders;
        CodecFinder.AudioCodecInfo[] audioDecoders = config.audioDecoders;

        // The audio arrays are walked as the shared CodecInfo type, since only the common fields
        // are logged and registered.
        for (CodecFinder.CodecInfo encoder : audioEncoders) {
            Logger.debug(TAG, new StringBuilder("initDeam hw ").append(encoder.isHardware).append(" mime '").append(encoder.mimeType).append("' name '").append(encoder.name).append("' resource id ").append(encoder.codecId).toString());
        }

        for (CodecFinder.CodecInfo decoder : audioDecoders) {
            Logger.debug(TAG, new StringBuilder("initDeam hw ").append(decoder.isHardware).append(" mime '").append(decoder.mimeType).append("' name '").append(decoder.name).append("' resource id ").append(decoder.codecId).toString());
        }

        Logger.debug(TAG, "~~~~~~~~~~~~~~~~~~~~~~~~~~~ codec config");

        // Uses the Context stored by init. A nonzero result ends initDeam before any configuration
        // is written.
        if (nativeDeamInit(mContext) != 0) {
            Logger.error(TAG, "initDeam failed on inited");
            return -1;
        }

        final int useHwAudioEncoder     = config.useHwAudioEncoder;
        final int useHwAudioDecoder     = config.useHwAudioDecoder;
        final int useHwVideoEncoder     = config.useHwVideoEncoder;
        final int useHwVideoDecoder     = config.useHwVideoDecoder;

        String rootfsPath = new String(config.rootfsPath);
        String cachePath = new String(config.cachePath);

        // Both paths use the CONFIGID_FSPATH key, told apart by the root and cache index
        // constants.
        nativeDeamConfigAddString(XCNetstream.CONFIGID_FSPATH, XCNetstream.CONFIGID_FSPATH_ROOT, rootfsPath);
        nativeDeamConfigAddString(XCNetstream.CONFIGID_FSPATH, XCNetstream.CONFIGID_FSPATH_CACHE, cachePath);

        // Plain flags use index 0 under their own key names, with values 0 or 1 from InitConfig.
        nativeDeamConfigAddNumber("use.opengl.provider", 0, config.useOpenglProvider);
        nativeDeamConfigAddNumber("use.opengl.consumer", 0, config.useOpenglConsumer);

        nativeDeamConfigAddNumber("use.hw.video.encoder", 0, useHwVideoEncoder);
        nativeDeamConfigAddNumber("use.hw.video.decoder", 0, useHwVideoDecoder);
        nativeDeamConfigAddNumber("use.hw.audio.encoder", 0, useHwAudioEncoder);
        nativeDeamConfigAddNumber("use.hw.audio.decoder", 0, useHwAudioDecoder);

        for (CodecFinder.CodecInfo encoder : videoEncoders) {
            String nameStr = new String(encoder.name);

            // isHardware chooses the hw or sw key family, and codecId is the index within it. Two
            // codecs with the same codecId in one family write to the same index.
            if (encoder.isHardware) {
                nativeDeamResourceAddString("enc.hw.video.postfix",   encoder.codecId, nameStr);
                nativeDeamResourceAddNumber("enc.hw.video.format",    encoder.codecId, encoder.colorFormat);
            } else {
                nativeDeamResourceAddString("enc.sw.video.postfix",   encoder.codecId, nameStr);
                nativeDeamResourceAddNumber("enc.sw.video.format",    encoder.codecId, encoder.colorFormat);
            }
        }

        for (CodecFinder.CodecInfo decoder : videoDecoders) {
            String nameStr = new String(decoder.name);

            if (decoder.isHardware) {
                nativeDeamResourceAddString("dec.hw.video.postfix",   decoder.codecId, nameStr);
                nativeDeamResourceAddNumber("dec.hw.video.format",    decoder.codecId, decoder.colorFormat);
            } else {
                nativeDeamResourceAddString("dec.sw.video.postfix",   decoder.codecId, nameStr);
                nativeDeamResourceAddNumber("dec.sw.video.format",    decoder.codecId, decoder.colorFormat);
            }
        }

        for (CodecFinder.CodecInfo encoder : audioEncoders) {
            String nameStr = new String(encoder.name);

            // Audio codecs are registered with the same two resources as video, including the
            // colorFormat value under a .format key.
            if (encoder.isHardware) {
                nativeDeamResourceAddString("enc.hw.audio.postfix",   encoder.codecId, nameStr);
                nativeDeamResourceAddNumber("enc.hw.audio.format",    encoder.codecId, encoder.colorFormat);
            } else {
                nativeDeamResourceAddString("enc.sw.audio.postfix",   encoder.codecId, nameStr);
                nativeDeamResourceAddNumber("enc.sw.audio.format",    encoder.codecId, encoder.colorFormat);
            }
        }

        for (CodecFinder.CodecInfo decoder : audioDecoders) {
            String nameStr = new String(decoder.name);

            if (decoder.isHardware) {
                nativeDeamResourceAddString("dec.hw.audio.postfix",   decoder.codecId, nameStr);
                nativeDeamResourceAddNumber("dec.hw.audio.format",    decoder.codecId, decoder.colorFormat);
            } else {
                nativeDeamResourceAddString("dec.sw.audio.postfix",   decoder.codecId, nameStr);
                nativeDeamResourceAddNumber("dec.sw.audio.format",    decoder.codecId, decoder.colorFormat);
            }
        }

        // Set last, after every config and resource entry, which releases the worker from its
        // polling loop.
        mInited = true;

        Logger.debug(TAG, "initDeam native inited");
        return 0;
    }

    /**
     * Each call broadcasts the state code under NOTIFY. LocalBroadcastManager delivers only inside
     * the app process, and mContext must be non-null.
     */
    private void notifyDeamState(int state) {
        Logger.debug(TAG, "notifyDeamState " + state);

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", state);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Nothing in this class calls the nativeDeamNotify methods. Each one turns its arguments into
     * a single local broadcast. This one sends an int under STATE with NOTIFY_NODE_STATE.
     */
    private void nativeDeamNotifyNodeState(int state) {
        Logger.debug(TAG, "nativeDeamNotifyNodeState");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("STATE", state);
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_NODE_STATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Carries only the address that could not be reached, wrapped in a new XCAddress.
     */
    private void nativeDeamNotifyNodeNotConnected(XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifyNodeState");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("ADDRESS", new XCAddress(address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_NODE_NOT_CONNECTED);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Iface add, delete and response broadcasts carry the same six extras and differ only in their
     * NOTIFY code.
     */
    private void nativeDeamNotifyNodeIfaceAdd(XCAddress address, XCAddress mask, XCAddress broadcast, int flags, String name, String desc) {
        Logger.debug(TAG, "nativeDeamNotifyNodeIfaceAdd");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("ADDRESS", new XCAddress(address));
        intent.putExtra("MASK", new XCAddress(mask));
        intent.putExtra("BROADCAST", new XCAddress(broadcast));
        intent.putExtra("FLAGS", flags);
        intent.putExtra("NAME", name);
        intent.putExtra("DESC", desc);
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_NODE_IFACE_ADD);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyNodeIfaceDel(XCAddress address, XCAddress mask, XCAddress broadcast, int flags, String name, String desc) {
        Logger.debug(TAG, "nativeDeamNotifyNodeIfaceDel");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("ADDRESS", new XCAddress(address));
        intent.putExtra("MASK", new XCAddress(mask));
        intent.putExtra("BROADCAST", new XCAddress(broadcast));
        intent.putExtra("FLAGS", flags);
        intent.putExtra("NAME", name);
        intent.putExtra("DESC", desc);
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_NODE_IFACE_DEL);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);

    }

    private void nativeDeamNotifyNodeIfaceResponse(XCAddress address, XCAddress mask, XCAddress broadcast, int flags, String name, String desc) {
        Logger.debug(TAG, "nativeDeamNotifyNodeIfaceResponse");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("ADDRESS", new XCAddress(address));
        intent.putExtra("MASK", new XCAddress(mask));
        intent.putExtra("BROADCAST", new XCAddress(broadcast));
        intent.putExtra("FLAGS", flags);
        intent.putExtra("NAME", name);
        intent.putExtra("DESC", desc);
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_NODE_IFACE_RESPONSE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The sessionId argument is sent under the CHANNELID extra. Start and stop differ only in
     * their NOTIFY code.
     */
    private void nativeDeamNotifyBroadcastStart(XCXID sessionId, XCXID syncId) {
        Logger.debug(TAG, "nativeDeamNotifyBroadcastStart");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("CHANNELID", new XCXID(sessionId));
        intent.putExtra("SYNCID", new XCXID(syncId));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_BROADCAST_START);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyBroadcastStop(XCXID sessionId, XCXID syncId) {
        Logger.debug(TAG, "nativeDeamNotifyBroadcastStop");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("CHANNELID", new XCXID(sessionId));
        intent.putExtra("SYNCID", new XCXID(syncId));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_BROADCAST_STOP);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    /**
     * The session broadcasts pack node id, session id, identity and address into one
     * ConnectionInfo under USER. They differ only in their NOTIFY code.
     */
    private void nativeDeamNotifySessionConfirm(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionConfirm");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_CONFIRM);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifySessionAdd(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionAdd");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_ADD);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifySessionCreate(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionCreate");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_CREATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifySessionDelete(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionDelete");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_DELETE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifySessionDestroy(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionDestroy");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_DESTROY);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Here the ConnectionInfo is built from the source and destination nodes. Cloning the byte
     * array gives the receiver its own copy, unaffected by later writes to the array passed in.
     */
    private void nativeDeamNotifySessionField(XCXID sourceNode, XCXID destinationNode, XCXID nodeIdentity, XCAddress address, XCXID fieldId, byte[] buffer) {
        Logger.debug(TAG, "nativeDeamNotifySessionField");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(sourceNode, destinationNode, nodeIdentity, address));
        intent.putExtra("FIELDID", new XCXID(fieldId));
        intent.putExtra("BUFFER", buffer.clone());
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_FIELD);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifySessionIdle(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionIdle");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_IDLE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifySessionReady(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionReady");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_READY);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifySessionUpdate(XCXID nodeId, XCXID sessionId, XCXID nodeIdentity, XCAddress address) {
        Logger.debug(TAG, "nativeDeamNotifySessionUpdate");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("USER", new ConnectionInfo(nodeId, sessionId, nodeIdentity, address));
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_SESSION_UPDATE);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Preview start and end carry only their NOTIFY code.
     */
    private void nativeDeamNotifyMediaPreviewStart() {
        Logger.debug(TAG, "nativeDeamNotifyMediaPreviewStart");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_PREVIEW_START);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyMediaPreviewEnd() {
        Logger.debug(TAG, "nativeDeamNotifyMediaPreviewEnd");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_PREVIEW_END);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Date(long) reads the timestamp as milliseconds since the epoch. The info object is sent
     * under TOTAL_INFO.
     */
    private void nativeDeamNotifyMediaTotalInfo(XCAudioDimension audioStreamer, XCVideoResolution videoStreamer, long audioTotalIn, long audioTotalOut, long timestamp, int foregroundSessions, long backgroundSessions) {
        Logger.debug(TAG, "nativeDeamNotifyMediaTotalInfo");

        MediaInfo info = new MediaInfo();
        info.audio = new XCAudioDimension(audioStreamer);
        info.video = new XCVideoResolution(videoStreamer);
        info.audioTotalIn = audioTotalIn;
        info.audioTotalOut = audioTotalOut;
        info.timestamp = new Date(timestamp);
        info.foregroundSessions = foregroundSessions;
        info.backgroundSessions = backgroundSessions;

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_TOTAL_INFO);
        intent.putExtra("TOTAL_INFO", info);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Builds a SessionInfo from per-direction counters: frame counts for both media, and frame
     * rates and resolutions for video. syncSystem and syncDrift do not appear in the broadcast.
     */
    private void nativeDeamNotifyMediaChannelInfo(XCXID sourceid,
            XCXID targetid,
            XCDirection direction,
            long timestamp,
            long videoInFrames, long videoOutFrames,
            XCVideoResolution videoInInput, XCVideoResolution videoInOutput,
            XCVideoResolution videoOutInput, XCVideoResolution videoOutOutput,
            int videoInFrameRate, int videoOutFrameRate,
            long audioInFrames, long audioOutFrames,
            XCAudioDimension audioInInput, XCAudioDimension audioInOutput,
            XCAudioDimension audioOutInput, XCAudioDimension audioOutOutput,
            int syncSystem, int syncDrift) {

        Logger.debug(TAG, "nativeDeamNotifyMediaInfo");

        SessionInfo sessionInfo         = new SessionInfo();
        sessionInfo.sourceId            = new XCXID(sourceid);
        sessionInfo.targetId            = new XCXID(targetid);
        sessionInfo.direction           = new XCDirection(direction);
        // Date(long) reads the timestamp as milliseconds since the epoch, as in the total-info
        // broadcast.
        sessionInfo.timestamp           = new Date(timestamp);
        sessionInfo.audioIn.count       = audioInFrames;
        // the audio dimensions are copied but not kept in the info
        new XCAudioDimension(audioInInput);
        new XCAudioDimension(audioInOutput);
        sessionInfo.audioOut.count      = audioOutFrames;
        new XCAudioDimension(audioOutInput);
        new XCAudioDimension(audioOutOutput);
        sessionInfo.videoIn.count       = videoInFrames;
        sessionInfo.videoIn.frameRate   = videoInFrameRate;
        sessionInfo.videoIn.inputResolution = new XCVideoResolution(videoInInput);
        sessionInfo.videoIn.outputResolution = new XCVideoResolution(videoInOutput);
        sessionInfo.videoOut.count      = videoOutFrames;
        sessionInfo.videoOut.frameRate  = videoOutFrameRate;
        sessionInfo.videoOut.inputResolution = new XCVideoResolution(videoOutInput);
        sessionInfo.videoOut.outputResolution = new XCVideoResolution(videoOutOutput);

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_CHANNEL_INFO);
        intent.putExtra("CHANNEL_INFO", sessionInfo);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The targetId argument is sent under STREAMID. Start and end differ only in their NOTIFY
     * code.
     */
    private void nativeDeamNotifyMediaStreamStart(XCXID sourceId, XCXID targetId, int flow) {
    	Logger.debug(TAG, "nativeDeamNotifyMediaStreamStart");
    	
        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("CHANNELID", new XCXID(sourceId));
        intent.putExtra("STREAMID",  new XCXID(targetId));
        intent.putExtra("FLOW",      flow);
        intent.putExtra("NOTIFY",    XCExchange.NOTIFY_MEDIA_STREAM_START);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyMediaStreamEnd(XCXID sourceId, XCXID targetId, int flow) {
    	Logger.debug(TAG, "nativeDeamNotifyMediaStreamEnd");
    	
        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("CHANNELID", new XCXID(sourceId));
        intent.putExtra("STREAMID",  new XCXID(targetId));
        intent.putExtra("FLOW",      flow);
        intent.putExtra("NOTIFY",    XCExchange.NOTIFY_MEDIA_STREAM_END);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
    
    /**
     * Only this media broadcast carries a real device name. The bind, unbind, busy, close and
     * present broadcasts build their StreamConfig with an empty name.
     */
    private void nativeDeamNotifyMediaStreaming(XCXID sourceId, XCXID targetId, XCXID streamerId, XCXID syncId, XCDirection direction, String deviceName) {
        Logger.debug(TAG, "nativeDeamNotifyMediaStreaming");

        StreamConfig stream = new StreamConfig(sourceId, targetId, streamerId, syncId, direction, deviceName);

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_STREAMING);
        intent.putExtra("MEDIA_ACTION", stream);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The viewer id takes the StreamConfig slot that carries the streamer id in the streaming
     * broadcast.
     */
    private void nativeDeamNotifyMediaBind(XCXID sourceId, XCXID targetId, XCXID viewerId, XCXID syncId, XCDirection direction) {
        Logger.debug(TAG, "nativeDeamNotifyMediaBind");

        StreamConfig stream = new StreamConfig(sourceId, targetId, viewerId, syncId, direction, "");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_BIND);
        intent.putExtra("MEDIA_ACTION", stream);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyMediaUnbind(XCXID sourceId, XCXID targetId, XCXID viewerId, XCXID syncId, XCDirection direction) {
        Logger.debug(TAG, "nativeDeamNotifyMediaUnbind");

        StreamConfig stream = new StreamConfig(sourceId, targetId, viewerId, syncId, direction, "");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_UNBIND);
        intent.putExtra("MEDIA_ACTION", stream);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyMediaBusy(XCXID sourceId, XCXID targetId, XCXID viewerId, XCXID syncId, XCDirection direction) {
        Logger.debug(TAG, "nativeDeamNotifyMediaBusy");

        StreamConfig stream = new StreamConfig(sourceId, targetId, viewerId, syncId, direction, "");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_BUSY);
        intent.putExtra("MEDIA_ACTION", stream);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyMediaClose(XCXID sourceId, XCXID targetId, XCXID viewerId, XCXID syncId, XCDirection direction) {
        Logger.debug(TAG, "nativeDeamNotifyMediaClose");

        StreamConfig stream = new StreamConfig(sourceId, targetId, viewerId, syncId, direction, "");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_CLOSE);
        intent.putExtra("MEDIA_ACTION", stream);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyMediaPresent(XCXID sourceId, XCXID targetId, XCXID presenterId, XCXID syncId, XCDirection direction) {
        Logger.debug(TAG, "nativeDeamNotifyMediaPresent");

        StreamConfig stream = new StreamConfig(sourceId, targetId, presenterId, syncId, direction, "");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_MEDIA_PRESENT);
        intent.putExtra("MEDIA_ACTION", stream);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The details string is sent as is under DETAILS. Provider and consumer errors differ only in
     * their NOTIFY code.
     */
    private void nativeDeamNotifyProviderError(String details) {
        Logger.debug(TAG, "nativeDeamNotifyProviderError " + details);

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("DETAILS", details);
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_PROVIDER_ERROR);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    private void nativeDeamNotifyConsumerError(String details) {
        Logger.debug(TAG, "nativeDeamNotifyConsumerError " + details);

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("DETAILS", details);
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_CONSUMER_ERROR);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * Here STATE holds a boolean, while the node-state broadcast puts an int under STATE, so
     * receivers must check NOTIFY before reading it. TIME is a Date built from milliseconds since
     * the epoch.
     */
    private void nativeDeamNotifyChronos(boolean reverse, long timestamp) {
        Logger.debug(TAG, "nativeDeamNotifyChronos");

        Intent intent = new Intent("net.local.notify.deam");
        intent.putExtra("NOTIFY", XCExchange.NOTIFY_CHRONOS);
        intent.putExtra("STATE", reverse);
        intent.putExtra("TIME", new Date(timestamp));
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }

    /**
     * The test callbacks only log what they receive and send no broadcast.
     */
    private void nativeDeamNotifyTestXCXID(XCXID xcxid, long counter) {
        Logger.debug(TAG, "nativeDeamNotifyTestXCXID counter " + counter + " xcxid " + xcxid.getHexString());
    }

    private void nativeDeamNotifyTestXCDirection(XCDirection direction, long counter) {
        Logger.debug(TAG, "nativeDeamNotifyTestXCDirection counter " + counter + " direction " + direction.getString());
    }

    private void nativeDeamNotifyTestString(String string, long counter) {
        Logger.debug(TAG, "nativeDeamNotifyTestString counter " + counter + " string " + string);
    }

    private void nativeDeamNotifyTestByteArray(byte[] array, long counter) {
        Logger.debug(TAG, "nativeDeamNotifyTestByteArray counter " + counter + " array length " + array.length);
    }
}
