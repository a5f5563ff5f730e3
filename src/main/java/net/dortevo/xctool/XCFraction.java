/*
 * Holds an integer ratio as two public fields, with copy construction, field-by-field equality and
 * a hash that agrees with it. Two static helpers pick the larger or smaller of two ratios by
 * comparing their double quotients.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCFraction implements Serializable {

    public int numerator;
    public int denominator;

    public XCFraction() {
        numerator = denominator = 0;
    }

    public XCFraction(int numer, int denom) {
        numerator = numer;
        denominator = denom;
    }

    public XCFraction(XCFraction obj) {
        numerator = obj.numerator;
        denominator = obj.denominator;
    }

    /**
     * Both parts must be non-zero, so 0/5 counts as invalid just like 5/0.
     */
    public boolean isValid() {
        return (numerator != 0 && denominator != 0);
    }

    /**
     * Returns 0 only when both fields match and 1 otherwise, whichever ratio is larger; 1/2
     * against 2/4 gives 1.
     */
    public int compareTo(XCFraction id2) {
        return ((id2.numerator == numerator) && (id2.denominator == denominator)) ? 0 : 1;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        return compareTo((XCFraction)obj) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * numerator + denominator;
    }

    /**
     * Returns null if either denominator is zero; when the quotients are equal, as with 1/2 and
     * 2/4, f2 is returned.
     */
    public static XCFraction getMaximum(XCFraction f1, XCFraction f2) {
        if ((f1.denominator != 0) && (f2.denominator != 0)) {
            double d1 = (double) f1.numerator / f1.denominator;
            double d2 = (double) f2.numerator / f2.denominator;
            return (d1 > d2) ? f1 : f2;
        }
        return null;
    }

    public static XCFraction getMinimum(XCFraction f1, XCFraction f2) {
        if ((f1.denominator != 0) && (f2.denominator != 0)) {
            double d1 = (double) f1.numerator / f1.denominator;
            double d2 = (double) f2.numerator / f2.denominator;
            return (d1 < d2) ? f1 : f2;
        }
        return null;
    }
};
