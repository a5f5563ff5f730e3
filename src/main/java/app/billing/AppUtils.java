/*
 * Stateless static helpers for display geometry, stored product state, integer rounding, bitrate
 * text, share links, QR bitmaps and name validation. Each method stands alone and none keeps
 * state. The two methods that catch errors log them and return false or null instead of throwing.
 */
package app.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;

import app.main.SkuProvider;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.dortevo.xctool.XCAddress;

public class AppUtils {

    public final static String TAG = "b0";

    /**
     * On API 23 and later this uses the physical size of the display's current mode, and the point
     * stays 0,0 if getMode returns null. Earlier releases use widthPixels and heightPixels from
     * getMetrics.
     */
    static public Point getDisplaySize(final Display display) {
        final Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Display.Mode mode = display.getMode();
            if (mode != null) {
                point.x = mode.getPhysicalWidth();
                point.y = mode.getPhysicalHeight();
            }
        } else {
            final DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            point.x = metrics.widthPixels;
            point.y = metrics.heightPixels;
        }
        return point;
    }

    /**
     * Reads the SKU at index i and treats the product as configured when the preference stored
     * under that SKU is non-empty. A missing key yields the default "" and therefore false. Any
     * exception, such as an index out of range, is logged and also gives false.
     */
    static public boolean isProductConfigured(Context context, final SkuProvider provider, int i) {
        final String sku;
        final String state;
        try {
            sku = (String) provider.getSkus().get(i);
            SharedPreferences prefs = context.getSharedPreferences(StorageUtil.getPrefsName(null), Context.MODE_PRIVATE);
            state = prefs.getString(sku, "");
        } catch (Exception ex) {
            String errString = new StringBuilder().append("failed check products ").
                    append(ex.getLocalizedMessage()).
                    toString();
            Logger.error(TAG, errString);
            return false;
        }
        return ((state != null) && (state.length() != 0));
    }

    /**
     * Rounds value to a multiple of align: up when up is true, otherwise toward zero through
     * integer division. Example: alignTo(100, 64, true) adds 64 to get 164, and 164 / 64 * 64 =
     * 128; with up false the result is 64. A zero value or zero align returns value unchanged,
     * which also avoids dividing by zero.
     */
    static public int alignTo(int value, int align, boolean up) {
        if (value == 0 || align == 0)
            return value;
        if (up && (value % align) != 0)
            value += align;
        return (value / align) * align;
    }

    /**
     * Values up to 1000 print as a whole number with "bit/s". Larger values are divided by the
     * largest of 1e9, 1e6 or 1e3 that they exceed and printed with two decimals, so 1500000
     * becomes "1.50 MBit/s". String.format uses the default locale, so the decimal separator
     * follows it.
     */
    static public String formatBitrate(long bitrate) {
        if (bitrate <= 1000)
            return bitrate + " bit/s";
        String unit = "bit/s";
        double bps = (double) bitrate;
        if (bps > 1e9) {
            bps = bps / 1e9;
            unit = "GBit/s";
        } else if (bps > 1e6) {
            bps = bps / 1e6;
            unit = "MBit/s";
        } else if (bps > 1000) {
            bps = bps / 1e3;
            unit = "kBit/s";
        }
        return String.format("%.2f ", bps) + unit;
    }

    static public String buildShareUrl(String proto, String token, XCAddress address) {
        final String magic = proto + "://";
        return magic + token.replace(" ", "") + '@' + address.buildString();
    }

    /**
     * A 256 by 256 QR code of text, black modules on white. Null when the text cannot be encoded.
     */
    static public Bitmap generateQRCode(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(x, y, matrix.get(x, y) ? 0xff000000 : 0xffffffff);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            Logger.error(TAG, "failed on encode QR code " + e.getLocalizedMessage());
            return null;
        }
    }

    static public boolean isValidName(String name) {
        // length from 6 to 32; letters, digits, space and the symbols listed in key are allowed
        if (name.length() < 6 || name.length() > 32)
            return false;
        // Checked one character at a time, so any character outside this list, such as an accented
        // letter or a tab, makes the name invalid.
        String key = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 _+-(){}[]<>!@#$^&*=.,:;|";
        for (int i = 0; i < name.length(); i++) {
            String s = String.valueOf(name.charAt(i));
            if (!key.contains(s))
                return false;
        }
        return true;
    }
}
