/*
 * Serializable resolution choice that turns a preset name into a video resolution between a
 * minimum and a maximum size. "low" and "maximum" pick the bounds, and "automatic" uses a
 * default-constructed resolution. Four intermediate names interpolate 20, 40, 60 or 80 percent of
 * the way from minimum to maximum and align the stride. Unknown names fall back to the minimum,
 * and toString maps the same names to display labels.
 */
package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCFraction;
import net.dortevo.xctool.XCSize;
import net.dortevo.xctool.XCVideoResolution;

public class ResolutionPreset implements Serializable {

    public String preset;

    public ResolutionPreset() {
        preset = "low";
    }

    public ResolutionPreset(String preset) {
        this.preset = preset;
    }

    public ResolutionPreset(ResolutionPreset other) {
        this.preset = other.preset;
    }

    /**
     * Example with min 640x360, max 1920x1080 and preset "medium" (40/100): width is 640 + (1280 *
     * 40) / 100 = 1152 and height is 360 + (720 * 40) / 100 = 648. Multiplying before dividing
     * keeps integer precision.
     */
    public XCVideoResolution computeResolution(final XCSize mini, final XCSize maxi, final XCFraction frameRate) {
        XCVideoResolution computed = null;
        // Matching is exact and case-sensitive, so "Low" counts as an unknown preset.
        if (preset.compareTo("low") == 0) {
            computed = new XCVideoResolution(mini, frameRate);
        } else if (preset.compareTo("maximum") == 0) {
            computed = new XCVideoResolution(maxi, frameRate);
        } else if (preset.compareTo("automatic") == 0) {
            computed = new XCVideoResolution();
        } else {
            XCFraction fraction;
            if (preset.compareTo("classic") == 0) {
                fraction = new XCFraction(20, 100);
            } else if (preset.compareTo("medium") == 0) {
                fraction = new XCFraction(40, 100);
            } else if (preset.compareTo("high") == 0) {
                fraction = new XCFraction(60, 100);
            } else if (preset.compareTo("super") == 0) {
                fraction = new XCFraction(80, 100);
            } else {
                // unknown preset
                computed = new XCVideoResolution(mini, frameRate);
                // A null fraction marks that computed is already set, so the interpolation below
                // is skipped.
                fraction = null;
            }
            if (fraction != null) {
                int w = mini.width + ((maxi.width - mini.width) * fraction.numerator) / fraction.denominator;
                int h = mini.height + ((maxi.height - mini.height) * fraction.numerator) / fraction.denominator;
                XCSize size = new XCSize(w, h);
                computed = new XCVideoResolution(size, frameRate);
                // stride has minimal alignment
                computed.setStride(new XCSize(64, 4), true);
            }
        }
        return computed;
    }

    @Override
    public String toString() {
        if (preset.compareTo("low") == 0)
            return "Low Resolution";
        else if (preset.compareTo("classic") == 0)
            return "Classic Resolution";
        else if (preset.compareTo("medium") == 0)
            return "Medium Resolution";
        else if (preset.compareTo("high") == 0)
            return "High Resolution";
        else if (preset.compareTo("super") == 0)
            return "Super Resolution";
        else if (preset.compareTo("maximum") == 0)
            return "Maximum Resolution";
        else if (preset.compareTo("automatic") == 0)
            return "Automatic Best";
        return "Unknown Resolution";
    }

}
