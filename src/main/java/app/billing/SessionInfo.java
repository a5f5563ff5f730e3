package app.billing;

import java.io.Serializable;
import java.util.Date;

import net.dortevo.xctool.XCAudioDimension;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCVideoResolution;
import net.dortevo.xctool.XCXID;

/**
 * All IDs and stats objects are created eagerly so readers never meet null; timestamp is the
 * construction time.
 */
public class SessionInfo implements Serializable {

    /**
     * Counters and frame rate start at zero, and the resolutions are default-constructed.
     */
    public static class VideoStats
    {
        public long count = 0;
        public XCVideoResolution inputResolution;
        public XCVideoResolution outputResolution;
        public int frameRate = 0;

        public VideoStats()
        {
            count = 0;
            inputResolution = new XCVideoResolution();
            outputResolution = new XCVideoResolution();
            frameRate = 0;
        }
    }

    public static class AudioStats
    {
        /**
         * Only count is kept per audio direction.
         */
        public long count = 0;

        public AudioStats()
        {
            count = 0;
            new XCAudioDimension();
            new XCAudioDimension();
        }
    }

    public XCXID sourceId;
    public XCXID targetId;
    public XCDirection direction;
    public AudioStats audioIn;
    public AudioStats audioOut;
    public VideoStats videoIn;
    public VideoStats videoOut;
    public Date timestamp;

    public SessionInfo() {
        sourceId = new XCXID();
        targetId = new XCXID();
        direction = new XCDirection();
        timestamp = new Date();
        audioIn = new AudioStats();
        audioOut = new AudioStats();
        videoIn = new VideoStats();
        videoOut = new VideoStats();
    }
}
