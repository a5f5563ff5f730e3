/*
 * Wraps encoded image bytes as an XCObject. decodeScaled decodes the bytes with BitmapFactory,
 * scales the result to the requested size through BitmapUtils and wraps it in a PixelSnapshot.
 * getBytes returns the stored array itself, and getString and getHexString return fixed text. Only
 * the ImageBytes constructor clones the array; the byte-array constructor keeps the caller's
 * array.
 */
package app.billing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;

import app.imaging.BitmapUtils;
import app.ui.PixelSnapshot;

import net.dortevo.xctool.XCObject;
import net.dortevo.xctool.XCSize;

public class ImageBytes implements Serializable, XCObject {

    public byte[] data;

    public ImageBytes (ImageBytes bytes) {
        this.data = bytes.data.clone();
    }

    public ImageBytes() {
        this.data = new byte[0];
    }

    public ImageBytes (final byte [] data) {
        this.data = data;
    }

    public PixelSnapshot decodeScaled(int width, int height) {
        byte[] array = this.data;
        XCSize size = new XCSize(width, height);
        Bitmap bitmap =
                BitmapUtils.scaleBitmap(BitmapFactory.decodeByteArray(array,0, array.length), size);
        return new PixelSnapshot(bitmap);
    }

    @Override
    public byte[] getBytes() {
        return data;
    }

    @Override
    public String getString() {
        return "dummy.string";
    }

    @Override
    public String getHexString() {
        return "dummy.hex";
    }
}
