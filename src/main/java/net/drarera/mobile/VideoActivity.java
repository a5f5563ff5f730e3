/*
 * Shows one streamed video session full screen and manages the overlay controls around it.
 * onCreate reads a channel id and a generated id from the intent, finds the views and sets their
 * listeners. The first surfaceChanged call hands the surface to the XCCenterAction singleton and
 * connects to the stored connection's address. From then on notifyReceiver drives progress from
 * local broadcasts: a ready session binds the channel, a stream start shows the picture through
 * prepareUI(true), and a failure, deletion or stream end returns to the loading screen and
 * finishes. The overlay bars hide themselves through hideSystemUiTask, which is posted on topBar
 * three seconds after each interaction. setAspectRatio resizes surfaceCover for the current mode,
 * and the aspect button, rotation and picture-in-picture all share that mode through aspectMode;
 * pausing outside picture-in-picture, or stopping, unbinds, disconnects and finishes.
 */
package net.drarera.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.util.SparseArray;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppUtils;
import app.billing.ChannelManager;
import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Logger;
import app.billing.NameFormatter;
import app.billing.SessionInfo;
import app.billing.StreamConfig;
import app.billing.Contact;
import app.main.SkuProvider;
import app.main.ToastFactory;
import app.ui.ColorPalette;

import app.imaging.BitmapUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.drarera.R;
import net.dortevo.GStreamerSurfaceView;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCExchange;
import net.dortevo.xctool.XCNetstream;
import net.dortevo.xctool.XCSize;
import net.dortevo.xctool.XCValue;
import net.dortevo.xctool.XCVideoResolution;
import net.dortevo.xctool.XCXID;
import net.dortevo.xitool.XIImageButton;

public class VideoActivity extends Activity
        implements SurfaceHolder.Callback
    {
    /**
     * Set only in surfaceChanged from ConnectionStore. The NOTIFY_SESSION_READY case compares its
     * address with the incoming session's, so while this is still null every ready notice is
     * ignored.
     */
    public Connection connectInfo;
    /**
     * Starts as an empty XCXID in onCreate and is replaced when NOTIFY_SESSION_READY matches our
     * address. Most other notification cases compare session.userId with it, which drops notices
     * for other sessions.
     */
    public XCXID sessionId;
    /**
     * Empty until a NOTIFY_MEDIA_STREAMING notice carries a non-empty tag; updateTitle appends it
     * after the display name.
     */
    public String mediaTitle;
    /**
     * Makes the setup in surfaceChanged run once per activity instance, even though the surface
     * can report size changes many times.
     */
    public boolean surfaceConfigured;
    /**
     * Set the first time prepareUI(true) reads the four picture ranges; the control button ignores
     * clicks until then.
     */
    public boolean mediaControlsReady;
    /**
     * Set once the stream tag has been written into the title, so later streaming notices leave
     * the title alone.
     */
    public boolean sessionNameShown;
    /**
     * Mirrors the last argument given to prepareUI; the picture-in-picture handler reads it to
     * decide whether the loading indicators are on screen.
     */
    public boolean uiReady;
    /**
     * While true, a tap on the video only toggles the unlock bar and the overlay stays hidden.
     */
    public boolean locked;
    public SurfaceHolder surfaceHolder;
    public GStreamerSurfaceView surfaceView;
    public ConstraintLayout rootLayout;
    public ConstraintLayout surfaceCover;
    /**
     * Flipped by the rotate button and starts true; true requests full-sensor orientation, false
     * locks the current one.
     */
    public boolean landscapeMode;

    public XIImageButton controlButton;
    public XIImageButton aspectButton;
    public XIImageButton pipButton;
    public XIImageButton lockButton;
    public XIImageButton rotateButton;
    public ImageView logo;
    public ImageView background;
    public ConstraintLayout topBar;
    public ConstraintLayout downBar;
    public ConstraintLayout controlBar;
    public ConstraintLayout infoBar;
    public ConstraintLayout unlockBar;

    public ProgressBar connectionProgress;
    public TextView connectionStatus;

    public TextView userText;
    public ImageButton infoButton;

    public TextView resolutionText;
    public TextView encryptionText;
    public TextView audioBitrateText;
    public TextView videoBitrateText;
    public TextView connectedText;
    public TextView brightnessValue;
    public TextView contrastValue;
    public TextView saturationValue;
    public TextView hueValue;
    public TextView aspectMessage;

    public ImageButton unlockButton;
    public ImageView pipLogo;

    public ProgressBar pipProgress;
    /**
     * Filled by prepareUI(true). The seek listeners turn slider progress back into a media value
     * by adding minimum, and a value of -1 leaves the matching slider disabled.
     */
    public XCValue brightnessRange;
    public XCValue contrastRange;
    public XCValue saturationRange;
    public XCValue hueRange;
    public SeekBar brightnessSeek;
    public SeekBar contrastSeek;
    public SeekBar saturationSeek;
    public SeekBar hueSeek;
    /**
     * Current aspect mode; setAspectRatio changes it only after the new mode has been applied. The
     * start value 5 is explained in onCreate.
     */
    public int aspectMode;
    /**
     * The mode in force when picture-in-picture was entered; it is applied again when
     * picture-in-picture ends.
     */
    public int savedAspectMode;

    /**
     * Output size taken from the first matching channel info and kept after that. setAspectRatio
     * refuses to work while it is null, and the picture-in-picture ratio is built from it.
     */
    public XCSize originalSize;
    public static final String TAG = VideoActivity.class.getSimpleName();

    //--------------------------------------------------------------------
    /*
     * if you don't touch the screen for a 3 second,
     * the information on the screen will be hidden,
     * and if you touch it again, it will show.
     */

    //--------------------------------------------------------------------
    private class MyClickView implements View.OnClickListener
        {
        /**
         * One instance each is set on the root layout, the surface cover and the surface view. A
         * tap gives one of three results, depending on the lock and on which panels are open.
         */
        @Override
        public void onClick(View v)
            {
            Logger.debug(TAG, "click view");

            // When locked, only the unlock bar toggles and no hide timer is posted, so the top and
            // bottom bars stay gone.
            if( locked )
                {
                if( unlockBar.getVisibility() == View.VISIBLE )
                    unlockBar.setVisibility(View.GONE);
                else
                    unlockBar.setVisibility(View.VISIBLE);
                return;
                }

            // An open info or control panel is closed first and the bars stay up, so one tap does
            // not both close the panel and hide everything. The hide timer restarts from this tap.
            if( infoBar.getVisibility() == View.VISIBLE ||
                controlBar.getVisibility() == View.VISIBLE )
                {
                Logger.debug(TAG, "hide info/control");

                infoBar.setVisibility(View.GONE);
                controlBar.setVisibility(View.GONE);

                // Removing before posting keeps at most one hide task pending. Without it an
                // earlier post could hide the bars less than three seconds after the latest tap.
                topBar.removeCallbacks(hideSystemUiTask);
                topBar.postDelayed( hideSystemUiTask,3000);
                }
            else
                {
                // The visibility of topBar stands for the whole overlay here: gone means show it
                // and start the timer; otherwise hide it at once.
                if( topBar.getVisibility() == View.GONE )
                    {
                    Logger.debug(TAG, "show system ui");
                    showSystemUI();

                    topBar.removeCallbacks(hideSystemUiTask);
                    topBar.postDelayed( hideSystemUiTask,3000);
                    }
                else
                    {
                    Logger.debug(TAG, "hide system ui");
                    hideSystemUI(VideoActivity.this);
                    }
                }

            }
        }

    //--------------------------------------------------------------------
    private class MyClickInfo implements View.OnClickListener
        {
        /**
         * The info bar and the control bar are never open together. While info is open the hide
         * timer is cancelled so the statistics stay readable, and closing info starts the timer
         * again.
         */
        @Override
        public void onClick(View v)
            {
            Logger.debug(TAG, "click info");

            if( infoBar.getVisibility() == View.GONE )
                {
                Logger.debug(TAG, "show info");

                controlBar.setVisibility(View.GONE);
                infoBar.setVisibility(View.VISIBLE);

                topBar.removeCallbacks(hideSystemUiTask);
                }
            else
                {
                Logger.debug(TAG, "hide info");

                infoBar.setVisibility(View.GONE);

                topBar.removeCallbacks(hideSystemUiTask);
                topBar.postDelayed( hideSystemUiTask,3000);
                }
            }
        }


    //--------------------------------------------------------------------
    public static void hideSystemUI(VideoActivity activity)
    {
    // Static and given the activity, so the posted hide task and the click listeners can all call
    // it the same way. It hides the app's own bars and the system bars together.
    View decorView = activity.getWindow().getDecorView();
    Logger.debug(TAG, "hideSystemUI");

    // Hide the top and bottom bars
    activity.topBar.setVisibility(View.GONE);
    activity.downBar.setVisibility(View.GONE);

    // Enables regular immersive mode.
    int uiOptions =
        View.SYSTEM_UI_FLAG_IMMERSIVE
        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_FULLSCREEN
        | View.SYSTEM_UI_FLAG_LOW_PROFILE
        ;
    // With plain immersive mode a swipe from the screen edge brings the system bars back. The
    // app's own bars only come back through a tap that calls showSystemUI.
    decorView.setSystemUiVisibility(uiOptions);
    }

    //--------------------------------------------------------------------
    public Runnable hideAspectMessageTask =
        new Runnable()
            {
            // Posted by setAspectRatio one second after it shows the mode name.
            @Override
            public void run()
                {
                aspectMessage.setVisibility(View.GONE);
                }
            };

    //--------------------------------------------------------------------
    public Runnable hideSystemUiTask =
        new Runnable()
            {
            // Every handler that shows the overlay posts this with a 3000 ms delay on topBar.
            // Opening a panel or entering picture-in-picture removes it.
            @Override
            public void run()
                {
                VideoActivity.hideSystemUI(VideoActivity.this);
                }
            };

    //--------------------------------------------------------------------
    // This snippet shows the system bars. It does this by removing all the flags
    // except for the ones that make the content appear under the system bars.
    public final void showSystemUI()
    {
    Logger.debug(TAG, "showSystemUI");
    View decorView = getWindow().getDecorView();
    topBar.setVisibility(View.VISIBLE);
    downBar.setVisibility(View.VISIBLE);
    // Only the hide flags are dropped. The layout flags stay, so the video keeps its size when the
    // bars come back, and the insets listeners from onCreate move the bars clear of the system
    // bars.
    decorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    //--------------------------------------------------------------------
    public final void prepareUI(boolean ready)
    {
    // Switches between the loading screen (false) and the playing state (true). Several
    // notifications call it with false just before finishing.
    Logger.debug(TAG, "prepareUI");

    // The value is inverted on purpose: being ready hides the logo, spinner, status text and
    // gradient background, so the video shows through.
    int visibility = ready ?
        View.GONE :
        View.VISIBLE;

    logo.setVisibility(visibility);
    connectionProgress.setVisibility(visibility);
    connectionStatus.setVisibility(visibility);
    background.setVisibility(visibility);

    // The status text goes back to "connecting" only when leaving the playing state; a streaming
    // notice later changes it to "buffering".
    if( !ready )
        connectionStatus.setText(R.string.connecting);

    uiReady = ready;

    if( ready )
        {
        // The small picture-in-picture loading indicators are hidden too, because
        // onPictureInPictureModeChanged shows them while not ready and playback has now begun.
        pipLogo.setVisibility(View.GONE);
        pipProgress.setVisibility(View.GONE);

        // Ranges are read only once per activity, so a second ready call, for example a preview
        // start followed by a stream start, does not reset sliders the user has moved.
        if( !mediaControlsReady )
            {
            // get media values
            brightnessRange = XCCenterAction.getInstance().mediaGetBrightness();
            contrastRange = XCCenterAction.getInstance().mediaGetContrast();
            saturationRange = XCCenterAction.getInstance().mediaGetSaturation();
            hueRange = XCCenterAction.getInstance().mediaGetHue();

            // The slider counts from zero, so it is offset by minimum. For example, minimum -100,
            // maximum 100 and value 20 give max 200, progress 120 and the label "20". A value of
            // -1 keeps the slider disabled and showing "N/A".
            if( brightnessRange.value != -1 )
                {
                brightnessSeek.setEnabled(true);
                brightnessSeek.setMax( (int)(brightnessRange.maximum - brightnessRange.minimum) );
                brightnessSeek.setProgress( (int)(brightnessRange.value - brightnessRange.minimum) );
                brightnessValue.setText(String.format("%d", brightnessRange.value));
                }

            if( contrastRange.value != -1 )
                {
                contrastSeek.setEnabled(true);
                contrastSeek.setMax( (int)(contrastRange.maximum - contrastRange.minimum) );
                contrastSeek.setProgress( (int)(contrastRange.value - contrastRange.minimum) );
                contrastValue.setText(String.format("%d", contrastRange.value));
                }

            if( saturationRange.value != -1 )
                {
                saturationSeek.setEnabled(true);
                saturationSeek.setMax( (int)(saturationRange.maximum - saturationRange.minimum) );
                saturationSeek.setProgress( (int)(saturationRange.value - saturationRange.minimum) );
                saturationValue.setText(String.format("%d", saturationRange.value));
                }

            if( hueRange.value != -1 )
                {
                hueSeek.setEnabled(true);
                hueSeek.setMax( (int)(hueRange.maximum - hueRange.minimum) );
                hueSeek.setProgress( (int)(hueRange.value - hueRange.minimum) );
                hueValue.setText(String.format("%d", hueRange.value));
                }

            // Set even when every range reported -1, so the control button then opens a panel of
            // disabled sliders.
            mediaControlsReady = true;
            }
        }
    }

    //--------------------------------------------------------------------
    public BroadcastReceiver notifyReceiver =
        new BroadcastReceiver()
            {
            // Each case checks the bundle fields it needs and ignores the notice if they are
            // missing or belong to another session or channel. The view work is then done inside
            // runOnUiThread.
            @Override
            public void onReceive(Context context,Intent intent)
                {
                Bundle bundle = intent.getExtras();

                // A broadcast without extras has no NOTIFY code and is dropped.
                if( bundle == null )
                    {
                    Logger.error(TAG, "no extras");

                    return;
                    }

                // Any notification type not listed falls through to default and is ignored.
                int notify = bundle.getInt("NOTIFY");

                switch (notify)
                    {
                    //--------------------------------------------------------------------
                    // session available for our connection
                    case XCExchange.NOTIFY_SESSION_READY :
                      {
                      // Matched by address rather than session id, because this is the case where
                      // sessionId is learned. Before surfaceChanged has set connectInfo, the
                      // notice is dropped.
                      Contact session = (Contact)bundle.get("SESSION");

                      if( session == null )
                        return;

                      if( connectInfo != null && session.address.equals( connectInfo.address ) )
                        {
                        // get sessionID from node
                        sessionId = new XCXID(session.userId);
                        // The stream id comes from the sequencer and is derived from the new
                        // session id. The channel is configured with both ids and a direction
                        // before it is bound, so configure must come first.
                        XCXID streamId = XCCenterAction.getInstance().sequencerGenerateID( sessionId, 5 );

                        // bind the channel for streaming
                        ChannelManager.getInstance().configure(channelId, sessionId, streamId, new XCDirection(1));
                        ChannelManager.getInstance().bind(channelId, false);

                        // Title, avatar and stored profile are all refreshed from the session now
                        // that it is known, replacing the values onCreate took from the stored
                        // connection.
                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                updateTitle(VideoActivity.this, session.userId);
                                updateAvatar(VideoActivity.this, session.userId);
                                updateUserInfo(VideoActivity.this, session.userId);
                                }
                            });
                        }
                      break;
                      }

                    //--------------------------------------------------------------------
                    // session field changed
                    case XCExchange.NOTIFY_SESSION_FIELD :
                        {
                        // A field change is applied only to our own session.
                        Contact session = (Contact)bundle.get("SESSION");

                        if( session == null )
                            break;

                        if( !session.userId.equals( sessionId ) )
                            break;

                        XCXID fieldId = (XCXID)(bundle.get("FIELDID"));

                        if (fieldId == null)
                            break;

                        // The field id is compared with ids built from field-name strings. A
                        // change to the user id field refreshes the title, avatar and stored
                        // profile; an avatar change skips the title; any other field is ignored.
                        if (fieldId.equals(new XCXID().setFromString("node.userid.field")))
                            {
                            runOnUiThread(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    updateTitle(VideoActivity.this, session.userId);
                                    updateAvatar(VideoActivity.this, session.userId);
                                    updateUserInfo(VideoActivity.this, session.userId);
                                    }
                                });
                            }
                        else if (fieldId.equals(new XCXID().setFromString("node.avatar.field")))
                            {
                            runOnUiThread(new Runnable()
                                {
                                @Override
                                public void run()
                                    {
                                    updateAvatar(VideoActivity.this, session.userId);
                                    updateUserInfo(VideoActivity.this, session.userId);
                                    }
                                });
                            }

                        break;
                        }

                    //--------------------------------------------------------------------
                    // session deleted
                    case XCExchange.NOTIFY_SESSION_DELETE:
                        {
                        // Deleting our session returns to the loading screen and ends the
                        // activity; onPause then unbinds and disconnects.
                        Contact session = (Contact)bundle.get("SESSION");

                        if( session == null )
                            break;

                        if( !session.userId.equals( sessionId ) )
                            break;

                        runOnUiThread(new Runnable()
		                    {
		                    @Override
		                    public void run()
			                    {
                                Logger.debug(TAG, "delete session");

                                prepareUI(false);

			                    VideoActivity.this.finish();
			                    }
		                    });

			            break;
		                }

                    //--------------------------------------------------------------------
                    // channel info
                    case XCExchange.NOTIFY_MEDIA_CHANNEL_INFO:
                        {
                        // Channel info is used only when both the session and the channel match:
                        // info.sourceId must equal channelId.
                        Contact session = (Contact)bundle.get("SESSION");

                        if( session == null )
                            break;

                        SessionInfo info = (SessionInfo)bundle.get("CHANNEL_INFO");

                        if( info == null || !session.userId.equals( sessionId ) || !info.sourceId.equals( channelId ) )
                            break;

                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                // The first matching info fixes originalSize and enables the five
                                // buttons that onCreate disabled. Later infos never change
                                // originalSize, even if the resolution reported changes.
                                if( originalSize == null )
                                    {
                                    XCSize size = info.videoOut.outputResolution.size;
                                    originalSize = new XCSize( size.width, size.height );

                                    lockButton.setEnabled(true);
                                    controlButton.setEnabled(true);
                                    aspectButton.setEnabled(true);
                                    rotateButton.setEnabled(true);
                                    pipButton.setEnabled(true);
                                    }

                                // Statistics are worked out only while the info bar is open. The
                                // first-time size capture above runs before this check, so it does
                                // not depend on the panel.
                                if( infoBar.getVisibility() != View.VISIBLE )
                                    return;

                                String encText = getResources().getString(R.string.encryption);
                                // Formatted in GMT, so when the timestamp is a millisecond count
                                // it reads as elapsed time whatever the device zone: 3725000
                                // prints as 01:02:05. Counts of a day or more wrap around.
                                DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                                // Bit 2 is tested before bit 1, so a value of 3 shows the 256
                                // text. When neither bit is set, the resource string loaded above
                                // stays.
                                if( (info.videoOut.frameRate & 2 ) != 0 )
                                    encText = "Encryption: AES-256";
                                else if( (info.videoOut.frameRate & 1 ) != 0 )
                                    encText = "Encryption: AES-128";

                                XCVideoResolution rez = new XCVideoResolution( info.videoOut.outputResolution );

                                rez.rotate2landscape();
                                resolutionText.setText("Resolution: " + rez.toString());
                                encryptionText.setText( encText );
                                audioBitrateText.setText("Audio bitrate: " + AppUtils.formatBitrate( info.audioOut.count ));
                                videoBitrateText.setText("Video bitrate: " + AppUtils.formatBitrate( info.videoOut.count ));
                                connectedText.setText("Connected time: " + formatter.format(info.timestamp));
                                }
                            });

                        break;
                        }

                    //--------------------------------------------------------------------
                    // node state
                    case XCExchange.NOTIFY_NODE_STATE:
                        {
                        // Runs for every node state, but only the not-ready and no-transport
                        // states end playback; all other states return inside the runnable.
                        int state = bundle.getInt("STATE");

                        runOnUiThread( new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                if( state != XCNetstream.NODE_STATE_NOT_READY &&
                                    state != XCNetstream.NODE_STATE_NO_TRANSPORT )
                                    return;

                                // Before finishing, a notification bundle is handed to
                                // BitmapUtils.sendNotification; the not-connected case below does
                                // the same with the address added.
                                SparseArray<Object> objectBundle = new SparseArray<Object>();

                                objectBundle.put( 32, 5 );

                                BitmapUtils.sendNotification(VideoActivity.this,objectBundle);

                                prepareUI(false);
                                VideoActivity.this.finish();
                                }
                            } );
                        break;
                        }

                    //--------------------------------------------------------------------
                    // address not connected
                    case XCExchange.NOTIFY_NODE_NOT_CONNECTED:
		            	{
			            // The address is not compared with this activity's connection, so any
			            // not-connected notice that carries an address ends playback.
			            XCAddress address = (XCAddress)(bundle.get("ADDRESS"));

			            if(address == null)
			                break;

                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
			                    {
			                    Logger.debug(TAG, "not connected");

                                SparseArray<Object> objectBundle = new SparseArray<Object>();

                                objectBundle.put( 32, 4 );
                                objectBundle.put( 7, address);

                                BitmapUtils.sendNotification(VideoActivity.this,objectBundle);

                                prepareUI(false);

                                VideoActivity.this.finish();
			                    }
		                    });

                        break;
		                }

		            //--------------------------------------------------------------------
                    // media status
                    case XCExchange.NOTIFY_MEDIA_STREAMING :
                        {
                        // Not filtered by session or channel. Any streaming notice sets the status
                        // to buffering, and the first non-empty tag sets the media title.
                        StreamConfig action = (StreamConfig)bundle.get("MEDIA_ACTION");

                        if( action == null )
                            break;

                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                // sessionNameShown is set only when the session lookup succeeds,
                                // so if it fails the title is tried again on the next streaming
                                // notice.
                                if( action.tag.length() != 0 && !sessionNameShown )
                                    {
                                    Contact session = XCCenterNotify.getInstance().getSession( sessionId );

                                    mediaTitle = action.tag;

                                    if (session != null)
                                        {
                                        updateTitle(VideoActivity.this, session.userId);

                                        sessionNameShown = true;
                                        }
                                    }

                                // The status text is hidden once the UI is ready, so this change
                                // shows only during loading.
                                connectionStatus.setText( R.string.buffering );
                                }
                            } );

                        break;
                        }

                    //--------------------------------------------------------------------
                    // media failed or busy
                    case XCExchange.NOTIFY_MEDIA_BUSY:
                    case XCExchange.NOTIFY_MEDIA_UNBIND:
                        {
                        // A busy channel and an unbound channel both end playback, but only when
                        // the session matches and the stream's localId equals channelId.
                        Contact session = (Contact)bundle.get("SESSION");

                        if( session == null )
                            break;

                        StreamConfig stream = (StreamConfig)bundle.get("MEDIA_ACTION");

                        if( stream == null || !session.userId.equals( sessionId ) || !stream.localId.equals( channelId ) )
                            break;

                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                Logger.debug(TAG, "busy");

                                prepareUI(false);

                                VideoActivity.this.finish();
                                }
                            } );

                        break;
                        }

                    //--------------------------------------------------------------------
                    // media started
                    case XCExchange.NOTIFY_MEDIA_STREAM_START:
                        {
                        // Only FLOW 1 counts; start notices with any other flow are ignored. The
                        // stream-end case uses the same filter.
                        if( bundle.getInt("FLOW") != 1 )
                            break;

                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                // The picture is shown and then set to fit without the on-screen
                                // label. If originalSize is still null, or the mode is already
                                // fit, setAspectRatio returns false and nothing is resized.
                                prepareUI(true);
                                setAspectRatio(XCNetstream.MEDIA_REFORM_VIEW_FIT,false);
                                }
                            });

                        break;
                        }

                    //--------------------------------------------------------------------
                    // media stopped
                    case XCExchange.NOTIFY_MEDIA_STREAM_END:
                        {
                        if( bundle.getInt("FLOW") != 1 )
                            break;

                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                prepareUI(false);
                                VideoActivity.this.finish();
                                }
                            });

                        break;
                        }

                    //--------------------------------------------------------------------
                    case XCExchange.NOTIFY_MEDIA_PREVIEW_START:
                        {
                        // A preview start shows the picture but, unlike a stream start, leaves the
                        // aspect mode unchanged.
                        runOnUiThread(new Runnable()
                            {
                            @Override
                            public void run()
                                {
                                prepareUI(true);
                                }
                            });

                        break;
                        }

                    default:
                        break;
                    }
                }
            };

    //--------------------------------------------------------------------
    public static void updateTitle(VideoActivity activity, XCXID sessionId)
        {
        // The session is looked up again by id; if none is found the current title stays.
        Contact session = XCCenterNotify.getInstance().getSession( sessionId );

        if( session == null )
            return;

        String title;

        // A non-empty media title is appended, so a display name "Name" and tag "Clip" give "Name
        // / Clip".
        if( activity.mediaTitle.compareTo("") != 0 )
            title = NameFormatter.formatDisplayName(session) + " / " + activity.mediaTitle;
        else
            title = NameFormatter.formatDisplayName(session);

        activity.userText.setText(title);
        }

    //-------------------------------------------------------------------
    public static void updateAvatar(VideoActivity activity, XCXID sessionId)
    {
    // Stored profile image bytes are used when there are any; otherwise a 320 by 320 avatar is
    // generated from the session. Both results are rounded before they are shown.
    Contact session = XCCenterNotify.getInstance().getSession(sessionId);

    if (session == null)
        return;

    Bitmap mask= null;

    if (session.profile.data.length != 0)
        mask = BitmapUtils.decodeBytes(session.profile.data );
    else
        mask = BitmapUtils.createAvatar(session, 320, 320 );

    mask = BitmapUtils.roundBitmap(mask);

    activity.infoButton.setImageBitmap( mask );
    }

    //--------------------------------------------------------------------
    public static void updateUserInfo(VideoActivity activity, XCXID sessionId)
        {
        // Writes the session id and profile into the stored connection keyed by generatedId, so
        // later ConnectionStore lookups in onCreate see the current profile.
        Contact session = XCCenterNotify.getInstance().getSession( sessionId );

        if( session == null )
            return;

        ConnectionStore.updateConnection( activity, activity.generatedId, session.sessionId, session.profile );
        }


    /**
     * From the intent. It names the streaming channel that is configured, bound and unbound, and
     * notifications are matched against it.
     */
    public XCXID channelId;
    /**
     * From the intent. It is the key for every ConnectionStore lookup and update in this activity.
     */
    public XCXID generatedId;

    //--------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // All state is reset here, because the field values are what the notification filters and
        // setAspectRatio compare against.
        sessionId = new XCXID();
        mediaTitle = "";
        surfaceConfigured = false;
        mediaControlsReady = false;
        sessionNameShown = false;
        uiReady = false;
        locked = false;
        landscapeMode = true;
        // aspectMode starts at 5, outside the modes 0 to 4 that setAspectRatio accepts. Because
        // of that, the first request for any real mode passes its "already in this mode" check.
        // The aspect button also wraps it back into range: 5 + 1 = 6, which is at least 5, so the
        // first press selects 0 (fit).
        aspectMode = 5;

        Logger.debug(TAG, "onCreate");

        // A window feature has to be requested before setContentView, so this line must stay above
        // the content setup.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // ORing in 0xff000000 sets the alpha byte, so the status bar colour is always opaque.
        getWindow().setStatusBarColor(getResources().getColor(android.R.color.black) | 0xff000000);

        // Allow for layout into the cutout area on devices that support it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            {
            // Short-edges mode lets the video draw into a display cutout on the short edges.
            getWindow().getAttributes().layoutInDisplayCutoutMode
                = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        setContentView(R.layout.activity_video);
        Intent presentIntent = getIntent();

        // Both ids are needed for every lookup later on. Without them a toast is shown and the
        // activity finishes; the return is needed because finish does not stop onCreate from
        // running on.
        if( !presentIntent.hasExtra("CHANNELID") ||
            !presentIntent.hasExtra("GENERATEDID"))
            {
            SparseArray<Object> objectBundle = new SparseArray<>();

            Logger.error(TAG, "no extras");

            objectBundle.put( 32, 13 );
            ToastFactory.createToast(VideoActivity.this,objectBundle);

            finish();
            return;
            }

        Bundle bundle = presentIntent.getExtras();

        // The extras are cast straight to XCXID; they were checked to be present above, but not
        // their type.
        channelId = (XCXID)bundle.get("CHANNELID");
        generatedId = (XCXID)bundle.get("GENERATEDID");

        // get handles for various controls
        logo = (ImageView) findViewById(R.id.video_main_logo);
        connectionProgress = (ProgressBar) findViewById(R.id.video_connection_progress);
        connectionStatus = (TextView) findViewById(R.id.video_connection_status);
        background = (ImageView) findViewById(R.id.video_background);
        infoBar = (ConstraintLayout) findViewById(R.id.video_info_bar);
        topBar = (ConstraintLayout) findViewById(R.id.video_top_bar);
        downBar = (ConstraintLayout) findViewById(R.id.video_down_bar);
        controlBar = (ConstraintLayout) findViewById(R.id.video_control_bar);
        unlockBar = (ConstraintLayout) findViewById(R.id.video_unlock_bar);
        resolutionText = (TextView)findViewById(R.id.video_resolution);
        encryptionText = (TextView)findViewById(R.id.video_encryption);
        audioBitrateText = (TextView)findViewById(R.id.video_bitrate_audio);
        videoBitrateText = (TextView)findViewById(R.id.video_bitrate_video);
        connectedText = (TextView)findViewById(R.id.video_connected);
        brightnessValue = (TextView)findViewById(R.id.video_value_brightness);
        contrastValue = (TextView)findViewById(R.id.video_value_contrast);
        saturationValue = (TextView)findViewById(R.id.video_value_saturation);
        hueValue = (TextView)findViewById(R.id.video_value_hue);
        aspectMessage = (TextView)findViewById(R.id.video_aspect_message);
        unlockButton = (ImageButton)findViewById(R.id.video_unlock);
        pipButton = (XIImageButton)findViewById(R.id.video_pip);
        pipLogo = (ImageView)findViewById(R.id.video_pip_logo);

        pipProgress = (ProgressBar)findViewById(R.id.video_pip_progress);

        // The picture-in-picture views start hidden, and the button is shown only on API 24 or
        // later when the device reports the feature.
        pipButton.setVisibility(View.GONE);
        pipLogo.setVisibility(View.GONE);
        pipProgress.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N &&
            getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_PICTURE_IN_PICTURE))
            {
            pipButton.setVisibility(View.VISIBLE);

            // The button stays disabled until the first channel info sets originalSize, so the
            // size copied here is present. API 26 and later get a ratio built from it; older
            // versions take no parameters.
            pipButton.setOnClickListener(new View.OnClickListener()
            {
            @Override
            public void onClick(View view)
                {
                // Calculate the aspect ratio of the PiP screen.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                    // The copy is passed through rotate2landscape before the Rational is built, so
                    // the stored originalSize is left as it was.
                    XCSize outputSize = new XCSize( originalSize );

                    outputSize.rotate2landscape();

                    Rational aspectRatio = new Rational(outputSize.width,outputSize.height);
                    PictureInPictureParams params = new PictureInPictureParams.Builder()
                        .setAspectRatio(aspectRatio)
                        .build();

                    enterPictureInPictureMode(params);
                    }
                else
                    {
                    enterPictureInPictureMode();
                    }
                }
            });
            }

        // This runs before surfaceCover is looked up, and it has no effect yet: rotateUI restores
        // the mode it read, 5, and setAspectRatio returns at its equal-mode check.
        rotateUI();

        // The loading background is a top-to-bottom gradient of two palette colours with square
        // corners.
        GradientDrawable bk = new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{
                        ColorPalette.getSecondColor(29),
                        ColorPalette.getFirstColor(29)
                });

        bk.setCornerRadius(0f);

        background.setImageDrawable(bk);

        rootLayout = (ConstraintLayout) findViewById(R.id.video_root);
        surfaceCover = (ConstraintLayout) findViewById(R.id.video_surface_cover);
        surfaceView = (GStreamerSurfaceView) findViewById(R.id.video_surface);
        // A transparent background keeps the view from drawing a colour over the video.
        surfaceView.setBackgroundColor(0);
        // Only the holder is kept here; onResume adds the surface callback, so surfaceChanged
        // cannot run before then.
        surfaceHolder = surfaceView.getHolder();
        // Puts the loading screen up at once. It touches only views already found above, since the
        // info button and user text are looked up after it.
        prepareUI(false);


        userText = (TextView) findViewById(R.id.video_user);
        infoButton = (ImageButton) findViewById(R.id.video_info);

        // set control values
        Connection connection = ConnectionStore.getConnectionByUniqueId(VideoActivity.this, generatedId);

        // Until the session is known, the title and avatar come from the stored connection: a
        // configured connection shows its user id, an unconfigured one its alias.
        if( connection != null )
            {
            if( connection.configured )
                userText.setText(connection.userId.getString());
            else
                userText.setText(connection.alias);

            Bitmap mask= null;

            // Without stored avatar bytes an avatar is generated. An unconfigured connection uses
            // an id built from its alias and gets the unconfigured mark.
            if( connection.avatar.data.length != 0 )
                mask = BitmapUtils.decodeBytes(connection.avatar.data);
            else
                {
                if( connection.configured )
                    {
                    Contact session = new Contact();
                    session.sessionId = new XCXID( connection.userId );
                    mask = BitmapUtils.createAvatar(session, 320, 320 );
                    }
                else
                    {
                    Contact session = new Contact();
                    session.sessionId = new XCXID().setFromString( connection.alias );
                    mask = BitmapUtils.createAvatar(session, 320, 320 );
                    mask = BitmapUtils.markUnconfigured(mask);
                    }
                }

            mask = BitmapUtils.roundBitmap(mask);
            infoButton.setImageBitmap( mask );
            }
        else
            userText.setText("user");


        // The range fields are null until prepareUI(true) reads them. The sliders are disabled
        // until then, and each is enabled only after its range is set.
        brightnessSeek = (SeekBar) findViewById(R.id.video_switch_brightness);
        brightnessSeek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public void onProgressChanged(SeekBar seekBar,int i,boolean b)
                    {
                    // The listener reverses the offset used in prepareUI: with minimum -100,
                    // progress 120 sends 20. It sends whether the change came from the user or
                    // from setProgress, because the boolean is not checked.
                    long value = i + brightnessRange.minimum;

                    XCCenterAction.getInstance().mediaSendBrightness( new XCValue( Long.MIN_VALUE,brightnessRange.minimum,brightnessRange.maximum,value ) );
                    brightnessValue.setText(String.format("%d", value));
                    }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) { }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                });

        contrastSeek = (SeekBar) findViewById(R.id.video_switch_contrast);
        contrastSeek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public void onProgressChanged(SeekBar seekBar,int i,boolean b)
                    {
                    long value = i + contrastRange.minimum;

                    XCCenterAction.getInstance().mediaSetContrast( new XCValue( Long.MIN_VALUE,contrastRange.minimum,contrastRange.maximum,value ));
                    contrastValue.setText(String.format("%d", value));
                    }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) { }

                });

        saturationSeek = (SeekBar) findViewById(R.id.video_switch_saturation);
        saturationSeek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public void onProgressChanged(SeekBar seekBar,int i,boolean b)
                    {
                    long value = i + saturationRange.minimum;

                    XCCenterAction.getInstance().mediaSetSaturation( new XCValue( Long.MIN_VALUE,saturationRange.minimum,saturationRange.maximum,value ));
                    saturationValue.setText(String.format("%d", value));
                    }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}

                });

        hueSeek = (SeekBar) findViewById(R.id.video_switch_hue);
        hueSeek.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener()
                {
                @Override
                public void onProgressChanged(SeekBar seekBar,int i,boolean b)
                    {
                    long value = i + hueRange.minimum;

                    XCCenterAction.getInstance().mediaSetHue( new XCValue( Long.MIN_VALUE,hueRange.minimum,hueRange.maximum,value ) );
                    hueValue.setText(String.format("%d", value));
                    }

                @Override
                public void onStartTrackingTouch(SeekBar arg0) {}

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {}
                });

        // All four sliders start disabled and show "N/A" until prepareUI(true) enables the
        // supported ones.
        brightnessSeek.setEnabled(false);
        contrastSeek.setEnabled(false);
        saturationSeek.setEnabled(false);
        hueSeek.setEnabled(false);

        brightnessValue.setText("N/A");
        contrastValue.setText("N/A");
        saturationValue.setText("N/A");
        hueValue.setText("N/A");

        infoButton.setOnClickListener(new MyClickInfo());

        // Done only finishes; the unbind and disconnect happen in onPause.
        ImageButton done = (ImageButton) findViewById(R.id.video_done);

        done.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    Logger.debug(TAG, "done");

                    VideoActivity.this.finish();
                    }
                }
            );

        // Locking hides every panel and bar and sets locked, so MyClickView then only toggles the
        // unlock bar.
        lockButton = (XIImageButton) findViewById(R.id.video_lock);
        lockButton.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View view)
                    {
                    Logger.debug(TAG, "lock");

                    locked = true;
                    unlockBar.setVisibility(View.VISIBLE);
                    infoBar.setVisibility(View.GONE);
                    controlBar.setVisibility(View.GONE);

                    hideSystemUI(VideoActivity.this);
                    }
                }
            );

        // Unlocking brings the overlay back and starts a fresh three-second hide timer.
        unlockButton.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View view)
                    {
                    Logger.debug(TAG, "unlock");

                    locked = false;
                    unlockBar.setVisibility(View.GONE);
                    showSystemUI();

                    topBar.removeCallbacks(hideSystemUiTask);
                    topBar.postDelayed( hideSystemUiTask,3000);
                    }
                }
            );

        rotateButton = (XIImageButton) findViewById(R.id.video_rotate);
        rotateButton.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View view)
                    {
                    Logger.debug(TAG, "rotate");

                    // landscapeMode starts true, so the first press locks the current orientation
                    // and switches the icon to the no-rotate image.
                    landscapeMode = !landscapeMode;

                    if( landscapeMode )
                        {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR );
                        rotateButton.setImageDrawable(getDrawable(R.drawable.rotate));
                        }
                    else
                        {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED );
                        rotateButton.setImageDrawable(getDrawable(R.drawable.norotate));
                        }

                    // The timer is started again only when the info bar is closed, so open
                    // statistics are not hidden.
                    topBar.removeCallbacks(hideSystemUiTask);

                    if( infoBar.getVisibility() == View.GONE )
                        topBar.postDelayed( hideSystemUiTask,3000);
                    }
                }
            );

        ImageButton next = (XIImageButton)findViewById(R.id.video_next);

        next.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View view)
                    {
                    // The dialog layout is built in code: one bold, centred message inside a
                    // vertical layout with 40 px padding on every side.
                    AlertDialog.Builder builder = new AlertDialog.Builder(VideoActivity.this);

                    TextView message = new TextView(VideoActivity.this);
                    message.setText("Would You Like to Decrease Latency and Get Ultra HD Quality?");
                    message.setTypeface(null, Typeface.BOLD);
                    message.setTextColor(getResources().getColor(android.R.color.black));
                    message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                    LinearLayout dialogLayout = new LinearLayout(VideoActivity.this);
                    dialogLayout.setOrientation(LinearLayout.VERTICAL);
                    dialogLayout.setGravity(Gravity.CENTER_HORIZONTAL);

                    int padding = 40;
                    dialogLayout.setPadding(padding,padding,padding,padding);

                    dialogLayout.addView(message);

                    builder.setTitle("Big Latency?");
                    builder.setView(dialogLayout);

                    AlertDialog dialog = builder.create();

                    dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dlg, int id)
                            {
                            Logger.debug(TAG, "next pressed");

                            // Yes opens PayActivity and finishes this activity; onPause and onStop
                            // then tear the stream down.
                            startActivity( new Intent(VideoActivity.this,PayActivity.class) );

                            VideoActivity.this.finish();
                            }
                        });

                    dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not Now", new DialogInterface.OnClickListener()
                        {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                            {
                            dlg.cancel();
                            }
                        });

                    // The dialog buttons are styled in onShow, since that is the point where the
                    // buttons exist.
                    dialog.setOnShowListener(new DialogInterface.OnShowListener()
                        {
                        @Override
                        public void onShow(DialogInterface dlg)
                            {
                            Button pos_button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                            pos_button.setTextColor(getResources().getColor(android.R.color.holo_red_dark));

                            Button neg_button = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                            neg_button.setTextColor(getResources().getColor(android.R.color.darker_gray));
                            }
                        });

                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                        @Override
                        public void onDismiss(DialogInterface dlg)
                            {
                            dlg.cancel();
                            }

                        });

                    // getButton can return null before the dialog is shown, hence the check before
                    // requesting focus.
                    Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);

                    if (positiveButton != null)
                        positiveButton.requestFocus();

                    dialog.show();
                    }
                });

        // The upsell button is hidden when AppUtils reports the product as configured.
        if( AppUtils.isProductConfigured( VideoActivity.this, new SkuProvider(),0) )
            next.setVisibility(View.GONE);

        controlButton = (XIImageButton)findViewById(R.id.video_control);
        controlButton.setVisibility(View.GONE);
        controlButton.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    Logger.debug(TAG, "control");

                    // Opening the control panel waits until the ranges have been read, so the
                    // panel never shows sliders with no range set.
                    if( !mediaControlsReady )
                        return;

                    if( controlBar.getVisibility() == View.GONE )
                        {
                        infoBar.setVisibility(View.GONE);
                        controlBar.setVisibility(View.VISIBLE);

                        topBar.removeCallbacks(hideSystemUiTask);
                        }
                    else
                        {
                        controlBar.setVisibility(View.GONE);

                        topBar.removeCallbacks(hideSystemUiTask);
                        topBar.postDelayed( hideSystemUiTask,3000);
                        }
                    }
                }
            );

        aspectButton = (XIImageButton)findViewById(R.id.video_aspect);
        aspectButton.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    Logger.debug(TAG, "aspect");

                    // Moves through the modes in number order and goes back to fit after the last
                    // one.
                    int i = aspectMode + 1;

                    if( i >= XCNetstream.MEDIA_REFORM_VIEW_MAX_COUNT )
	                    i = XCNetstream.MEDIA_REFORM_VIEW_FIT;

                    Logger.debug(TAG, "user change aspect");

                    // The mode name is shown for one second. The return value is ignored, so if
                    // originalSize is still missing nothing changes, and the next press tries the
                    // same mode again.
                    setAspectRatio( i,true );

                    topBar.removeCallbacks(hideSystemUiTask);
                    topBar.postDelayed( hideSystemUiTask,3000);
                    }
                }
            );

        // A click listener makes the bar clickable, so taps on its empty areas are taken by it and
        // do not reach MyClickView on the root layout, which would close the panel.
        controlBar.setOnClickListener(
            new View.OnClickListener()
                {
                @Override
                public void onClick(View v)
                    {
                    Logger.debug(TAG, "onClick control bar");

                    }
                }
            );

        // Three separate instances are safe to use because MyClickView keeps no state of its own;
        // every tap reads the activity's fields.
        rootLayout.setOnClickListener(new MyClickView());
        surfaceCover.setOnClickListener(new MyClickView());
        surfaceView.setOnClickListener(new MyClickView());

        // These five buttons stay disabled until the first matching channel info supplies the
        // video size.
        lockButton.setEnabled(false);
        controlButton.setEnabled(false);
        aspectButton.setEnabled(false);
        rotateButton.setEnabled(false);
        pipButton.setEnabled(false);

        // Everything starts hidden; showSystemUI at the end of onCreate brings back only the top
        // and bottom bars.
        topBar.setVisibility(View.GONE);
        downBar.setVisibility(View.GONE);
        infoBar.setVisibility(View.GONE);
        controlBar.setVisibility(View.GONE);
	    unlockBar.setVisibility(View.GONE);

        // Placeholder texts, shown until the first channel info arrives while the info bar is
        // open.
        resolutionText.setText(getResources().getString(R.string.resolution));
        encryptionText.setText(getResources().getString(R.string.encryption));
        audioBitrateText.setText(getResources().getString(R.string.audio_bitrate));
        videoBitrateText.setText(getResources().getString(R.string.video_bitrate));
        connectedText.setText(getResources().getString(R.string.connected));

        // handle translucent bar
        topBar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                // The bar's margins are set to the system window insets on all four sides, so it
                // sits clear of the status bar, navigation bar and cutouts. The insets are
                // returned unconsumed, so other views still receive them.
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) topBar.getLayoutParams();

                params.setMargins(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());

                v.setLayoutParams(params);

                return insets;
                }
            });

        // handle translucent bar
        downBar.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener()
            {
            @Override
            public WindowInsets onApplyWindowInsets(View v, WindowInsets insets)
                {
                ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) downBar.getLayoutParams();

                params.setMargins(insets.getSystemWindowInsetLeft(),
                    insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(),
                    insets.getSystemWindowInsetBottom());

                v.setLayoutParams(params);

                return insets;
                }
            });

        // The overlay is shown once at start and hidden by the timer three seconds later unless
        // the user taps.
        showSystemUI();

        topBar.removeCallbacks(hideSystemUiTask);
        topBar.postDelayed( hideSystemUiTask,3000);
        }

    //--------------------------------------------------------------------
    public final void rotateUI()
        {
        // Despite the variable name, the resize runs whenever the activity is not in
        // picture-in-picture mode, whatever the orientation.
        Logger.debug(TAG, "rotateUI");

        boolean portrait = true;

        // different layouts in PIP mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
            // In picture-in-picture the resize is skipped, so the fit mode set when entering it
            // stays in force.
            if (isInPictureInPictureMode())
                portrait = false;
            }

        if( portrait )
            {
            Logger.debug(TAG, "rotateUI setAspectRatio");

            // The mode in force is sized again for the turned screen; the start value 5 lets it
            // pass the "already in this mode" check.
            int mode = aspectMode;
            aspectMode = 5;
            setAspectRatio(mode,false);
            }
        }

    //--------------------------------------------------------------------
    public final boolean setAspectRatio( int value,boolean verbose )
        {
        // Returns true only after applying the mode. It returns false without changing aspectMode
        // when the mode is already set, originalSize is missing, there is no window manager, or
        // the mode is unknown.
        Logger.debug(TAG, "setAspectRatio " + value);

        if( value == aspectMode )
            {
            Logger.debug(TAG, "setAspectRatio already in aspect ratio mode " + value);

            return false;
            }

        // originalSize stays null until the first matching channel info, so any call before then
        // does nothing.
        if( originalSize == null )
            {
            Logger.error(TAG, "setAspectRatio no original size");
            return false;
            }

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        if( wm == null )
            {
            Logger.error(TAG, "setAspectRatio no window manager");
            return false;
            }

        // The display size is turned to match the current orientation, so the screen proportion
        // below compares like with like against the video.
        Display display = wm.getDefaultDisplay();
        Point point = AppUtils.getDisplaySize(display);
        XCSize acturalSize = new XCSize( point.x, point.y );
        XCSize newSize = new XCSize( originalSize.width,originalSize.height );
        int orientation = getResources().getConfiguration().orientation;

        if( orientation == Configuration.ORIENTATION_LANDSCAPE )
            {
            acturalSize.rotate2landscape();
            }
        else
            {
            acturalSize.rotate2portrait();
            }

        ConstraintLayout.LayoutParams cl = (ConstraintLayout.LayoutParams) surfaceCover.getLayoutParams();
        // Both are width over height: 1920 by 1080 video gives about 1.78, and a 2400 by 1080
        // screen gives about 2.22.
        float video_proportion = (float) newSize.width / newSize.height;
        float screen_proportion = (float) acturalSize.width / acturalSize.height;
        String text;

        switch( value )
            {
            // Fit keeps the cover at full size and asks the media side to keep the aspect ratio,
            // which leaves bars around the picture.
            case XCNetstream.MEDIA_REFORM_VIEW_FIT :
                text = "FIT";

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                cl.width = FrameLayout.LayoutParams.MATCH_PARENT;
                cl.height = FrameLayout.LayoutParams.MATCH_PARENT;

                break;

            case XCNetstream.MEDIA_REFORM_VIEW_CROP :
                text = "CROP";

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                // Crop fills the screen and lets the longer side run past it. With video 1.78 and
                // screen 2.22, width becomes 2400 and height 2400 / 1.78 = 1350, which is more
                // than 1080, so the top and bottom fall outside the view.
                if( video_proportion > screen_proportion )
                    {
                    cl.height = acturalSize.height;
                    cl.width = (int)( cl.height * video_proportion );
                    }
                else
                    {
                    cl.width = acturalSize.width;
                    cl.height = (int)( cl.width / video_proportion );
                    }
                break;

            // Stretch is the only mode that turns the forced aspect ratio off, so the picture
            // fills the full-size cover.
            case XCNetstream.MEDIA_REFORM_VIEW_STRETCH :
                text = "STRETCH";

                XCCenterAction.getInstance().mediaSetForceAspectRatio( false );

                cl.width = FrameLayout.LayoutParams.MATCH_PARENT;
                cl.height = FrameLayout.LayoutParams.MATCH_PARENT;
                break;

            // Half is measured in pixels of the source, not of the screen: 1920 by 1080 gives 960
            // by 540, and an odd size is cut down, so 1281 becomes 640.
            case XCNetstream.MEDIA_REFORM_VIEW_HALF : // 50%
                text = "50%";

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                cl.width = originalSize.width / 2;
                cl.height = originalSize.height / 2;
                break;

            // Original uses the source's pixel size as it is, and this can be larger than the
            // screen.
            case XCNetstream.MEDIA_REFORM_VIEW_ORIGINAL : // 100% - actual resolution
                text = "100%";

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                cl.width = originalSize.width;
                cl.height = originalSize.height;
                break;

            default:
                Logger.error(TAG, "setAspectRatio invalid aspect ratio value " + value);
                return false;
            }

        // Only the aspect button asks for the label; calls from notifications, rotation and
        // picture-in-picture change the mode without showing it.
        if( verbose )
            {
            aspectMessage.setText( text );
            aspectMessage.setVisibility(View.VISIBLE);

            aspectMessage.removeCallbacks(hideAspectMessageTask);
            aspectMessage.postDelayed( hideAspectMessageTask, 1000);
            }

        // Updated only after a valid mode is chosen, so an invalid value keeps the previous mode.
        aspectMode = value;

        Logger.debug(TAG, "setAspectRatio apply mode " + value);

        // Setting the layout params again makes the new size take effect.
        surfaceCover.setLayoutParams(cl);

        return true;
        }

    //--------------------------------------------------------------------
    @Override
    public void surfaceCreated(SurfaceHolder holder)
        {
        Logger.debug(TAG, "surfaceCreated");
        }

    //--------------------------------------------------------------------
    @Override
    public void surfaceChanged(SurfaceHolder holder,int format,int width,int height)
        {
        // Only the first call does the setup; later size changes are only logged.
        Logger.debug(TAG, "surfaceChanged to format " + format + " width " + width + " height " + height);

        if( !surfaceConfigured )
            {
            // The surface is handed to the media side before connecting, so frames have somewhere
            // to go once the stream starts.
            XCCenterAction.getInstance().mediaConfigure( null, surfaceHolder.getSurface() );

            // Kept in connectInfo, because the NOTIFY_SESSION_READY case matches sessions by its
            // address.
            connectInfo = ConnectionStore.getConnectionByUniqueId( VideoActivity.this, generatedId );

            if( connectInfo != null )
                {
                Logger.debug(TAG, "surfaceChanged connect");
                XCCenterAction.getInstance().connect( connectInfo.address );
                }

            // Set even when no connection was found, so in that case no connection is tried and
            // the loading screen stays.
            surfaceConfigured = true;
            }
        }

    //--------------------------------------------------------------------
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) { Logger.debug(TAG, "surfaceDestroyed"); }

    //--------------------------------------------------------------------
    @Override
    public void onResume()
    {
    super.onResume();

    Logger.debug(TAG, "onResume");

    // The surface callback and the notification receiver are registered on every resume and
    // removed in onPause/onStop. Notifications sent while paused are therefore not received.
    // Back from PiP, where onPause returned early, the receiver is still registered, so it is
    // taken off first to be registered once.
    surfaceHolder.addCallback(this);
    LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);
    LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver, new IntentFilter("net.local.notify.center"));
    // A fresh node state is requested on every resume. It arrives as NOTIFY_NODE_STATE, and ends
    // playback if the node is not ready.
    XCCenterNotify.getInstance().resetNodeStateNotified();
    XCCenterAction.getInstance().nodeRequestState();
    }

    //--------------------------------------------------------------------
    @Override
    public void onPause()
        {
        super.onPause();

        // In picture-in-picture a pause is expected while the video is still on screen, so the
        // teardown is skipped and the receiver stays registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            if (isInPictureInPictureMode()) return;

        Logger.debug(TAG, "onPause");

        // Outside picture-in-picture, leaving the screen ends the session entirely rather than
        // keeping it running in the background.
        surfaceHolder.removeCallback(this);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);

        // unbind the channel
        ChannelManager.getInstance().unbind(channelId, false);

        // Passing nulls takes the surface away from the media side before the disconnect.
        XCCenterAction.getInstance().mediaConfigure( null, null );

        // The connection is looked up again rather than using connectInfo, so the disconnect also
        // runs when surfaceChanged never set connectInfo.
        Connection connection = ConnectionStore.getConnectionByUniqueId( VideoActivity.this, generatedId );

        if( connection != null )
        {
        Logger.debug(TAG, "onPause disconnect");

        XCCenterAction.getInstance().disconnect(connection.address);
        }

    Logger.debug(TAG, "onPause finish");

    // Finishing here means a paused video activity is never resumed; returning to the video goes
    // through a new launch.
    finish();
    }

    //--------------------------------------------------------------------
    @Override
    public void onConfigurationChanged(Configuration newConfig)
        {
        // The orientation cases only log. The real work is rotateUI below, which sizes the current
        // aspect mode again for the new screen proportions.
        super.onConfigurationChanged(newConfig);

        switch( newConfig.orientation )
            {
            case Configuration.ORIENTATION_LANDSCAPE:
                {
                Logger.debug(TAG, "config landscape");

                break;
                }

            case Configuration.ORIENTATION_PORTRAIT:
                {
                Logger.debug(TAG, "config portrait");

                break;
                }

            default:
                {
                Logger.warn(TAG, "config other orientation " + newConfig.orientation);

                break;
                }
            }

        rotateUI();
        }

    //--------------------------------------------------------------------
    @Override
    public void onStop()
        {
        // Repeats the onPause teardown. This covers a picture-in-picture window being closed,
        // where onPause returned early and left the receiver and the stream in place.
        super.onStop();

        Logger.debug(TAG, "onStop");

        surfaceHolder.removeCallback(this);
        // LocalBroadcastManager ignores removing a receiver that is not registered, so running
        // this after onPause has no effect.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);

        // unbind the channel
        ChannelManager.getInstance().unbind( channelId,false);

        XCCenterAction.getInstance().mediaConfigure( null, null );

        Connection connection = ConnectionStore.getConnectionByUniqueId( VideoActivity.this, generatedId );

        if( connection != null )
            {
            XCCenterAction.getInstance().disconnect(connection.address);
            }

        Logger.debug(TAG, "onStop finish");

        finish();
        }

    //--------------------------------------------------------------------
    @Override
    public void onBackPressed()
        {
        super.onBackPressed();

        Logger.debug(TAG, "onBackPressed finish");

        finish();
        }

    //--------------------------------------------------------------------
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode)
        {
        // Entering hides every bar and cancels the hide timer, since the small window has no room
        // for controls.
        if( isInPictureInPictureMode )
            {
            downBar.setVisibility(View.GONE);
            topBar.setVisibility(View.GONE);
            infoBar.setVisibility(View.GONE);
            controlBar.setVisibility(View.GONE);

            topBar.removeCallbacks(hideSystemUiTask);

            // During loading, the full-size logo, spinner and status are swapped for the small
            // picture-in-picture logo and progress bar.
            if( !uiReady )
                {
                logo.setVisibility(View.GONE);
                connectionProgress.setVisibility(View.GONE);
                connectionStatus.setVisibility(View.GONE);
                pipLogo.setVisibility(View.VISIBLE);
                pipProgress.setVisibility(View.VISIBLE);
                }

            Logger.debug(TAG, "enter PIP save aspect " + aspectMode);

            // The mode is saved before fit is forced, so leaving picture-in-picture can restore
            // it. If the fit call is refused because there is no size yet, aspectMode simply stays
            // as it was.
            savedAspectMode = aspectMode;
            setAspectRatio(XCNetstream.MEDIA_REFORM_VIEW_FIT,false);
            }
        else
            {
            showSystemUI();

            topBar.removeCallbacks(hideSystemUiTask);
            topBar.postDelayed( hideSystemUiTask,3000);

            // Back at full size during loading, the full loading screen comes back and the small
            // indicators go.
            if( !uiReady )
                {
                logo.setVisibility(View.VISIBLE);
                connectionProgress.setVisibility(View.VISIBLE);
                connectionStatus.setVisibility(View.VISIBLE);
                pipLogo.setVisibility(View.GONE);
                pipProgress.setVisibility(View.GONE);
                }

			Logger.debug(TAG, "leave PIP restore aspect mode " + savedAspectMode);

            // If the saved mode is the start value 5, setAspectRatio rejects it as invalid and
            // returns false, so the mode stays fit.
            setAspectRatio(savedAspectMode,false);
            }
        }
    }
