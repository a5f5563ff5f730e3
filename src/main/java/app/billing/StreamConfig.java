package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCXID;

public class StreamConfig implements Serializable {

    public XCXID localId;
    public XCXID remoteId;
    public XCXID sessionId;
    public XCXID medium;
    public XCDirection direction;
    public String tag;

    /**
     * Every field is non-null from the start, with empty IDs and an empty tag.
     */
    public StreamConfig ()
    {
        localId = new XCXID();
        remoteId = new XCXID();
        sessionId = new XCXID();
        medium = new XCXID();
        direction = new XCDirection();
        tag = "";
    }

    /**
     * IDs and direction are built as new objects from the arguments rather than shared; tag is
     * stored as given.
     */
    public StreamConfig ( XCXID localId, XCXID remoteId, XCXID sessionId, XCXID medium, XCDirection direction, String tag )
    {
        this.localId = new XCXID( localId );
        this.remoteId = new XCXID( remoteId );
        this.sessionId = new XCXID( sessionId );
        this.medium = new XCXID( medium );
        this.direction = new XCDirection( direction );
        this.tag = tag;
    }
}
