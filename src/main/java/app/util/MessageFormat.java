/*
 * Thin string helpers: builder starts a StringBuilder with a prefix, the concat methods join two
 * or three strings, and logValue writes a message and an int to the debug log.
 */
package app.util;

import app.billing.Logger;

/**
 * Small string helpers for messages and log lines.
 */
public class MessageFormat {

    public static StringBuilder builder(String prefix) {
        return new StringBuilder(prefix);
    }

    public static String concat(String first, String second) {
        // Java concatenation turns a null argument into the text "null".
        return first + second;
    }

    public static String concatThree(String first, String second, String third) {
        return first + second + third;
    }

    /**
     * Logs message followed by value at debug level under tag.
     */
    public static void logValue(String message, int value, String tag) {
        Logger.debug(tag, message + value);
    }
}
