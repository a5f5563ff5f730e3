/*
 * Shows the app's settings as a sectioned list (General, Streamer, Viewer) and lets the user
 * change the avatar, login name, UDP port, audio capture, video resolution and playback method.
 * onCreate builds the fixed option lists and the section rows from settings loaded through
 * SettingsManager, and wires row clicks to launcher methods that start an input or selection
 * activity under a request code. onActivityResult matches that code, checks the returned value,
 * saves it through SettingsManager, pushes some values to XCCenterAction or AppConfig, and
 * rebuilds the affected section with populateSection. Every handler reloads settings instead of
 * keeping a copy, so the saved settings are the shared state. Selection results come back as
 * positions, so the option lists must stay in the same order as the items each launcher builds.
 */
package net.drarera.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.Contact;
import app.billing.ImageBytes;
import app.billing.Logger;
import app.billing.PlaybackMode;
import app.billing.ResolutionPreset;
import app.billing.ScreenCaptureHelper;
import app.ui.ConfirmDialog;
import app.ui.TextTriple;
import app.main.AppSettings;
import app.main.SettingsManager;
import app.main.SkuProvider;
import app.main.ToastFactory;
import app.list.DetailAdapter;
import app.list.MirrorActivity;
import app.list.SectionAdapter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import app.imaging.BitmapUtils;
import app.util.MessageFormat;
import net.drarera.R;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCExchange;
import net.dortevo.xctool.XCSize;
import net.dortevo.xctool.XCXID;

/**
 * Settings information activity.
 */
public class SettingsActivity extends MirrorActivity
{
	/**
	 * Log tag passed to every Logger call in this activity.
	 */
	public final static String TAG  = SettingsActivity.class.getSimpleName();
	
	/**
	 * Avatar bitmap for the contact
	 */
    public ImageView avatarView = null;

	/**
	 * Settings list adapter
	 */
    public SectionAdapter settingsAdapter;
	
	/**
	 * Streamer video resolutions
	 */
    public ArrayList<ResolutionPreset> resolutionOptions;

	/**
	 * Streamer audio capture options
	 */
    public ArrayList<Boolean> audioCaptureOptions;

    /**
     * Viewer playback methods
     */
    public ArrayList<PlaybackMode> playbackMethods;
    
    
    /**
     * Activity creating
     */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The base activity must be created before the layout is set and its views are looked up.
        super.onCreate(savedInstanceState);

        // The layout supplies the avatar image and the list view found below; both lookups depend
        // on it.
        setContentView( R.layout.activity_settings );

        // The list gets its SectionAdapter further down, after the avatar handler is in place.
        ListView settingsList = (ListView) findViewById( R.id.settings_list );

        //
        // general fields
        //
        avatarView = findViewById( R.id.settings_avatar );
        //
        // avatar clicked
        //
        avatarView.setOnClickListener( new View.OnClickListener()
        {
            // A new popup is built on each click with three items whose ids 1, 2 and 3 are the
            // cases the item handler switches on.
            @Override
            public void onClick( View view )
            {
                Logger.debug( TAG, "onClick avatar" );
                //
                // create popup menu
                //
                PopupMenu popupMenu = new PopupMenu( SettingsActivity.this, view );
                //
                // menu operations
                //
                popupMenu.getMenu().add( Menu.NONE, 1, 1, "Select Avatar" );
                // Id 2 replaces any stored photo with an avatar generated from the user id.
                popupMenu.getMenu().add( Menu.NONE, 2, 2, "Default Avatar" );
                // Id 3 only closes the menu.
                popupMenu.getMenu().add( Menu.NONE, 3, 3, "Cancel" );
                //
                // popup menu actions
                //
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    // Returns true for the three known ids and false for any other id, so unknown
                    // items are reported as not handled.
                    @Override
                    public boolean onMenuItemClick( MenuItem item )
                    {
                        switch( item.getItemId() )
                        {
                            case 1: // Select Avatar
                            {
                                //
                                // request storage permission, then open image picker
                                //
                                try
                                {
                                    // Without READ_EXTERNAL_STORAGE the picker is not opened here;
                                    // the permission is requested and the picker opens from
                                    // onRequestPermissionsResult once it is granted.
                                    if( ContextCompat.checkSelfPermission( SettingsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE ) != PackageManager.PERMISSION_GRANTED )
                                    {
                                        // Request code 100 has to match the value checked in
                                        // onRequestPermissionsResult, or a granted permission
                                        // never leads to the picker.
                                        ActivityCompat.requestPermissions( SettingsActivity.this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, 100 );
                                    }
                                    else
                                    {
                                        // Permission already granted, so the picker starts at once
                                        // and its result comes back under request code 4000.
                                        openImagePicker();
                                    }
                                }
                                catch( Exception e )
                                {
                                    // Any failure is only logged; the item is still reported as
                                    // handled and nothing else changes.
                                    Logger.error( TAG, MessageFormat.builder( "failed on request permissions " ).append( e.getLocalizedMessage() ).toString() );

                                }
                                break;
                            }
                            // The generated avatar is drawn while AppConfig holds the empty byte
                            // array, and an empty array is saved as settings.avatar, so onCreate,
                            // which decodes stored bytes only when their length is non-zero,
                            // regenerates the avatar from the user id on the next start.
                            case 2: // Default Avatar
                            {
                                //
                                // set contact avatar generated from user id
                                //
                                byte[] avatarBytes = {};
                                // Settings are loaded here so that the avatar field can be
                                // overwritten and saved at the end of this case.
                                SettingsManager settingsManager = SettingsManager.getInstance();
                                // The loaded object is the one saved below; only its avatar field
                                // is changed.
                                AppSettings settings = settingsManager.load( SettingsActivity.this );
                                //
                                // get contact object
                                //
                                Contact contact = new Contact();
                                //
                                // for bitmap creation
                                //
                                AppConfig.getInstance().avatar = new ImageBytes( avatarBytes );
                                //
                                // by user id
                                //
                                contact.sessionId = new XCXID( AppConfig.getInstance().userId );
                                //
                                // udate avatar
                                //
                                Bitmap bitmap = BitmapUtils.createAvatar( contact, 320, 320 );
                                // After the bitmap is shown, AppConfig's avatar is replaced with a
                                // new ImageBytes and its data is sent to the node under
                                // "node.avatar.field", and then the settings are saved with the
                                // empty array.
                                avatarView.setImageBitmap( bitmap );
                                //
                                // clear image bytes
                                //
                                AppConfig.getInstance().avatar = new ImageBytes();
                                //
                                // pass parameter value to module
                                //
                                XCCenterAction.getInstance().nodeField( new XCXID().setFromString( "node.avatar.field" ), AppConfig.getInstance().avatar.data );
                                //
                                // for settings saving
                                //
                                settings.avatar = avatarBytes;
                                //
                                // save to settings
                                //
                                settingsManager.save( SettingsActivity.this, settings );
                                //
                                // done
                                //
                                break;
                            }
                            // Dismisses the menu explicitly and still returns true, so the click
                            // counts as handled.
                            case 3: // Cancel
                            {
                                popupMenu.dismiss();
                                break;
                            }
                            // Ids outside 1 to 3 return false before the shared return true below.
                            default:
                            {
                                // The only path on which the handler returns false.
                                return false;
                            }
                        }
                        //
                        // handled
                        //
                        return true;
                    }
                });
                //
                // show popup
                //
                popupMenu.show();
            }
        });
        //
        // settings adapter
        //
        settingsList.setAdapter( settingsAdapter = new SectionAdapter( this ) );
        //
        // available resolutions
        //
        this.resolutionOptions = new ArrayList<>();
        // Position in this list is the index the resolution selection activity returns;
        // launchVideoResolutionActivity builds its items from this list in the same order, and
        // case 2003 maps the index back through it.
        this.resolutionOptions.add(new ResolutionPreset("automatic"));
        this.resolutionOptions.add(new ResolutionPreset("maximum"));
        this.resolutionOptions.add(new ResolutionPreset("super"));
        this.resolutionOptions.add(new ResolutionPreset("high"));
        this.resolutionOptions.add(new ResolutionPreset("medium"));
        this.resolutionOptions.add(new ResolutionPreset("classic"));
        this.resolutionOptions.add(new ResolutionPreset("low"));

        //
        // available audio capture options
        //
        this.audioCaptureOptions = new ArrayList<>();
        // Index 0 is true and index 1 is false, matching the "Enabled", "Disabled" order of the
        // items in launchAudioCaptureActivity and its selection index.
        this.audioCaptureOptions.add(true);
        this.audioCaptureOptions.add(false);

        //
        // available playback options
        //
        this.playbackMethods = new ArrayList<>();
        // Index 0 is smooth and index 1 is minlatency, the same order as the two items built in
        // launchPlaybackMethodActivity.
        this.playbackMethods.add(new PlaybackMode("smooth"));
        this.playbackMethods.add(new PlaybackMode("minlatency"));

        //
        // populate values
        //
        SettingsManager settingsManager = SettingsManager.getInstance();
        // One load feeds the avatar and all the section rows built below.
        AppSettings settings = settingsManager.load( this );
        //
        // make bitmap from settings
        //
        Bitmap bitmap = null;
        //
        // from current settings
        //
        if( settings.avatar.length != 0 )
        {
            // A stored photo is decoded from the saved bytes; when none is stored, the else branch
            // draws an avatar from settings.userId at 320 by 320.
            bitmap = BitmapUtils.decodeBytes( settings.avatar );
        }
        else
        {
            //
            // get contact object
            //
            Contact contact = new Contact();
            //
            // by settings
            //
            contact.sessionId = new XCXID( settings.userId );
            //
            // udate avatar
            //
            bitmap = BitmapUtils.createAvatar(contact, 320, 320);
        }
        //
        // update avatar
        //
        if( bitmap != null ) avatarView.setImageBitmap( bitmap );

        //
        // get streamer items
        //
        String playbackMode = settings.playbackMethod.toString();
        // These strings fill the Streamer rows; populateSection derives them the same way when the
        // section is rebuilt.
        String streamResolution = settings.resolution.toString();
        // The port is shown as text and is also what launchUdpInputActivity prefills.
        String streamUdpPort = settings.udpPort.toString();
        // Boolean mapped to the same labels used by the audio capture selection items.
        String audioCaptureValue = (settings.audioCapture == true) ? "Enabled" : "Disabled";
        //
        // prepare general
        //
        ArrayList<TextTriple> generalValues = new ArrayList<>();
        // Single General row: the login-name label with the current user id as its value.
        generalValues.add( new TextTriple( getResources().getString( R.string.login_name_upper ), settings.userId.getString(), "" ) );
        //
        // general adapter
        //
        DetailAdapter detailsGeneral = new DetailAdapter( this, generalValues );
        //
        // prepare streamer
        //
        ArrayList<TextTriple> streamerValues = new ArrayList<>();
        // Row order port, audio capture, resolution gives positions 0, 1 and 2, which the Streamer
        // click listener and populateSection both rely on.
        streamerValues.add( new TextTriple( getResources().getString( R.string.udpport ), streamUdpPort, "" ) );
        streamerValues.add( new TextTriple( "Audio Capture", audioCaptureValue, "" ) );
        streamerValues.add( new TextTriple( "Video Resolution", streamResolution, "" ) );
        //
        // streamer adapter
        //
        DetailAdapter detailsStreamer = new DetailAdapter( this, streamerValues );
        //
        // prepare viewer
        //
        ArrayList<TextTriple> viewerValues = new ArrayList<>();
        // Single Viewer row at position 0, the one the Viewer click listener handles.
        viewerValues.add( new TextTriple( "Playback Method", playbackMode, "" ) );
        //
        // viewer adapter
        //
        DetailAdapter detailsViewer = new DetailAdapter( this, viewerValues );
        //
        // append sections
        //
        settingsAdapter.headers.add( "General" );
        // Each title is added to headers, which sets the display order, and used as the key in
        // sections; populateSection finds a section by this same string, so the two must match
        // exactly.
        settingsAdapter.sections.put( "General", detailsGeneral );
        // Second header, keyed "Streamer" for populateSection.
        settingsAdapter.headers.add( "Streamer" );
        // The Streamer adapter handles its own row clicks through the listener set below.
        settingsAdapter.sections.put( "Streamer", detailsStreamer );
        // Third header, keyed "Viewer".
        settingsAdapter.headers.add( "Viewer" );
        // The Viewer section is the last one added.
        settingsAdapter.sections.put( "Viewer", detailsViewer );
        //
        // update adapter
        //
        settingsAdapter.notifyDataSetChanged();
        //
        // on item click
        //
        detailsGeneral.clickListener = new DetailAdapter.ItemClickListener()
        {
            // Position 0 is the only General row and opens the name editor; other positions are
            // ignored.
            @Override
            public void onItemClick(int position)
            {
                // Positions come from the General adapter's row order.
                switch( position )
                {
                    case 0:
                    {
                        launchNameInputActivity();
                        break;
                    }
                    default:
                }
            }
        };
        //
        // on item click
        //
        detailsStreamer.clickListener = new DetailAdapter.ItemClickListener()
        {
            // Positions follow the Streamer rows: 0 port, 1 audio capture, 2 resolution; any other
            // position does nothing.
            @Override
            public void onItemClick(int position)
            {
                // Reordering the Streamer rows means changing these cases too.
                switch( position )
                {
                    case 0:
                    {
                        launchUdpInputActivity();
                        break;
                    }
                    case 1:
                    {
                        launchAudioCaptureActivity();
                        break;
                    }
                    case 2:
                    {
                        launchVideoResolutionActivity();
                        break;
                    }
                    default:
                }
            }
        };
        //
        // on item click
        //
        detailsViewer.clickListener = new DetailAdapter.ItemClickListener()
        {
            // Position 0 is the playback row; other positions are ignored.
            @Override
            public void onItemClick(int position)
            {
                // The only Viewer row is at position 0.
                switch( position )
                {
                    case 0:
                    {
                        launchPlaybackMethodActivity();
                        break;
                    }
                    default:
                }
            }
        };
    }
//
// import image chooser
// the result code is 4000
//
public final void openImagePicker()
{
    // The chooser is based on a GET_CONTENT request for any image type.
    Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
    // Limits the content request to images.
    galleryIntent.setType("image/*");

    // A second intent picks from the external image collection.
    Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
    // Its data URI points at MediaStore's external images.
    photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");

    // The chooser title is shown above the apps that can handle the request.
    Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Image");
    // EXTRA_INITIAL_INTENTS adds the MediaStore pick option to the chooser next to the content
    // providers.
    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{photoPickerIntent});

    // Request code 4000 is matched in onActivityResult, where the chosen image becomes the avatar.
    startActivityForResult(chooserIntent, 4000);
}
//
// Handle permission result
//
@Override
public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The base class sees the result first.
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Only request code 100 with a granted first result opens the picker; a denial or an empty
    // result array does nothing.
    if (requestCode == 100 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        // Permission granted, continue working with file
        openImagePicker();
    }
}

/**
     * Launch Name input activity with loginname title & description
     * The result code is 2000
     */
    void launchNameInputActivity()
    {
    	// Settings are loaded only to prefill the field with the current user id.
    	SettingsManager settingsManager = SettingsManager.getInstance();
        AppSettings settings = settingsManager.load( this );
        //
        // create activity with name value
        //
        Intent intent = new Intent( this, InputTextActivity.class );
        // REORDER_TO_FRONT brings an existing instance of the input activity forward instead of
        // stacking another one.
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        // The input activity's title.
        intent.putExtra( "INPUT_TEXT_TITLE", "General Settings" );
        //
        // append requirements
        //
        StringBuilder message = MessageFormat.builder( "* Allowed symbols for " );
        // The subtitle names the allowed length, taken from XCExchange's minimum and maximum name
        // lengths, and the allowed characters; case 2000 checks the result with
        // AppUtils.isValidName.
        message.append( getResources().getString( R.string.login_name_lower ) ).append( " (" );
        // Length bounds come from XCExchange constants.
        message.append( "from " ).append( XCExchange.MIN_USERNAME_LEN ).append( " to " ).append( XCExchange.MAX_USERNAME_LEN ).append( " chars): " );
        // The list of allowed characters shown to the user.
        message.append( "'A-Z' 'a-z' '0-9' '_+-(){}[]<>!@#$^&*=.,:;|' and space ' ' also" );
        //
        // set headline
        //
        intent.putExtra( "INPUT_TEXT_SUBTITLE", message.toString() );
        //
        // update values
        //
        intent.putExtra( "INPUT_TEXT_VALUE", settings.userId.getString() );
        // The hint is the upper-case login-name string; the result comes back as INPUT_TEXT_RESULT
        // under request code 2000.
        intent.putExtra( "INPUT_TEXT_VALUE_HINT", getResources().getString( R.string.login_name_upper ) );
        //
        // launch activity
        //
        Logger.debug( TAG, "loginname" );
        //
        // activity result
        //
        startActivityForResult( intent, 2000 );

    }
    /**
     * Launch UDP input activity with udp port title & description
     * The result code is 2001
     */
    void launchUdpInputActivity()
    {
    	// Loads settings to prefill the field with the saved UDP port.
    	SettingsManager settingsManager = SettingsManager.getInstance();
        AppSettings settings = settingsManager.load( this );
        //
        // create activity with port value
        //
        Intent intent = new Intent( this, InputTextActivity.class );
        // Same reorder flag as the other launchers.
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        // Title of the port input screen.
        intent.putExtra( "INPUT_TEXT_TITLE", "Streamer Settings" );
        //
        // set headline
        //
        intent.putExtra( "INPUT_TEXT_SUBTITLE", "* Correct UDP port values from 1024 to 65535" );
        //
        // update values
        //
        intent.putExtra( "INPUT_TEXT_VALUE", settings.udpPort.toString() );
        // The result arrives under request code 2001, where it is checked as a port before it is
        // saved.
        intent.putExtra( "INPUT_TEXT_VALUE_HINT", getResources().getString( R.string.udpport ) );
        //
        // launch activity
        //
        Logger.debug( TAG, "streamer port" );
        //
        // activity result
        //
        startActivityForResult( intent, 2001 );
    }
    /**
     * Lauch resolution selection activity with video outpput values
     * The result code is 2003
     */
    void launchVideoResolutionActivity()
    {
    	// Loads settings to find the stored preset, which decides the preselected row.
    	SettingsManager settingsManager = SettingsManager.getInstance();
        AppSettings settings = settingsManager.load( this );
        //
        // create selection activity
        //
        Intent intent = new Intent( this, IndexSelectionActivity.class );
        // Starts the index selection activity, which returns the chosen position as
        // SELECTION_RESULT.
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        //
        // update values
        //
        intent.putExtra( "SELECTION_TITLE", "Streamer Settings" );
        // Subtitle shown above the resolution rows.
        intent.putExtra( "SELECTION_SUBTITLE", "Downscale Streamer Resolution" );
        //
        // generate items
        //
        ArrayList<TextTriple> menuItems = new ArrayList<>();
        //
        // enumerate resolutions
        //
        int selectionIndex = (this.resolutionOptions.size() != 0) ? this.resolutionOptions.size() - 1 : 0;
        //
        // go through list
        //
        for( int counter = 0; counter < this.resolutionOptions.size(); counter++ )
        {
            //
            // get resolution item
            //
            ResolutionPreset preset = this.resolutionOptions.get( counter );
            //
            // update values
            //
            TextTriple item = new TextTriple();
            // The row title is the preset's text; one row is added per entry of resolutionOptions,
            // in list order.
            item.first = preset.toString();
            //
            // set selection index
            //
            if( settings.resolution.preset.compareTo( preset.preset ) == 0 )
            {
                // The row whose preset string equals the stored one is preselected; if none
                // matches, the default of size minus one stays, which is index 6, the "low" entry
                // of the seven presets.
                selectionIndex = counter;
            }
            //
            // detect configuration
            //
            if( AppUtils.isProductConfigured( this, new SkuProvider(), 0 ) == true )
            {
                // When AppUtils reports the product configured, each preset gets a plain
                // description and no third value.
                if( preset.preset.compareTo( "automatic" ) == 0 )
                {
                    // Description for the "automatic" preset.
                    item.second = "Automatically selection";
                }
                else if( preset.preset.compareTo( "maximum" ) == 0 )
                {
                    // Description for "maximum".
                    item.second = "Original display resolution";
                }
                else
                {
                    // Every other preset is described as downscaled.
                    item.second = "Downscaled resolution";
                }
            }
            else
            {
                // When the product is not configured, only "low" gets a plain note; every other
                // row carries the full-version text.
                if( preset.preset.compareTo( "low" ) == 0 )
                {
                    // "low" has no third value, unlike the other rows in this branch.
                    item.second = "Only one resolution allowed";
                }
                else
                {
                    // Full-version text for the remaining presets.
                    item.second = "This feature is available in full app version";
                    // The third field holds PayActivity's class name and is passed to the
                    // selection activity with the row.
                    item.third = PayActivity.class.getName();
                }
            }
            //
            // add menu item
            //
            menuItems.add( item );
        }
        //
        // update values
        //
        intent.putExtra( "SELECTION_INDEX", selectionIndex );
        // The list is put into the intent as one extra next to the preselected index; the choice
        // returns under request code 2003.
        intent.putExtra( "SELECTION_ITEMS_ARRAY", menuItems );

        //
        // launch activity
        //
        Logger.debug( TAG, "video resolution" );
        //
        // activity result
        //
        startActivityForResult( intent, 2003 );
    }

    /**
     * Lauch audio capture activity with value
     * The result code is 2002
     */
    void launchAudioCaptureActivity()
    {
        // Loads settings to preselect the current audio capture state.
        SettingsManager settingsManager = SettingsManager.getInstance();
        AppSettings settings = settingsManager.load( this );
        //
        // create selection activity
        //
        Intent intent = new Intent( this, IndexSelectionActivity.class );
        // Same reorder flag as the other launchers.
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        //
        // update values
        //
        intent.putExtra( "SELECTION_TITLE", "Streamer Settings" );
        // Subtitle shown above the two audio rows.
        intent.putExtra( "SELECTION_SUBTITLE", "Audio Capture Availability" );
        //
        // generate items
        //
        ArrayList<TextTriple> menuItems = new ArrayList<TextTriple>();
        // Row 0 is Enabled and row 1 is Disabled, the same order as audioCaptureOptions, so the
        // returned index maps straight to true or false.
        menuItems.add( new TextTriple( "Enabled", "Turn on audio capture", "" ) );
        // Second row, index 1, maps to false.
        menuItems.add( new TextTriple( "Disabled", "Turn off audio capture", "" ) );
        //
        // set selection index
        //
        int selectionIndex = settings.audioCapture == true ? 0 : 1;
        //
        // update values
        //
        intent.putExtra( "SELECTION_INDEX", selectionIndex );
        // The choice returns under request code 2002.
        intent.putExtra( "SELECTION_ITEMS_ARRAY", menuItems );
        //
        // launch activity
        //
        Logger.debug( TAG, "audio capture" );
        //
        // activity result
        //
        startActivityForResult( intent, 2002 );
    }

    /**
     * Lauch viewer playback method selection activity
     * The result code is 2004
     */
    void launchPlaybackMethodActivity()
    {
        // Loads settings to preselect the stored playback method.
        SettingsManager settingsManager = SettingsManager.getInstance();
        AppSettings settings = settingsManager.load( this );
        //
        // create selection activity
        //
        Intent intent = new Intent( this, IndexSelectionActivity.class );
        // Same reorder flag as the other launchers.
        intent.addFlags( Intent.FLAG_ACTIVITY_REORDER_TO_FRONT );
        //
        // update values
        //
        intent.putExtra( "SELECTION_TITLE", "Viewer Settings" );
        // Subtitle shown above the playback rows.
        intent.putExtra( "SELECTION_SUBTITLE", "Video Playback Method" );
        //
        // generate items
        //
        ArrayList<TextTriple> menuItems = new ArrayList<>();
        //
        // smooth mode is default mode
        //
        menuItems.add( new TextTriple( PlaybackMode.getModeTitle( "smooth" ), PlaybackMode.getModeDescription( "smooth" ), "" ) );



        // min latency for paid version only
        //
        if( AppUtils.isProductConfigured( this, new SkuProvider(), 0 ) == true )
        {
            // When configured, minlatency gets its normal description; otherwise it carries the
            // full-version text and PayActivity's class name. The preselected index is 1 only when
            // the stored mode equals "minlatency" exactly and 0 for anything else.
            menuItems.add( new TextTriple( PlaybackMode.getModeTitle( "minlatency" ), PlaybackMode.getModeDescription( "minlatency" ), "" ) );
        }
        else
        {
            // Unconfigured row: same title, full-version text and PayActivity's class name.
            menuItems.add( new TextTriple( PlaybackMode.getModeTitle( "minlatency" ), "This feature is available in full app version", PayActivity.class.getName() ) );
        }



        //
        // set selection index
        //
        int selectionIndex = settings.playbackMethod.mode.compareTo( "minlatency" ) == 0 ? 1 : 0;
        //
        // update values
        //
        intent.putExtra( "SELECTION_INDEX", selectionIndex );
        // The choice returns under request code 2004.
        intent.putExtra( "SELECTION_ITEMS_ARRAY", menuItems );
        //
        // launch activity
        //
        Logger.debug( TAG, "playback method" );
        //
        // activity result
        //
        startActivityForResult( intent, 2004 );

    }
    //
    // handle results of launched activities
    //
    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent resultData )
    {
        //
        // call parent
        //
        super.onActivityResult( requestCode, resultCode, resultData );
        //
        // safe checking
        //
        if( resultCode != Activity.RESULT_OK )
        {
            // Any result other than RESULT_OK returns before the switch, so nothing is saved and
            // the adapter is not redrawn.
            return;
        }
        //
        // choose activity request code
        //
        switch( requestCode )
        {
            // Image picked through openImagePicker: it is decoded into a bitmap, scaled to 320 by
            // 320, compressed to JPEG and stored as the avatar.
            case 4000:
            {
                //
                // get Uri from data
                //
                Uri uri = resultData.getData();
                //
                // failed to get valid url
                //
                if( uri == null )
                {
                    // No URI in the result means no image was returned.
                    break;
                }

                // Stays null unless one of the decoding paths below succeeds, and the null check
                // after them ends the case.
                Bitmap bitmap = null;
                // The scheme decides the decoding path: content, file, or none for any other
                // scheme.
                String scheme = uri.getScheme();
                // A URI without a scheme matches neither path and ends the case.
                if (scheme == null) {
                    // Leaves the case without a log message.
                    break;
                }
                // Content URIs are queried for the DATA column; whether a path comes back only
                // chooses between the two decoding branches below.
                if (scheme.compareTo(ContentResolver.SCHEME_CONTENT) == 0) {
                    // Projection of a single column, so projection[0] names it when its index is
                    // looked up.
                    String[] projection = {MediaStore.Images.Media.DATA};
                    // The same resolver serves the query and the decoding below.
                    ContentResolver cr = this.getContentResolver();
                    // A null cursor skips both decoding branches, bitmap stays null and the case
                    // ends with "no bitmap".
                    Cursor metaCursor = cr.query(uri, projection, null, null, null);
                    // Only a non-null cursor reaches the decoding branches.
                    if (metaCursor != null) {
                        // False when the query matched no rows.
                        boolean hasRow = metaCursor.moveToFirst();
                        //
                        // the data column may be absent or the cursor empty
                        //
                        int columnIndex = metaCursor.getColumnIndex(projection[0]);
                        // With no row, or with the column missing so getColumnIndex returns -1,
                        // path is null and the stream branch is used instead.
                        String path = (hasRow && columnIndex >= 0) ? metaCursor.getString(columnIndex) : null;

                        // The cursor is closed before decoding, since only the path was needed
                        // from it.
                        metaCursor.close();
                        //
                        // bitmap by path
                        //
                        if (path != null) {
                            // Both calls below read the image through the URI, not through the
                            // path.
                            try {
                                //
                                // use historical method up to android 8.1
                                //
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
                                    // ImageDecoder is used on API levels above 27 (Android 8.1).
                                    ImageDecoder.Source source = ImageDecoder.createSource(this.getContentResolver(), uri);
                                    // Decodes the whole image; scaling happens later.
                                    bitmap = ImageDecoder.decodeBitmap(source);
                                } else {
                                    // Older releases use MediaStore.Images.Media.getBitmap with
                                    // the same URI.
                                    bitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);
                                }
                            } catch (Exception e) {
                                // A decoding failure is logged and bitmap stays null, so the case
                                // ends below.
                                Logger.error(TAG, MessageFormat.builder("failed on decodeFile ").append(e.getLocalizedMessage()).toString());
                            }
                        } else {
                            //
                            // simple decoding from content stream
                            //
                            try (InputStream stream = this.getContentResolver().openInputStream(uri)) {
                                //
                                // decode bitmap from stream
                                //
                                bitmap = BitmapFactory.decodeStream(stream);
                            } catch (Exception e) {
                                // Failure to open or decode the stream is logged and leaves bitmap
                                // null; try-with-resources closes the stream.
                                Logger.error(TAG, MessageFormat.builder("failed on decodeStream ").append(e.getLocalizedMessage()).toString());
                            }
                        }
                    }
                }
                else if( scheme.compareTo( ContentResolver.SCHEME_FILE ) == 0 )
                {
                    // File URIs are decoded straight from their path.
                    String imagePath = uri.getPath();
                    // decodeFile returns null when the file cannot be decoded, which ends the case
                    // below.
                    bitmap = BitmapFactory.decodeFile( imagePath );
                }

                // Every failed path ends up here with nothing changed.
                if( bitmap == null )
                {
                    // Logged before leaving the case.
                    Logger.error( TAG, "no bitmap" );
                    // Leaves settings and the view unchanged.
                    break;
                }
                //
                // resize to picture size & convert bytes
                //
                Bitmap scaledBitmap = BitmapUtils.scaleBitmap( bitmap, new XCSize( 320, 320 ) );
                //
                // compress & send to node
                //
                if( scaledBitmap != null )
                {
                    // The scaled bitmap is compressed as JPEG at quality 70 into memory, and those
                    // bytes are what the node and the settings receive.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // Quality 70 on a scale of 0 to 100.
                    scaledBitmap.compress( Bitmap.CompressFormat.JPEG, 70, stream );
                    //
                    // convert to bytes
                    //
                    byte[] avatarBytes = stream.toByteArray();
                    // The view shows the scaled bitmap, the same bytes go to "node.avatar.field"
                    // and into settings.avatar, and then settings are saved.
                    SettingsManager settingsManager = SettingsManager.getInstance();
                    // Loaded after compression so that only the avatar field of the current
                    // settings is replaced.
                    AppSettings settings = settingsManager.load( this );
                    //
                    // set bitmap as avatar
                    //
                    avatarView.setImageBitmap(scaledBitmap);
                    //
                    // send parameter to the module
                    //
                    XCCenterAction.getInstance().nodeField( new XCXID().setFromString( "node.avatar.field" ), avatarBytes );
                    //
                    // for settings save as byte array
                    //
                    settings.avatar = avatarBytes;
                    //
                    // write value
                    //
                    settingsManager.save( this, settings );
                }


                // The shared notifyDataSetChanged after the switch still runs.
                break;
            }
            // Name entered in the input activity: checked with AppUtils.isValidName, then stored
            // in settings and AppConfig and sent to the node.
            case 2000:
            {
                // Loaded up front; saved only if the name passes the check.
                SettingsManager settingsManager = SettingsManager.getInstance();
                // Its userId is updated in place below.
                AppSettings settings = settingsManager.load( this );
                //
                // get
                //
                Bundle bundle = resultData.getExtras();
                //
                // safe checking
                //
                if( bundle == null )
                {
                    // No extras means no result value.
                    break;
                }
                //
                // get input text value
                //
                String value = bundle.getString( "INPUT_TEXT_RESULT" );
                //
                // safe checking
                //
                if( value == null )
                {
                    // A missing INPUT_TEXT_RESULT leaves the name unchanged.
                    break;
                }
                //
                // changed value handler
                //
                if( AppUtils.isValidName( value ) == false )
                {
                    // An invalid name shows a toast built from these values and leaves the case
                    // without saving.
                    SparseArray<Object> toastValues = new SparseArray<>();
                    // Logged before the toast.
                    Logger.error( TAG, "invalid user name" );
                    // Keys and values are read by ToastFactory.
                    toastValues.put( 32, 19 );
                    // The lower-case login-name string goes into the toast values.
                    toastValues.put( 8, getResources().getString( R.string.login_name_lower ) );
                    //
                    // show allowed symbols information
                    //
                    ToastFactory.createToast( this, toastValues );
                    //
                    // exit
                    //
                    break;
                }
                //
                // update value
                //
                settings.userId.setFromString( value );
                //
                // update user value
                //
                AppConfig.getInstance().userId = new XCXID( settings.userId );
                //
                // update avatar
                //
                if( AppConfig.getInstance().avatar.data.length == 0 )
                {
                    //
                    // get contact object
                    //
                    Contact contact = new Contact();
                    //
                    // by settings
                    //
                    contact.sessionId = new XCXID( AppConfig.getInstance().userId );
                    //
                    // udate avatar
                    //
                    Bitmap bitmap = BitmapUtils.createAvatar(contact, 320, 320);
                    // The avatar is redrawn from the new id only when AppConfig's avatar data is
                    // empty, so a picked photo is kept. Afterwards the id goes to
                    // "node.userid.field", settings are saved and the General row is rebuilt.
                    avatarView.setImageBitmap( bitmap );
                }
                //
                // update settings
                //
                XCCenterAction.getInstance().nodeField( new XCXID().setFromString( "node.userid.field" ), new XCXID( settings.userId ).getBytes() );
                //
                // write
                //
                settingsManager.save( this, settings );
                //
                // then update field
                //
                populateSection( "General" );
                //
                // done
                //
                break;
            }
            // Port text entered in the input activity: checked as a port and, if accepted, saved,
            // after which capture is torn down and the service restarted.
            case 2001:
            {
                // Loaded up front; saved only for an accepted port.
                SettingsManager settingsManager = SettingsManager.getInstance();
                // Its udpPort is overwritten below.
                AppSettings settings = settingsManager.load( this );
                //
                // get
                //
                Bundle bundle = resultData.getExtras();
                //
                // safe checking
                //
                if( bundle == null )
                {
                    // No extras means no port value.
                    break;
                }
                //
                // get input text value
                //
                String value = bundle.getString( "INPUT_TEXT_RESULT" );
                //
                // safe checking
                //
                if( value != null )
                {
                    XCAddress udpPortAddress = (new XCAddress( MessageFormat.concat( "0.0.0.0:", value ) ) );
                    //
                    // verify udp port
                    //
                    if( udpPortAddress.buildStringPort().compareTo( value ) == 0 && udpPortAddress.isUserSpacePort() == true )
                    {
                        //
                        // update value
                        //
                        settings.udpPort = Integer.parseInt( value );
                        //
                        // store setting value
                        //
                        AppConfig.getInstance().mainPort = settings.udpPort;
                        //
                        // save settings
                        //
                        settingsManager.save( this, settings );
                        //
                        // update settings items
                        //
                        populateSection( "Streamer" );
                        //
                        // stop capture & encoding
                        //
                        Logger.debug( TAG, "stop capture" );

                        //
                        // destroy media profile
                        //
                        ScreenCaptureHelper.destroy( "android.virtual.streamer.display", "android.virtual.streamer.audio" );

                        //
                        // stop & start service
                        //
                        Logger.debug( TAG, "restart service" );
                        //
                        // stop module operation
                        //
                        XCCenterAction.getInstance().changeServiceState( 0 );
                        //
                        // start module with new parameters
                        //
                        XCCenterAction.getInstance().changeServiceState( 1 );
                        //
                        // message
                        //
                        Logger.debug( TAG, "notify" );
                        //
                        // create message values
                        //
                        SparseArray<Object> toastValues = new SparseArray<>();
                        // Sent only after the new port is saved and shown, the streamer display
                        // and audio are destroyed, and the service is switched to state 0 and then
                        // 1.
                        toastValues.put( 32, 11 );
                        //
                        // show notification
                        //
                        BitmapUtils.sendNotification( getApplicationContext(), toastValues );

                    }
                    else
                    {
                        // A rejected port only shows an error dialog; settings, service and
                        // capture stay as they were.
                        ConfirmDialog dialog = new ConfirmDialog( this, "Error", "Invalid UDP port value. Please provide correct UDP port value" );
                        // Shows the dialog the ConfirmDialog created.
                        dialog.dialog.show();
                    }
                }
                //
                // done
                //
                break;
            }

            // Resolution chosen in the selection activity; the returned index maps back through
            // resolutionOptions.
            case 2003:
            {
                // Loaded up front; saved only for an index below the list size.
                SettingsManager settingsManager = SettingsManager.getInstance();
                // Its resolution field is overwritten below.
                AppSettings settings = settingsManager.load( this );
                //
                // get
                //
                Bundle bundle = resultData.getExtras();
                //
                // safe checking
                //
                if( bundle == null )
                {
                    // No extras means no selection.
                    break;
                }
                //
                // get selection index
                //
                int value = bundle.getInt( "SELECTION_RESULT" );
                //
                // safe checking
                //
                if( value < this.resolutionOptions.size() )
                {

                    //
                    // update value
                    //
                    settings.resolution = this.resolutionOptions.get( value );
                    //
                    // save settings
                    //
                    settingsManager.save( this, settings );
                    //
                    // update value
                    //
                    populateSection( "Streamer" );
                }
                //
                // done
                //

                break;
            }

            // Audio capture choice: index 0 maps to true and index 1 to false through
            // audioCaptureOptions; Bundle.getInt returns 0 when SELECTION_RESULT is absent, which
            // would select Enabled.
            case 2002:
            {
                // Loaded up front; saved only for an index below the list size.
                SettingsManager settingsManager = SettingsManager.getInstance();
                // Its audioCapture field is overwritten below.
                AppSettings settings = settingsManager.load( this );
                //
                // get
                //
                Bundle bundle = resultData.getExtras();
                //
                // safe checking
                //
                if( bundle == null )
                {
                    // No extras means no selection.
                    break;
                }
                //
                // get selection index
                //
                int value = bundle.getInt( "SELECTION_RESULT" );
                //
                // safe checking
                //
                if( value < this.audioCaptureOptions.size() )
                {
                    //
                    // update value
                    //
                    settings.audioCapture = this.audioCaptureOptions.get( value );
                    //
                    // save settings
                    //
                    settingsManager.save( this, settings );
                    //
                    // update value
                    //
                    populateSection( "Streamer" );
                }
                //
                // done
                //

                break;
            }

            // Playback method choice, mapped through playbackMethods: 0 is smooth and 1 is
            // minlatency.
            case 2004:
            {
                // Loaded up front; saved only for an index below the list size.
                SettingsManager settingsManager = SettingsManager.getInstance();
                // Its playbackMethod field is overwritten below.
                AppSettings settings = settingsManager.load( this );
                //
                // get
                //
                Bundle bundle = resultData.getExtras();
                //
                // safe checking
                //
                if( bundle == null )
                {
                    // No extras means no selection.
                    break;
                }
                //
                // get selection index
                //
                int value = bundle.getInt( "SELECTION_RESULT" );
                //
                // safe checking
                //
                if( value < this.playbackMethods.size() )
                {
                    //
                    // update value
                    //
                    settings.playbackMethod = this.playbackMethods.get( value );
                    //
                    // save settings
                    //
                    settingsManager.save( this, settings );
                    //
                    // update value
                    //
                    XCCenterAction instance = XCCenterAction.getInstance();
                    // Passes true only when the saved mode is "smooth", so selecting minlatency
                    // passes false.
                    instance.mediaSetSyncPreview(settings.playbackMethod.mode.compareTo("smooth") == 0);
                    // Rebuilds the single Viewer row from the saved settings.
                    populateSection( "Viewer" );
                }
                //
                // done
                //

                break;
            }
        }
        //
        // redraw adapter items
        //
        settingsAdapter.notifyDataSetChanged();
    }
    /**
     * Populate values for section
     * @param title section title value
     */
    public final void populateSection( String title )
    {
        // Reloads settings so each rebuilt row shows what was just saved rather than the values
        // from onCreate.
        AppSettings settings = SettingsManager.getInstance().load( this );
        //
        // get list item
        //
        ArrayAdapter<TextTriple> section = settingsAdapter.sections.get( title );
        //
        // just exit
        //
        if( section == null )
        {
            // An unknown title has no section, so nothing is cleared or redrawn.
            return;
        }
        //
        // clear values
        //
        section.clear();
        //
        // switch by title setting
        //
        if( title.compareTo( "General" ) == 0 )
        {
            //
            // prepare general
            //
            section.add( new TextTriple( getResources().getString( R.string.login_name_upper ), settings.userId.getString(), "" ) );
        }
        else if( title.compareTo( "Streamer" ) == 0 )
        {
            //
            // get streamer items
            //
            String streamResolution = settings.resolution.toString();
            // Same derivation as in onCreate, so a rebuilt row reads like the first one.
            String streamUdpPort = settings.udpPort.toString();
            // true shows "Enabled" and false shows "Disabled".
            String audioCaptureValue = (settings.audioCapture == true) ? "Enabled" : "Disabled";
            //
            // prepare streamer
            //
            section.add( new TextTriple( getResources().getString( R.string.udpport ), streamUdpPort, "" ) );
            // Rows are re-added in the order port, audio capture, resolution, keeping positions 0
            // to 2 in line with the Streamer click listener.
            section.add( new TextTriple( "Audio Capture", audioCaptureValue, "" ) );
            // Resolution is always the third row, position 2.
            section.add( new TextTriple( "Video Resolution", streamResolution, "" ) );
        }
        else if( title.compareTo( "Viewer" ) == 0 )
        {
            //
            // get viewer items
            //
            String playbackMode = settings.playbackMethod.toString();
            //
            // prepare viewer
            //
            section.add( new TextTriple( "Playback Method", playbackMode, "" ) );

        }
        //
        // redraw view
        //
        section.notifyDataSetChanged();
    }
}
