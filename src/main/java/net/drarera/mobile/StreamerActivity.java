/*
 * Lists this device's network addresses in a list so another device can connect to them, and shows
 * a QR code for any row on request. onCreate seeds the adapter with one empty XCAddress
 * placeholder, wires the QR, copy and share listeners, and asks XCCenterAction for the interfaces.
 * Results come back as local broadcasts that notifyReceiver handles only between onResume and
 * onPause. Add and response notifications drop the placeholder and append the address. Delete
 * notifications remove the matching address and bring back the placeholder, logo and blank hint
 * when the list runs empty.
 */
package net.drarera.mobile;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.billing.AppConfig;
import app.billing.AppUtils;
import app.billing.Logger;
import app.imaging.BitmapUtils;
import app.list.AddressAdapter;
import app.list.MirrorActivity;

import java.util.ArrayList;

import net.drarera.R;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCCenterAction;
import net.dortevo.xctool.XCExchange;

public class StreamerActivity extends MirrorActivity {
    public static final String TAG = StreamerActivity.class.getSimpleName();

    public ListView streamerList;
    public TextView configView;
    public ImageView logoView;

    /**
     * Rows of streamerList. This class never leaves it empty: it starts with a placeholder, and
     * the delete handler adds a new one when the count reaches zero.
     */
    public AddressAdapter addressAdapter;

    /**
     * The address list copies and shares through these, reaching this activity by streamerActivity.
     */
    public abstract class CopyClickHandler implements AddressAdapter.CopyListener {
        public final StreamerActivity streamerActivity = StreamerActivity.this;
    }
    public abstract class ShareClickHandler implements AddressAdapter.ShareListener {
        public final StreamerActivity streamerActivity = StreamerActivity.this;
    }

    /**
     * Builds the text that the QR dialog encodes. It holds the address's IP and UDP port for
     * manual entry, plus the link that AppUtils.buildShareUrl makes from the current user id and
     * the address. The app name comes from the activity's resources.
     */
    public static String buildShareText(StreamerActivity activity, XCAddress xcAddress) {
        String message;

        String markedUrl = AppUtils.buildShareUrl("drarera", AppConfig.getInstance().userId.getString(), xcAddress);
        message = "The " + activity.getResources().getString(R.string.app_name_lower) + " app " +
                "IP address " + xcAddress.buildStringIP() + " UDP port " + xcAddress.buildStringPort() +
                " for manual connection creation. The " + activity.getResources().getString(R.string.app_name_lower) + " " +
                "app link " + markedUrl + " for automatic";

        return message;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_streamer);
        Logger.debug(TAG, "onCreate");

        streamerList = (ListView) findViewById(R.id.streamer_list);
        logoView = (ImageView) findViewById(R.id.streamer_logo);
        configView = (TextView) findViewById(R.id.streamer_config);

        // start with one empty address as placeholder
        ArrayList<XCAddress> addressArray = new ArrayList<>();
        XCAddress xcAddress = new XCAddress();
        addressArray.add(xcAddress);

        // The receiver below finds the placeholder by calling isEmpty on item 0, so the
        // placeholder must stay at the front.
        addressAdapter = new AddressAdapter(this, addressArray);
        addressAdapter.qrListener = new AddressAdapter.QrListener() {
            @Override
            public void onQr(View view, int position) {
                XCAddress xcAddress;

                // The position comes from the tapped row, so the code shows the address of that
                // row, which may also be the empty placeholder.
                xcAddress = addressAdapter.getItem(position);
                String message = buildShareText(StreamerActivity.this, xcAddress);

                // The whole share text, including the link, goes into one QR bitmap.
                Bitmap bitmap = AppUtils.generateQRCode(message);
                String title = getResources().getString(R.string.share_address);

                // The view is inflated with no parent because the dialog's setView supplies the
                // container.
                View dialogQrView = LayoutInflater.from(StreamerActivity.this).inflate(R.layout.dialog_qrcode, null);

                ImageView qrImageView = dialogQrView.findViewById(R.id.qrcode_image);
                qrImageView.setImageBitmap(bitmap);

                AlertDialog.Builder builder = new AlertDialog.Builder(StreamerActivity.this);

                builder.setTitle(title);
                builder.setView(dialogQrView);

                // Cancel and Close both just dismiss the dialog; neither listener does any other
                // work.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                    }
                });

                builder.setNegativeButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.create().show();
            }
        };

        // Copy and share only log the row position.
        addressAdapter.copyListener = new CopyClickHandler() {
            @Override
            public void onCopy(View view, int position) {
                Logger.debug(TAG, "onCopy " + position);
            }
        };

        addressAdapter.shareListener = new ShareClickHandler() {
            @Override
            public void onShare(View view, int position) {
                Logger.debug(TAG, "onShare " + position);
            }
        };

        streamerList.setAdapter(addressAdapter);
        // Makes the list draw the placeholder row right away, before any address arrives.
        addressAdapter.notifyDataSetChanged();

        // The answers reach this screen only through notifyReceiver as NOTIFY_NODE_IFACE
        // broadcasts.
        XCCenterAction.getInstance().nodeRequestIfaces();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(TAG, "onPause");
        // Pairs with the registration in onResume, so address changes sent while the screen is
        // paused are not applied.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(notifyReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(TAG, "onResume");
        LocalBroadcastManager.getInstance(this).registerReceiver(notifyReceiver, new IntentFilter("net.local.notify.center"));
    }

    public BroadcastReceiver notifyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            Bundle extras = intent.getExtras();
            if (extras == null) {
                Logger.error(TAG, "no extras");
                return;
            }

            // A missing NOTIFY key reads as 0, and an unmatched type ends in the default branch.
            int type = extras.getInt("NOTIFY");
            switch (type) {
                case XCExchange.NOTIFY_NODE_IFACE_RESPONSE: {
                    final XCAddress xcAddress = (XCAddress) extras.get("ADDRESS");
                    Logger.debug(TAG, "response");
                    // A notification without an address returns here and leaves the list
                    // unchanged.
                    if (xcAddress == null) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XCAddress firstAddress;
                            firstAddress = addressAdapter.getItem(0);
                            // Example: [empty] plus A becomes [A], and [A] plus B becomes [A, B].
                            // Only a leading empty entry is removed.
                            if (firstAddress.isEmpty()) {
                                addressAdapter.remove(firstAddress);
                            }
                            configView.setText("Please tap on QR code button to show it");
                            // The code adds the address without checking for duplicates, so the
                            // same address sent twice shows as two rows.
                            addressAdapter.add(xcAddress);
                            addressAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }

                // Handled exactly like the response above.
                case XCExchange.NOTIFY_NODE_IFACE_ADD: {
                    final XCAddress xcAddress = (XCAddress) extras.get("ADDRESS");
                    Logger.debug(TAG, "add");
                    if (xcAddress == null) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            XCAddress firstAddress;
                            firstAddress = addressAdapter.getItem(0);
                            if (firstAddress.isEmpty()) {
                                addressAdapter.remove(firstAddress);
                            }
                            configView.setText("Please tap on QR code button to show it");
                            addressAdapter.add(xcAddress);
                            addressAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                }

                case XCExchange.NOTIFY_NODE_IFACE_DEL: {
                    final XCAddress xcAddress = (XCAddress) extras.get("ADDRESS");
                    Logger.debug(TAG, "del");
                    if (xcAddress == null) return;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int counter;
                            int adapterCount;
                            boolean notify = false;
                            XCAddress deviceAddress;

                            counter = 0;
                            adapterCount = addressAdapter.getCount();
                            while (true) {
                                // A linear search by equals that removes only the first match. The
                                // break stops the loop before removal shifts later indices.
                                // Example: [A, B, C] with B deleted matches at counter 1 and gives
                                // [A, C].
                                if (counter >= adapterCount) break;
                                deviceAddress = addressAdapter.getItem(counter);
                                if (deviceAddress.equals(xcAddress)) {
                                    addressAdapter.remove(deviceAddress);
                                    notify = true;
                                    break;
                                }
                                counter++;
                            }
                            // keep an empty placeholder and restore the logo when the list runs empty
                            if (addressAdapter.getCount() == 0) {
                                addressAdapter.add(new XCAddress());
                                logoView.setImageBitmap(BitmapUtils.loadNamedBitmap(StreamerActivity.this, "logo_streamer"));
                                configView.setText("");
                                notify = true;
                            }
                            // A delete for an address that is not listed leaves the list untouched
                            // and skips the redraw.
                            if (notify) {
                                addressAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                    break;
                }

                default:
                    // Other notification types are ignored.
                    return;
            }

        }
    };
}
