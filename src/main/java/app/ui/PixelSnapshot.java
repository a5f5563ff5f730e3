/*
 * Copies a bitmap's pixels into an int array in row-major order, with the stride equal to the
 * width, and keeps them in a Serializable object.
 */
package app.ui;

import android.graphics.Bitmap;

import java.io.Serializable;

public class PixelSnapshot implements Serializable
{
    public final int[] pixels;
    public final int width;
    public final int height;

    public PixelSnapshot(Bitmap bitmap){
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
    }
}
