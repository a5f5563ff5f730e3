package net.dortevo.xctool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The address and UDP-port rules that adding a connection rests on. */
public class XCAddressTest {

    @Test
    public void parsesAndBuildsTheSameAddress() {
        XCAddress address = new XCAddress("192.168.1.20:6000");
        assertEquals(0xC0A80114L, address.ip);
        assertEquals(6000, address.port);
        assertEquals("192.168.1.20:6000", address.buildString());
        assertEquals(address, new XCAddress(address.buildString()));
    }

    @Test
    public void malformedInputGivesAnEmptyAddress() {
        assertTrue(new XCAddress("192.168.1:6000").isEmpty());
        assertTrue(new XCAddress("192.168.1.20:port").isEmpty());
        assertTrue(new XCAddress("a.b.c.d:1").isEmpty());
        assertTrue(new XCAddress((String) null).isEmpty());
    }

    @Test
    public void onlyUserSpacePortsAreAccepted() {
        assertFalse(new XCAddress(1, 1023).isUserSpacePort());
        assertTrue(new XCAddress(1, 1024).isUserSpacePort());
        assertTrue(new XCAddress(1, 65535).isUserSpacePort());
        assertFalse(new XCAddress(1, 65536).isUserSpacePort());
    }
}
