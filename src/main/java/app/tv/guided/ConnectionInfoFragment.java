package app.tv.guided;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.TextView;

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
public class ConnectionInfoFragment extends b.m.c.e {
    public static final String TAG = ConnectionInfoFragment.class.getSimpleName();

    private static final int OPTION_ACTION_DEFAULT_DISCONNECT = 0;
    private static final int OPTION_ACTION_DEFAULT_CLEAR = 1;
    private static final int OPTION_ACTION_DEFAULT_CANCEL = 2;


    public Activity activity;

    public XCXID sessionId;
    public XCXID channelId;

    /**
     * Each case checks the extras on the delivering thread, then posts its work with
     * runOnUiThread. The posted code reads channelId and sessionId when it runs, not when the
     * broadcast arrived.
     */
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bb = intent.getExtras();
            if (bb == null) {
                Logger.error(TAG, "no extras");
                return;
            }
            // A missing NOTIFY key reads as 0, which no case matches, so the broadcast is ignored.
            int type = bb.getInt("NOTIFY");
            switch (type) {
                case 56: {
                    // media action: remember the session bound to the watched channel
                    final Contact contact = (Contact)bb.get("SESSION");
                    // A notification without its SESSION or MEDIA_ACTION extra is dropped without
                    // logging.
                    if (contact == null) return;
                    final StreamConfig stream = (StreamConfig)bb.get("MEDIA_ACTION");
                    if (stream == null) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a media action on the watched channel rebinds sessionId.
                            // Actions on other channels leave it unchanged.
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
                    if (info.direction.isIncoming()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                XCXID channel = channelId;
                                // In GMT a millisecond count prints as its offset from the epoch.
                                // For example 3,725,000 shows 01:01:05, and hours wrap after 24.
                                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
                                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                                // The description changes only for the channel being watched. An
                                // empty watched channel shows nothing.
                                if (channel.isEmpty() || info.sourceId.compareTo(channel) != 0) return;
                                // flag bit 2 marks AES-256, bit 1 marks AES-128
                                String encrypt = "Encryption: none";
                                // Bit 2 is tested first, so a flags value with both bits set shows
                                // AES-256.
                                if ((info.videoIn.frameRate & 2) != 0) {
                                    encrypt = "Encryption: AES-256";
                                } else if ((info.videoIn.frameRate & 1) != 0) {
                                    encrypt = "Encryption: AES-128";
                                }
                                // Resolution comes from videoOut, while encryption and both
                                // bitrates come from the incoming streams.
                                XCVideoResolution resolution = new XCVideoResolution(info.videoOut.outputResolution);
                                resolution.rotate2landscape();
                                // Either view may be absent. Each one is updated only if it is
                                // found.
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
                            // Only removal of the remembered session resets the text. sessionId is
                            // cleared after the guidance update.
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

    @Override
    public void A0(b.m.h.q action) {
        // Action ids are the OPTION_ACTION_DEFAULT_* constants assigned in w0.
        switch ((int)action.a) {
            // Only the watched channel is unbound, and both named capture sources are released.
            // channelId keeps pointing at that channel afterwards.
            case OPTION_ACTION_DEFAULT_DISCONNECT: {
                // disconnect this channel only
                ChannelManager.getInstance().unbind(channelId, false);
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
                activity.finish();
            }
            break;
        }
    }

    /**
     * Sub-action ids pack a stream index and an option as step = stream * 4 + option. For example
     * 9 gives stream 2, option 1, an unbind of channel (1, 2). Options 2 and 3 do nothing, and the
     * event is always reported as handled.
     */
    @Override
    public boolean E0(b.m.h.q action) {
        // sub-action ids encode the stream index and the channel option
        int step = (int)action.a;
        int stream = step / 4;
        int option = step % 4;
        XCXID channel = ChannelManager.buildChannelId(1, stream);
        switch (option) {
            case 0: {
                // change Watch Channel
                Logger.debug(TAG, "change watch channel");
                channelId = channel;
                sessionId = ChannelManager.getInstance().getStreamId(channelId);
                updateGuidance();
            }
            break;
            case 1: {
                Logger.debug(TAG, "unbind");
                ChannelManager.getInstance().unbind(channel, false);
                // The unbind always runs. The text resets only when the unbound channel is the
                // watched one.
                if (channelId.isEmpty() || channelId.compareTo(channel) != 0) break;
                updateGuidance();
            }
            break;
        }
        return true;       
    }   

    /**
     * After this, activity is null, and anything that dereferences it must not run.
     */
    @Override
    public void H() {
        D = true;
        activity = null;
    }

    /**
     * Unregisters the receiver registered in R. This needs activity, so it must run while activity
     * is still set.
     */
    @Override
    public void N() {
        D = true;
        Logger.debug(TAG, "onPause");
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    /**
     * Only the disconnect and cancel rows are built here. Their ids must match the cases in A0.
     */
    @Override
    public void w0(List<b.m.h.q> actions, Bundle savedInstanceState) {
        b.m.h.q disconnectAction = new b.m.h.q();
        disconnectAction.a = OPTION_ACTION_DEFAULT_DISCONNECT;
        disconnectAction.c = "Disconnect";
        disconnectAction.f = null;
        disconnectAction.d = "Terminate Current Connection";
        disconnectAction.g = null;
        disconnectAction.b = null;
        disconnectAction.h = 0;
        disconnectAction.i = 524289;
        disconnectAction.j = 524289;
        disconnectAction.k = 1;
        disconnectAction.l = 1;
        disconnectAction.e = 112;
        disconnectAction.m = null;
        actions.add(disconnectAction);
        b.m.h.q cancelAction = new b.m.h.q();
        cancelAction.a = OPTION_ACTION_DEFAULT_CANCEL;
        cancelAction.c = "Cancel";
        cancelAction.f = null;
        cancelAction.d = "Return Back";
        cancelAction.g = null;
        cancelAction.b = null;
        cancelAction.h = 0;
        cancelAction.i = 524289;
        cancelAction.j = 524289;
        cancelAction.k = 1;
        cancelAction.l = 1;
        cancelAction.e = 112;
        cancelAction.m = null;
        actions.add(cancelAction);
    }

    /**
     * The watched channel starts as channel (0, 0), and its session is looked up right away. The
     * description starts as the placeholder lines.
     */
    @Override
    public b.m.h.p.a_2 z0(Bundle savedInstanceState) {
        String title = "Connection Info";
        String breadcrumb = "No Incoming Connection";
        String description = getGuidanceText();
        Drawable icon = activity.getDrawable(net.drarera.R.drawable.incoming);
        channelId = ChannelManager.buildChannelId(0, 0);
        sessionId = ChannelManager.getInstance().getStreamId(channelId);
        return new b.m.h.p.a_2(title, description, breadcrumb, icon);
    }

    @Override
    public int D0() {
        return net.drarera.R.style.AppTVTheme_Leanback_GuidedStep;
    }

    /**
     * Five label lines, each ending in a newline. The order matches the live description built for
     * channel info.
     */
    public final String getGuidanceText() {
        String display = o().getString(net.drarera.R.string.display);
        String encrypt = o().getString(net.drarera.R.string.encryption);
        String audio = o().getString(net.drarera.R.string.audio_bitrate);
        String video = o().getString(net.drarera.R.string.video_bitrate);
        String connected = o().getString(net.drarera.R.string.connected);
        return display + "\n"
                + encrypt + "\n"
                + audio + "\n"
                + video + "\n"
                + connected + "\n";
    }

    /**
     * Restores the placeholder description and breadcrumb. Neither channelId nor sessionId is
     * changed here.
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
     * N.
     */
    @Override
    public void R() {
        super.R();
        Logger.debug(TAG, "onResume");
        // notification handler
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("net.local.notify.center"));
    }

    /**
     * A context that is not an Activity leaves the activity field unchanged.
     */
    @Override
    public void z(Context activity) {
        super.z(activity);
        Logger.debug(TAG, "onAttach");
        if (activity instanceof Activity) {
            this.activity = (Activity)activity;
        }
    }

}
