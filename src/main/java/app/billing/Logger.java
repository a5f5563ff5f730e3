package app.billing;

import android.util.Log;

/**
 * level gates output: error at 1 or more, warn at 2, info at 3, debug at 4, verbose at 5. The default of 4
 * drops verbose. The Android log tag is fixed per severity, and the caller's tag is a message
 * prefix.
 */
public class Logger {
    public static int level = 4;
    public static void debug( String tag, String msg )
    {
        if ( level >= 4 ) {
            Log.d("debug", tag + " " + msg);
        }
    }
    public static void error( String tag, String msg )
    {
        if ( level >= 1 ) {
            Log.e("error", tag + " " + msg);
        }
    }
    public static void info( String tag, String msg )
    {
        if ( level >= 3 ) {
            Log.i("info", tag + " " + msg);
        }
    }
    public static void verbose( String tag, String msg )
    {
        if ( level >= 5 ) {
            Log.v("verbose", tag + " " + msg);
        }
    }
    public static void warn( String tag, String msg )
    {
        if ( level >= 2 ) {
            Log.w("warning", tag + " " + msg);
        }
    }
}
