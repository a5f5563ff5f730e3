/*
 * Configures a media streaming engine when the process starts, then reacts to its local broadcasts
 * to mirror the screen and audio to a remote peer or to show a peer's stream. onCreate fills the
 * shared AppConfig and saved settings. initialize starts and binds the background service and
 * registers notifyReceiver. A bind notice leads to acceptIncomingConnection, which asks the user
 * for capture consent, and screenMirrorResult starts capture from that answer. The receiver's
 * other cases tear down capture and channels, create the virtual viewer devices, and enforce trial
 * limits through a shared counter and limitationTimer.
 */
package net.drarera;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.ActivityTrackingApp;
import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.AudioRecorder;
import app.billing.ChannelManager;
import app.billing.Contact;
import app.billing.FrameBuffer;
import app.billing.Logger;
import app.billing.NameFormatter;
import app.billing.PlaybackMode;
import app.billing.ResolutionPreset;
import app.billing.ScreenCaptureHelper;
import app.billing.StorageUtil;
import app.imaging.BitmapUtils;
import app.billing.StreamConfig;
import app.main.AppSettings;
import app.main.SettingsManager;
import app.main.SkuProvider;

import java.io.File;
import java.net.NetworkInterface;
import java.nio.ByteOrder;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;

import net.drarera.mobile.FrontActivity;
import net.drarera.tv.FrontTVActivity;
import net.dortevo.xctool.XCAudioDimension;
import net.dortevo.xctool.XCAudioInfo;
import net.dortevo.xctool.XCCastMethod;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCExchange;
import net.dortevo.xctool.XCFraction;
import net.dortevo.xctool.XCMediaPush;
import net.dortevo.xctool.XCNetstream;
import net.dortevo.xctool.XCNetstreamService;
import net.dortevo.xctool.XCResult;
import net.dortevo.xctool.XCVideoResolution;
import net.dortevo.xctool.XCXID;

public class DrareraApplication
extends ActivityTrackingApp
implements ScreenCaptureHelper.AudioListener, ScreenCaptureHelper.VideoListener
{
	public static final String TAG = DrareraApplication.class.getSimpleName();

	/**
	 * These names are static and shared by the process. initialize replaces displayName and
	 * videoDeviceName on TV devices, and the foreground notice passes videoDeviceName and
	 * audioDeviceName to the virtual viewer devices.
	 */
	public static String displayName = "Built-In Display";
	public static String audioName = "Built-In Audio";
	public static String videoDeviceName = "Built-In Display";
	public static String audioDeviceName = "Built-In Audio";
	/**
	 * Set by the provider and consumer error notices and kept until the next unbind notice for the
	 * active channel, which reports them under key 4 and clears both. When both are set,
	 * consumerError is written last and replaces providerError.
	 */
	public String providerError = null;
	public String consumerError = null;
	/**
	 * Set only by stream start and end notices whose FLOW is 0. pushAudio drops every frame while
	 * it is false.
	 */
	public boolean streamingStarted = false;
	public boolean initialized = false;
	
	/**
	 * Trial time limit state. It is replaced on each stream start and cleared by
	 * stopLimitationTimer.
	 */
	public Timer limitationTimer = null;
	public TimerTask limitationTask = null;
	
	/**
	 * The no-argument Handler constructor binds to the looper of the thread that initializes this
	 * class. runOnMainThread queues work here.
	 */
	public static final Handler mainHandler = new Handler();
	
	/**
	 * Runs r at once when the caller is already on the main looper's thread, so its effects are
	 * visible before this returns. From any other thread, r is posted to mainHandler and runs
	 * later.
	 */
	public static void runOnMainThread(final DrareraApplication app, Runnable r) {
		if (Thread.currentThread() == Looper.getMainLooper().getThread())
			r.run();
		else {
			mainHandler.post(r);
		}
	}

	/**
	 * Returns true only when it launched the capture consent activity. It returns false when
	 * capture state is 2 or higher, when no incoming connection is pending, when the permission
	 * request throws, when capture state is already 1 or higher, or when no consent intent is
	 * available.
	 */
	public boolean acceptIncomingConnection(Activity from) {
		Logger.debug(TAG, "acceptIncomingConnection start");

		if (ScreenCaptureHelper.getState() >= 2) return false;

		ChannelManager channel = ChannelManager.getInstance();
		if (channel.isIncomingConnection(new XCXID()) == false)
			return false;

		AppSettings settings = SettingsManager.getInstance().load(this);

		Logger.debug(TAG, "acceptIncomingConnection recovery info item menu");

		if (settings.audioCapture) {
			Logger.debug(TAG, "acceptIncomingConnection audio enabled");
			try {
				if (ContextCompat.checkSelfPermission(from, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
					Logger.debug(TAG, "acceptIncomingConnection request audio permissions");
					// The audio permission request is asynchronous with request code 1001. This
					// method does not wait for the answer and goes on to request capture consent
					// anyway.
					ActivityCompat.requestPermissions(from, new String[]{Manifest.permission.RECORD_AUDIO}, 1001);
				}
			} catch (Exception e) {
				Logger.error(TAG, "acceptIncomingConnection failed on request permissions " + e.getLocalizedMessage());
				return false;
			}
		}
		// sessionId and syncId feed only the log line below. syncId takes the session of the first
		// channel that is binding or bound, and stays a default XCXID when none is.
		XCXID sessionId = channel.getActiveStreamId();

		XCXID syncId = new XCXID();
		for (ChannelManager.Channel c : ChannelManager.getInstance().channels) {
			if ((c.isBinding() || c.isBound())) {
				syncId = new XCXID(c.sessionId);
				break;
			}
		}
		Logger.debug(TAG, "acceptIncomingConnection with session id " + sessionId.getHexString() + " sync id " + syncId.getString());

		Intent screenMirrorIntent = null;
		// A consent intent is fetched only while capture state is below 1. At 1 or above the
		// method falls through and returns false.
		if (ScreenCaptureHelper.getState() < 1) {
			AppConfig config = AppConfig.getInstance();
			Intent intent = ScreenCaptureHelper.getIntent(this, false);
			if (intent != null)
				screenMirrorIntent = intent;
			else
				Logger.debug(TAG, "screenMirrorIntent request no intent");
		}
		else
			Logger.debug(TAG, "screenMirrorIntent already inited");

		if (screenMirrorIntent != null) {
			Logger.debug(TAG, "acceptIncomingConnection start activity for result");
			// The answer arrives in from's onActivityResult with request code 1000.
			// screenMirrorResult takes that result code and Intent.
			from.startActivityForResult(screenMirrorIntent, 1000);
			return true;
		}
		return false;
	}

	/**
	 * Returns -1 on any call after the first. Both paths that reach the end return 0 and set
	 * initialized, including the one where the service could not be started.
	 */
	public int initialize() {
		if (initialized) {
			Logger.error(TAG, "already initialized");
			return -1;
		}
		Logger.debug(TAG, "initialize");

		String name = "Built-In Display";
		if (isTvDevice(getApplicationContext()))
			name = "TV Display";
		displayName = name;
		videoDeviceName = name;
			
		Logger.debug(TAG, "startService");
		Intent intent = new Intent(this, XCNetstreamService.class);

		Logger.debug(TAG, "register receiver");
		// The notify-center singleton is created before notifyReceiver is registered for its
		// broadcast action.
		XCCenterNotify.getInstance();
		LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver, new IntentFilter("net.local.notify.center"));

		// The service notification opens the TV front activity on television UI mode and the
		// mobile one otherwise.
		intent.putExtra("SERVICE_NOTIFICATION", BitmapUtils.buildServiceNotification(this,isTvDevice(this) ? FrontTVActivity.class : FrontActivity.class));
		ComponentName sn = null;
		try{
			sn = startService(intent);
		} catch (IllegalStateException e) {
			SparseArray<Object> args = new SparseArray<Object>();
			Logger.debug(TAG, "illegal state exception " + e.getMessage());
			args.put(32, 16);
			BitmapUtils.sendNotification(getApplicationContext(), args);

			initialized = true;
			Logger.debug(TAG, "initialize done");
			return 0;
		}
		Logger.debug(TAG, "start name " +(sn!=null ? sn.toString() : "Not Started Service") );
		// The action and notify centers are bound only after the service start succeeded.
		XCCenterAction.getInstance().bindService(this);
		XCCenterNotify.getInstance().bindService(this);

		initialized = true;
		Logger.debug(TAG, "initialize done");
		return 0;
	}

	/**
	 * Pushes one captured audio frame to the active source stream, using type 0 and -1 for pts,
	 * dts and duration. The real time goes in through stamp. Failures are only logged.
	 */
	public void pushAudio(FrameBuffer frame, long stamp)
	{
		XCMediaPush push = new XCMediaPush();
		XCAudioInfo info = new XCAudioInfo();
		push.pts = -1L;
		push.dts = -1L;
		push.duration = -1L;
		push.rotation = 0;
		push.type = 0;
		// The push metadata built above is discarded when no stream with FLOW 0 has started.
		if (streamingStarted == false) {
			Logger.debug(TAG, "stream not started");
			return;
		}

		ChannelManager channel = ChannelManager.getInstance();
		// The source id depends on stream type 0 and on whether the channel state is exactly 3.
		XCXID streamer = channel.getSourceId(push.type, channel.state == 3);
		XCCenterAction action = XCCenterAction.getInstance();
		Logger.verbose(ChannelManager.TAG, "source push " + streamer.getString());
		int ret;
		// A channel state below 2 counts as not active. The push is skipped and treated as failure
		// code -1.
		if (channel.state < 2) {
			Logger.error(ChannelManager.TAG, "not active");
			ret = -1;
		} else
			ret = action.mediaAudioPushBuffer(streamer, frame.buffer, stamp, push, info);
		if (ret != 0) {
			Logger.error(TAG, "failed on sourceAudioPush");
		}
	}

	/**
	 * Runs once per process before initialize. It leaves AppConfig fully configured only when a
	 * WindowManager is available.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		File settingsDir = new File(getFilesDir(), "/settings/");
		// Failure to create the settings folder becomes -98 and is only logged. Start-up
		// continues.
		int ret = settingsDir.exists() || settingsDir.mkdirs() ? 0 : -98;
		if (XCResult.failed(ret))
			Logger.error(StorageUtil.TAG, "failed on createDir createInternalAppSettingsFolder");

		Logger.level = 0;

		WindowManager wm = (WindowManager)getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
		if (wm == null)
		{
			Logger.error(TAG, "no window manager");
			// Returning here leaves AppConfig and the settings untouched by the rest of onCreate.
			return;
		}

		String name = android.os.Build.BRAND + " " +  android.os.Build.MODEL;
		// The first character is upper-cased. For example, BRAND "brand" and MODEL "X1" give
		// "brand X1", which becomes "Brand X1". The string always has at least the joining space,
		// so charAt(0) has a character to read.
		name = Character.toUpperCase(name.charAt(0)) + name.substring(1);
		Logger.debug(TAG, "onCreate with name " + name);

		AppConfig config = AppConfig.getInstance();
		SettingsManager settings_manager = SettingsManager.getInstance();
		AppSettings settings = settings_manager.load(this);

		// Two passes over the interfaces: the first counts names containing "wlan" or "eth" in any
		// case, and the second fills an array of that size. For interfaces lo, wlan0, rmnet0 and
		// eth0 the count is 2 and the ids are wlan0 and eth0. Any exception falls back to a single
		// wlan0 id.
		XCXID[] iface_ids;
		try {
			Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
			int count = 0;
			while(ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (iface.getDisplayName().toLowerCase().contains("wlan") ||
					iface.getDisplayName().toLowerCase().contains("eth")) {
					count ++;
					Logger.debug(TAG, "iface display name " + iface.getDisplayName() + " counter " + count);
				}
			}
			iface_ids = new XCXID[count];
			ifaces = NetworkInterface.getNetworkInterfaces();
			count = 0;
			while(ifaces.hasMoreElements()) {
				NetworkInterface iface = ifaces.nextElement();
				if (iface.getDisplayName().toLowerCase().contains("wlan") ||
					iface.getDisplayName().toLowerCase().contains("eth") && count < iface_ids.length) {
					iface_ids[count] = new XCXID().setFromString(iface.getDisplayName());
					Logger.debug(TAG, "save iface display name " + iface.getDisplayName() + " number " + count);
					count ++;
				}
			}
		} catch (Exception e) {
			Logger.error(TAG, "failed on enum ifaces " + (e != null ? e.getLocalizedMessage() : "null"));
			iface_ids = new XCXID[1];
			iface_ids[0] = new XCXID().setFromString("wlan0");
		}
		config.interfaceIds = iface_ids;

		// The config takes the saved playback method and resolution. The settings fields are then
		// replaced with new objects built from those config values before saving.
		config.syncMode = settings.playbackMethod;
		config.resolution = settings.resolution;
		settings.playbackMethod = new PlaybackMode(config.syncMode);
		settings.resolution = new ResolutionPreset(config.resolution);
		// An empty user id defaults to the device name from above. It is saved, and config.userId
		// is built from it further down.
		if (settings.userId.isEmpty())
			settings.userId
			.setFromString(name);
		settings_manager.save(this, settings);

		config.enableVideoStreamer = true;
		config.enableAudioStreamer = true;
		config.allowConnections = true;
		config.colorFormat = XCNetstream.FOURCC_VIDEO_RGBA;
		config.pixelFormat = XCNetstream.FOURCC_VIDEO_RGBA;
		config.useVideoBuffers = true;
		config.useVideoSinks = true;
		config.useAudioBuffers = true;
		config.useAudioSinks = true;

		config.qualityLevel = 27;
		config.mainPort = settings.udpPort;
		config.sliceCount = 10;

		// The four buffer and sink flags were just set true, so all four counts become 4.
		if (config.useAudioBuffers == true) config.audioBufferCount = 4;
		if (config.useVideoBuffers == true) config.videoBufferCount = 4;

		if (config.useAudioSinks == true) config.audioSinkCount = 4;
		if (config.useVideoSinks == true) config.videoSinkCount = 4;

		// The bind notice later configures its channel with direction 2, the same value given to
		// streamerDirection here.
		config.streamerDirection = new XCDirection(2);
		config.viewerDirection = new XCDirection(1);
		config.binderDirection = new XCDirection(3);
		// A new random session id is drawn on every process start.
		config.sessionId = new XCXID().setFromRandom();
		config.systemId = new XCXID().setFromString("drarera.system");
		config.userId = new XCXID(settings.userId);

		config.audioDimension.sampleRate = AudioRecorder.getSampleRate();
		config.audioDimension.channels = 1;
		config.audioDimension.bits = 16;
		config.audioDimension.order = XCNetstream.AUDIO_ORDER_LE;
		// The little-endian order above is only a default. The check that follows replaces it with
		// the platform's native byte order, so big-endian hardware declares BE samples.
		config.audioDimension.format = XCNetstream.AUDIO_FORMAT_SIGNED;
		// byte order markers: 19525 little endian, 16965 big endian
		if (ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN)
			config.audioDimension.order = XCNetstream.AUDIO_ORDER_LE;
		else if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN)
			config.audioDimension.order = XCNetstream.AUDIO_ORDER_BE;

		XCCastMethod sender = new XCCastMethod(1, 2, 0);
		XCCastMethod receiver = new XCCastMethod(0, 2, 1);
		// The cast method list is cleared first, so it holds exactly these two entries.
		config.castMethods.clear();
		config.castMethods.add(sender);
		config.castMethods.add(receiver);

		// The channel manager and both center singletons are created only after AppConfig is
		// filled in.
		ChannelManager.getInstance();
		XCCenterNotify.getInstance();
		XCCenterAction.getInstance();
	}

	/**
	 * True only for television UI mode. A missing UiModeManager gives false.
	 */
	public static boolean isTvDevice(Context context) {
		UiModeManager uiModeManager = (UiModeManager) context.getSystemService(UI_MODE_SERVICE);
		return (uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION);
	}

	/**
	 * A granted result is only logged. Any other result destroys the streamer display and audio
	 * capture and unbinds through a default XCXID.
	 */
	public void audioMirrorResult(int r)
	{
		Logger.debug(TAG, "audioMirrorResult");
		if (r == Activity.RESULT_OK) {
			Logger.debug(TAG, "audioMirrorResult permissions granted");
		}else {
			Logger.debug(TAG, "audioMirrorResult stop");
			ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
			Logger.debug(TAG, "audioMirrorResult unbind");
			ChannelManager.getInstance().unbind(new XCXID(), true);
		}
	}

	/**
	 * Handles the capture consent answer. A refusal tears down capture and unbinds. An idle
	 * channel means the connection went away meanwhile, so it returns without starting capture.
	 * Otherwise it starts capture with this object as audio and video listener and then sends a
	 * status notice.
	 */
	public void screenMirrorResult(int r, Intent intent)
	{
		if (r != Activity.RESULT_OK) {
			Logger.debug(TAG, "screenMirrorResult stop");
			ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
			Logger.debug(TAG, "screenMirrorResult unbind");
			ChannelManager.getInstance().unbind(new XCXID(), true);
			return;
		}
		AppConfig config = AppConfig.getInstance();

		ChannelManager channel = ChannelManager.getInstance();
		if (channel.isIdle()) {
			Logger.debug(TAG, "screenMirrorResult timeout connection");
			return;
		}
		// When start fails, notice 17 is sent and everything is torn down; the status
		// notification below is sent in both cases.
		if (ScreenCaptureHelper.start(getApplicationContext(), intent, this, this) != 0) {
			SparseArray<Object> args = new SparseArray<Object>();
			args.put(32, 17);
			BitmapUtils.sendNotification(getApplicationContext(), args);
			Logger.debug(TAG, "screenMirrorResult stop");
			ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
			Logger.debug(TAG, "screenMirrorResult unbind");
			ChannelManager.getInstance().unbind(new XCXID(), true);
		}

		config = AppConfig.getInstance();
		XCXID sessionId = channel.getActiveStreamId();
		Contact session = XCCenterNotify.getInstance().getSession(sessionId);

		// Key 3 is 3 here, unlike the values 0, 1 and 2 sent for a bind notice. Key 2 reads the
		// capture state after any teardown above, so it reports whether capture is still at state
		// 1 or higher.
		SparseArray<Object> args = new SparseArray<Object>();
		args.put(32, 0);
		args.put(5, "");
		args.put(3, 3);
		args.put(0, NameFormatter.formatDisplayName(session));
		args.put(2, ScreenCaptureHelper.getState() >= 1);
		BitmapUtils.sendNotification(getApplicationContext(), args);
	}

	/**
	 * Registered in initialize for the action net.local.notify.center. It dispatches on the int
	 * extra NOTIFY, which Bundle.getInt reads as 0 when absent. Work that touches channels,
	 * capture or notifications goes through runOnMainThread.
	 */
	public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final Bundle extras = intent.getExtras();
			if (extras == null) {
				Logger.error(TAG, "no extras");
				return;
			}
			int notice = extras.getInt("NOTIFY");
			Logger.debug(TAG, "notify " + notice);
			switch(notice) {
			// Incoming request: the channel is configured for direction 2, then content reports
			// the outcome as 0 (locked or no KeyguardManager), 1 (no current activity, or the
			// consent flow was not started) or 2 (the consent flow was started).
			case XCExchange.NOTIFY_MEDIA_BIND:
			{
				// Both SESSION and MEDIA_ACTION must be present, or the notice is ignored.
				final Contact session = (Contact)extras.get("SESSION");
				if (session == null)
					break;
				final StreamConfig action = (StreamConfig)extras.get("MEDIA_ACTION");
				if (action == null)
					break;

				runOnMainThread(DrareraApplication.this, new Runnable() {
					@Override
					public void run() {
						SparseArray<Object> args1 = new SparseArray<Object>();
						KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
						// The channel is configured for direction 2 before the lock check, so it
						// is configured even when the device is locked and content becomes 0.
						ChannelManager.getInstance().configure(action.localId, action.remoteId, action.sessionId, new XCDirection(2));
						args1.put(32, 0);

						int content;
						if (km != null && km.inKeyguardRestrictedInputMode() == false) {
							// currentActivity is inherited and can be null when no activity is
							// being tracked. That case reports content 1 without asking for
							// consent.
							Activity activity = currentActivity;
							if (activity != null) {
								content = acceptIncomingConnection(activity) ? 2 : 1;
							} else
								content = 1;
						} else
							content = 0;
						args1.put(5, "");
						args1.put(3, content);
						args1.put(0, NameFormatter.formatDisplayName(session));
						args1.put(2, ScreenCaptureHelper.getState() >= 1);
						BitmapUtils.sendNotification(getApplicationContext(), args1);
						// When capture was already at state 1 or higher, consent was not
						// requested, so capture is started directly from a fresh intent. A failure
						// sends notice 32→17 together with the same content value.
						if (ScreenCaptureHelper.getState() >= 1) {
							AppConfig.getInstance();
							Intent intent = ScreenCaptureHelper.getIntent(DrareraApplication.this, false);
							if (ScreenCaptureHelper.start(DrareraApplication.this, intent, DrareraApplication.this, DrareraApplication.this) != 0) {
								SparseArray<Object> args = new SparseArray<Object>();
								args.put(32, 17);
								args.put(3, content);
								BitmapUtils.sendNotification(getApplicationContext(), args);
							}
						}
					}
				});
				break;
			}
			case XCExchange.NOTIFY_SESSION_DELETE: {
				// The active channel id is read now, so the posted runnable unbinds the channel
				// that was active when the notice arrived. This happens only if the deleted
				// session's userId equals the active stream id.
				final XCXID localId = ChannelManager.getInstance().getActiveChannelId();
				XCXID streamId = ChannelManager.getInstance().getActiveStreamId();

				Contact session = (Contact) extras.get("SESSION");
				if (session != null && streamId.equals(session.userId)) {
					runOnMainThread(DrareraApplication.this, new Runnable() {
						@Override
						public void run() {
							ChannelManager.getInstance().unbind(localId, true);
							ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
						}
					});
				}
				break;
			}
			// did foreground: create the virtual viewer devices
			case XCExchange.NOTIFY_DEAM_DID_FOREGROUND:
			{
				// Creates the virtual viewer display and audio devices and makes them the entry
				// devices, index 1 for video and 0 for audio.
				final WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
				Logger.debug(TAG, "did foreground");
				if (wm == null) {
					Logger.error(TAG, "no window manager");
					break;
				}

				Display display = wm.getDefaultDisplay();
				Point display_size = AppUtils.getDisplaySize(display);
				// The refresh rate is truncated to an int, so 59.94 Hz becomes 59. The base
				// resolution shares the source size after rotate2landscape, with that rate over 1.
				XCVideoResolution source_resolution = new XCVideoResolution(display_size.x, display_size.y, (int)display.getRefreshRate(), 1);
				XCVideoResolution base_resolution = new XCVideoResolution();
				source_resolution.rotate2landscape();
				base_resolution.size = source_resolution.size;
				base_resolution.rate = new XCFraction((int)display.getRefreshRate(), 1);

				XCCenterAction.getInstance().mediaCreateVirtualVideoDevice(
						new XCVideoResolution(),
						source_resolution,
						base_resolution,
						0,
						XCNetstream.FOURCC_NONE,
						1,
						new XCXID().setFromString("android.virtual.viewer.display"),
						videoDeviceName);
				XCCenterAction.getInstance().mediaSetEntryDevice(1, new XCXID().setFromString("android.virtual.viewer.display"));

				// The viewer audio device uses fixed engine constants for rate, channels and bits,
				// not the capture dimensions set in onCreate.
				XCAudioDimension dimension = new XCAudioDimension(XCNetstream.AUDIO_SAMPLERATE, XCNetstream.AUDIO_STEREO_CHANNELS, XCNetstream.AUDIO_16_BITS, XCNetstream.AUDIO_ORDER_LE, XCNetstream.AUDIO_FORMAT_SIGNED);
				XCCenterAction.getInstance().mediaCreateVirtualAudioDevice(
						dimension,
						0,
						XCNetstream.FOURCC_NONE,
						1,
						new XCXID().setFromString("android.virtual.viewer.audio"),
						audioDeviceName);
				XCCenterAction.getInstance().mediaSetEntryDevice(0, new XCXID().setFromString("android.virtual.viewer.audio"));
				break;
			}
			// will background: drop the virtual video devices
			case XCExchange.NOTIFY_DEAM_WILL_BACKGROUND:
			{
				Logger.debug(TAG, "will background");
				// Only the video devices are destroyed: the streamer display at index 0 and the
				// viewer display at index 1. The virtual audio devices stay in place.
				XCCenterAction.getInstance().mediaDestroyVirtualVideoDevice(0,new XCXID().setFromString("android.virtual.streamer.display"));
				XCCenterAction.getInstance().mediaDestroyVirtualVideoDevice(1,new XCXID().setFromString("android.virtual.viewer.display"));
				break;
			}
			// streaming started: trial versions count the tries and limit the time
			case XCExchange.NOTIFY_MEDIA_STREAM_START: {
				// Only when the product check fails, each start notice adds 1 to the persisted
				// streamingCounter, and this class never resets it. A stored 10 becomes 11, which
				// is over the limit. Capture is torn down, the tries message is sent, and break
				// skips the FLOW check, so streamingStarted stays unchanged.
				if (!AppUtils.isProductConfigured(DrareraApplication.this, new SkuProvider(), 0)) {
					SharedPreferences preferences = DrareraApplication.this.getSharedPreferences(StorageUtil.getPrefsName(null), MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					int counter = preferences.getInt("streamingCounter", 0) + 1;
					editor.putInt("streamingCounter", counter);
					editor.apply();
					if (counter > 10) {
						Logger.debug(TAG, "timer stop capture");
						ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
						Logger.debug(TAG, "timer unbind");
						ChannelManager.getInstance().unbind(new XCXID(), true);

						SparseArray<Object> args2 = new SparseArray<>();
						args2.put(32, 20);
						args2.put(9, "This is trial app version with streaming tries limitation. To continue usage please purchase full app version");
						BitmapUtils.sendNotification(getApplicationContext(), args2);
						break;
					}
					Logger.debug(TAG, "startLimitationTimer");
					// Any earlier timer is cancelled first, so only one 30000 ms limit runs at a
					// time.
					stopLimitationTimer();

					limitationTimer = new Timer();
					limitationTask = new LimitationTask();
					limitationTimer.schedule(limitationTask, 30000L);
				}
				// A missing FLOW extra reads as 0 and counts as the main flow.
				int flow = extras.getInt("FLOW");
				if (flow != 0) break;
				streamingStarted = true;
				break;
			}
			case XCExchange.NOTIFY_MEDIA_STREAM_END: {
				// The timer is stopped for any flow, but only FLOW 0 clears streamingStarted.
				stopLimitationTimer();
				int flow = extras.getInt("FLOW");
				if (flow != 0) break;
				streamingStarted = false;
				break;
			}
			case XCExchange.NOTIFY_MEDIA_UNBIND: {
				final Contact session = (Contact) extras.get("SESSION");
				if (session == null)
					break;

				final StreamConfig action = (StreamConfig) extras.get("MEDIA_ACTION");
				if (action == null) {
					break;
				}

				// Notices for channels other than the active one are ignored.
				if (ChannelManager.getInstance().isActiveChannel(action.localId) == false)
					break;
				runOnMainThread(DrareraApplication.this, new Runnable() {
					@Override
					public void run() {
						SparseArray<Object> args = new SparseArray<Object>();
						args.put(32, 1);
						args.put(5, "");
						args.put(0, NameFormatter.formatDisplayName(session));
						if (providerError != null)
							args.put(4, providerError);
						if (consumerError != null)
							args.put(4, consumerError);
						providerError = null;
						consumerError = null;
						BitmapUtils.sendNotification(getApplicationContext(), args);

						Logger.debug(TAG, "unbind");
						// The channel is unbound before capture is destroyed.
						ChannelManager.getInstance().unbind(action.localId, true);
						Logger.debug(TAG, "stop capture");
						ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
					}
				});
				break;
			}
			case XCExchange.NOTIFY_MEDIA_BUSY:
			{
				final Contact session = (Contact)extras.get("SESSION");
				if (session == null)
					break;
				final StreamConfig action = (StreamConfig)extras.get("MEDIA_ACTION");
				if (action == null)
					break;

				if (ChannelManager.getInstance().isActiveChannel(action.localId) == false)
					break;
				runOnMainThread(DrareraApplication.this, new Runnable() {
					@Override
					public void run() {
						SparseArray<Object> args = new SparseArray<Object>();
						args.put(32, 2);
						args.put(5, "");
						args.put(0, NameFormatter.formatDisplayName(session));
						BitmapUtils.sendNotification(getApplicationContext(), args);

						Logger.debug(TAG, "unbind");
						// A busy peer unbinds with false and, unlike an unbind notice, leaves
						// capture running.
						ChannelManager.getInstance().unbind(action.localId, false);
					}
				});
				break;
			}
			case XCExchange.NOTIFY_BROADCAST_START:
			{
				DrareraApplication.runOnMainThread(DrareraApplication.this, new Runnable() {
					@Override
					public void run() {
						SparseArray<Object> args = new SparseArray<Object>();
						args.put(32, 7);
						BitmapUtils.sendNotification(getApplicationContext(), args);
					}
				});
				break;
			}
			case XCExchange.NOTIFY_BROADCAST_STOP:
			{
				DrareraApplication.runOnMainThread(DrareraApplication.this, new Runnable() {
					@Override
					public void run() {
						SparseArray<Object> args = new SparseArray<Object>();
						args.put(32, 8);
						BitmapUtils.sendNotification(getApplicationContext(), args);
					}
				});
				break;
			}
			case XCExchange.NOTIFY_PROVIDER_ERROR:
			{
				Logger.debug(TAG, "provider error");
				// The details are only stored here. They are shown with the next unbind notice for
				// the active channel.
				providerError = extras.getString("DETAILS");
				break;
			}
			case XCExchange.NOTIFY_CONSUMER_ERROR:
			{
				Logger.debug(TAG, "consumer error");
				consumerError = extras.getString("DETAILS");
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Each field is cancelled and nulled only when it is non-null, so repeated calls do nothing.
	 * Timer.cancel ends the timer thread, and purge drops the cancelled tasks from its queue.
	 */
	public void stopLimitationTimer() {
		Logger.debug(TAG, "stopLimitationTimer");
		if (limitationTask != null) {
			Logger.debug(TAG, "stopLimitationTimer cancel timer task");
			limitationTask.cancel();
			limitationTask = null;
		}
		if (limitationTimer != null) {
			Logger.debug(TAG, "stopLimitationTimer cancel timer");
			limitationTimer.cancel();
			limitationTimer.purge();
			limitationTimer = null;
		}
	}

	/**
	 * Runs once on the Timer thread 30000 ms after a trial stream starts and hands its work to
	 * runOnMainThread. It tears down capture, unbinds through a default XCXID and sends notice
	 * 32→20 with the time-limit message. The timer fields stay set until stopLimitationTimer
	 * clears them.
	 */
	public class LimitationTask extends TimerTask {

		@Override
		public void run() {
			DrareraApplication.runOnMainThread(DrareraApplication.this, new Runnable() {
				@Override
				public void run() {
					Logger.debug(TAG, "timer stop capture");
					ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
					Logger.debug(TAG, "timer unbind");
					ChannelManager.getInstance().unbind(new XCXID(), true);

					SparseArray<Object> args2 = new SparseArray<>();
					args2.put(32, 20);
					args2.put(9, "This is trial app version with streaming time limitation. To continue usage please purchase full app version");
					BitmapUtils.sendNotification(getApplicationContext(), args2);
				}
			});
		}
	}
}
