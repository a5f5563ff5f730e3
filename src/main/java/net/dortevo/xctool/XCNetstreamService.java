/*
 * Hosts the XCDeam daemon singleton as an Android service and exposes it to clients in the same
 * process. On its first start command it registers a local broadcast listener, initialises the
 * daemon with storage paths and AppConfig options, switches the daemon to the foreground state,
 * and promotes the service with the Notification carried by the intent. Bound clients obtain the
 * service through LocalBinder and call the serviceX and other public methods, each of which
 * forwards directly to XCDeam.getInstance(). When AppConfig flags contain mask 4, a Wi-Fi
 * multicast lock is acquired in onCreate, renewed whenever the node enters the ready state, and
 * released in onDestroy.
 */
package net.dortevo.xctool;

import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Keep;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppConfig;
import app.billing.StorageUtil;
import app.billing.Logger;

import java.nio.ByteBuffer;
import java.util.Date;
import java.util.Random;

@Keep
public class XCNetstreamService extends Service {

    /**
     * Intent extra key under which the starting intent must carry the Notification; without it
     * onStartCommand skips daemon setup and never calls startForeground.
     */
    public static final String SERVICE_NOTIFICATION = "SERVICE_NOTIFICATION";

    private final static String TAG = XCNetstreamService.class.getSimpleName();

    /**
     * One binder instance is shared by every onBind call, so all bound clients reach this same
     * service object.
     */
    private final IBinder mBinder = new LocalBinder();
    /**
     * Assigned only on the first successful start in onStartCommand; onDestroy checks it for null
     * before stopping the daemon.
     */
    private XCDeam mDeamInstance;
    /**
     * Lock currently held, or null when none is held; acquireMulticastLock replaces it with a new
     * lock object each time.
     */
    private WifiManager.MulticastLock mMulticastLock;
    private final static int SERVICE_NOTIFICATION_ID = 1000;
    /**
     * Last node state reported by the daemon, starting at 0; it is compared with each new report
     * so the lock is renewed only on a transition into READY.
     */
    private int mState = 0;

    /**
     * Registered with LocalBroadcastManager for LOCAL_NOTIFY_DEAM in onStartCommand. It reads the
     * NOTIFY code from the extras, and only NOTIFY_NODE_STATE changes anything.
     */
    private BroadcastReceiver mDeamListener = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle data;
            int state = 0;
            int notify;

            data = intent.getExtras();
            // A broadcast without extras is logged and dropped, and mState keeps its previous
            // value.
            if (null == data) {
                Logger.error(TAG, "no extras");
                return;
            }

            // Bundle.getInt yields 0 when the key is absent, so a broadcast missing NOTIFY is
            // handled as code 0.
            notify = data.getInt(XCExchange.NOTIFY);
            Logger.info(TAG, "notify " + notify);

            switch (notify) {
                case XCExchange.NOTIFY_NODE_STATE: {
                    state = data.getInt(XCExchange.STATE);
                    // For example, if mState is a non-ready value and READY arrives, the lock is
                    // renewed; a second READY in a row finds state equal to mState and does
                    // nothing.
                    if (state != mState && state == XCNetstream.NODE_STATE_READY) {
                        // bit 4 of the config flags enables the multicast lock
                        if (0 != (AppConfig.getInstance().flags & 4)) {
                            Logger.debug(TAG, "renew multicast lock");
                            // Release runs first because acquireMulticastLock overwrites
                            // mMulticastLock; acquiring first would lose the only reference to the
                            // old, still-held lock.
                            releaseMulticastLock();
                            acquireMulticastLock();
                        }
                    }
                    // Every node state is recorded, not only READY, so leaving READY and
                    // re-entering it triggers another renewal.
                    mState = state;
                    break;
                }

                default:
                    break;

            }
        }
    };

    private void acquireMulticastLock() {

        WifiManager wifi;
        // The tag joins a random non-negative int and the current epoch milliseconds, so each
        // created lock carries a fresh name in the log.
        String tag = "multicast_lock_" + String.valueOf(new Random().nextInt(Integer.MAX_VALUE)) + String.valueOf(new Date().getTime());

        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // Without a WifiManager no lock is created, and mMulticastLock keeps whatever it held
        // before, which is null after releaseMulticastLock.
        if (wifi == null) {
            return;
        }
        mMulticastLock = wifi.createMulticastLock(tag);
        // With reference counting, each acquire needs one matching release; this class acquires
        // each lock object once and releases it once.
        mMulticastLock.setReferenceCounted(true);
        mMulticastLock.acquire();

        Logger.debug(TAG, "acquire multicast lock " + tag);
    }

    private void releaseMulticastLock() {

        Logger.debug(TAG, "release multicast");

        // The null check allows release when no lock was ever obtained, for example when the Wi-Fi
        // service was unavailable.
        if (null != mMulticastLock) { mMulticastLock.release(); }
        mMulticastLock = null;

    }

    /**
     * Returned by onBind. getService hands bound clients in this process the service itself.
     */
    public class LocalBinder extends Binder {
        public XCNetstreamService getService() {
            return XCNetstreamService.this;
        }

    }

    /**
     * Forwards to the singleton. onStartCommand uses the same call with STATE_FOREGROUND, and
     * onDestroy uses it with STATE_BACKGROUND.
     */
    public void changeServiceState(int state) {
        XCDeam.getInstance().changeState(state);
    }

    public void glReadPixels(int x, int y, int width, int height, int format, int type) {

        XCDeam.getInstance().glReadPixels(x, y, width, height, format, type);
    }

    /**
     * Binding only returns the binder and does not initialise the daemon, so a service that is
     * only bound leaves mDeamInstance null.
     */
    @Override
    public IBinder onBind(final Intent intent) {
        Logger.debug(TAG, "onBind");
        return this.mBinder;
    }

    /**
     * Only the call with startId 1, the first start of this service instance, performs setup;
     * later starts only log. Either way START_NOT_STICKY is returned, so the system does not
     * recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        Logger.debug(TAG, "onStartCommand flags " + flags + " startId " + startId);

        if (1 != startId) {
            Logger.debug(TAG, "already started");
        } else {

            String root;
            String cache;
            AppConfig config;

            Notification notification = intent.getParcelableExtra(SERVICE_NOTIFICATION);
            if (null == notification) {
                Logger.error(TAG, "not found notify");
            } else {

                mDeamInstance = XCDeam.getInstance();
                if (null == mDeamListener) {
                    Logger.error(TAG, "null listener");
                } else {
                    Logger.debug(TAG, "register listener");
                    // The receiver is registered only here, on the first start, while onDestroy
                    // unregisters it unconditionally.
                    LocalBroadcastManager.getInstance(this).registerReceiver(
                            mDeamListener,
                            new IntentFilter(XCExchange.LOCAL_NOTIFY_DEAM));
                }

                int rc;
                config = AppConfig.getInstance();
                // The rootfs and cache directories both sit under the same app storage directory
                // passed to init.
                root = StorageUtil.getStorageDir(this) + "/rootfs";
                cache = StorageUtil.getStorageDir(this) + "/.cache";
                // The four literal booleans are fixed, and only the OpenGL consumer and hardware
                // encoder/decoder choices come from AppConfig. A non-zero rc is logged as already
                // initialised, and setup carries on.
                rc = mDeamInstance.init(
                    this,
                    root,
                    cache,
                    false,
                    config.useOpenglConsumer,
                    false,
                    false,
                    config.useHwVideoEncoder,
                    config.useHwVideoDecoder);
                Logger.info(TAG, "inited rc " + rc);
                if (0 != rc) {
                    Logger.debug(TAG, "already inited");
                }

                Logger.debug(TAG, "start");
                // The daemon is switched to the foreground state before the service itself is
                // promoted with startForeground.
                rc = mDeamInstance.changeState(XCDeam.STATE_FOREGROUND);
                Logger.info(TAG, "started rc " + rc);
                // From Android 10 the three-argument overload declares the media projection and
                // media playback foreground types; older releases use the two-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(SERVICE_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION | ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                } else {
                    startForeground(SERVICE_NOTIFICATION_ID, notification);
                }
            }
        }

        // START_NOT_STICKY is returned on every path, including the repeat-start and
        // missing-notification cases.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        Logger.debug(TAG, "onCreate");

        AppConfig appConfig = AppConfig.getInstance();
        // The same mask 4 is tested again in mDeamListener and onDestroy, and AppConfig is re-read
        // each time.
        if (0 != (appConfig.flags & 4)) {
            acquireMulticastLock();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG, "onDestroy");

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mDeamListener);

        // State 0 stops the daemon before its resources are released. mDeamInstance is set only in
        // onStartCommand, so a service that was only bound, or started without its notification,
        // has no daemon to stop.
        if (null != mDeamInstance) {
            // This moves the daemon to the background state before release frees its resources.
            mDeamInstance.changeState(XCDeam.STATE_BACKGROUND);
            mDeamInstance.release();
            mDeamInstance = null;
        }

        Logger.debug(TAG, "stop foreground");
        // Passing true also removes the notification supplied in onStartCommand.
        stopForeground(true);

        AppConfig appConfig = AppConfig.getInstance();
        if (0 != (appConfig.flags & 4)) {
            releaseMulticastLock();
        }

        super.onDestroy();

        Logger.debug(TAG, "done");
    }

    /**
     * This method and all those below call XCDeam.getInstance() rather than mDeamInstance, so they
     * do not depend on onStartCommand having set the field. Their results are the daemon's values,
     * returned unchanged.
     */
    public XCXID serviceBuildStreamID(int mappedRate, int inputChannels, int outputChannels) {
        return XCDeam.getInstance().buildStreamID(mappedRate, inputChannels, outputChannels);
    }

    public long serviceConnect(XCAddress info) {
        return XCDeam.getInstance().connect(info);
    }

    public long serviceDisconnect(XCAddress info) {
        return XCDeam.getInstance().disconnect(info);
    }

    /**
     * The buffer and its length are passed separately and unchanged; any range checking happens in
     * the daemon.
     */
    public int serviceMediaAudioPushBuffer(XCXID id, ByteBuffer buffer, long length, XCMediaPush desc, XCAudioInfo info) {
        return XCDeam.getInstance().mediaAudioPushBuffer(id, buffer, length, desc, info);
    }

    public long serviceMediaBind(XCXID channel, XCXID session, XCXID stream, XCDirection direction) {
        return XCDeam.getInstance().mediaBind(channel, session, stream, direction);
    }

    public void serviceMediaConfigure(Object main, Object extra) {
        XCDeam.getInstance().mediaConfigure(main, extra);
    }

    public void serviceMediaCreateVirtualAudioDevice(
            XCAudioDimension dimension,
            int channels,
            int rate,
            int samples,
            XCXID id,
            String name) {
        XCDeam.getInstance().mediaCreateVirtualAudioDevice(
                dimension,
                channels,
                rate,
                samples,
                id,
                name);
    }

    public void serviceMediaCreateVirtualVideoDevice(
            XCVideoResolution resolutions,
            XCVideoResolution dimensions,
            XCVideoResolution strides,
            int bits,
            int color,
            int depth,
            XCXID id,
            String name) {
        XCDeam.getInstance().mediaCreateVirtualVideoDevice(
                resolutions,
                dimensions,
                strides,
                bits,
                color,
                depth,
                id,
                name);
    }

    public void serviceMediaDestroyVirtualAudioDevice(int id, XCXID tag) {
        XCDeam.getInstance().mediaDestroyVirtualAudioDevice(id, tag);
    }

    public void serviceMediaDestroyVirtualVideoDevice(int id, XCXID tag) {
        XCDeam.getInstance().mediaDestroyVirtualVideoDevice(id, tag);
    }

    public XCValue serviceMediaGetBrightness() {
        return XCDeam.getInstance().mediaGetBrightness();
    }

    public XCValue serviceMediaGetContrast() {
        return XCDeam.getInstance().mediaGetContrast();
    }

    public XCValue serviceMediaGetHue() {
        return XCDeam.getInstance().mediaGetHue();
    }

    public XCValue serviceMediaGetSaturation() {
        return XCDeam.getInstance().mediaGetSaturation();
    }

    public XCVideoResolution serviceMediaGetVideoResolution(XCXID id, long index) {
        return XCDeam.getInstance().mediaGetVideoResolution(id, index);
    }

    public long serviceMediaGetVideoResolutionCount(XCXID id) {
        return XCDeam.getInstance().mediaGetVideoResolutionCount(id);
    }

    public int serviceMediaSelectVideoResolution(XCXID id, XCVideoResolution resolution) {
        return XCDeam.getInstance().mediaSelectVideoResolution(id, resolution);
    }

    public long serviceMediaSendBrightness(XCValue value) {
        return XCDeam.getInstance().mediaSendBrightness(value);
    }

    public long serviceMediaSendContrast(XCValue value) {
        return XCDeam.getInstance().mediaSendContrast(value);
    }

    public long serviceMediaSendHue(XCValue value) {
        return XCDeam.getInstance().mediaSendHue(value);
    }

    public long serviceMediaSendSaturation(XCValue value) {
        return XCDeam.getInstance().mediaSendSaturation(value);
    }

    public long serviceMediaSetAspectRatio(XCFraction ratio) {
        return XCDeam.getInstance().mediaSetAspectRatio(ratio);
    }

    public int serviceMediaSetBrightness(XCValue value) {
        return XCDeam.getInstance().mediaSetBrightness(value);
    }

    public int serviceMediaSetContrast(XCValue value) {
        return XCDeam.getInstance().mediaSetContrast(value);
    }

    public void serviceMediaSetEntryDevice(int id, XCXID entry) {
        XCDeam.getInstance().mediaSetEntryDevice(id, entry);
    }

    public long serviceMediaSetForceAspectRatio(boolean force) {
        return XCDeam.getInstance().mediaSetForceAspectRatio(force);
    }

    public int serviceMediaSetHue(XCValue value) {
        return XCDeam.getInstance().mediaSetHue(value);
    }

    public long serviceMediaSetReformView(int mode, XCSize size) {
        return XCDeam.getInstance().mediaSetReformView(mode, size);
    }

    public int serviceMediaSetSaturation(XCValue value) {
        return XCDeam.getInstance().mediaSetSaturation(value);
    }

    public void serviceMediaSetSourceDevice(int id, XCXID source) {
        XCDeam.getInstance().mediaSetSourceDevice(id, source);
    }

    public int serviceMediaSetSyncPreview(boolean enable) {
        return XCDeam.getInstance().mediaSetSyncPreview(enable);
    }

    public int serviceMediaStartPreview() {
        return XCDeam.getInstance().mediaStartPreview();
    }

    public int serviceMediaStopPreview() {
        return XCDeam.getInstance().mediaStopPreview();
    }

    public long serviceMediaUnbind(XCXID channel, XCXID session, XCXID stream) {
        return XCDeam.getInstance().mediaUnbind(channel, session, stream);
    }

    /**
     * This is the video counterpart of serviceMediaAudioPushBuffer, taking an XCVideoInfo instead
     * of an XCAudioInfo.
     */
    public int serviceMediaVideoPushBuffer(XCXID id, ByteBuffer buffer, long length, XCMediaPush desc, XCVideoInfo info) {
        return XCDeam.getInstance().mediaVideoPushBuffer(id, buffer, length, desc, info);
    }

    public void serviceMessageSend(XCXID id, String message) {
        XCDeam.getInstance().messageSend(id, message);
    }

    /**
     * The method name differs from the daemon call it forwards to, nodeFieldChange.
     */
    public void serviceNodeField(XCXID id, byte[] field) {
        XCDeam.getInstance().nodeFieldChange(id, field);
    }

    public void serviceNodeRequestIfaces() {
        XCDeam.getInstance().nodeRequestIfaces();
    }

    public void serviceNodeRequestState() {
        XCDeam.getInstance().nodeRequestState();
    }

    public void serviceNodeResync() {
        XCDeam.getInstance().nodeResync();
    }

    public void serviceNodeSetStatus(String status) {
        XCDeam.getInstance().nodeSetStatus(status);
    }

    public XCXID serviceSequencerGenerateID(XCXID node, int index) {
        return XCDeam.getInstance().sequencerGenerateID(node, index);
    }

    public void serviceSessionAddBan(XCXID id) {
        XCDeam.getInstance().sessionAddBan(id);
    }

    public void serviceSessionDeleteBan(XCXID id) {
        XCDeam.getInstance().sessionDeleteBan(id);
    }

    public void serviceSessionHistoryClear(XCXID id) {
        XCDeam.getInstance().sessionHistoryClear(id);
    }

    public void serviceSessionHistoryRequest(XCXID id, int timestamp, int count) {
        XCDeam.getInstance().sessionHistoryRequest(id, timestamp, count);
    }

    public void serviceSessionResync() {
        XCDeam.getInstance().sessionResync();
    }

    public void serviceTransmitterCancel(XCXID id, XCXID tag) {
        XCDeam.getInstance().transmitterCancel(id, tag);
    }

    public void serviceTransmitterOk(XCXID id, XCXID tag) {
        XCDeam.getInstance().transmitterOk(id, tag);
    }

    public void serviceTransmitterSend(XCXID id, String tag, long value, int type, long size, long timestamp, long timeout, boolean share) {
        XCDeam.getInstance().transmitterSend(id, tag, value, type, size, timestamp, timeout, share);
    }

    /**
     * Unlike the serviceX methods, the broadcast, synchro and wait calls carry no prefix, but they
     * forward in the same way.
     */
    public long startBroadcast(XCXID node, XCXID stream) {
        return XCDeam.getInstance().startBroadcast(node, stream);
    }

    public void startSynchro(long self, long time, long precision) {
        XCDeam.getInstance().startSynchro(self, time, precision);
    }

    public long stopBroadcast(XCXID node, XCXID stream) {
        return XCDeam.getInstance().stopBroadcast(node, stream);
    }

    public void stopSynchro() {
        XCDeam.getInstance().stopSynchro();
    }

    /**
     * timeoutMs is passed to the daemon unchanged, and any waiting happens there.
     */
    public void waitOperation(long timeoutMs) {
        XCDeam.getInstance().waitOperation(timeoutMs);
    }
}
