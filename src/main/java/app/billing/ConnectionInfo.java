package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

/**
 * Serializable holder of three XCXID values and one address. Both constructors create new field
 * objects, so no field is null after construction.
 */
public class ConnectionInfo implements Serializable {
    public XCXID primaryXid;
    public XCXID secondXid;
    public XCXID thirdXid;
    public XCAddress address;

    public ConnectionInfo(XCXID primary, XCXID second, XCXID third, XCAddress addr) {
        primaryXid = new XCXID(primary);
        secondXid = new XCXID(second);
        thirdXid = new XCXID(third);
        address = new XCAddress(addr);
    }

    public ConnectionInfo() {
        primaryXid = new XCXID();
        secondXid = new XCXID();
        thirdXid = new XCXID();
        address = new XCAddress();
    }
}
