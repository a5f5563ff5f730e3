/*
 * Leanback guided-step screen that lists the streamer's network addresses as numbered
 * configurations, each with sub actions for a QR code, a clipboard copy or a share of the
 * connection details. Addresses arrive as local broadcasts only while the screen is resumed.
 * onResume resets the list to one blank placeholder, registers the receiver and calls
 * nodeRequestIfaces. The receiver edits the list on the UI thread and rebuilds the actions through
 * refreshActions. Action ids encode the configuration index, so the click handlers can map each
 * sub action back to its address.
 */
package app.tv.guided;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import androidx.leanback.app.GuidedStepSupportFragment;
import androidx.leanback.widget.GuidanceStylist;
import androidx.leanback.widget.GuidedAction;

import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.Logger;
import app.main.ToastFactory;

import java.util.ArrayList;
import java.util.List;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.drarera.R;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterAction;

public class StreamerConfigFragment extends GuidedStepSupportFragment {

    public final static String TAG = StreamerConfigFragment.class.getSimpleName();

    /**
     * Set in onAttach only when the context is an Activity, and set back to null in onDetach.
     * Drawables, views, broadcast registration and UI-thread posting all go through it.
     */
    public Activity activity;

    /**
     * Registered in onResume and unregistered in onPause, so the address list changes only while
     * the screen is resumed. Changes are posted to the UI thread, where refreshActions and
     * onSubGuidedActionClicked also read addresses.
     */
    public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            Bundle b = intent.getExtras();
            // A broadcast without extras is ignored. The NOTIFY value selects the case, and any
            // value with no case falls through without effect.
            if (b == null) {
                Logger.error(TAG, "no extras");
                return;
            }
            switch (b.getInt("NOTIFY")) {
                case 34: {
                    // Every case reads ADDRESS as an XCAddress and skips a null one before posting
                    // work to the UI thread.
                    final XCAddress address = (XCAddress) b.get("ADDRESS");
                    Logger.debug(TAG, "add");
                    if (address == null)
                        break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Relies on the list never being empty: onCreateGuidance, onResume and
                            // the removal branch always leave at least one entry. The blank
                            // placeholder is dropped before the first real address, so that address
                            // becomes Configuration #1.
                            XCAddress emptyAddr = addresses.get(0);
                            if (emptyAddr.isEmpty())
                                addresses.remove(emptyAddr);
                            // An address already in the list is appended again as a new row.
                            addresses.add(address);
                            refreshActions(StreamerConfigFragment.this);
                        }
                    });
                    break;
                }
                case 35: {
                    final XCAddress address = (XCAddress) b.get("ADDRESS");
                    Logger.debug(TAG, "del");
                    if (address == null)
                        break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Removes the first address equal to the given one. If that empties
                            // the list, a blank placeholder is put back, so the index 0 read in
                            // the other cases stays valid and refreshActions shows the
                            // no-connection text. Actions are rebuilt only when something changed.
                            boolean changed = false;
                            for (int i = 0; i < addresses.size(); i++) {
                                XCAddress addr = addresses.get(i);
                                if (addr.equals(address)) {
                                    addresses.remove(addr);
                                    changed = true;
                                    break;
                                }
                            }
                            if (addresses.size() == 0) {
                                addresses.add(new XCAddress());
                                changed = true;
                            }
                            if (changed)
                                refreshActions(StreamerConfigFragment.this);
                        }
                    });
                    break;
                }
                case 36: {
                    final XCAddress address = (XCAddress) b.get("ADDRESS");
                    Logger.debug(TAG, "response");
                    if (address == null)
                        break;
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Handled exactly like the case above: a leading blank placeholder is
                            // dropped, then the address is appended.
                            XCAddress emptyAddr = addresses.get(0);
                            if (emptyAddr.isEmpty())
                                addresses.remove(emptyAddr);
                            addresses.add(address);
                            refreshActions(StreamerConfigFragment.this);
                        }
                    });
                    break;
                }
            }
        }
    };

    /**
     * Never empty once onCreateGuidance has run; a single blank entry means no address is known.
     * Positions in this list are the configuration indexes encoded in the action ids.
     */
    public ArrayList<XCAddress> addresses;

    public static void refreshActions(StreamerConfigFragment fragment) {
        // The no-address state is exactly one entry, and that entry is blank.
        boolean no_address = (fragment.addresses.size() == 1 && fragment.addresses.get(0).isEmpty());

        // The icon is reset to the streamer drawable on every refresh, which replaces any QR code
        // shown by the QR sub action.
        Drawable lImage = fragment.activity.getDrawable(R.drawable.streamer);
        fragment.getGuidanceStylist().getIconView().setImageDrawable(lImage);

        // The description view is looked up by id in the activity's layout. The no-address branch
        // checks it for null before setting text.
        TextView descriptionView =
                fragment.activity.findViewById(R.id.guidance_description);

        ArrayList<GuidedAction> actions = new ArrayList<>();

        if (no_address) {
            if (descriptionView != null)
                descriptionView.setText(new StringBuilder().append("No connection\n")
                        .append("Please provide network connection").toString());
        } else {
            descriptionView.setText("Please choose desired configuration");
            // Row i gets id i + 10 and sub ids 4 * i, 4 * i + 1 and 4 * i + 2, which
            // onSubGuidedActionClicked decodes with / 4 and % 4. For example, index 1 gets row id
            // 11 and sub ids 4, 5 and 6. Slot 3 of each block of four is unused.
            for (int i = 0; i < fragment.addresses.size(); i++) {
                // Titles are numbered from 1 while ids use the index from 0, so Configuration #1
                // is index 0.
                String title = "Configuration #" + (i + 1);

                GuidedAction action = new GuidedAction.Builder(fragment.activity)
                        .id(i + 10)
                        .title(title)
                        .description("Press to Show Actions")
                        .build();

                ArrayList<GuidedAction> subActions = new ArrayList<>();

                int seed_sub_action_id = 4 * i;

                GuidedAction qrAction = new GuidedAction.Builder(fragment.activity)
                        .id(seed_sub_action_id)
                        .title("QR Code")
                        .description("Show QR Code and IP Address / UDP Port of Configuration")
                        .build();
                subActions.add(qrAction);

                GuidedAction copyAction = new GuidedAction.Builder(fragment.activity)
                        .id(seed_sub_action_id + 1)
                        .title("Copy Info")
                        .description("Copy Streamer Configuration to Clipboard")
                        .build();
                subActions.add(copyAction);

                GuidedAction shareAction = new GuidedAction.Builder(fragment.activity)
                        .id(seed_sub_action_id + 2)
                        .title("Share Info")
                        .description("Share Streamer Configuration")
                        .build();
                subActions.add(shareAction);

                action.setSubActions(subActions);
                actions.add(action);
            }
        }

        // Cancel is appended last in both states, and onGuidedActionClicked matches its id 256.
        GuidedAction cancelAction = new GuidedAction.Builder(fragment.activity)
                .id(256L)
                .title("Cancel")
                .description("Return Back")
                .build();
        actions.add(cancelAction);

        // setActions replaces the whole list, so rows and their sub actions are rebuilt from
        // addresses on every refresh.
        fragment.setActions(actions);
    }

    // Top-level action click; id 256 is Cancel
    @Override
    public void onGuidedActionClicked(GuidedAction action) {
        // Only Cancel does anything here. Configuration rows have ids from 10 upward, and their
        // sub actions arrive in onSubGuidedActionClicked.
        int aID = (int) action.getId();
        Logger.debug(TAG, "action clicked " + aID);

        if (aID == 256) {
            // Finishing the activity ends the screen; onPause then unregisters the receiver as
            // part of that teardown.
            activity.finish();
        }
    }

    // Sub action ids are 4 * configuration index + 0 (QR code), 1 (copy) or 2 (share)
    @Override
    public boolean onSubGuidedActionClicked(GuidedAction action) {
        int aID = (int) action.getId();
        // Example: id 6 gives configID 6 / 4 = 1 and index 6 % 4 = 2, so the second address is
        // shared.
        int configID = aID / 4;
        int index = aID % 4;
        Logger.debug(TAG, "sub action clicked " + aID);
        // An index past the end of the current list does nothing, and the method still returns
        // true.
        if (configID < addresses.size()) {
            XCAddress address = addresses.get(configID);
            switch (index) {
                case 0: {
                    TextView descriptionView =
                            activity.findViewById(R.id.guidance_description);
                    if (descriptionView != null) {
                        String str = new StringBuilder().append("QR code for IP address ").
                                append(address.buildStringIP()).
                                append(" UDP port ").
                                append(address.buildStringPort()).
                                append(". Please use 3rd party QR code scan app to create the new connection on viewer side").
                                toString();
                        descriptionView.setText(str);
                    }

                    // The QR payload is the share URL built from the configured user id and this
                    // address. buildConnectionInfo puts the same link into copied and shared text.
                    String token = AppConfig.getInstance().userId.getString();

                    QRCodeWriter enc = new QRCodeWriter();
                    try {
                        final int qrSize = 512;
                        BitMatrix matrix = enc.encode(AppUtils.buildShareUrl("drarera", token, address),
                                BarcodeFormat.QR_CODE, qrSize, qrSize);
                        // The bitmap takes the size of the returned matrix, is drawn module by
                        // module in black and white, and then replaces the guidance icon.
                        final int width = matrix.getWidth(), height = matrix.getHeight();
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
                        for (int x = 0; x < width; x++) {
                            for (int y = 0; y < height; y++) {
                                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
                            }
                        }
                        getGuidanceStylist().getIconView().setImageBitmap(bitmap);
                    } catch (Exception ex) {
                        String errString = new StringBuilder().append("failed on request permissions ").
                                append(ex.getLocalizedMessage()).
                                toString();
                        Logger.error(TAG, errString);
                    }
                    break;
                }
                case 1: {
                    String info = buildConnectionInfo(address);
                    Logger.debug(TAG, "copy connection info '" + info + "'");
                    ClipboardManager clipboard =
                            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    // The clip is labelled with the app_name_upper string resource and holds the
                    // text from buildConnectionInfo.
                    ClipData clip = ClipData.newPlainText(getResources().getString(R.string.app_name_upper), info);
                    clipboard.setPrimaryClip(clip);
                    final int msgID = 10;
                    SparseArray<Object> params = new SparseArray<>();
                    params.put(32, msgID);
                    ToastFactory.createToast(activity, params);
                    break;
                }
                case 2: {
                    String info = buildConnectionInfo(address);
                    Logger.debug(TAG, "share connection info '" + info + "'");
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_TEXT, info);
                    sendIntent.setType("text/plain");
                    // A chooser with no title lets the user pick the target app; it is started
                    // from the fragment.
                    Intent shareIntent = Intent.createChooser(sendIntent, null);
                    startActivity(shareIntent);
                    break;
                }
            }
        }
        // Returning true for every sub action, matched or not, tells the guided-step framework to
        // collapse the sub action list after the click.
        return true;
    }

    /**
     * Joins the IP address, the UDP port and the share link into one sentence for both copy and
     * share, and inserts the app_name_lower string resource twice.
     */
    public final String buildConnectionInfo(XCAddress address) {
        return new StringBuilder().append("The ").
                append(getResources().getString(R.string.app_name_lower)).
                append(" IP address ").
                append(address.buildStringIP()).
                append(" UDP port ").
                append(address.buildStringPort()).
                append(" for manual connection creation. The ").
                append(getResources().getString(R.string.app_name_lower)).
                append(" link ").
                append(AppUtils.buildShareUrl("drarera", AppConfig.getInstance().userId.getString(), address)).
                append(" for automatic").
                toString();
    }

    @Override
    public int onProvideTheme() {
        return R.style.AppTVTheme_Leanback_GuidedStep;
    }

    @Override
    public GuidanceStylist.Guidance onCreateGuidance(Bundle savedInstanceState) {

        Drawable lImage = activity.getDrawable(R.drawable.streamer);

        // Starting with one blank address sets up the rule the receiver relies on: the list is
        // never empty. The description text here matches the no-connection text in refreshActions.
        addresses = new ArrayList<>();
        addresses.add(new XCAddress());

        String no_connection = "No connection\nPlease provide network connection";

        GuidanceStylist.Guidance guidance = new GuidanceStylist.Guidance("Streamer Configuration",
                no_connection,
                "The configuration for viewer side",
                lImage);
        return guidance;
    }

    @Override
    public void onCreateActions(List<GuidedAction> actions, Bundle savedInstanceState) {
        // The first actions hold only Cancel with id 256, the same action refreshActions appends.
        // Configuration rows appear on the first refresh.
        GuidedAction cancelAction = new GuidedAction.Builder(activity)
                .id(256L)
                .title("Cancel")
                .description("Return Back")
                .build();
        actions.add(cancelAction);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Logger.debug(TAG, "onAttach");
        // A context that is not an Activity leaves activity null.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        // The receiver is registered before the request below, so a broadcast sent in response is
        // not dropped for lack of a receiver.
        LocalBroadcastManager.getInstance(activity).registerReceiver(notifyReceiver,
                new IntentFilter("net.local.notify.center"));

        // Each resume resets the list to one blank placeholder. Actions are not rebuilt here, so
        // rows shown before the pause stay until a broadcast calls refreshActions.
        addresses.clear();
        addresses.add(new XCAddress());

        XCCenterAction.getInstance().nodeRequestIfaces();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        // After unregistering, no add or remove is applied while paused; the list starts over on
        // the next resume.
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(notifyReceiver);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with onAttach, so the fragment no longer holds the activity after detaching.
        activity = null;
    }

}
