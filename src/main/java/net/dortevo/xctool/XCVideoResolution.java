/*
 * Combines a frame size with a frame-rate fraction and converts to and from the text form "WxH@R
 * Hz". The orientation, aspect and stride operations delegate to the contained XCSize, so only the
 * size changes.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.io.Serializable;

@Keep
@SuppressWarnings("unused")
public class XCVideoResolution implements Serializable {

    public XCSize size;
    public XCFraction rate;

    public XCVideoResolution() {

        this.size = new XCSize();
        this.rate = new XCFraction();
    }

    /**
     * vrate and vdevider become the numerator and denominator of the rate fraction.
     */
    public XCVideoResolution(int vwidth, int vheight, int vrate, int vdevider) {

        this.size = new XCSize(vwidth, vheight);
        this.rate = new XCFraction(vrate, vdevider);
    }

    /**
     * Parses the format produced by toString. For example, "1280x720@30 Hz" gives width 1280,
     * height 720 and rate 30/1. A non-numeric part makes Integer.parseInt throw
     * NumberFormatException.
     */
    public XCVideoResolution(String info) {

        String modeinfo;
        int mark;
        int start_position = 0;

        this.size = new XCSize();
        this.rate = new XCFraction();

        // Each indexOf finds the first occurrence. Without an "x", start_position stays 0, so the
        // height substring would begin at the start of the string.
        mark = info.indexOf("x");
        if (mark != -1) {

            modeinfo = info.substring(0, mark);
            this.size.width = Integer.parseInt(modeinfo);
            start_position = mark + 1;
        }

        mark = info.indexOf("@");
        if (mark != -1) {

            modeinfo = info.substring(start_position, mark);
            this.size.height = Integer.parseInt(modeinfo);
            start_position = mark + 1;
        }

        // The rate is read only up to the first space, so text with no space leaves the rate at
        // its default value.
        mark = info.indexOf(" ");
        if (mark != -1) {

            modeinfo = info.substring(start_position, mark);
            this.rate.numerator = Integer.parseInt(modeinfo);
            this.rate.denominator = 1;
        }

        // If parsing leaves the size or rate invalid, both are reset to fresh defaults rather than
        // keeping partial values.
        if (!isValid()) {

            this.size = new XCSize();
            this.rate = new XCFraction();
        }
    }

    /**
     * New XCSize and XCFraction objects are built, so this instance shares no objects with the
     * arguments.
     */
    public XCVideoResolution(XCSize another, XCFraction rate) {

        this.size = new XCSize(another.width, another.height);
        this.rate = new XCFraction(rate.numerator, rate.denominator);
    }

    public XCVideoResolution(XCVideoResolution other) {

        this.size = new XCSize(other.size);
        this.rate = new XCFraction(other.rate);
    }

    public static String toString(XCVideoResolution mode) {

        // Only the numerator is printed, so a rate such as 30000/1001 prints as "30000 Hz".
        return "" + mode.size.width + "x" + mode.size.height + "@" + mode.rate.numerator + " Hz";
    }

    /**
     * This returns 0 or 1 rather than an ordering, and is RESULT_OK only when both the size and
     * the rate compare equal.
     */
    public int compareTo(XCVideoResolution other) {

        if (XCResult.RESULT_OK == other.size.compareTo(this.size) &&
            XCResult.RESULT_OK == other.rate.compareTo(this.rate)) {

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
        } else if (XCResult.RESULT_OK != compareTo((XCVideoResolution) obj)) {

            return false;
        }

        return true;
    }

    public boolean isLandscape() {
        return this.size.isLandscape();
    }

    public boolean isValid() {

        // A resolution is valid only when both its size and its rate are valid.
        return this.size.isValid() && this.rate.isValid();
    }

    public void rotate() {

        this.size.rotate();
    }

    public void rotate2landscape() {
        this.size.rotate2landscape();
    }

    public void rotate2portrait() {
        this.size.rotate2portrait();
    }

    public void setAspectRatio(XCFraction ratio) {
        this.size.setAspectRatio(ratio);
    }

    public void setStride(XCSize other, boolean up) {

        this.size.setStride(other, up);
    }

    @Override
    @NonNull
    public String toString() {
        return XCVideoResolution.toString(this);
    }
}
