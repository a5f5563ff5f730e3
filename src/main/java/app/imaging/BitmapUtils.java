/*
 * Collects drawing and notification helpers that each build and return a new object. They cover
 * generated initials avatars, grey and circular variants of a bitmap, decoding and scaling, a
 * raw-resource loader, a pass-through to ToastFactory, and the foreground service notification
 * together with its channel.
 */
package app.imaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Build;
import android.util.SparseArray;

import app.billing.Contact;
import app.billing.NameFormatter;
import app.billing.StorageUtil;
import app.main.ToastFactory;
import app.ui.ColorPalette;

import java.io.IOException;
import java.io.InputStream;

import net.dortevo.xctool.XCSize;
import net.drarera.R;

/**
 * Bitmaps for avatars and list cells, the message toast and the streaming service's notification.
 */
public class BitmapUtils {

    /**
     * Used both to create the notification channel and to build notifications on it.
     */
    public static final String CHANNEL_ID = "net.drarera.service";

    /**
     * Draws the contact's initials in white on a diagonal gradient of one ColorPalette pair. The
     * pair is picked from the display name, so the same name always gets the same colours.
     */
    public static Bitmap createAvatar(Contact contact, int width, int height) {
        String name = NameFormatter.formatDisplayName(contact).trim();
        String initials = "";
        // Takes the first letter of at most two words: "ada mae lovelace" gives "AM", and an empty
        // name gives no initials, because the single empty word is skipped.
        for (String word : name.split("\\s+")) {
            if (!word.isEmpty() && initials.length() < 2)
                initials += word.substring(0, 1).toUpperCase();
        }
        // Masking the sign bit keeps the index non-negative for a negative hashCode, where % alone
        // could give a negative index.
        int index = (name.hashCode() & 0x7fffffff) % ColorPalette.colorPairs.length;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint();
        // The gradient runs from the top-left corner to the bottom-right corner.
        background.setShader(new LinearGradient(0, 0, width, height,
                ColorPalette.getFirstColor(index), ColorPalette.getSecondColor(index), Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, background);

        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFFFFFFFF);
        text.setTextAlign(Paint.Align.CENTER);
        // Text size scales with the shorter side: a 100 by 80 bitmap gets size 32.
        text.setTextSize(Math.min(width, height) * 0.4f);
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // until the glyphs are centred vertically on height / 2.
        float baseline = height / 2f - (text.descent() + text.ascent()) / 2f;
        canvas.drawText(initials, width / 2f, baseline, text);
        return bitmap;
    }

    /**
     * Returns a grey copy, the look of a connection that has no profile yet.
     */
    public static Bitmap markUnconfigured(Bitmap bitmap) {
        // Drawing happens on a new ARGB_8888 bitmap, so the input is left unchanged.
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns every colour into its grey level and keeps alpha.
        matrix.setSaturation(0);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        new Canvas(result).drawBitmap(bitmap, 0, 0, paint);
        return result;
    }

    /**
     * Null when the bytes are not an image.
     */
    public static Bitmap decodeBytes(byte[] bytes) {
        // A null array throws, because its length is read first.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Crops to the largest centred circle; outside it the result is transparent.
     */
    public static Bitmap roundBitmap(Bitmap bitmap) {
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap result = Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix offset = new Matrix();
        // Shifts the source so its centre lands on the square's centre: a 200 by 100 bitmap gives
        // side 100 and offsets of -50 horizontally and 0 vertically.
        offset.setTranslate(-(bitmap.getWidth() - side) / 2f, -(bitmap.getHeight() - side) / 2f);
        shader.setLocalMatrix(offset);
        paint.setShader(shader);
        new Canvas(result).drawCircle(side / 2f, side / 2f, side / 2f, paint);
        return result;
    }

    public static Bitmap scaleBitmap(Bitmap bitmap, XCSize size) {
        // Filtering is on, so scaling is smoothed rather than nearest-pixel.
        return Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
    }

    /**
     * Decodes the raw resource of that name and closes its stream; null when there is none or it
     * can't be read.
     */
    public static Bitmap loadNamedBitmap(Context context, String name) {
        // try-with-resources closes the stream whether decoding succeeds or an IOException is
        // thrown.
        try (InputStream stream = StorageUtil.getResourceStream(context, "raw", name)) {
            return BitmapFactory.decodeStream(stream);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Shows the message that key 32 of args selects (see ConnectionToast).
     */
    public static void sendNotification(Context context, SparseArray<Object> args) {
        ToastFactory.createToast(context, args);
    }

    /**
     * The foreground service's notification. Tapping it opens activityClass.
     */
    public static Notification buildServiceNotification(Context context, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE keeps the wrapped intent from being filled in by whoever sends it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        String title = context.getString(R.string.app_name_upper);
        Notification.Builder builder;
        // Notification channels exist from Android O on; older versions build without a channel
        // id. Recreating an existing channel with the same values does nothing, so repeated calls
        // are harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance shows the notification without sound.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, title, NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        // Ongoing, so the user can't swipe it away while the service runs.
        return builder.setSmallIcon(R.drawable.streamer)
                .setContentTitle(title)
                .setContentText("Streaming service is running")
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
