/*
 * Carries timing, media type and rotation for one pushed sample; the no-argument constructor sets
 * each field to an XCNetstream invalid or undefined sentinel so unset values stand out.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCMediaPush implements Serializable {

    public long pts, dts, duration;
    public int type;
    public int rotation;

    public XCMediaPush() {
        pts = dts = duration = XCNetstream.TIMESTAMP_INVALID;
        type = XCNetstream.MEDIA_TYPE_INVALID;
        rotation = XCNetstream.MEDIA_STREAM_ROTATION_UNDEFINED;
    }

    public XCMediaPush(long sampPTS, long sampDTS, long sampDuration, int sampType, int rotationType) {
        pts = sampPTS;
        dts = sampDTS;
        duration = sampDuration;
        type = sampType;
        rotation = rotationType;
    }
};
