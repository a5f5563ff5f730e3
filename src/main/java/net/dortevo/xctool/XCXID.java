/*
 * Holds a fixed 32-slot identifier, each slot a short kept in the range 0..255, with two cached
 * text views: an uppercase hex string and a printable string. Every setter and constructor fills
 * mID first and then refreshes mHexString and mUserString, so the getters just return the cached
 * values. Comparison, equality and hashing look only at the slots, never at the cached strings.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import app.billing.Logger;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

@Keep
public class XCXID implements Serializable, XCObject {
    private static final String TAG = XCXID.class.getSimpleName();
    public static final int IDSIZE = 32;

    /**
     * Shorts rather than bytes, so values 128..255 stay positive and compare in unsigned order.
     */
    private short[]  mID = new short[IDSIZE];
    private String   mHexString = "";
    private String   mUserString = "";

    //------------------------------------------------------------------------
    // Constructor
    //------------------------------------------------------------------------
    public XCXID() {}

    public XCXID(String hexString) {
        this();
        setFromHexString(hexString);
    }

    public XCXID(byte[] byteArray) {
        this();
        // Requires at least IDSIZE bytes; negative bytes are lifted back into 0..255, so byte -1
        // becomes slot 255.
        for (int i=0; i<IDSIZE; i++) {mID[i] = byteArray[i]; if (mID[i] < 0) {mID[i] += 256;}}
        mHexString = extract2hex();
        mUserString = extract2str();
    }

    public XCXID(XCXID another) {
        this();
        this.mHexString   = another.mHexString;
        this.mUserString = another.mUserString;
        try {
            // Re-encodes the copied string through UTF8; if that throws, the plain reference copy
            // from the line above stays.
            this.mUserString = new String(another.mUserString.getBytes("UTF8"), "UTF8");
        } catch (Exception e) {
            Logger.error(TAG, "failed on getBytes");
        }
        // Cloning keeps the copy's slots independent of the other instance's array.
        if (another.mID != null) { this.mID = another.mID.clone(); }
    }

    //------------------------------------------------------------------------
    // Private routines
    //------------------------------------------------------------------------
    private String extract2hex() {
        String hs = "";
        for (int i=0; i<IDSIZE; i++) {
            hs = hs + String.format("%02X", mID[i]);
        }
        return hs;
    }

    /**
     * Stops at the first zero slot and shows non-printable values as '?', so slots 0x41, 0x01,
     * 0x00 give "A?".
     */
    private String extract2str() {
        String us = "";
        for (int i=0; i<IDSIZE; i++) {
            if (mID[i] == 0) { break; }
            if ((mID[i] >= 0x20) && (mID[i] <= 0x7E)) {
                us += Character.toString((char)(mID[i]));
            } else {
                us = us + '?';
            }
        }
        return us;
    }

    //------------------------------------------------------------------------
    // Public routines
    //------------------------------------------------------------------------
    public void clear() {
        for (int i=0; i<IDSIZE; i++) { mID[i] = 0; }
        mHexString = "";
        mUserString = "";
    }

    public int compareTo(XCXID another) {
        for (int i=0; i<IDSIZE; i++) {
            // Slots are compared in order as unsigned values, so the first differing slot decides
            // the result.
            if (mID[i] < another.mID[i]) { return -1; }
            if (mID[i] > another.mID[i]) { return 1; }
        }
        return 0;
    }

    public int compareToString(String anotherString) {
        // Only the first min(length, 32) slots are compared, so a longer stored ID still equals a
        // shorter string prefix of it.
        int len = Math.min(anotherString.length(), IDSIZE);
        XCXID another = new XCXID().setFromString(anotherString);
        for (int i=0; i<len; i++) {
            if (mID[i] < another.mID[i]) { return -1; }
            if (mID[i] > another.mID[i]) { return 1; }
        }
        return 0;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) { return true; }
        if (another == null) { return false; }
        if (getClass() != another.getClass()) { return false; }
        return (compareTo((XCXID)another) == 0);
    }

    @Override
    public int hashCode() {
        // Hashes the slots only, which keeps it consistent with equals.
        return Arrays.hashCode(mID);
    }

    @Override
    public byte[] getBytes() {
        byte[] byteArray = new byte[IDSIZE];
        // Slots above 127 become negative bytes (200 gives -56); the byte-array constructor maps
        // them back.
        for (int i=0; i<IDSIZE; i++) { byteArray[i] = (byte)mID[i]; }
        return byteArray;
    }

    @Override
    public String getHexString() {
        return mHexString;
    }

    @Override
    public String getString() {
        return mUserString;
    }

    /**
     * True only when every slot is zero.
     */
    public boolean isEmpty() {
        XCXID empty = new XCXID();
        return (compareTo(empty) == 0);
    }

    public XCXID setFromHexString(String hexString) {
        byte[] hs = hexString.getBytes();
        int len = Math.min(hexString.length(), (2 * IDSIZE));
        clear();
        for (int i=0; i<len; i++) {
            byte c = hs[i];
            if (i%2 == 0) {
                // Even characters set the high nibble and odd ones shift it and add the low
                // nibble: "1A" gives 1, then 16, then 26.
                mID[i / 2] = (short)Character.digit(c, 16);
            } else {
                mID[i / 2] <<= 4;
                mID[i / 2] |= (short)Character.digit(c, 16);
            }
        }
        // Keeps the caller's text as given, so its case may differ from the uppercase form the
        // other setters produce.
        mHexString = hexString;
        mUserString = extract2str();
        return this;
    }

    public XCXID setFromRandom() {
        Random generator = new Random();
        for (int i=0; i<IDSIZE; i++) {
            // The mask yields 0..255, the byte cast makes half of those negative, and the next
            // line adds 256 to restore the range.
            mID[i] = (short)((byte)(generator.nextInt(256*128) & 0xFF));
            if (mID[i] < 0) { mID[i] += 256; }
        }
        mHexString = extract2hex();
        mUserString = extract2str();
        return this;
    }

    public XCXID setFromString(String userString) {
        int len = Math.min(userString.length(), IDSIZE);
        char[] us = userString.toCharArray();
        clear();
        for (int i=0; i<len; i++) {
            // The low byte of each character, as getBytes sends it, so slots stay 0..255.
            mID[i] = (short)(0x000000FF & us[i]);
        }
        mHexString = extract2hex();
        // Stores the whole string even past 32 characters, while the hex view reflects only the
        // truncated slots.
        mUserString = userString;
        return this;
    }

}
