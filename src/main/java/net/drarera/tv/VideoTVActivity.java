/*
 * Plays one remote video stream full screen on a TV-style layout and closes itself when the stream
 * ends or fails. onCreate reads a channel ID and a stored-connection ID from the launching intent,
 * shows the stored name and avatar, and hides the menu bars behind a loading overlay. The first
 * surfaceChanged hands the surface to the XCCenterAction media engine and connects to the stored
 * address. From then on, notifyReceiver reacts to numbered local broadcasts: it configures and
 * binds the channel, refreshes the name, avatar and stream statistics, or finishes. Pausing
 * outside PIP, or stopping, unbinds the channel, detaches the surface, disconnects and finishes.
 */
package net.drarera.tv;

import android.app.AlertDialog;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Bundle;
import android.util.Rational;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppUtils;
import app.billing.ChannelManager;
import app.billing.Connection;
import app.billing.ConnectionStore;
import app.billing.Contact;
import app.billing.Logger;
import app.billing.NameFormatter;
import app.billing.SessionInfo;
import app.billing.StreamConfig;
import app.ui.ColorPalette;
import app.main.SkuProvider;
import app.main.ToastFactory;
import app.tv.guided.SingleFinishActivity;

import app.imaging.BitmapUtils;
import app.util.MessageFormat;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.drarera.R;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCSize;
import net.dortevo.xctool.XCVideoResolution;
import net.dortevo.xctool.XCXID;
import net.dortevo.xitool.XIImageButtonTV;

public class VideoTVActivity extends SingleFinishActivity implements SurfaceHolder.Callback
{
    static final private String LOG_TAG = VideoTVActivity.class.getSimpleName();

    /**
     * Identifies the channel passed in by the launcher; it is configured and bound in notification
     * 21 and compared against incoming channel and source IDs to ignore other channels'
     * notifications.
     */
    private XCXID channelId;
    /**
     * Key used with ConnectionStore to look up, and later update, the stored Connection for this
     * stream.
     */
    private XCXID generatedId;
    /**
     * Starts as a fresh XCXID and is replaced with the peer's user ID in notification 21; most
     * notification cases drop anything whose user ID differs from it.
     */
    private XCXID sessionId;

    private ImageView mainLogo;
    private ProgressBar connectionProgress;
    private TextView connectionStatus;
    private ImageView background;

    private ConstraintLayout topBar;
    private ConstraintLayout bottomBar;
    private LinearLayout controlBar;
    private ImageView avatar;
    private TextView userNameText;
    private TextView resolutionText;
    private TextView encryptionText;
    private TextView audioBitrateText;
    private TextView videoBitrateText;
    private TextView connectedTimeText;
    /**
     * Set from StreamConfig.tag in notification 57; when non-empty it is appended after " / " to
     * the displayed name.
     */
    private String programTitle;

    private XIImageButtonTV closeButton;
    private XIImageButtonTV controlButton;
    private XIImageButtonTV sizeButton;
    private TextView aspectMessage;

    private XIImageButtonTV pipButton;
    private ImageView pipLogo;
    private ProgressBar pipProgress;

    /**
     * Mirrors the last argument of setControlsHidden; the PIP handlers swap the big logo for the
     * small PIP logo only while the loading overlay is showing.
     */
    private boolean uiHidden;
    /**
     * Makes surfaceChanged configure the media engine and connect only on its first call; it is
     * never reset.
     */
    private boolean surfaceConfigured;
    private SurfaceHolder surfaceHolder;
    private ConstraintLayout surfaceCover;
    /**
     * Stays null until the first matching statistics notification (52) arrives. setAspectRatio
     * does nothing while it is null, and setting it also enables the size and PIP buttons.
     */
    private XCSize videoSize;
    /**
     * Looked up in surfaceChanged; notification 21 uses its address to match its own session, and
     * onStop disconnects from it.
     */
    private Connection connectionInfo;

    /**
     * Created on the first statistics notification to publish a display title, and released and
     * cleared in onStop.
     */
    private MediaSession mediaSession;

    //
    //  Video aspect modes are:
    //
    //      0 - fit (letterbox or pillarbox)
    //      1 - crop (zoom)
    //      2 - stretch (fill, non-uniform)
    //      3 - size = 50%
    //      4 - size = 100%
    //

    private int savedAspectMode;
    /**
     * aspectMode holds the applied mode, 0 to 4, or 5 before any is applied. savedAspectMode keeps
     * it while a PIP window forces fit.
     */
    private int aspectMode;

    /**
     * Resizes surfaceCover for one mode and tells the media engine whether to force the aspect
     * ratio. It returns false and changes nothing when the mode is already applied, no video size
     * is known, there is no window manager, or the mode is outside 0 to 4. Otherwise it records
     * the mode, applies the layout and returns true. Because aspectMode is set only after a valid
     * case, an invalid request leaves the previous mode and layout in place.
     */
    private boolean setAspectRatio(int newAspectMode, boolean userChange)
    {
        MessageFormat.logValue("setAspectRatio ", newAspectMode, LOG_TAG );

        if( newAspectMode == aspectMode )
        {
            MessageFormat.logValue("setAspectRatio already in aspect ratio mode ", newAspectMode, LOG_TAG );
            return false;
        }

        if( videoSize == null )
        {
            // safety check
            Logger.error( LOG_TAG, "setAspectRatio no original size" );
            return false;
        }

        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        if( wm == null )
        {
            // safety check
            Logger.error( LOG_TAG, "setAspectRatio no window manager" );
            return false;
        }

        // The display size is normalised to the current orientation with rotate2landscape or
        // rotate2portrait, so the screen ratio below matches how the screen is held.
        Point point = AppUtils.getDisplaySize(wm.getDefaultDisplay());
        XCSize screenSize = new XCSize(point.x, point.y);
        XCSize pixelSize = new XCSize( videoSize.width, videoSize.height );

        if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE )
        {
            screenSize.rotate2landscape();
        }
        else
        {
            screenSize.rotate2portrait();
        }

        // The cover's params are edited in place and applied once, at the end; -1 is MATCH_PARENT,
        // so fit and stretch fill the parent and leave the scaling to the engine.
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) surfaceCover.getLayoutParams();
        // Float division; a zero height gives an infinite or NaN ratio rather than an exception.
        float pixelRatio = ((float) pixelSize.width) / pixelSize.height;
        float screenRatio = ((float) screenSize.width) / screenSize.height;

        String aspectName;

        switch (newAspectMode)
        {
            case 0:     // fit (letterbox or pillarbox)

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                layoutParams.width = -1;
                layoutParams.height = -1;

                aspectName = "FIT";
                break;

            case 1:     // crop (zoom)

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                // Crop scales the cover so the video covers the whole screen and the overflow is
                // cut off. Example: a 1920x1080 video (1.778) on a 1440x1080 screen (1.333) keeps
                // the height of 1080 and gets a width of (int)(1.778*1080)=1920.
                if( pixelRatio > screenRatio )
                {
                    // keep height

                    layoutParams.height = screenSize.height;
                    layoutParams.width = (int)( pixelRatio * layoutParams.height );

                }
                else
                {
                    // keep width

                    layoutParams.width = screenSize.width;
                    // Example: a 1080x1920 video (0.5625) on a 1920x1080 screen keeps the width of
                    // 1920 and gets a height of (int)(1920/0.5625)=3413, taller than the screen.
                    layoutParams.height = (int)( layoutParams.width / pixelRatio );
                }

                aspectName = "CROP";
                break;

            case 2:     // stretch (fill, non-uniform)

                // Only stretch passes false to mediaSetForceAspectRatio; the cover itself is sized
                // as in fit.
                XCCenterAction.getInstance().mediaSetForceAspectRatio( false );

                layoutParams.width = -1;
                layoutParams.height = -1;

                aspectName = "STRETCH";
                break;

            case 3:     // size = 50%

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                // Integer halving truncates: a 1920x1080 video gives 960x540, and an odd width of
                // 1281 gives 640.
                layoutParams.width = pixelSize.width / 2;
                layoutParams.height = pixelSize.height / 2;

                aspectName = "50%";
                break;

            case 4:     // size = 100%

                XCCenterAction.getInstance().mediaSetForceAspectRatio( true );

                layoutParams.width = pixelSize.width;
                layoutParams.height = pixelSize.height;

                aspectName = "100%";
                break;

            default:

                Logger.error( LOG_TAG, "setAspectRatio invalid aspect ratio value " + newAspectMode );
                return false;
        }

        // The label appears only for size-button presses, not for PIP or notification-driven
        // changes. Removing the pending task before posting a new one restarts the 1000 ms timer,
        // so an older task cannot hide a newer label early.
        if( userChange )
        {
            // show type of aspect ratio for 1 second

            aspectMessage.setText( aspectName );
            aspectMessage.setVisibility( View.VISIBLE );
            aspectMessage.removeCallbacks(hideAspectMessageTask);
            aspectMessage.postDelayed(hideAspectMessageTask, 1000);
        }

        aspectMode = newAspectMode;

        MessageFormat.logValue("setAspectRatio apply mode ", newAspectMode, LOG_TAG );

        surfaceCover.setLayoutParams( layoutParams );
        return true;
    }


    /**
     * Posted on aspectMessage from setAspectRatio, so it runs on the UI thread and only hides the
     * label.
     */
    private Runnable hideAspectMessageTask = new Runnable() {

        @Override
        public void run() {

            aspectMessage.setVisibility( View.GONE );
        }
    };


    /**
     * Builds the screen before any stream exists. It reads the intent IDs and fills the name and
     * avatar from the stored connection, then wires the buttons and PIP support and shows the
     * loading overlay with the bars hidden. Surface callbacks and the notification receiver are
     * attached later, in onResume.
     */
    @Override
    public void onCreate(Bundle savedInstanceState )
    {
        super.onCreate(savedInstanceState);

        sessionId = new XCXID();
        programTitle = "";
        uiHidden = false;
        surfaceConfigured = false;
        aspectMode = 5;     // no valid mode applied yet

        setContentView(R.layout.activity_video_tv);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();

        // Both IDs are required; without them a toast is shown and the activity finishes before
        // any view is looked up.
        if( !intent.hasExtra("CHANNELID") || !intent.hasExtra("GENERATEDID"))
        {
            SparseArray<Object> mapToast = new SparseArray<Object>();

            Logger.error( LOG_TAG, "no extras" );
            // The toast is described by keyed values in a SparseArray, which ToastFactory reads.
            mapToast.put( 32, 13 );
            ToastFactory.createToast(this, mapToast);
            finish();
            return;
        }

        Bundle extras = intent.getExtras();

        // The extras must hold XCXID instances, or these casts throw ClassCastException.
        channelId = (XCXID)extras.get("CHANNELID");
        generatedId = (XCXID)extras.get("GENERATEDID");

        avatar = (ImageView) findViewById(R.id.video_tv_avatar);
        userNameText = (TextView) findViewById(R.id.video_tv_user);

        // A configured connection shows its user ID string and an unconfigured one shows its
        // alias.
        Connection ci = ConnectionStore.getConnectionByUniqueId(this, generatedId);

        if( ci != null )
        {
            if( ci.configured )
            {
                userNameText.setText( ci.userId.getString() );
            }
            else
            {
                userNameText.setText( ci.alias );
            }

            Bitmap bm;
            // Stored avatar bytes win. Otherwise a 320x320 avatar is generated from the user ID,
            // or from an ID built from the alias and then marked as unconfigured. The chosen
            // bitmap is rounded in every case.
            if (ci.avatar.data.length != 0 )
            {
                bm = BitmapUtils.decodeBytes(ci.avatar.data);
            }
            else if( ci.configured )
            {
                Contact cs = new Contact();
                cs.sessionId = new XCXID( ci.userId );
                bm = BitmapUtils.createAvatar(cs, 320, 320);
            }
            else
            {
                Contact cs = new Contact();
                cs.sessionId = new XCXID().setFromString(ci.alias);
                bm = BitmapUtils.markUnconfigured(BitmapUtils.createAvatar(cs, 320, 320));
            }

            bm = BitmapUtils.roundBitmap(bm);
            avatar.setImageBitmap(bm);
        }
        else
        {
            // With no stored connection the placeholder name is shown and the avatar keeps
            // whatever the layout gives it.
            userNameText.setText("user");
        }

        mainLogo = (ImageView) findViewById(R.id.video_tv_main_logo);
        connectionProgress = (ProgressBar) findViewById(R.id.video_tv_connection_progress);
        connectionStatus = (TextView) findViewById(R.id.video_tv_connection_status);
        background = (ImageView) findViewById(R.id.video_tv_background);

        topBar = (ConstraintLayout) findViewById( R.id.video_tv_top_bar );
        bottomBar = (ConstraintLayout) findViewById( R.id.video_tv_down_bar );
        controlBar = (LinearLayout) findViewById( R.id.video_tv_control_bar );

        resolutionText = (TextView) findViewById(R.id.video_tv_resolution);
        encryptionText = (TextView) findViewById(R.id.video_tv_encryption);
        audioBitrateText = (TextView) findViewById(R.id.video_tv_audio_bitrate);
        videoBitrateText = (TextView) findViewById(R.id.video_tv_video_bitrate);
        connectedTimeText = (TextView) findViewById(R.id.video_tv_connected);

        controlButton = (XIImageButtonTV) findViewById(R.id.video_tv_control);
        sizeButton = (XIImageButtonTV) findViewById(R.id.video_tv_size);
        aspectMessage = (TextView) findViewById(R.id.video_tv_aspect_message);
        pipButton = (XIImageButtonTV) findViewById(R.id.video_tv_pip);
        pipLogo = (ImageView) findViewById(R.id.video_tv_pip_logo);
        pipProgress = (ProgressBar) findViewById(R.id.video_tv_pip_progress);

        closeButton = (XIImageButtonTV) findViewById(R.id.video_tv_close);
        // Finishing here runs onPause and onStop, which unbind, disconnect and detach the surface.
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Logger.debug(LOG_TAG, "close");
                finish();
            }
        });

        closeButton.setFocusable( true );
        closeButton.setFocusableInTouchMode( true );

        // Opens an offer dialog. "Yes" starts PayTVActivity and closes this screen; "Not Now" and
        // any dismissal only cancel the dialog.
        XIImageButtonTV nextButton = (XIImageButtonTV) findViewById(R.id.video_tv_next);
        nextButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Logger.debug(LOG_TAG, "next");

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(VideoTVActivity.this);
                dialogBuilder.setTitle("Big Latency?");

                TextView textView = new TextView(VideoTVActivity.this);
                textView.setText("Would You Like to Decrease Latency and Get Ultra HD Quality?");
                textView.setTypeface(null,Typeface.BOLD);
                textView.setTextColor(getResources().getColor(android.R.color.white));

                textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

                LinearLayout lay = new LinearLayout(VideoTVActivity.this);
                lay.setOrientation(LinearLayout.VERTICAL);
                lay.setGravity(Gravity.CENTER_HORIZONTAL);
                lay.setPadding(0,40,0,40);
                lay.addView(textView);

                dialogBuilder.setView(lay);
                dialogBuilder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which )
                    {
                        Logger.debug( LOG_TAG, "next pressed" );
                        startActivity( new Intent( VideoTVActivity.this, PayTVActivity.class ));
                        finish();
                    }
                });

                dialogBuilder.setNegativeButton("Not Now", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });

                dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        dialog.cancel();
                    }
                });

                AlertDialog dialog = dialogBuilder.show();

                Button pButton = dialog.getButton( DialogInterface.BUTTON_POSITIVE );
                // Focus is moved to "Yes" so a D-pad remote starts on that choice.
                pButton.requestFocus();

            }
        });

        // The offer button is removed once AppUtils.isProductConfigured reports the product as set
        // up.
        if( AppUtils.isProductConfigured( this, new SkuProvider(), 0) )
        {
            nextButton.setVisibility( View.GONE );
        }

        // The control button only logs; it is also hidden and disabled further down.
        controlButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Logger.debug(LOG_TAG, "control");
            }
        });

        sizeButton.setFocusable( true );
        sizeButton.setFocusableInTouchMode( true );

        sizeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Logger.debug(LOG_TAG, "aspect");

                // select next aspect ratio

                int mode = aspectMode + 1;

                // The size button cycles through the five modes and wraps. From 4 the next mode is
                // 0; from the initial 5 the sum is 6, which also wraps to 0, so the first press
                // applies fit. The button stays disabled until a video size arrives.
                if( mode >= 5 )
                {
                    mode = 0;
                }

                Logger.debug( LOG_TAG, "user change aspect" );
                setAspectRatio( mode, true );
            }
        });

        //  disable PIP related buttons for devices which do not support it.

        pipButton.setVisibility(View.GONE);
        // The PIP button is shown only on API 24 and later when the device reports the
        // picture-in-picture feature.
        pipLogo.setVisibility(View.GONE);
        pipProgress.setVisibility(View.GONE);

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            if( getPackageManager().hasSystemFeature( PackageManager.FEATURE_PICTURE_IN_PICTURE ))
            {
                pipButton.setVisibility(View.VISIBLE);

                pipButton.setFocusable( true );
                pipButton.setFocusableInTouchMode( true );

                pipButton.setOnClickListener( new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // On API 26 and later, the window ratio comes from the video size after
                        // rotate2landscape; the platform throws IllegalArgumentException for
                        // ratios outside its allowed range. Earlier versions enter PIP without
                        // parameters.
                        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
                        {
                            XCSize size = new XCSize( videoSize );

                            size.rotate2landscape();

                            Rational aspectRatio = new Rational(size.width, size.height);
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
        }

        // The transparent surface shows the decoded video; surfaceCover is the view that
        // setAspectRatio resizes.
        SurfaceView surfaceView = (SurfaceView) findViewById(R.id.video_tv_surface);
        surfaceView.setBackgroundColor( Color.TRANSPARENT );
        surfaceCover = (ConstraintLayout) findViewById(R.id.video_tv_surface_cover);
        surfaceHolder = surfaceView.getHolder();

        Logger.debug( LOG_TAG, "updateUI" );

        // Shows the loading overlay with the "connecting" text. The bars stay hidden until a D-pad
        // press, and the size and PIP buttons stay disabled until the first statistics
        // notification enables them.
        setControlsHidden( false );

        topBar.setVisibility( View.GONE );
        bottomBar.setVisibility( View.GONE );
        controlBar.setVisibility( View.GONE );
        controlButton.setVisibility( View.GONE );

        controlButton.setEnabled( false );
        sizeButton.setEnabled( false );
        pipButton.setEnabled( false );

        // The background is a top-to-bottom gradient of two palette colours, with square corners.
        int alphaColorList[] = new int[2];
        alphaColorList[0] = ColorPalette.getSecondColor(29);
        alphaColorList[1] = ColorPalette.getFirstColor(29);
        GradientDrawable cardGradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, alphaColorList);
        cardGradient.setCornerRadius(0f);
        background.setImageDrawable(cardGradient);
    }

    /**
     * Entering PIP hides the bars and, if the loading overlay is up, replaces it with the small
     * PIP logo and spinner, then saves the mode and forces fit. Leaving PIP shows the bars again,
     * restores the big overlay, and reapplies the saved mode. Example: with crop (1) applied, PIP
     * saves 1 and applies 0, and leaving PIP applies 1 again.
     */
    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode)
    {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);

        Logger.debug( LOG_TAG, "onPictureInPictureModeChanged" );

        if( isInPictureInPictureMode )
        {
            // entered pip mode

            bottomBar.setVisibility( View.GONE );
            topBar.setVisibility( View.GONE );
            controlBar.setVisibility( View.GONE );

            if( !uiHidden )
            {
                mainLogo.setVisibility( View.GONE );
                connectionProgress.setVisibility( View.GONE );
                connectionStatus.setVisibility( View.GONE );

                pipLogo.setVisibility( View.VISIBLE );
                pipProgress.setVisibility( View.VISIBLE );
            }

            // fit the video while in PIP mode

            Logger.debug(LOG_TAG, MessageFormat.builder("enter PIP save aspect ").append(aspectMode).toString());

            // If no mode has been applied yet, this saves 5. On leaving PIP, setAspectRatio
            // rejects 5 as invalid and the fit layout stays.
            savedAspectMode = aspectMode;
            // If fit is already applied, this call returns false; the saved 0 then makes the
            // restore call a no-op too.
            setAspectRatio( 0, false );
        }
        else
        {
            // exited pip mode

            bottomBar.setVisibility( View.VISIBLE );
            topBar.setVisibility( View.VISIBLE );
            controlBar.setVisibility( View.VISIBLE );

            if( !uiHidden )
            {
                mainLogo.setVisibility( View.VISIBLE );
                connectionProgress.setVisibility( View.VISIBLE );
                connectionStatus.setVisibility( View.VISIBLE );

                pipLogo.setVisibility( View.GONE );
                pipProgress.setVisibility( View.GONE );
            }

            // restore aspect ratio

            Logger.debug(LOG_TAG, MessageFormat.builder("leave PIP restore aspect mode ").append(savedAspectMode).toString());
            setAspectRatio( savedAspectMode, false );
        }
    }

    /**
     * Shows or hides the loading overlay (logo, spinner, status text and background gradient) and
     * records the state in uiHidden. Showing it also resets the status text to "connecting".
     * Notifications 48 and 50 hide it once the stream starts, and the closing paths show it again
     * before finishing.
     */
    private void setControlsHidden(boolean hidden)
    {
        Logger.debug( LOG_TAG, "prepareUI" );

        int visibility = hidden ? View.GONE : View.VISIBLE;

        mainLogo.setVisibility( visibility );
        connectionProgress.setVisibility( visibility );
        connectionStatus.setVisibility( visibility );
        background.setVisibility( visibility );

        uiHidden = hidden;

        if( !hidden )
        {
            connectionStatus.setText( R.string.connecting );
        }
    }

    /**
     * Back-like keys close the menu bars if they are open, and otherwise finish the activity. A
     * D-pad key opens the bars if they are closed and focuses the close button. When the bars are
     * already open, D-pad keys fall through to normal handling so focus can move between the
     * buttons.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        MessageFormat.logValue("onKeyDown keyCode ", keyCode, LOG_TAG );

        switch( keyCode )
        {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_POWER:
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_APP_SWITCH:
            case KeyEvent.KEYCODE_SLEEP:

                if( topBar.getVisibility() == View.VISIBLE )
                {
                    Logger.debug( LOG_TAG, "onKeyDown back" );

                    topBar.setVisibility( View.GONE );
                    bottomBar.setVisibility( View.GONE );
                    controlBar.setVisibility( View.GONE );
                }
                else
                {
                    Logger.debug(LOG_TAG, "onKeyDown finish");

                    // no menu, finish
                    finish();
                }
                // Returning true consumes the key, so the system's own back handling does not run
                // a second time.
                return true;

            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:

                if( topBar.getVisibility() == View.GONE )
                {
                    Logger.debug( LOG_TAG, "onKeyDown show menu" );

                    // menu is not visible, make it visible

                    topBar.setVisibility( View.VISIBLE );
                    bottomBar.setVisibility( View.VISIBLE );
                    controlBar.setVisibility( View.VISIBLE );

                    closeButton.requestFocus();
                    // After break the key still reaches super.onKeyDown, which receives the same
                    // key after the menu opens.
                    break;
                }

                // menu already visible, fall through

            default:

                Logger.debug(LOG_TAG, "onKeyDown not processed");
                break;
        }

        return super.onKeyDown( keyCode, event);
    }

    /**
     * In PIP on API 24 and later, only super runs, so the stream keeps playing in the small
     * window. Otherwise it tears down the stream and finishes, so leaving the screen always ends
     * the session. The disconnect address comes from a fresh ConnectionStore lookup, not from
     * connectionInfo.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N )
        {
            if( isInPictureInPictureMode() )
            {
                return;
            }
        }

        Logger.debug( LOG_TAG, "onPause" );

        surfaceHolder.removeCallback(this);

        // LocalBroadcastManager ignores unregistering a receiver it does not hold, so the repeat
        // in onStop does no harm.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);

        ChannelManager.getInstance().unbind( channelId,false );
        XCCenterAction.getInstance().mediaConfigure(null, null);

        Connection ci = ConnectionStore.getConnectionByUniqueId(this, generatedId);

        if( ci != null )
        {
            XCCenterAction.getInstance().disconnect( ci.address );
        }

        finish();
    }


    /**
     * Attaches the surface callback and the notification receiver each time the activity becomes
     * visible, then asks the engine for the node state. The notified flag is reset before that
     * request is made.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        Logger.debug( LOG_TAG, "onResume" );

        surfaceHolder.addCallback(this);

        // The receiver is registered before state is requested, so the reply to the request below
        // is not missed. Back from PIP it is still registered, as onPause returned early, so it is
        // taken off first to be registered once.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);
        LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver, new IntentFilter( "net.local.notify.center"));

        XCCenterNotify.getInstance().resetNodeStateNotified();
        XCCenterAction.getInstance().nodeRequestState();
    }


    /**
     * Repeats the teardown done in onPause and also releases the media session.
     */
    @Override
    public void onStop()
    {
        // Because onPause returns early in PIP, this is where the stream is unbound and the
        // connection closed once a PIP window stops.
        super.onStop();

        Logger.debug( LOG_TAG, "onStop" );

        surfaceHolder.removeCallback(this);

        if( mediaSession != null )
        {
            mediaSession.release();
        }

        mediaSession = null;

        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);

        ChannelManager.getInstance().unbind( channelId, false );
        XCCenterAction.getInstance().mediaConfigure(null, null);

        if( connectionInfo != null )
        {
            XCCenterAction.getInstance().disconnect( connectionInfo.address );
        }

        Logger.debug(LOG_TAG, "onStop finish");
        finish();
    }


    //
    //  SurfaceHolder.Callback
    //

    @Override
    public void surfaceCreated(SurfaceHolder holder)
    {
        // Only logs; the engine gets the surface in surfaceChanged, once a size is known.
        Logger.debug( LOG_TAG, "surface created" );

    }

    /**
     * Called on every surface resize, but it acts only the first time. The surface is handed to
     * the engine before connect is issued, and the connection found here is kept for address
     * matching and for onStop.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        Logger.debug( LOG_TAG, "surface changed to format " + format + " width " + width + " height " + height );

        if( surfaceConfigured == true )
        {
            return;
        }

        XCCenterAction.getInstance().mediaConfigure(null, surfaceHolder.getSurface());

        connectionInfo = ConnectionStore.getConnectionByUniqueId( this, generatedId );

        if( connectionInfo != null )
        {
            Logger.debug( LOG_TAG, "connect" );
            XCCenterAction.getInstance().connect(connectionInfo.address);
        }

        surfaceConfigured = true;
    }

    /**
     * Only logs; the surface is detached from the engine in onPause or onStop.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        Logger.debug( LOG_TAG, "surface destroyed" );
    }


    /**
     * Handles local broadcasts from the "net.local.notify.center" filter, choosing a case by the
     * integer under NOTIFY. LocalBroadcastManager delivers on the main thread, so the
     * runOnUiThread calls run at once. A missing NOTIFY key reads as 0 and matches no case.
     */
    private BroadcastReceiver notifyReceiver = new BroadcastReceiver()
    {
        public void onReceive(Context context, Intent intent)
        {
            Bundle bundle = intent.getExtras();

            if( bundle == null )
            {
                Logger.error( LOG_TAG, "no extras" );
                return;
            }

            int notifyCode = bundle.getInt( "NOTIFY" );

            switch( notifyCode )
            {
                // Acts only when FLOW is 1: hides the loading overlay and applies fit without a
                // label. If no video size is known yet, the fit call does nothing and aspectMode
                // stays at 5.
                case 48:
                {
                    if( bundle.getInt( "FLOW" ) != 1 )
                    {
                        return;
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            setControlsHidden( true );
                            setAspectRatio( 0, false );
                        }
                    });
                }
                break;

                // When FLOW is 1, shows the overlay again and closes the screen.
                case 49:
                {
                    if( bundle.getInt( "FLOW" ) != 1 )
                    {
                        return;
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            setControlsHidden( false );

                            finish();
                        }
                    });
                }
                break;

                // Hides the loading overlay whatever the FLOW value.
                case 50:
                {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            setControlsHidden( true );
                        }
                    });
                }
                break;

                // Stores the stream tag as the program title. When the current session is known
                // and the title is non-empty, it shows "name / title", and it always sets the
                // status text to buffering.
                case 57:
                {
                    StreamConfig cc = (StreamConfig)bundle.get( "MEDIA_ACTION" );

                    if( cc == null )
                    {
                        return;
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Contact cs = XCCenterNotify.getInstance().getSession( sessionId );
                            programTitle = cc.tag;

                            if( cs != null )
                            {
                                if( programTitle.compareTo("") != 0 )
                                {
                                    String s = NameFormatter.formatDisplayName(cs) + " / " + programTitle;
                                    userNameText.setText(s);
                                }
                            }

                            connectionStatus.setText( R.string.buffering );
                        }
                    });
                }
                break;

                // Both codes close the screen, but only when the session user matches sessionId
                // and the stream's local ID matches channelId.
                case 58:
                case 59:
                {
                    Contact cs = (Contact) bundle.get("SESSION");

                    if( cs == null )
                    {
                        // no session information

                        return;
                    }

                    StreamConfig cc = (StreamConfig) bundle.get("MEDIA_ACTION");

                    if( cc == null )
                    {
                        return;
                    }

                    if( ( cs.userId.compareTo( sessionId ) != 0 ) || ( cc.localId.compareTo( channelId ) != 0  ))
                    {
                        // not my channel
                        return;
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Logger.debug(LOG_TAG, "busy");

                            setControlsHidden( false );

                            finish();
                        }
                    });
                }
                break;

                // Only STATE 1 or 2 posts a notification and closes the screen; other states,
                // including a missing key read as 0, are ignored.
                case 32:
                {
                    int stopCode = bundle.getInt( "STATE" );

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            if( ( stopCode == 1 ) || ( stopCode == 2 ))
                            {
                                SparseArray<Object> mapToast = new SparseArray<Object>();

                                mapToast.put( 32, 5 );
                                BitmapUtils.sendNotification(VideoTVActivity.this, mapToast);

                                setControlsHidden( false );

                                finish();
                            }
                        }
                    });
                }
                break;

                // Adopts the peer's user ID as sessionId, so later session filters accept only
                // this peer. It then generates a source ID, configures and binds the channel
                // directly in onReceive, and refreshes the name, avatar and stored profile on the
                // UI thread.
                case 21:
                {
                    Contact contact = (Contact) bundle.get("SESSION");

                    if( contact == null )
                    {
                        return;
                    }

                    // Relies on connectionInfo, which is set in surfaceChanged, to select only
                    // notifications for this activity's own address; before that none is its own.
                    if( connectionInfo == null || !contact.address.equals( connectionInfo.address ))
                    {
                        // not for this session
                        return;
                    }

                    sessionId = new XCXID( contact.userId );

                    // configure channel

                    XCXID sourceId = XCCenterAction.getInstance().sequencerGenerateID( sessionId, 5 );

                    ChannelManager.getInstance().configure( channelId, sessionId, sourceId, new XCDirection( 1 ));
                    ChannelManager.getInstance().bind( channelId,false );

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            setUserName( contact.userId );
                            setUserAvatar( contact.userId );
                            setUserProfile( contact.userId );
                        }
                    });
                }
                break;

                // Closes the screen when the matching session is removed.
                case 17:
                {
                    Contact contact = (Contact) bundle.get("SESSION");

                    if( contact == null )
                    {
                        return;
                    }

                    if( contact.userId.compareTo( sessionId ) != 0 )
                    {
                        // not for this session
                        return;
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Logger.debug(LOG_TAG, "delete session");

                            setControlsHidden( false );

                            finish();
                        }
                    });
                }
                break;

                // A changed user-ID field refreshes the name, avatar and stored profile, while a
                // changed avatar field refreshes only the avatar and profile. Any other field is
                // ignored.
                case 18:
                {
                    Contact contact = (Contact) bundle.get("SESSION");

                    if( contact == null )
                    {
                        return;
                    }

                    if( !contact.userId.equals( sessionId ))
                    {
                        return;
                    }

                    XCXID fieldId = (XCXID) bundle.get("FIELDID");

                    if( fieldId == null )
                    {
                        return;
                    }

                    if( fieldId.equals( new XCXID().setFromString( "node.userid.field" )))
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                setUserName( contact.userId );
                                setUserAvatar( contact.userId );
                                setUserProfile( contact.userId );
                            }
                        });
                    }
                    else if( fieldId.equals( new XCXID().setFromString( "node.avatar.field" )))
                    {
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                setUserAvatar( contact.userId );
                                setUserProfile( contact.userId );
                            }
                        });
                    }
                }
                break;

                // Statistics for this session and channel. The first one fixes videoSize, enables
                // the size and PIP buttons and publishes a media-session title; later ones never
                // change the size. The text fields are filled only while the bottom bar is
                // visible.
                case 52:
                {
                    SessionInfo cs = (SessionInfo) bundle.get( "CHANNEL_INFO" );

                    if( cs == null )
                    {
                        return;
                    }

                    Contact contact = (Contact) bundle.get("SESSION");

                    if( contact == null )
                    {
                        return;
                    }

                    if( ( contact.userId.compareTo( sessionId ) != 0 ) || (cs.sourceId.compareTo( channelId) != 0 ) )
                    {
                        // not my session

                        return;
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            // videoSize is set only once, so later resolution changes do not
                            // affect the aspect-mode arithmetic.
                            if( videoSize == null )
                            {
                                videoSize = new XCSize( cs.videoOut.outputResolution.size.width, cs.videoOut.outputResolution.size.height );

                                sizeButton.setEnabled( true );
                                pipButton.setEnabled( true );

                                String text = MessageFormat.builder("Connection with ").append(NameFormatter.formatDisplayName(contact)).toString();

                                mediaSession = new MediaSession(VideoTVActivity.this, LOG_TAG);
                                mediaSession.setActive(true);

                                MediaMetadata metadata = new MediaMetadata.Builder()
                                        .putString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE, text)
                                        .build();

                                mediaSession.setMetadata(metadata);
                            }

                            if( bottomBar.getVisibility() != View.VISIBLE )
                            {
                                return;
                            }

                            String text = getResources().getString(R.string.encryption);

                            // Formatting in GMT avoids a local-time offset. A value of 3,723,000
                            // milliseconds prints as 01:02:03, and a full day wraps back to 00.
                            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                            // Bit 2 is checked first, so frameRate 3 shows AES-256, 1 shows
                            // AES-128, and 0 keeps the resource text.
                            if( ( cs.videoOut.frameRate & 2 ) != 0 )
                            {
                                text = "Encryption: AES-256";
                            }
                            else if( (cs.videoOut.frameRate & 1) != 0 )
                            {
                                text = "Encryption: AES-128";
                            }

                            XCVideoResolution r = new XCVideoResolution( cs.videoOut.outputResolution );

                            r.rotate2landscape();
                            resolutionText.setText( MessageFormat.builder("Resolution: ").append(r.toString()).toString() );
                            encryptionText.setText(text);
                            audioBitrateText.setText( MessageFormat.builder("Audio bitrate: ").append(AppUtils.formatBitrate(cs.audioOut.count)).toString());
                            videoBitrateText.setText( MessageFormat.builder("Video bitrate: ").append(AppUtils.formatBitrate(cs.videoOut.count)).toString());
                            connectedTimeText.setText( MessageFormat.builder("Connected time: ").append(formatter.format(cs.timestamp)).toString());
                        }
                    });

                }
                break;

                // Shows a notification carrying the address, brings back the overlay and closes
                // the screen; no address matching is done here.
                case 33:
                {
                    XCAddress address = (XCAddress)bundle.get("ADDRESS");

                    if( address == null )
                    {
                        // no address passed to message
                        return;
                    }

                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            Logger.debug(LOG_TAG, "not connected");

                            SparseArray<Object> mapToast = new SparseArray<Object>();

                            mapToast.put( 32, 4 );
                            mapToast.put( 7, address );
                            BitmapUtils.sendNotification(VideoTVActivity.this, mapToast);

                            setControlsHidden( false );

                            finish();
                        }
                    });
                }
            }
        }
    };

    /**
     * Copies the session's ID and profile from the engine into the stored connection for
     * generatedId; if the engine has no such session, nothing is stored.
     */
    private void setUserProfile( XCXID userId )
    {
        Contact contact = XCCenterNotify.getInstance().getSession( userId );

        if( contact != null )
        {
            ConnectionStore.updateConnection( this, generatedId, contact.sessionId, contact.profile );
        }
    }


    /**
     * Shows the formatted display name, with " / title" appended when a program title has been
     * received; an unknown session leaves the label as it is.
     */
    private void setUserName( XCXID userId )
    {
        Contact contact = XCCenterNotify.getInstance().getSession( userId );

        if( contact != null )
        {
            String name = NameFormatter.formatDisplayName(contact);

            if( programTitle.compareTo("") != 0 )
            {
                name = NameFormatter.formatDisplayName(contact) + " / " + programTitle;
            }

            userNameText.setText( name );
        }
    }

    /**
     * Uses the session's profile bytes when present and a generated 320x320 avatar otherwise,
     * rounds it, and leaves the image unchanged for an unknown session.
     */
    private void setUserAvatar( XCXID userId )
    {
        Contact contact = XCCenterNotify.getInstance().getSession( userId );

        if( contact != null )
        {
            Bitmap bm;

            if( contact.profile.data.length != 0)
            {
                bm = BitmapUtils.decodeBytes(contact.profile.data);
            }
            else
            {
                bm = BitmapUtils.createAvatar(contact, 320, 320);
            }
            bm = BitmapUtils.roundBitmap(bm);
            avatar.setImageBitmap(bm);
        }
    }


}
