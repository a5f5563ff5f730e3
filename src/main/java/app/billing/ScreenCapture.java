package app.billing;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.WindowManager;

import app.main.SkuProvider;
import app.util.MessageFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import net.drarera.DrareraApplication;
import net.dortevo.xctool.XCAudioDimension;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCFraction;
import net.dortevo.xctool.XCMediaPush;
import net.dortevo.xctool.XCNetstream;
import net.dortevo.xctool.XCSize;
import net.dortevo.xctool.XCVideoInfo;
import net.dortevo.xctool.XCVideoResolution;
import net.dortevo.xctool.XCXID;

/**
 * Singleton that mirrors the screen through MediaProjection into an ImageReader and pushes each
 * frame to the native session. Frames are processed only while state is 2 or more; stop() leaves
 * it at 0, or at 1 when a capture intent is still held.
 */
public class ScreenCapture {

    public final static String TAG = "w";

    public Handler handler;
    public HandlerThread handlerThread;
    /**
     * volatile is required for the double-checked locking below; without it another thread could
     * see a partly built instance.
     */
    public static volatile ScreenCapture instance;
    public ProjectionCallback projectionCallback;
    public MediaProjection projection;
    public ScreenCaptureHelper.VideoListener callback;
    public VirtualDisplay virtualDisplay;
    public ImageReader imageReader;
    public static Intent captureIntent;
    public int state = 0;
    public int dpi;
    public int rowStride;
    public int pixelStride;
    public int frameSize;
    public long frameCount = 0;
    public long fpsTimestamp = 0;
    public FrameBuffer videoBuffer;
    /**
     * A starting guess only; the first frame replaces it with the stride-derived size.
     */
    public XCSize configSize = new XCSize( 800, 600 );
    public XCSize streamSize = new XCSize( configSize );

    public static ScreenCapture getInstance()
    {
        if ( instance == null ) {
            synchronized ( ScreenCapture.class ) {
                if ( instance == null ) {
                    instance = new ScreenCapture();
                }
            }
        }
        return instance;
    }

    public class ProjectionCallback extends MediaProjection.Callback {

        public  ProjectionCallback() {
        }

        /**
         * A system-side end of the projection tears everything down through stop().
         */
        @Override
        public void onStop() {
            super.onStop();
            stop();
        }
    }

    /**
     * Returns false when the first frame's stride-derived size differs from configSize; the
     * listener then rebuilds the reader and display at the new size. The first frame also creates
     * and binds the native audio and video devices.
     */
    public final boolean processImage( Image image )
    {
        Image.Plane[] planes = image.getPlanes();
        ByteBuffer byteBuffer = planes[0].getBuffer();
        // FrameBuffer.release() keeps the object, so after a relaunch this block is skipped; the
        // native devices are set up again only after stop() nulls videoBuffer.
        if ( videoBuffer == null ) {
            int capacity = planes[0].getBuffer().remaining();
            rowStride = planes[0].getRowStride();
            pixelStride = planes[0].getPixelStride();

            if ( callback != null ) {
                // set up the native virtual audio and display devices for the captured frames
                int stride = rowStride;
                // callback must be the DrareraApplication instance, or this cast throws.
                Application application = (DrareraApplication) callback;
                AppConfig settings = AppConfig.getInstance();
                AppConfig audioSettings = AppConfig.getInstance();
                // Audio gets a real dimension only when audio is enabled and bit 4 of audioCaptureMode
                // is set.
                XCAudioDimension audioDimension = audioSettings.audioCaptureEnabled && ( audioSettings.audioCaptureMode & XCNetstream.DEAM_MEDIUM_TYPE_VIRTUAL ) != 0
                        ? new XCAudioDimension( AudioRecorder.getSampleRate(), XCNetstream.AUDIO_MONO_CHANNELS, XCNetstream.AUDIO_16_BITS, XCNetstream.AUDIO_ORDER_LE, XCNetstream.AUDIO_FORMAT_SIGNED )
                        : new XCAudioDimension();
                XCXID audioId = new XCXID().setFromString( "android.virtual.streamer.audio" );
                String audioName = DrareraApplication.audioDeviceName;
                if ( settings.audioCaptureEnabled ) {
                    Logger.debug( DrareraApplication.TAG, "configureAudioStreamer create native virtual audio" );
                    XCCenterAction.getInstance().mediaCreateVirtualAudioDevice( audioDimension, 0, XCNetstream.FOURCC_AUDIO_LPCM, 0, audioId, audioName );
                    XCCenterAction.getInstance().mediaSetSourceDevice( 0, audioId );
                }
                AppConfig videoSettings = AppConfig.getInstance();
                WindowManager windowManager = (WindowManager) application.getSystemService( Context.WINDOW_SERVICE );
                // Width comes from the row stride, so row padding counts as pixels. Example:
                // rowStride 3328 and pixelStride 4 give width 832; a capacity of 1,996,800 gives
                // height 600.
                int width = stride / pixelStride;
                int height = capacity / stride;
                int srcFrameSize = width * height * pixelStride;
                float refreshRate = windowManager.getDefaultDisplay().getRefreshRate();
                XCVideoResolution defaultResolution = new XCVideoResolution();
                // Truncates the refresh rate, so 59.94 becomes 59.
                int fps = (int) refreshRate;
                XCVideoResolution captureResolution = new XCVideoResolution( width, height, fps, 1 );
                XCVideoResolution maxResolution = new XCVideoResolution( width, height, fps, 1 );
                XCFraction frameRate = new XCFraction( XCNetstream.VIDEO_RATE_30HZ_NUMERATOR, XCNetstream.VIDEO_RATE_30HZ_DENOMINATOR );
                // Without an unlocked license the selection targets 768x432, reshaped to the
                // capture aspect ratio, at 30 fps.
                XCSize targetSize = new XCSize( 768, 432 );
                targetSize.setAspectRatio( new XCFraction( captureResolution.size.width, captureResolution.size.height ) );
                targetSize.setStride( new XCSize( 64, 4 ), true );
                XCVideoResolution selectedResolution = videoSettings.resolution.computeResolution( targetSize, targetSize, frameRate );
                // When unlocked, the cap rises to the full capture size and the lower of the
                // profile rate and the refresh rate; without a matching profile it stays at 30
                // fps.
                if ( AppUtils.isProductConfigured( application, new SkuProvider(), 0 ) ) {
                    CodecFinder.VideoCodecInfo[] profiles = CodecFinder.getVideoEncoders();
                    CodecFinder.VideoCodecInfo profile = CodecFinder.selectAvcCodec( new ArrayList<>( Arrays.asList( profiles ) ), videoSettings.videoProfile );
                    XCFraction maxRate = profile != null ? XCFraction.getMinimum( profile.maxResolution.rate, maxResolution.rate ) : frameRate;
                    selectedResolution = videoSettings.resolution.computeResolution( targetSize, maxResolution.size, maxRate );
                }
                String appTag = DrareraApplication.TAG;
                Logger.debug( appTag, "configureVideoStreamer row stride " + stride + " pixel stride " + pixelStride + " src frameSize " + srcFrameSize );
                XCXID videoId = new XCXID().setFromString( "android.virtual.streamer.display" );
                String videoName = DrareraApplication.videoDeviceName;
                Logger.debug( appTag, "configureVideoStreamer create native virtual display" );
                // Order matters: the device must exist before it is made source 1 and given a
                // resolution, and the session is bound only afterwards.
                XCCenterAction.getInstance().mediaCreateVirtualVideoDevice( defaultResolution, captureResolution, maxResolution, srcFrameSize, videoSettings.pixelFormat, 0, videoId, videoName );
                XCCenterAction.getInstance().mediaSetSourceDevice( 1, videoId );
                XCCenterAction.getInstance().mediaSelectVideoResolution( videoId, selectedResolution );
                Logger.debug( appTag, "onScreenStarted bind" );
                ChannelManager.getInstance().bind( ChannelManager.getInstance().getCurrentSession(), false );
            }
            streamSize.width = rowStride / pixelStride;
            streamSize.height = capacity / rowStride;
            frameSize = streamSize.width * streamSize.height * pixelStride;

            videoBuffer = new FrameBuffer( streamSize, configSize, pixelStride, false );

            // On a size mismatch the new size is stored for the relaunch and this frame is not
            // pushed.
            if ( streamSize.width != configSize.width || streamSize.height != configSize.height ) {
                configSize = new XCSize( streamSize.width, streamSize.height );
                return false;
            }
        }

        // Wraps the image plane directly without copying; it stays valid only until image.close()
        // in the listener, so the push must finish within this call.
        videoBuffer.buffer = byteBuffer;
        videoBuffer.buffer.order( ByteOrder.nativeOrder() );
        videoBuffer.buffer.rewind();

        if ( callback != null ) {
            DrareraApplication application = (DrareraApplication) callback;
            XCMediaPush push = new XCMediaPush();
            XCVideoInfo info = new XCVideoInfo();
            push.pts = -1;
            push.dts = -1;
            push.duration = -1;
            push.rotation = 0;
            push.type = XCNetstream.MEDIA_TYPE_VIDEO;
            info.srcSize.width = streamSize.width;
            info.srcSize.height = streamSize.height;
            info.dstSize.width = streamSize.width;
            info.dstSize.height = streamSize.height;
            info.pixelStride = pixelStride;
            info.rowStride = rowStride;
            info.srcFCC = AppConfig.getInstance().colorFormat;
            info.dstFCC = AppConfig.getInstance().pixelFormat;
            if ( !application.streamingStarted ) {
                Logger.debug( DrareraApplication.TAG, "stream not started" );
            } else {
                ChannelManager session = ChannelManager.getInstance();
                ByteBuffer frame = videoBuffer.buffer;
                // state 3 selects the streaming source ID; below 2 the push is refused.
                boolean streaming = session.state == 3;
                XCXID sourceId = session.getSourceId( push.type, streaming );
                XCCenterAction center = XCCenterAction.getInstance();
                String sessionTag = ChannelManager.TAG;
                Logger.verbose( sessionTag, MessageFormat.builder("source push ").append( sourceId.getString() ).toString() );
                int res;
                if ( session.state < 2 ) {
                    Logger.error( sessionTag, "not active" );
                    res = -1;
                } else {
                    // frameSize includes row padding, matching the stride-based width.
                    res = center.mediaVideoPushBuffer( sourceId, frame, frameSize, push, info );
                }
                if ( res != 0 ) {
                    Logger.error( DrareraApplication.TAG, "failed on sourceVideoPush" );
                }
            }
        }

        // Counts frames until more than 1000 ms have passed, logs the count as FPS, then starts a
        // new window.
        ++frameCount;
        long timeNow;
        if ( fpsTimestamp == 0 ) {
            fpsTimestamp = new Date().getTime();
        }
        timeNow = new Date().getTime();
        if ( fpsTimestamp + 1000 < timeNow ) {
            Logger.debug( TAG, MessageFormat.builder("FPS ").append( frameCount ).toString() );
            frameCount = 0;
            fpsTimestamp = new Date().getTime();
        }

        return true;
    }

    public ScreenCapture()
    {
    }

    public final VirtualDisplay ensureVirtualDisplay()
    {
        try {
            if ( imageReader == null ) {
                // Holds at most 2 images at the current configSize.
                imageReader = ImageReader.newInstance(configSize.width, configSize.height, PixelFormat.RGBA_8888, 2);
            }
            if ( virtualDisplay == null ) {
                imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
                    @Override
                    public void onImageAvailable(ImageReader reader) {
                        // Frames that arrive before state reaches 2 are not acquired.
                        if ( state < 2 ) {
                            return;
                        }
                        boolean result = true;
                        // Drains up to maxImages per callback; acquireLatestImage drops older
                        // frames. After a false result, further images are closed without being
                        // processed.
                        for ( int i = 0; i < reader.getMaxImages(); i++ ) {
                            try {
                                Image image = reader.acquireLatestImage();
                                if (image != null) {
                                    if ( result ) {
                                        result = processImage( image );
                                    }
                                    image.close();
                                }
                            } catch (Exception ex) {
                                Logger.error( TAG, MessageFormat.builder("frame error ").append( ex.getLocalizedMessage() ).toString() );
                                // Any frame error stops draining for this callback.
                                break;
                            }
                        }
                        // Rebuilds the reader and display at the configSize stored by
                        // processImage. This runs on the handler thread.
                        if ( result == false ) {
                            Logger.debug( TAG, "relaunch image reader with correct stride resolution" );
                            if ( imageReader != null ) {
                                imageReader.close();
                            }
                            imageReader = null;
                            if ( virtualDisplay != null ) {
                                virtualDisplay.release();
                            }

                            virtualDisplay = null;
                            videoBuffer.release();

                            ensureVirtualDisplay();
                        }
                    }
                }, handler );

                Logger.debug( TAG, "create android virtual display" );
                // projection must already be set; any exception here is logged and the method
                // returns null.
                virtualDisplay = projection.createVirtualDisplay("ScreenCapture",
                        configSize.width, configSize.height, dpi,
                        DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                        imageReader.getSurface(), null, null );
            }
            return virtualDisplay;
        } catch( Exception ex ) {
            Logger.error( TAG, MessageFormat.builder("failed on init virtual display ").append( ex.getLocalizedMessage() ).toString() );
        }
        return null;
    }

    public void stop()
    {
        Logger.debug( TAG, "stop" );
        // Becomes 1 instead of 0 while a capture intent is still held.
        state = 0;

        if ( captureIntent != null ) {
            state = 1;
        }

        if ( handlerThread != null ) {
            Logger.debug( TAG, "quit background thread" );
            handlerThread.quit();

            try {
                Logger.debug( TAG, "join thread" );
                // Waits at most 2 s for the quit looper to end.
                handlerThread.join( 2000 );
            } catch (InterruptedException e) {
                Logger.error( TAG, MessageFormat.builder("stop failed on join ").append( e.getMessage() ).toString() );
            }
            handlerThread = null;
        }

        if ( handler != null ) {
            Logger.debug( TAG, "remove callbacks and messages" );
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if ( projection != null ) {
            Logger.debug( TAG, "destroy projection" );
            if ( projectionCallback != null ) {
                // Unregistering before projection.stop() keeps onStop from calling back into
                // stop().
                projection.unregisterCallback( projectionCallback );
            }
            projectionCallback = null;
            projection.stop();
            projection = null;
        }

        if ( virtualDisplay != null ) {
            Logger.debug( TAG, "destroy android virtual display" );
            virtualDisplay.release();
            virtualDisplay = null;
        }

        if ( imageReader != null ) {
            Logger.debug( TAG, "close image reader" );
            imageReader.close();
            imageReader = null;
        }

        if ( videoBuffer != null ) {
            Logger.debug( TAG, "release video buffer" );
            videoBuffer.release();
            videoBuffer = null;
        }

        // Resetting these makes the next start open a fresh FPS window.
        frameCount = 0;
        fpsTimestamp = 0;
    }

}
