package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCMediaPush implements Serializable {

    public long pts, dts, duration;
    public int type;
    public int rotation;

    public XCMediaPush() {
        // -1 equals XCNetstream.TIMESTAMP_INVALID and MEDIA_TYPE_INVALID; rotation 0 equals
        // MEDIA_STREAM_ROTATION_UNDEFINED.
        pts = dts = duration = -1;
        type = -1;
        rotation = 0;
    }

    public XCMediaPush(long sampPTS, long sampDTS, long sampDuration, int sampType, int rotationType) {
        pts = sampPTS;
        dts = sampDTS;
        duration = sampDuration;
        type = sampType;
        rotation = rotationType;
    }
};
