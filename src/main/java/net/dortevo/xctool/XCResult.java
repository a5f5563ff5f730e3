/*
 * Integer result codes shared by the daemon API. Zero and positive values count as success, and
 * negatives are errors.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

@Keep
public class XCResult {

    public static final int ERROR           = -1;
    public static final int ERROR_ACCESS    = -96;
    public static final int ERROR_INVALID   = -94;
    public static final int ERROR_OVERFLOW  = -97;
    public static final int ERROR_TOO_LONG  = -95;
    public static final int ERROR_CREATE_PATH = -98;
    public static final int ERROR_READ      = -99;
    public static final int ERROR_WRITE     = -100;
    public static final int RESULT_FALSE    = 1;
    public static final int RESULT_OK       = 0;

    public static boolean failed(int code) {

        // For example, failed(-94) is true, while failed(RESULT_FALSE) is false, because 1 is not
        // below RESULT_OK.
        return code < XCResult.RESULT_OK;
    }

    public static boolean succeeded(int code) {

        // RESULT_FALSE (1) counts as success here, so a false outcome is distinct from an error.
        return code >= XCResult.RESULT_OK;
    }

}
