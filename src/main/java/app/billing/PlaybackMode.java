package app.billing;

import java.io.Serializable;

/**
 * The constructors only ever store "smooth" or "minlatency"; the public field can hold anything
 * else, which displays as "Unknown".
 */
public class PlaybackMode implements Serializable {

    public String mode;

    public PlaybackMode()
    {
        mode = "smooth";
    }

    public PlaybackMode(PlaybackMode other)
    {
        mode = other.mode;
    }

    /**
     * Unrecognised values fall back to "smooth"; a null value throws.
     */
    public PlaybackMode( String value )
    {
        if ( value.compareTo( "smooth" ) == 0 || value.compareTo( "minlatency" ) == 0 ) {
            mode = value;
        } else {
            mode = "smooth";
        }
    }

    public String toString() {
        if ( mode.compareTo("smooth") == 0 ) {
            return "Smooth Playback";
        }
        if ( mode.compareTo("minlatency") == 0 ) {
            return "Minimum Latency";
        }
        return "Unknown";
    }

    /**
     * The titles must stay the same as those in toString.
     */
    public static String getModeTitle( String value )
    {
        if ( value.compareTo("smooth") == 0 ) {
            return "Smooth Playback";
        }
        if ( value.compareTo("minlatency") == 0 ) {
            return "Minimum Latency";
        }
        return "Unknown";
    }

    public static String getModeDescription( String value )
    {
        if ( value.compareTo("smooth") == 0 ) {
            return "Smooth playback with buffering";
        }
        if ( value.compareTo("minlatency") == 0 ) {
            return "Minimum latency without buffering";
        }
        return "Unknown";
    }
}
