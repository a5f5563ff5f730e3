/*
 * Shows the app's main options list as a leanback guided step and keeps one row, Connection Info,
 * labelled with the current incoming connection. onResume reads the active incoming channel and
 * stream from ChannelManager into channelId and sessionId, refreshes that row and registers the
 * local broadcast receiver that onPause removes. Broadcasts for an incoming media action, an
 * unbind or a removed session set or clear the two ids on the UI thread, then refresh the row
 * through updateConnectionAction. Clicking a row starts the matching screen or closes the host
 * activity.
 */
package app.tv.guided;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppUtils;
import app.billing.ChannelManager;
import app.billing.Contact;
import app.billing.Logger;
import app.billing.NameFormatter;
import app.billing.StreamConfig;

import app.main.SkuProvider;

import java.util.ArrayList;
import java.util.List;

import net.drarera.tv.AboutTVActivity;
import net.drarera.tv.AddNodeTVActivity;
import net.drarera.tv.InfoTVActivity;
import net.drarera.tv.InstructionTVActivity;
import net.drarera.tv.PayTVActivity;
import net.drarera.tv.SettingsTVActivity;
import net.drarera.tv.StreamerTVActivity;
import net.dortevo.xctool.XCCenterNotify;
import net.dortevo.xctool.XCXID;

/**
 * Rows are told apart only by numeric ids 0 to 7. onCreateActions, onGuidedActionClicked and
 * updateConnectionAction must agree on them, and id 2 is the connection row.
 */
public class OptionsFragment extends GuidedStepSupportFragment {
    public static final String TAG = OptionsFragment.class.getSimpleName();

    /**
     * Host activity from onAttach, cleared in onDetach. It supplies intents, resources, row
     * builders and the broadcast manager.
     */
    public Activity activity;

    /**
     * Together with channelId, names the incoming connection shown on row 2. The row counts as
     * connected only when neither id is empty.
     */
    public XCXID sessionId;
    public XCXID channelId;

    /**
     * Dispatches on the int NOTIFY extra. Cases 59 and 17 compare the payload with the current ids
     * on the receiving thread before posting. Case 56 posts for any incoming stream.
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
                    // media action on an incoming stream
                    final Contact contact = (Contact)bb.get("SESSION");
                    if (contact == null) return;
                    final StreamConfig stream = (StreamConfig)bb.get("MEDIA_ACTION");
                    if (stream == null) return;
                    // Only incoming streams change the row. The latest incoming media action
                    // replaces whatever connection was shown before.
                    if (stream.direction.isIncoming()) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                sessionId = new XCXID(contact.userId);
                                channelId = new XCXID(stream.localId);
                                updateConnectionAction();
                            }
                        });
                    }
                    break;
                }
                case 59: {
                    // media unbind
                    final Contact contact = (Contact)bb.get("SESSION");
                    if (contact == null) return;
                    final StreamConfig stream = (StreamConfig)bb.get("MEDIA_ACTION");
                    if (stream == null) return;
                    // The unbind must match both the shown session and the shown channel. An
                    // unbind of any other stream leaves the row alone.
                    if (contact.userId.compareTo(sessionId) != 0 ||
                            stream.localId.compareTo(channelId) != 0) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sessionId = new XCXID();
                            channelId = new XCXID();
                            updateConnectionAction();
                        }
                    });
                    break;
                }
                case 17: {
                    // session removed
                    final Contact contact = (Contact)bb.get("SESSION");
                    if (contact == null) return;
                    // Only the session id is compared, but a match clears both ids.
                    if (contact.userId.compareTo(sessionId) != 0) return;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sessionId = new XCXID();
                            channelId = new XCXID();
                            updateConnectionAction();
                        }
                    });
                    break;
                }
                default: {
                    // nothing
                    break;
                }
            }
        }
    };

    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        Intent intent;
        // Ids 0 to 7 are the ones assigned in onCreateActions. Unknown ids return without launching
        // anything.
        switch ((int) action.getId()) {
            // Screens for ids 0 to 4 use FLAG_ACTIVITY_REORDER_TO_FRONT, which brings an instance
            // already in the task forward instead of stacking a copy. Ids 5 and 6 start without
            // that flag.
            case 0:
                intent = new Intent(activity, PayTVActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 1:
                intent = new Intent(activity, StreamerTVActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 2:
                intent = new Intent(activity, InfoTVActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                // The active incoming connection is re-read before opening the info screen, the
                // same way as in onResume.
                sessionId = new XCXID();
                channelId = new XCXID();
                // When no incoming connection is reported, both ids stay at the fresh values set
                // just above.
                boolean incoming = ChannelManager.getInstance().isIncomingConnection(new XCXID());
                if (incoming) {
                    channelId = ChannelManager.getInstance().getActiveChannelId();
                    sessionId = ChannelManager.getInstance().getActiveStreamId();
                }
                break;
            case 3:
                intent = new Intent(activity, AddNodeTVActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 4:
                intent = new Intent(activity, SettingsTVActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                break;
            case 5:
                intent = new Intent(activity, InstructionTVActivity.class);
                break;
            case 6:
                intent = new Intent(activity, AboutTVActivity.class);
                break;
            case 7:
                // Finishes the host activity and returns before startActivity, since there is no
                // intent to launch.
                activity.finish();
                return;
            default:
                return;
        }
        startActivity(intent);
    }

    // refreshes the description of the connection info action (id 2) and selects it
    public final void updateConnectionAction() {
        GuidedAction connectionAction = null;
        // Iterates over a copy of getActions() to find the row with id 2. If there is no such row,
        // nothing else happens.
        for (GuidedAction action : new ArrayList<GuidedAction>(getActions())) {
            if (action.getId() == 2) {
                connectionAction = action;
                break;
            }
        }
        if (connectionAction != null) {
            // Both ids must be non-empty. If the session lookup finds no contact, the previous
            // description stays in place.
            boolean connected = !channelId.isEmpty() && !sessionId.isEmpty();
            if (connected) {
                Contact contact = XCCenterNotify.getInstance().getSession(sessionId);
                if (contact != null) {
                    connectionAction.setDescription(NameFormatter.formatDisplayName(contact));
                }
            } else {
                connectionAction.setDescription("No Incoming Connection");
            }
            // The row's position is counted separately because the purchase row may be missing.
            // With it the connection row sits at index 2, without it at index 1.
            // notifyActionChanged needs that position, not the id.
            int index = 0;
            for (GuidedAction action : new ArrayList<GuidedAction>(getActions())) {
                if (action.getId() == 2) break;
                ++index;
            }
            notifyActionChanged(index);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the reference once detached; anything that uses activity after this point has
        // nothing to call.
        activity = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        // Matches the registration at the end of onResume, so no broadcast reaches the receiver
        // while paused.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(receiver);
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        GuidedAction action = new GuidedAction.Builder(activity)
                .id(0)
                .title("Purchase Full Version")
                .description("Press to purchase or restore full app version")
                .build();
        // The purchase row is added only when the product check for index 0 fails. Its presence or
        // absence shifts the positions of all later rows.
        if (!AppUtils.isProductConfigured(activity, new SkuProvider(), 0)) {
            actions.add(action);
        }
        action = new GuidedAction.Builder(activity)
                .id(1)
                .title("Streamer Configuration")
                .description("Press to show streamer configuration")
                .build();
        actions.add(action);
        // Must keep id 2. The receiver and onResume rewrite this row's description through
        // updateConnectionAction, starting from this placeholder.
        action = new GuidedAction.Builder(activity)
                .id(2)
                .title("Connection Info")
                .description("No Incoming Connection")
                .build();
        actions.add(action);
        action = new GuidedAction.Builder(activity)
                .id(3)
                .title("Create Connection")
                .description("Create New " +
                        activity.getResources().getString(net.drarera.R.string.app_name_upper) + " Connection")
                .build();
        actions.add(action);
        action = new GuidedAction.Builder(activity)
                .id(4)
                .title("Settings")
                .description("App Features and Settings")
                .build();
        actions.add(action);
        action = new GuidedAction.Builder(activity)
                .id(5)
                .title("App Instruction")
                .description("How to Use It")
                .build();
        actions.add(action);
        action = new GuidedAction.Builder(activity)
                .id(6)
                .title("About Page")
                .description("About " + activity.getResources().getString(net.drarera.R.string.app_name_upper) + " App")
                .build();
        actions.add(action);
        action = new GuidedAction.Builder(activity)
                .id(7)
                .title("Cancel")
                .description("Return Back")
                .build();
        actions.add(action);
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {
        String title = "Options";
        // No breadcrumb is shown on this step.
        String breadcrumb = null;
        String description = "Please choose your action";
        Drawable icon = activity.getDrawable(net.drarera.R.drawable.options);
        return new GuidanceStylist.Guidance(title, description, breadcrumb, icon);
    }

    @Override
    public int onProvideTheme() {
        return net.drarera.R.style.AppTVTheme_Leanback_GuidedStep;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // The state is re-read on every resume because broadcasts sent while paused never reached
        // the unregistered receiver. Both ids are replaced first, so when no incoming connection
        // is reported they keep fresh values.
        sessionId = new XCXID();
        channelId = new XCXID();
        boolean incoming = ChannelManager.getInstance().isIncomingConnection(new XCXID());
        if (incoming) {
            channelId = ChannelManager.getInstance().getActiveChannelId();
            sessionId = ChannelManager.getInstance().getActiveStreamId();
        }
        // The row is refreshed before the receiver is registered, so its first contents come from
        // ChannelManager; later changes arrive through broadcasts.
        updateConnectionAction();
        // notification handler
        LocalBroadcastManager.getInstance(activity).registerReceiver(receiver, new IntentFilter("net.local.notify.center"));
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // A context that is not an Activity is not stored.
        if (activity instanceof Activity) {
            this.activity = (Activity)activity;
        }
    }
}
