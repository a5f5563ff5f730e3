/*
 * Serializable record of a node id, a session id, a user id and an address. The four-argument
 * constructor passes each argument to its type's constructor rather than storing the argument
 * itself. The no-argument constructor creates default-constructed values, so no field starts out
 * null.
 */
package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

public class ConnectionInfo implements Serializable {
    public XCXID nodeId;
    public XCXID sessionId;
    public XCXID userId;
    public XCAddress address;

    public ConnectionInfo(XCXID nodeId, XCXID sessionId, XCXID userId, XCAddress address) {
        this.nodeId = new XCXID(nodeId);
        this.sessionId = new XCXID(sessionId);
        this.userId = new XCXID(userId);
        this.address = new XCAddress(address);
    }

    public ConnectionInfo() {
        nodeId = new XCXID();
        sessionId = new XCXID();
        userId = new XCXID();
        address = new XCAddress();
    }
}
