package app.billing;

import java.io.Serializable;
import java.util.Date;

import net.dortevo.xctool.XCAudioDimension;
import net.dortevo.xctool.XCVideoResolution;

/**
 * Has no state of its own, so it serializes as an empty object.
 */
public class MediaInfo implements Serializable {

    public MediaInfo ()
    {
        new XCAudioDimension();
        new XCVideoResolution();
        new Date();
    }
}
