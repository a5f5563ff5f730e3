/*
 * Checks that the Streamer screen lists every IPv4 address of this machine with the configured
 * main port, and that a row's QR, copy and share buttons all hand out the same text.
 * `machineAddresses` builds the expected list from the host's network interfaces. `decode` turns a
 * QR bitmap back into text with ZXing. The test compares the sorted rows with that list, then
 * decodes the QR dialog of the first row. The decoded text becomes the reference that the
 * clipboard and the share intent must equal, so the QR click has to come first.
 */
package net.drarera.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.billing.AppConfig;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.drarera.AppHost;
import net.drarera.AppStart;
import net.drarera.R;
import net.dortevo.xctool.XCAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 8 on the phone: the Streamer screen lists this machine's addresses and shares each one. */
@RunWith(RobolectricTestRunner.class)
public class StreamerActivityTest {

    /** This machine's IPv4 addresses with the configured main port, sorted. */
    public static List<String> machineAddresses() throws Exception {
        List<String> addresses = new ArrayList<>();
        // No interface is skipped by its state; only addresses that are not IPv4 are dropped in
        // the inner loop.
        for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    addresses.add(address.getHostAddress() + ":" + AppConfig.getInstance().mainPort);
                }
            }
        }
        // Sorting makes the comparison independent of interface order; the rows read from the
        // screen are sorted the same way.
        Collections.sort(addresses);
        return addresses;
    }

    /** The text a QR code image holds. */
    public static String decode(Bitmap qr) throws Exception {
        // `getPixels` with a stride equal to the width fills the array row by row, one ARGB int
        // per pixel, so it must hold exactly width times height entries.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        // `HybridBinarizer` thresholds the luminance into black and white. `decode` throws when no
        // code is found, which fails the calling test instead of returning empty text.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    @Test
    public void listsThisMachinesAddressesAndSharesEach() throws Exception {
        // The result is cast straight to `StreamerActivity`, so opening any other screen from menu
        // entry 2 fails here with a `ClassCastException`.
        StreamerActivity streamer = (StreamerActivity) FrontActivityTest.menu(AppStart.startPhone(), 2);
        // Idling runs the work the screen posted on start, so the address list is filled before it
        // is read.
        AppHost.idle();
        ListView list = streamer.findViewById(R.id.streamer_list);
        List<String> shown = new ArrayList<>();
        // Rows come from the adapter, not from the laid-out list, so entries that would be off
        // screen are counted too.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The cells carry the prefixes "IP Address " and "UDP Port ". Stripping both and
            // joining with ":" gives the same "ip:port" shape as `machineAddresses`.
            shown.add(((TextView) row.findViewById(R.id.cell_address_ip)).getText().toString()
                    .replace("IP Address ", "") + ":" + ((TextView) row.findViewById(R.id.cell_address_port))
                    .getText().toString().replace("UDP Port ", ""));
        }
        Collections.sort(shown);
        assertEquals(machineAddresses(), shown);

        // A fresh row view for position 0 carries the click listeners of the first address, which
        // the rest of the test presses.
        View row = list.getAdapter().getView(0, null, list);
        XCAddress address = streamer.addressAdapter.getItem(0);
        // Spaces are removed from the user id before it goes between the scheme and "@".
        String link = "drarera://" + AppConfig.getInstance().userId.getString().replace(" ", "")
                + "@" + address.buildString();

        row.findViewById(R.id.cell_address_qr).performClick();
        AppHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        String text = decode(((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.qrcode_image)).getDrawable()).getBitmap());
        // The link must appear with a space on each side, and the bare IP form must appear too.
        // The decoded text is the failure message, so a mismatch shows what the QR held.
        assertTrue(text, text.contains(" " + link + " ") && text.contains(address.buildStringIP()));

        row.findViewById(R.id.cell_address_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) streamer.getSystemService(Context.CLIPBOARD_SERVICE);
        // Copy must place exactly the QR text on the clipboard, not only the link.
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("The streamer configuration was copied to the clipboard", VideoActivityTest.toast());

        row.findViewById(R.id.cell_address_share).performClick();
        // Share starts a chooser whose wrapped intent is an `ACTION_SEND` carrying that same text.
        Intent chooser = shadowOf(streamer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(text, send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
