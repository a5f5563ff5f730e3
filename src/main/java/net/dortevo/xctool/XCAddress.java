/*
 * Holds an IPv4 address packed into a long, with the first octet in bits 24 to 31, plus a port,
 * and converts it to and from the text form "a.b.c.d:port". equals and hashCode both use ip and
 * port, so addresses can serve as map keys. Zero in either field is treated as unset by the
 * isEmpty checks.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public class XCAddress implements Serializable
{
    /**
     * A long is used so that a first octet of 128 or more stays positive after the shift.
     */
    public long ip;
    public int port;

    public XCAddress()
    {
        ip = 0;
        port = 0;
    }

    public XCAddress(long addr, int p)
    {
        this();
        ip = addr; port = p;
    }

    // parses "a.b.c.d:port"; any malformed input yields an empty address
    public XCAddress(String addr)
    {
        this();

        try {
            int end = addr.indexOf(".");
            if (end == -1) {
                ip = 0;
                port = 0;

                return;
            }

            String sub = addr.substring(0, end);
            ip = (long) (Integer.parseInt(sub)) << 24;
            sub = addr.substring(++end);

            end = sub.indexOf(".");
            if (end == -1) {
                ip = 0;
                port = 0;

                return;
            }

            String sub1 = sub.substring(0, end);
            ip |= (long) (Integer.parseInt(sub1)) << 16;
            sub = sub.substring(++end);

            end = sub.indexOf(".");
            if (end == -1) {
                ip = 0;
                port = 0;

                return;
            }

            String sub2 = sub.substring(0, end);
            ip |= (long) (Integer.parseInt(sub2)) << 8;
            sub = sub.substring(++end);

            end = sub.indexOf(":");
            if (end == -1) {
                ip = 0;
                port = 0;

                return;
            }

            String sub3 = sub.substring(0, end);
            ip |= (long) (Integer.parseInt(sub3));
            sub = sub.substring(++end);

            port = Integer.parseInt(sub);
        }
        catch (Exception ex)
        {
            ip = 0;
            port = 0;
        }
    }

    public XCAddress(XCAddress x)
    {
        this();

        ip = x.ip;
        port = x.port;
    }

    public String buildString()
    {
        String string = buildStringIP();
        string += ":";
        string += buildStringPort();

        return string;
    }

    public String buildStringIP()
    {
        String string = "";
        // Masks each octet and shifts it back down, reversing the packing done by the parser.
        string += ((ip & 0xFF000000l) >> 24);
        string += ".";
        string += ((ip & 0x00FF0000l) >> 16);
        string += ".";
        string += ((ip & 0x0000FF00) >> 8);
        string += ".";
        string += ip & 0x000000FF;

        return string;
    }

    public String buildStringPort() { return String.valueOf(port); }

    /**
     * Returns 0 only when ip and port both match, otherwise -1 whatever the order, so it serves as
     * an equality test rather than an ordering.
     */
    public int compareTo(XCAddress x)
    {
        if ((ip == x.ip) && (port == x.port)) return 0;
        else return -1;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object) return true;
        if (object == null || getClass() != object.getClass()) return false;

        return (compareTo((XCAddress)object) == 0);
    }

    @Override
    public int hashCode()
    {
        // Uses the same two fields as equals, so equal addresses hash alike.
        return 31 * Long.hashCode(ip) + port;
    }

    public boolean isEmpty() { return (ip == 0 && port == 0); }
    public boolean isEmptyIP() { return (ip == 0); }
    public boolean isEmptyPort() { return (port == 0); }
    /**
     * Accepts ports 1024 through 65535, both ends included.
     */
    public boolean isUserSpacePort() { return (port >= 1024 && port <= 65535); }
}
