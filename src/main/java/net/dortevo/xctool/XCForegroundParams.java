/*
 * Serializable set of settings with defaults: ids, network mode and ports, per-role media,
 * directions, sizes, resolutions and audio.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCForegroundParams implements Serializable {

	/**
	 * Starts as an empty array rather than null.
	 */
	public XCXID [] interfacesID = new XCXID[0];
	public XCXID sessionid = new XCXID();
	public XCXID nodeid = new XCXID();
	public XCXID systemid = new XCXID();

	public int networkMode = 0;
	public int features = 0;

	public int streamerAudioMedium = 0;
	public int streamerVideoMedium = 0;
	public int viewerAudioMedium = 0;
	public int viewerVideoMedium = 0;

	public int mainPort = 0;
	public int discoveryPort = 0;

	/**
	 * The only int here that starts at -1 instead of 0.
	 */
	public int interfaceNumber = -1;

	public boolean enableAudioStreamer = false;
	public boolean enableVideoStreamer = false;
	public boolean enableAudioViewer = false;
	public boolean enableVideoViewer = false;

	/**
	 * The no-argument XCDirection constructor sets DIRECTION_NONE, so each direction starts as
	 * none.
	 */
	public XCDirection streamerDirection = new XCDirection();
	public XCDirection viewerDirection = new XCDirection();
	public XCDirection binderDirection = new XCDirection();

	/**
	 * Both strides start null.
	 */
	public XCSize encoderStride;
	public XCSize decoderStride;

	public XCVideoResolution maxEncoderResolution = new XCVideoResolution();
	public XCVideoResolution maxDecoderResolution = new XCVideoResolution();

	public XCAudioDimension audio = new XCAudioDimension();

	public XCCastMethod p2p = new XCCastMethod();
	public XCCastMethod p2m = new XCCastMethod();

	/**
	 * The only boolean here that defaults to true.
	 */
	public boolean syncPreview = true;

}
