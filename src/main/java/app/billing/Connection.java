/*
 * Serializable record of one saved connection. Each new instance draws a random uniqueId, which
 * ConnectionStore uses to match entries and to name the avatar file.
 */
package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

public class Connection implements Serializable
{
    public XCAddress address = new XCAddress();
    public String alias = "";
    public XCXID userId = new XCXID();
    public ImageBytes avatar = new ImageBytes();
    public boolean configured = false;
    public XCXID uniqueId = new XCXID().setFromRandom();

    public Connection() {}

    public Connection(Connection other)
    {
        // this() draws a random uniqueId, which is overwritten below with a new XCXID built from
        // the source's.
        this();

        this.address = new XCAddress(other.address);
        this.alias = other.alias;
        this.userId = new XCXID(other.userId);
        this.avatar = new ImageBytes(other.avatar);
        this.configured = other.configured;
        this.uniqueId = new XCXID(other.uniqueId);
    }
}
