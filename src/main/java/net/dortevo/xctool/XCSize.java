/*
 * Mutable width and height pair with in-place orientation, aspect-ratio and stride adjustments.
 * Equality compares both fields, and hashCode is built from the same two.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import app.billing.AppUtils;

import java.io.Serializable;

@Keep
@SuppressWarnings("unused")
public class XCSize implements Serializable {

    public int width;
    public int height;

    public XCSize() {

        width = 0;
        height = 0;
    }

    public XCSize(int vwidth, int vheight) {

        width = vwidth;
        height = vheight;
    }

    public XCSize(XCSize other) {

        this.width = other.width;
        this.height = other.height;
    }

    /**
     * This is not an ordering: it returns RESULT_OK (0) when both fields match and RESULT_FALSE
     * (1) otherwise, and equals relies on it.
     */
    public int compareTo(XCSize other) {

        if (other.width == this.width && other.height == this.height) {

            return XCResult.RESULT_OK;
        }

        return XCResult.RESULT_FALSE;
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        } else if (null == obj) {

            return false;
        } else if (getClass() != obj.getClass()) {

            return false;
        } else if (XCResult.RESULT_OK != compareTo((XCSize) obj)) {

            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {

        // For example, 1920x1080 hashes to 31*1920+1080 = 60600; equal sizes always give equal
        // hashes.
        return 31 * this.width + this.height;
    }

    public boolean isLandscape() {
        return this.width > this.height;
    }

    public boolean isValid() {

        // Any non-zero pair is valid, including negative values; the default constructor's 0x0 is
        // not.
        return this.width != 0 && this.height != 0;
    }

    public void rotate() {

        int temp;

        temp = this.width;
        this.width = this.height;
        this.height = temp;
    }

    public void rotate2landscape() {
        int temp;

        // A size that is already landscape or square is left as is; otherwise width and height
        // swap.
        if (this.width >= this.height) {
            return;
        }

        temp = this.width;
        this.width = this.height;
        this.height = temp;
    }

    public void setAspectRatio(XCFraction ratio) {

        if (0 == ratio.numerator || 0 == ratio.denominator) {
            return;
        }

        // Width is kept and height is derived by integer arithmetic, for example 1920 * 9 / 16 =
        // 1080 for a 16/9 ratio. A zero numerator or denominator leaves the size unchanged.
        this.height = this.width * ratio.denominator / ratio.numerator;
    }

    public void rotate2portrait() {
        int temp;

        // A size that is already portrait or square is left as is.
        if (this.width <= this.height) {
            return;
        }

        temp = this.width;
        this.width = this.height;
        this.height = temp;
    }

    public void setStride(XCSize other, boolean up) {

        // Each dimension is aligned separately to the matching dimension of other, with the up
        // flag passed through to AppUtils.alignTo.
        this.width = AppUtils.alignTo(this.width, other.width, up);
        this.height =  AppUtils.alignTo(this.height, other.height, up);
    }
}
