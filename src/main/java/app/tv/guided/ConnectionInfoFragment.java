/*
 * Shows a leanback guided step describing one watched incoming channel and lets the user
 * disconnect it. onAttach stores the host activity. onCreateGuidance picks channel (0, 0) as the
 * watched channel and looks up its stream id. onResume registers the receiver that onPause
 * removes. Local broadcasts then drive the screen: each handler checks its payload against
 * channelId or sessionId and, on the UI thread, either fills the description and breadcrumb with
 * live connection details or resets them through updateGuidance. Row clicks and sub-row clicks
 * change channelId, unbind channels and refresh the same two text views.
 */
package app.tv.guided;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.ChannelManager;
import app.billing.Contact;
import app.billing.Logger;
import app.billing.NameFormatter;
import app.billing.ScreenCaptureHelper;
import app.billing.SessionInfo;
import app.billing.StreamConfig;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import net.dortevo.xctool.XCVideoResolution;
import net.dortevo.xctool.XCXID;

/**
 * Guided step showing the details of the incoming connection and letting the user disconnect it.
 */
public class ConnectionInfoFragment extends GuidedStepSupportFragment {
    public static final String TAG = ConnectionInfoFragment.class.getSimpleName();

    /**
     * Ids given to the rows built in onCreateActions. onGuidedActionClicked switches on these
     * values, so they must stay distinct.
     */
    private static final int OPTION_ACTION_DEFAULT_DISCONNECT = 0;
    private static final int OPTION_ACTION_DEFAULT_CLEAR = 1;
    private static final int OPTION_ACTION_DEFAULT_CANCEL = 2;


    /**
     * Host activity. It is set in onAttach only when the context is an Activity, and cleared in
     * onDetach. Every view lookup, UI-thread post, row builder and broadcast registration goes
     * through it, so those calls must happen between attach and detach.
     */
    public Activity activity;

    /**
     * Stream id of the session bound to the watched channel. It is filled from getStreamId and
     * from media-action broadcasts, and replaced with a new XCXID when that session is removed.
     */
    public XCXID sessionId;
    /**
     * The watched channel. The broadcast handlers compare their payloads against this field inside
     * the posted runnables, so they see its value when the runnable runs, not when the broadcast
     * arrives.
     */
    public XCXID channelId;

    /**
     * The int NOTIFY extra selects the handler; a missing code reads as 0 and falls to default.
     * Checks on the payload alone run on the receiving thread and return early when an extra is
     * missing. Anything that reads or writes the fields or the views is posted with runOnUiThread.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bb = intent.getExtras();
            if (bb == null) {
                Logger.error(TAG, "no extras");
                return;
            }
            int type = bb.getInt("NOTIFY");
            switch (type) {
                case 56: {
                    // media action: remember the session bound to the watched channel
                    final Contact contact = (Contact)bb.get("SESSION");
                    if (contact == null) return;
                    final StreamConfig stream = (StreamConfig)bb.get("MEDIA_ACTION");
                    if (stream == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a stream on the watched channel updates sessionId; streams on
                            // other channels are ignored.
                            if (stream.localId.compareTo(channelId) == 0) {
                                sessionId = new XCXID(contact.userId);
                            }
                        }
                    });
                    break;
                }
                case 52: {
                    // channel info: show the details of the watched incoming channel
                    final Contact contact = (Contact)bb.get("SESSION");
                    if (contact == null) return;
                    final SessionInfo info = (SessionInfo)bb.get("CHANNEL_INFO");
                    if (info == null) return;
                    // Channel info for outgoing connections is dropped, so the text only ever
                    // describes incoming ones.
                    if (info.direction.isIncoming()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XCXID channel = channelId;
                                // With the GMT zone the formatted value shows as hours, minutes
                                // and seconds counted from zero, with no local offset added. For
                                // example 3725000 milliseconds gives 01:02:05. Values of 24 hours
                                // or more wrap back to 00.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // Leaves the text unchanged when no channel is watched or when the
                                // info belongs to another source.
                                if (channel.isEmpty() || info.sourceId.compareTo(channel) != 0) return;
                                // flag bit 2 marks AES-256, bit 1 marks AES-128
                                String encrypt = "Encryption: none";
                                if ((info.videoIn.frameRate & 2) != 0) {
                                    encrypt = "Encryption: AES-256";
                                } else if ((info.videoIn.frameRate & 1) != 0) {
                                    encrypt = "Encryption: AES-128";
                                }
                                // The output resolution is wrapped and turned to landscape
                                // orientation before it is printed.
                                XCVideoResolution resolution = new XCVideoResolution(info.videoOut.outputResolution);
                                resolution.rotate2landscape();
                                // Views are looked up on the activity each time and may be absent
                                // when the guidance layout is not on screen, hence the null
                                // checks. The labels-only text from getGuidanceText is replaced
                                // here with actual values.
                                TextView descriptionView = activity.findViewById(net.drarera.R.id.guidance_description);
                                if (descriptionView != null) {
                                    descriptionView.setText("Display resolution: "
                                            + resolution.toString() + "\n" +
                                            encrypt + "\n" +
                                            "Audio bitrate: "
                                                    + AppUtils.formatBitrate(info.audioIn.count) + "\n" +
                                            "Video bitrate: "
                                                    + AppUtils.formatBitrate(info.videoIn.count) + "\n" +
                                            "Connected time: "
                                                    + simpleDateFormat.format(info.timestamp));
                                }
                                // The breadcrumb changes from the placeholder to the connected
                                // contact's display name.
                                TextView breadcrumbView = activity.findViewById(net.drarera.R.id.guidance_breadcrumb);
                                if (breadcrumbView != null) {
                                    breadcrumbView.setText(NameFormatter.formatDisplayName(contact));
                                }
                            }
                        });
                    }
                    break;
                }
                case 59: {
                    // media unbind
                    final StreamConfig stream = (StreamConfig)bb.get("MEDIA_ACTION");
                    if (stream == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XCXID channel = channelId;
                            // An unbind on the watched channel only resets the text; channelId and
                            // sessionId keep their values.
                            if (stream.localId.compareTo(channel) == 0) {
                                Logger.debug(TAG, "unbind");
                                updateGuidance();
                            }
                        }
                    });
                    break;
                }
                case 17: {
                    // session removed
                    final Contact contact = (Contact)bb.get("SESSION");
                    if (contact == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On a match the text is reset and sessionId is replaced, so a later
                            // removal of the same contact no longer matches.
                            if (contact.userId.equals(sessionId)) {
                                Logger.debug(TAG, "session delete");
                                updateGuidance();
                                sessionId = new XCXID();
                            }
                        }
                    });
                    break;
                }
                default:
                    break;
            }
        }
    };

    /**
     * Handles the top-level rows by id; an id without a case does nothing.
     */
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Action ids are the OPTION_ACTION_DEFAULT_* constants assigned in onCreateActions.
        switch ((int)action.getId()) {
            case OPTION_ACTION_DEFAULT_DISCONNECT: {
                // disconnect this channel only
                ChannelManager.getInstance().unbind(channelId, false);
                // After the unbind, the display and audio capture named by these two strings are
                // destroyed and the text goes back to its placeholder. sessionId and channelId are
                // left as they were.
                ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
                updateGuidance();
            }
            break;
            case OPTION_ACTION_DEFAULT_CLEAR: {
                channelId = new XCXID();
                sessionId = new XCXID();
                TextView breadcrumbView = activity.findViewById(net.drarera.R.id.guidance_breadcrumb);
                if (breadcrumbView != null) {
                    Objects.requireNonNull(AppConfig.getInstance());
                    throw new NullPointerException();
                }
            }
            break;
            case OPTION_ACTION_DEFAULT_CANCEL: {
                // Closes the host activity, and this step with it.
                activity.finish();
            }
            break;
        }
    }

    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        // sub-action ids encode the stream index and the channel option
        int step = (int)action.getId();
        // Sub-row ids pack a stream index and an option as stream * 4 + option. For example, id 9
        // gives stream 2 and option 1, which unbinds the channel built from (1, 2). Options 2 and
        // 3 match no case, and the method returns true whatever the id.
        int stream = step / 4;
        int option = step % 4;
        XCXID channel = ChannelManager.buildChannelId(1, stream);
        switch (option) {
            case 0: {
                // change Watch Channel
                Logger.debug(TAG, "change watch channel");
                // Watching another channel also reloads its stream id, so later broadcasts are
                // matched against the new pair.
                channelId = channel;
                sessionId = ChannelManager.getInstance().getStreamId(channelId);
                updateGuidance();
            }
            break;
            case 1: {
                Logger.debug(TAG, "unbind");
                ChannelManager.getInstance().unbind(channel, false);
                // The channel is unbound in every case, but the text is only reset when it was the
                // watched one.
                if (channelId.isEmpty() || channelId.compareTo(channel) != 0) break;
                updateGuidance();
            }
            break;
        }
        return true;       
    }   

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference once detached; code that calls through activity after this
        // point has nothing to call.
        activity = null;
    }

    /**
     * Unregisters the receiver registered in onResume. This needs activity, so it must run while
     * activity is still set.
     */
    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    /**
     * Only the disconnect and cancel rows are built here. Their ids must match the cases in
     * onGuidedActionClicked.
     */
    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        GuidedAction disconnectAction = new GuidedAction.Builder(activity)
                .id(OPTION_ACTION_DEFAULT_DISCONNECT)
                .title("Disconnect")
                .description("Terminate Current Connection")
                .build();
        actions.add(disconnectAction);
        GuidedAction cancelAction = new GuidedAction.Builder(activity)
                .id(OPTION_ACTION_DEFAULT_CANCEL)
                .title("Cancel")
                .description("Return Back")
                .build();
        actions.add(cancelAction);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        // The guidance opens with the placeholder breadcrumb and the labels-only description;
        // broadcast case 52 fills in the values later.
        String title = "Connection Info";
        String breadcrumb = "No Incoming Connection";
        String description = getGuidanceText();
        Drawable icon = activity.getDrawable(net.drarera.R.drawable.incoming);
        // The watched channel starts as (0, 0). It is set here during guidance creation, so
        // channelId and sessionId hold values before onResume registers the receiver.
        channelId = ChannelManager.buildChannelId(0, 0);
        sessionId = ChannelManager.getInstance().getStreamId(channelId);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public int onProvideTheme() {
        return net.drarera.R.style.AppTVTheme_Leanback_GuidedStep;
    }

    /**
     * Builds the placeholder description: five label strings from resources, each followed by a
     * newline. They come in the same order as the lines written by broadcast case 52.
     */
    public final String getGuidanceText() {
        String display = getResources().getString(net.drarera.R.string.display);
        String encrypt = getResources().getString(net.drarera.R.string.encryption);
        String audio = getResources().getString(net.drarera.R.string.audio_bitrate);
        String video = getResources().getString(net.drarera.R.string.video_bitrate);
        String connected = getResources().getString(net.drarera.R.string.connected);
        return display + "\n"
                + encrypt + "\n"
                + audio + "\n"
                + video + "\n"
                + connected + "\n";
    }

    /**
     * Restores the placeholder description and breadcrumb. It is called when the watched
     * connection ends or is unbound, and after a disconnect. The local titleView is reused for the
     * breadcrumb view.
     */
    public final void updateGuidance() {
        TextView titleView = activity.findViewById(net.drarera.R.id.guidance_description);
        if (titleView != null) {
            titleView.setText(getGuidanceText());
        }
        titleView = activity.findViewById(net.drarera.R.id.guidance_breadcrumb);
        if (titleView != null) {
            titleView.setText("No Incoming Connection");
        }
    }

    /**
     * Registers for local broadcasts with this action string. It is matched by the unregister in
     * onPause.
     */
    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // notification handler
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("net.local.notify.center"));
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        Logger.debug(TAG, "onAttach");
        // A context that is not an Activity is not stored, and activity keeps its previous value.
        if (activity instanceof Activity) {
            this.activity = (Activity)activity;
        }
    }

}
