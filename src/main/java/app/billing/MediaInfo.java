package app.billing;

import java.io.Serializable;
import java.util.Date;

import net.dortevo.xctool.XCAudioDimension;
import net.dortevo.xctool.XCVideoResolution;

/**
 * The engine's media totals. The audio dimension, video resolution and timestamp are created
 * eagerly so readers never meet null; counters start at zero.
 */
public class MediaInfo implements Serializable {

    public XCAudioDimension audio;
    public XCVideoResolution video;
    public long audioTotalIn = 0;
    public long audioTotalOut = 0;
    public Date timestamp;
    public int foregroundSessions = 0;
    public long backgroundSessions = 0;

    public MediaInfo ()
    {
        audio = new XCAudioDimension();
        video = new XCVideoResolution();
        timestamp = new Date();
    }
}
