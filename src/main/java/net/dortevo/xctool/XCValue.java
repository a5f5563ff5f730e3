/*
 * Holds a numeric control setting as a step, a range and a current value, such as brightness,
 * contrast, hue or saturation.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
@SuppressWarnings("unused")
public class XCValue implements Serializable {

    public static final long INVALID = -1;
    
    public long step;
    public long minimum;
    public long maximum;
    public long value;

    public XCValue() {

        // The default fills all four fields with Long.MIN_VALUE, which is a different value from
        // INVALID (-1).
        this.step = Long.MIN_VALUE;
        this.minimum = Long.MIN_VALUE;
        this.maximum = Long.MIN_VALUE;
        this.value = Long.MIN_VALUE;
    }

    public XCValue(long vstep, long vmin, long vmax, long vvalue) {

        this.step = vstep;
        this.minimum = vmin;
        this.maximum = vmax;
        this.value = vvalue;
    }

    /**
     * The four longs are copied, so later changes to obj do not affect this instance.
     */
    public XCValue(XCValue obj) {

        this.step = obj.step;
        this.minimum = obj.minimum;
        this.maximum = obj.maximum;
        this.value = obj.value;
    }

}
