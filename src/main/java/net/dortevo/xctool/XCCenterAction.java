/*
 * Wraps a bound local XCNetstreamService in one process-wide instance so callers can issue
 * commands without holding the service themselves. bindService asks the platform to bind, the
 * anonymous ServiceConnection stores the service object when the binder arrives, and unbindService
 * drops both the binding and the stored reference. Each forwarding method first checks that a
 * service reference is held; if not, it logs an error and returns a fallback value without
 * forwarding. Otherwise it hands its arguments to the matching service method, so commands only
 * take effect after a bind has actually connected.
 */
package net.dortevo.xctool;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import androidx.annotation.Keep;

import app.billing.EmptyPayload;
import app.billing.Logger;
import app.billing.UserStatus;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Objects;

/**
 * Keep stops code shrinking from removing or renaming this class and its members.
 */
@Keep
public class XCCenterAction {

	/**
	 * The cast to LocalBinder only succeeds for a binder from the same process that is that binder
	 * type; any other binder throws ClassCastException here. A disconnect clears mService but
	 * leaves mBound set, so a later unbindService still releases the binding.
	 */
	private ServiceConnection mConnection = new ServiceConnection() { @Override public void onServiceConnected(ComponentName className, IBinder service) { Logger.debug(TAG,"onServiceConnected"); XCNetstreamService.LocalBinder binder = (XCNetstreamService.LocalBinder) service; mService = binder.getService(); } @Override public void onServiceDisconnected(ComponentName name) { mService = null; } };
	/**
	 * Null whenever no connection has arrived or after unbind or disconnect; every forwarding
	 * method tests this field before doing anything.
	 */
	private XCNetstreamService mService = null;
	// Set once a bind is requested, connected or not, so unbindService releases it either way.
	private boolean mBound = false;

	private final static String TAG = XCCenterAction.class.getSimpleName();
	/**
	 * Volatile so that a thread reading a non-null value in getInstance sees a fully constructed
	 * object under double-checked locking.
	 */
	private volatile static XCCenterAction mInstance;
	/**
	 * Private so getInstance is the only way to obtain an instance.
	 */
	private XCCenterAction (){
	}
	/**
	 * The first null check skips the lock once the instance exists; the second, inside the lock,
	 * stops two threads that both saw null from each creating an instance.
	 */
	public static XCCenterAction getInstance() {if (mInstance == null) { synchronized (XCCenterAction.class) {if (mInstance == null) {mInstance = new XCCenterAction();} }} return mInstance; }

	public void release(){
	}

	/**
	 * Call this before any command and wait for the connection callback; until it arrives every
	 * forwarding method only logs and returns its fallback.
	 */
	public void bindService(Context context){
		Logger.debug(TAG,"bindService");
		// The guard tests the connected service, not mBound, so a second call made before the
		// first connection arrives requests another bind.
		if(mService == null)
		{
			Intent intent = new Intent(context, XCNetstreamService.class);
			// Flags of 0 omit BIND_AUTO_CREATE, so this bind does not create the service; the
			// connection arrives only while the service is running for some other reason. res is
			// false when the platform rejects the bind.
			boolean res = context.bindService(intent, mConnection, 0);
			// Recorded even when res is false, so unbindService will still try to release it.
			mBound = true;
			Logger.debug(TAG,"bind result "+String.valueOf(res));
		}
		else Logger.debug(TAG,"already binded");
	}

	/**
	 * Give this the same Context that was passed to bindService. It unbinds while a bind is
	 * recorded, whether or not its connection has arrived.
	 */
	public void unbindService(Context context){
		Logger.debug(TAG,"unbindService");
		if(mBound) {
			// The same mConnection object must be passed as in bindService, because the platform
			// identifies the binding by that object.
			context.unbindService(mConnection);
			// Cleared here because the platform does not call onServiceDisconnected for a
			// deliberate unbind.
			mService = null;
			mBound = false;
		}
		else Logger.debug(TAG,"already unbinded");
	}

	public void nodeSetStatus(UserStatus status) {
		// The log line includes a frame from the current stack so it shows where the unbound call
		// came from. The status object itself is not sent, only its statusKey field.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceNodeSetStatus(status.statusKey);
	}

	public void sessionAddBan(EmptyPayload banuser) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		// Rejects the call whenever the service is bound
		Objects.requireNonNull(banuser);
		throw new NullPointerException();
	}

	public void sessionDeleteBan(EmptyPayload banuser) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		// Rejects the call whenever the service is bound
		Objects.requireNonNull(banuser);
		throw new NullPointerException();
	}

	public void transmitterSend(XCXID target_id, File file) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		// getPath keeps the path as the File was built, relative or absolute. For a file that does
		// not exist, length and lastModified both come back as 0, and the send is still forwarded.
		String name = file.getPath();
		long file_size = file.length();
		long file_mod_time = file.lastModified();
		// image files are flagged by their extension
		String lower_name = file.getName().toLowerCase();
		// The test uses endsWith on the lower-cased name, so "shot.PNG" is flagged as an image and
		// a backup such as "shot.png.bak" is not.
		boolean is_image = lower_name.endsWith(".jpg") || lower_name.endsWith(".jpeg") || lower_name.endsWith(".bmp") || lower_name.endsWith(".xbm")
				|| lower_name.endsWith(".tif") || lower_name.endsWith(".tiff") || lower_name.endsWith(".png") || lower_name.endsWith(".gif");
		// is_image only reflects the name, not the content, so a renamed non-image with an image
		// extension is still flagged.
		mService.serviceTransmitterSend(target_id, name, file_size, 0, 0L, 0L, file_mod_time, is_image);
	}

	public void glReadPixels  (final int x, final int y, final int width, final int height, final int format, final int type) {
		// Region and pixel format values are forwarded unchanged and are not range-checked here.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.glReadPixels(x,y,width,height,format,type);
	}

	public XCXID buildStreamID(int mapped_rate, int input_channels, int output_channels) {
		// Returns null when unbound, so callers must check before passing the ID on to mediaBind
		// or the push methods.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return null;}
		return mService.serviceBuildStreamID(mapped_rate,input_channels,output_channels);
	}

	public void changeServiceState(int state) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.changeServiceState(state);
	}

	public long connect(XCAddress address) {
		// Unbound returns -1, and otherwise the service result is returned as is; the same holds
		// for disconnect.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceConnect(address);
	}

	public long disconnect(XCAddress address) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceDisconnect(address);
	}

	public void historyClear(XCXID xuser_id) {
		// Does nothing but log when unbound, so a clear request made before connection is lost
		// rather than queued.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceSessionHistoryClear(xuser_id);
	}

	public void historyRequest(XCXID xuser_id, int stamp, int count) {
		// stamp and count are forwarded as given; no bounds are enforced here.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceSessionHistoryRequest(xuser_id,stamp,count);
	}

	public int mediaAudioPushBuffer(XCXID stream_id, ByteBuffer buffer, long size, XCMediaPush push_index, XCAudioInfo xaudio_info) {
		// The buffer and its size travel separately, and size is not compared with the buffer's
		// limits here.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaAudioPushBuffer(stream_id,buffer,size, push_index,xaudio_info);
	}

	public long mediaBind(XCXID channel_id, XCXID session_id, XCXID stream_id, XCDirection direction) {
		// Unbound returns 0 rather than -1, as mediaUnbind, startBroadcast and stopBroadcast also
		// do.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return 0;}
		return mService.serviceMediaBind(channel_id,session_id,stream_id,direction);
	}

	public void mediaConfigure(Object config, Object config_param) {
		// Both configuration values are plain Objects passed through unchanged, so their types are
		// checked only by the service.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMediaConfigure(config,config_param);
	}

	public void mediaCreateVirtualAudioDevice(XCAudioDimension target_dimension, int group_size, int freq, int samples, XCXID stream_id, String name) {
		// Dimension, group size, frequency and sample count are forwarded without validation.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMediaCreateVirtualAudioDevice(target_dimension,group_size,freq,samples,stream_id,name);
	}

	public void mediaCreateVirtualVideoDevice(XCVideoResolution camera_source, XCVideoResolution preview_desired, XCVideoResolution stream_desired, int camera_source_format, int camera_preview_format, int flags, XCXID xstream_id, String name) {
		// All three resolutions and both formats pass straight through; the name is handed over
		// unchanged.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMediaCreateVirtualVideoDevice(camera_source,preview_desired,stream_desired,camera_source_format,camera_preview_format,flags,xstream_id,name);
	}

	public void mediaDestroyVirtualAudioDevice(int device_id, XCXID xstream_id) {
		// The device ID and stream ID must match the ones used when the virtual device was created
		// in the service.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMediaDestroyVirtualAudioDevice(device_id,xstream_id);
	}

	public void mediaDestroyVirtualVideoDevice(int device_id, XCXID xstream_id) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMediaDestroyVirtualVideoDevice(device_id,xstream_id);
	}

	public XCValue mediaGetBrightness() {
		// Unbound returns null, as the other three picture getters do; callers must check before
		// reading the value.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return null;}
		return mService.serviceMediaGetBrightness();
	}

	public XCValue mediaGetContrast() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return null;}
		return mService.serviceMediaGetContrast();
	}

	public XCValue mediaGetHue() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return null;}
		return mService.serviceMediaGetHue();
	}

	public XCValue mediaGetSaturation() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return null;}
		return mService.serviceMediaGetSaturation();
	}

	public XCVideoResolution mediaGetVideoResolution(XCXID xstream_id, long index) {
		// index is expected to be below the count from mediaGetVideoResolutionCount; no check is
		// made here.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return null;}
		return mService.serviceMediaGetVideoResolution(xstream_id,index);
	}

	public long mediaGetVideoResolutionCount(XCXID xstream_id) {
		// Unbound returns a count of 0, so a loop from 0 to count, for example, runs no times
		// instead of failing.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return 0;}
		return mService.serviceMediaGetVideoResolutionCount(xstream_id);
	}

	public int mediaSelectVideoResolution(XCXID xstream_id, XCVideoResolution resolution) {
		// Unbound returns -1, which the caller cannot distinguish from a service result of -1.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSelectVideoResolution(xstream_id, resolution);
	}

	public long mediaSendBrightness(XCValue value) {
		// The Send methods return long and the Set methods return int; both kinds return -1 when
		// unbound.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSendBrightness(value);
	}

	public long mediaSendContrast(XCValue value) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSendContrast(value);
	}

	public long mediaSendHue(XCValue value) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSendHue(value);
	}

	public long mediaSendSaturation(XCValue value) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSendSaturation(value);
	}

	public long mediaSetAspectRatio(XCFraction xframe_ratio) {
		// The fraction object is forwarded without reducing or validating its parts.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetAspectRatio(xframe_ratio);
	}

	public int mediaSetBrightness(XCValue value) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetBrightness(value);
	}

	public int mediaSetContrast(XCValue value) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetContrast(value);
	}

	public void mediaSetEntryDevice(int device_id, XCXID xstream_id) {
		// Entry and source devices take the same pair of arguments as the virtual device calls
		// that created them.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMediaSetEntryDevice(device_id,xstream_id);
	}

	public long mediaSetForceAspectRatio(boolean force) {
		// Unbound returns -1 and the flag is not remembered for a later connection.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetForceAspectRatio(force);
	}

	public int mediaSetHue(XCValue value) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetHue(value);
	}

	public long mediaSetReformView(int view_id, XCSize size) {
		// view_id and size are forwarded unchanged.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetReformView(view_id,size);
	}

	public int mediaSetSaturation(XCValue value) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetSaturation(value);
	}

	public void mediaSetSourceDevice(int device_id, XCXID xstream_id) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMediaSetSourceDevice(device_id,xstream_id);
	}

	public int mediaSetSyncPreview(boolean enable) {
		// Like the preview start and stop calls, this returns -1 when unbound.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaSetSyncPreview(enable);
	}

	public int mediaStartPreview() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaStartPreview();
	}

	public int mediaStopPreview() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaStopPreview();
	}

	public long mediaUnbind(XCXID channel_id, XCXID session_id, XCXID stream_id) {
		// Takes the same three IDs as mediaBind, without the direction.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return 0;}
		return mService.serviceMediaUnbind(channel_id,session_id,stream_id);
	}

	public int mediaVideoPushBuffer(XCXID stream_id, ByteBuffer buffer, long size, XCMediaPush push_index, XCVideoInfo xvideo_info) {
		// Mirrors mediaAudioPushBuffer with video info in place of audio info.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return -1;}
		return mService.serviceMediaVideoPushBuffer(stream_id,buffer,size, push_index, xvideo_info);
	}

	public void messageSend(XCXID target_id, String message) {
		// The message text is forwarded as is, with no length or null check here.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceMessageSend(target_id,message);
	}

	public void nodeField(XCXID field_id, byte[] value) {
		// The array reference is handed over without copying here, so changing it after the call
		// may affect what the service sees.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceNodeField(field_id,value);
	}

	public void nodeRequestIfaces() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceNodeRequestIfaces();
	}

	public void nodeRequestState() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceNodeRequestState();
	}

	public void nodeResync() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceNodeResync();
	}

	public XCXID sequencerGenerateID(XCXID target_id, int group) {
		// Unbound returns null in place of an ID.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return null;}
		return mService.serviceSequencerGenerateID(target_id,group);
	}

	public void sessionResync() {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceSessionResync();
	}

	public long startBroadcast(XCXID target_id, XCXID stream_id) {
		// Unbound returns 0, matching stopBroadcast.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return 0;}
		return mService.startBroadcast(target_id,stream_id);
	}

	public void startSynchro(long from_id, long index, long timeout) {
		// All three longs, including the timeout, are forwarded without unit conversion.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.startSynchro(from_id, index, timeout);
	}

	public long stopBroadcast(XCXID target_id, XCXID stream_id) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return 0;}
		return mService.stopBroadcast(target_id,stream_id);
	}

	public void stopSynchro( ) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.stopSynchro();
	}

	public void transmitterCancel(XCXID session_id, XCXID sync_id) {
		// Cancel and Ok take the same session and sync IDs, identifying which transfer the answer
		// applies to.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceTransmitterCancel(session_id,sync_id);
	}

	public void transmitterOk(XCXID session_id, XCXID sync_id) {
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.serviceTransmitterOk(session_id,sync_id);
	}

	public void waitOperation(long timeout) {
		// When unbound this returns at once without waiting, so a caller relying on the timeout
		// for pacing gets no delay.
		if (mService==null){Logger.error(TAG,"action no service "+Thread.currentThread().getStackTrace()[2]);return;}
		mService.waitOperation(timeout);
	}
}
