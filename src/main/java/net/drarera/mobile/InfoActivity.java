/*
 * Shows live details of the incoming media session on the channel built by
 * ChannelManager.buildChannelId(0, 0) and lets the user disconnect it. onCreate binds the views,
 * seeds incomingId from the channel manager and sets the title from the active stream's session.
 * While the activity is resumed, notifyReceiver turns each local broadcast into a Runnable that
 * updates or resets the views on the UI thread. incomingId is the state shared between the
 * handlers: the bind handler sets it, and the session-delete handler compares against it and then
 * replaces it. The receiver exists only between onResume and onPause, so notifications sent while
 * paused are never seen and the views keep their last values.
 */
package net.drarera.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toolbar;

import app.list.MirrorActivity;
import app.billing.AppUtils;
import app.billing.ChannelManager;
import app.billing.Contact;
import app.billing.Logger;
import app.billing.NameFormatter;
import app.billing.ScreenCaptureHelper;
import app.billing.SessionInfo;
import app.billing.StreamConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.MessageFormat;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

import net.drarera.R;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCExchange;
import net.dortevo.xctool.XCVideoResolution;
import net.dortevo.xctool.XCXID;

public class InfoActivity extends MirrorActivity {
    public static final String tag = InfoActivity.class.getSimpleName();

    public Toolbar toolbar;
    public TextView resolutionText;
    public TextView encryptionText;
    public TextView audioBitrateText;
    public TextView videoBitrateText;
    public TextView connectedTimeText;
    public Button disconnectButton;

    /**
     * Identifies the session last bound to the channel. Session-delete notifications are matched
     * against it, so deleting some other session leaves the screen alone.
     */
    public XCXID incomingId;

    /**
     * Static helper that puts every text view back to its bare resource label and disables the
     * disconnect button. It is used by the delete and unbind handlers and by the disconnect click.
     * It leaves incomingId untouched; only the session-delete path replaces it.
     */
    public static void resetDisplay(InfoActivity activity) {
        activity.toolbar.setTitle("No Incoming Connection");
        activity.resolutionText.setText(activity.getResources().getString(R.string.display));
        activity.encryptionText.setText(activity.getResources().getString(R.string.encryption));
        activity.audioBitrateText.setText(activity.getResources().getString(R.string.audio_bitrate));
        activity.videoBitrateText.setText(activity.getResources().getString(R.string.video_bitrate));
        activity.connectedTimeText.setText(activity.getResources().getString(R.string.connected));

        activity.disconnectButton.setEnabled(false);
    }

    /**
     * Each known NOTIFY code checks its extras here, on the receiving thread, and returns early if
     * one is missing, before building the Runnable. Unknown codes also return, so r is always
     * assigned whenever it reaches runOnUiThread.
     */
    public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            if (bundle == null) {
                Logger.error(tag, "no extras");
                return;
            }

            Runnable r;
            // Bundle.getInt yields 0 when the key is absent, so a broadcast without NOTIFY is
            // routed as code 0.
            final int notifyCode = bundle.getInt("NOTIFY");
            switch (notifyCode) {
                // session deleted
                case XCExchange.NOTIFY_SESSION_DELETE: {
                    final Contact session = (Contact) bundle.get("SESSION");
                    if (session == null) {
                        return;
                    }

                    r = new Runnable() {
                        @Override
                        public void run() {
                            // Only the deletion of the session currently shown clears the screen.
                            if (session.userId.compareTo(incomingId) == 0) {
                                Logger.debug(tag, "session delete");
                                resetDisplay(InfoActivity.this);

                                // Replaced after the reset so the deleted session's id is no
                                // longer held as the current one.
                                incomingId = new XCXID();
                            }
                        }
                    };
                    break;
                }

                // channel statistics
                case XCExchange.NOTIFY_MEDIA_CHANNEL_INFO: {
                    final Contact session = (Contact) bundle.get("SESSION");
                    if (session == null) {
                        return;
                    }
                    final SessionInfo info = (SessionInfo) bundle.get("CHANNEL_INFO");
                    if (info == null) {
                        return;
                    }

                    // Statistics for outgoing channels are dropped; this screen reports only what
                    // is received.
                    if (!info.direction.isIncoming()) {
                        return;
                    }

                    r = new Runnable() {
                        @Override
                        public void run() {
                            // The channel id is recomputed on every update. An empty id, or
                            // statistics from any other source, leaves the views unchanged.
                            XCXID sourceId = ChannelManager.buildChannelId(0, 0);
                            if (sourceId.isEmpty()) {
                                return;
                            }

                            if (info.sourceId.compareTo(sourceId) != 0) {
                                return;
                            }

                            // The zone is fixed to GMT so a millisecond count formats without a
                            // local offset. For example, a timestamp of 3725000 ms shows as
                            // 01:02:05, and only hours, minutes and seconds are shown.
                            DateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

                            String textEnc;
                            // Two low bits of info.videoIn.frameRate choose the label, and bit
                            // value 2 takes precedence. For example, 3 or 2 gives AES-256, 1 gives
                            // AES-128, and 0 gives none.
                            if ( (info.videoIn.frameRate & 2) != 0 ) {
                                textEnc = "Encryption: AES-256";
                            } else {
                                if ( (info.videoIn.frameRate & 1) != 0 ) {
                                    textEnc = "Encryption: AES-128";
                                } else {
                                    textEnc = "Encryption: none";
                                }
                            }

                            XCVideoResolution res = new XCVideoResolution(info.videoOut.outputResolution);
                            res.rotate2landscape();

                            resolutionText.setText(MessageFormat.builder("Display resolution: ")
                                    .append(res.toString())
                                    .toString()
                            );
                            encryptionText.setText(textEnc);
                            // Both bitrates come from the count fields of the incoming audio and
                            // video stats, formatted by AppUtils.formatBitrate.
                            audioBitrateText.setText(MessageFormat.builder("Audio bitrate: ")
                                    .append(AppUtils.formatBitrate(info.audioIn.count)).toString()
                            );
                            videoBitrateText.setText(MessageFormat.builder("Video bitrate: ")
                                    .append(AppUtils.formatBitrate(info.videoIn.count)).toString()
                            );
                            connectedTimeText.setText(MessageFormat.builder("Connected time: ")
                                    .append(formatter.format(info.timestamp))
                                    .toString()
                            );
                        }
                    };
                    break;
                }

                // session attached to a media channel
                case XCExchange.NOTIFY_MEDIA_BIND: {
                    final Contact session = (Contact) bundle.get("SESSION");
                    if (session == null) {
                        return;
                    }
                    final StreamConfig media = (StreamConfig) bundle.get("MEDIA_ACTION");
                    if (media == null) {
                        return;
                    }

                    r = new Runnable() {
                        @Override
                        public void run() {
                            XCXID sourceId = ChannelManager.buildChannelId(0, 0);
                            // The session is adopted only when the bound media's localId matches
                            // the channel. It then becomes the title, incomingId and the reason
                            // the disconnect button is enabled.
                            if (media.localId.compareTo(sourceId) == 0) {
                                toolbar.setTitle(NameFormatter.formatDisplayName(session));
                                incomingId = new XCXID(session.userId);
                                disconnectButton.setEnabled(true);
                            }
                        }
                    };
                    break;
                }

                // media channel unbound
                case XCExchange.NOTIFY_MEDIA_UNBIND: {
                    final StreamConfig media = (StreamConfig) bundle.get("MEDIA_ACTION");
                    if (media == null) {
                        return;
                    }

                    r = new Runnable() {
                        @Override
                        public void run() {
                            XCXID sourceId = ChannelManager.buildChannelId(0, 0);
                            // Unbind resets the views but keeps incomingId, so a later delete for
                            // the same session still matches and resets again.
                            if (media.localId.compareTo(sourceId) == 0) {
                                Logger.debug(tag, "unbind");
                                resetDisplay(InfoActivity.this);
                            }
                        }
                    };
                    break;
                }
                default: {
                    return;
                }
            }

            // View changes go through runOnUiThread; when already on the UI thread the Runnable
            // runs immediately.
            InfoActivity.this.runOnUiThread(r);
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_info);

        // Seeded from the channel's current stream so that a session bound before this screen
        // opened can still be matched on delete.
        incomingId = ChannelManager.getInstance().getStreamId(ChannelManager.buildChannelId(0, 0));
        resolutionText = (TextView) findViewById(R.id.info_resolution);
        encryptionText = (TextView) findViewById(R.id.info_encryption);
        audioBitrateText = (TextView) findViewById(R.id.info_audio_bitrate);
        videoBitrateText = (TextView) findViewById(R.id.info_video_bitrate);
        connectedTimeText = (TextView) findViewById(R.id.info_connected);

        disconnectButton = (Button) findViewById(R.id.info_disconnect);
        toolbar = (Toolbar) findViewById(R.id.info_toolbar);

        // The title uses the active stream id, a separate lookup from incomingId. With no session
        // the screen shows the same title and button state that resetDisplay sets, while the text
        // labels keep their layout values.
        XCXID activeId = ChannelManager.getInstance().getActiveStreamId();
        Contact session = XCCenterNotify.getInstance().getSession(activeId);
        if (session == null) {
            toolbar.setTitle("No Incoming Connection");
            disconnectButton.setEnabled(false);
        } else {
            toolbar.setTitle(NameFormatter.formatDisplayName(session));
            disconnectButton.setEnabled(true);
        }

        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unbinds the channel, destroys the two named capture sources and resets the views
                // at once rather than waiting for a notification. If an unbind notification
                // follows, its reset repeats the same state.
                XCXID streamId = ChannelManager.buildChannelId(0, 0);
                ChannelManager.getInstance().unbind(streamId, false);
                ScreenCaptureHelper.destroy("android.virtual.streamer.display", "android.virtual.streamer.audio");
                resetDisplay(InfoActivity.this);
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(tag, "onPause");
        // Paired with the registration in onResume, so the receiver is never registered twice.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(tag, "onResume");
        // The action string must equal the one the notification sender broadcasts, or no case ever
        // fires.
        LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver, new IntentFilter("net.local.notify.center"));
    }
}
