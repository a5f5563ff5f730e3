/*
 * Checks that ConnectionStore keeps its list of connections in connections.xml and reads it back
 * under a Robolectric application. The first test covers saving the same object again, updating
 * fields by unique id, resetting and removing. The other two write the file by hand: once cut off
 * mid-document, once with an entry that has only an alias, and once with a single field deleted
 * from one entry. Each test builds entries with the connection helper and reads them back through
 * loadConnections or the lookups by alias and unique id.
 */
package app.billing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;

import net.drarera.AppHost;
import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConnectionStoreTest {

    /**
     * uniqueId is not set here; the tests only compare it after saveConnection has run on the
     * object.
     */
    public static Connection connection(String alias, String address) {
        Connection connection = new Connection();
        connection.alias = alias;
        connection.address = new XCAddress(address);
        return connection;
    }

    @Test
    public void savedUpdatedAndRemovedLoadBack() {
        Context context = AppHost.app();
        Connection home = connection("home", "127.0.0.1:40000");
        Connection office = connection("office", "127.0.0.2:40001");
        ConnectionStore.saveConnection(context, home);
        ConnectionStore.saveConnection(context, office);
        // Saving the same object again with a new address replaces its entry rather than adding
        // one: the list below still has two entries and keeps home's uniqueId.
        home.address = new XCAddress("127.0.0.1:50000");
        ConnectionStore.saveConnection(context, home);
        // updateConnection finds the entry by unique id, sets its user id and avatar, and marks it
        // configured, as the asserts on bob check.
        ConnectionStore.updateConnection(context, office.uniqueId, new XCXID().setFromString("bob"),
                new ImageBytes(new byte[] {7, 8}));

        ArrayList<Connection> loaded = ConnectionStore.loadConnections(context);
        assertEquals(2, loaded.size());
        // Entries come back in save order, so home, saved first, is at index 0.
        assertEquals("home", loaded.get(0).alias);
        assertEquals(new XCAddress("127.0.0.1:50000"), loaded.get(0).address);
        assertEquals(home.uniqueId, loaded.get(0).uniqueId);
        // home was only saved, never updated, so its user id is still empty.
        assertTrue(loaded.get(0).userId.isEmpty());
        Connection bob = ConnectionStore.getConnectionByAlias(context, "office");
        assertEquals(new XCAddress("127.0.0.2:40001"), bob.address);
        assertEquals(office.uniqueId, bob.uniqueId);
        assertEquals("bob", bob.userId.getString());
        assertArrayEquals(new byte[] {7, 8}, bob.avatar.data);
        assertTrue(bob.configured);

        ConnectionStore.resetConnection(context, office.uniqueId);
        bob = ConnectionStore.getConnectionByUniqueId(context, office.uniqueId);
        // Reset keeps the entry, which is still found by unique id, but clears configured, the
        // user id and the avatar, leaving an avatar of length 0.
        assertTrue(!bob.configured && bob.userId.isEmpty() && bob.avatar.data.length == 0);
        ConnectionStore.removeConnection(context, home.uniqueId);
        loaded = ConnectionStore.loadConnections(context);
        assertEquals(1, loaded.size());
        assertEquals(office.uniqueId, loaded.get(0).uniqueId);
    }

    @Test
    public void missingOrBrokenFileLoadsEmpty() {
        Context context = AppHost.app();
        assertEquals(0, ConnectionStore.loadConnections(context).size());
        ConnectionStore.saveConnection(context, connection("home", "127.0.0.1:40000"));
        // A document cut off after an open tag loads as no connections at all rather than a
        // partial list, so the home saved just before is lost.
        StorageUtil.writeFile(context, "connections.xml", "<connections><connection.delimiter.field>".getBytes());
        assertEquals(0, ConnectionStore.loadConnections(context).size());
        // The XML is well formed, but its one entry has only an alias, so that entry is dropped
        // and the result is still empty.
        StorageUtil.writeFile(context, "connections.xml", ("<connections><connection.delimiter.field>"
                + "<alias.field>home</alias.field></connection.delimiter.field></connections>").getBytes());
        assertEquals(0, ConnectionStore.loadConnections(context).size());
    }

    @Test
    public void entryLackingAFieldLeavesTheOthers() {
        Context context = AppHost.app();
        ConnectionStore.saveConnection(context, connection("home", "127.0.0.1:40000"));
        Connection office = connection("office", "127.0.0.2:40001");
        ConnectionStore.saveConnection(context, office);
        String xml = new String(StorageUtil.readFile(context, "connections.xml"));
        // replaceFirst removes the configured field of the first entry, home, and leaves office
        // whole.
        StorageUtil.writeFile(context, "connections.xml",
                xml.replaceFirst("<configured\\.field>[^<]*</configured\\.field>", "").getBytes());
        // Only the entry that lacks the field is skipped; office still loads.
        assertEquals(1, ConnectionStore.loadConnections(context).size());
        // This save writes back the list as loaded, so home stays gone and lab is added after
        // office.
        ConnectionStore.saveConnection(context, connection("lab", "127.0.0.3:40002"));
        ArrayList<Connection> loaded = ConnectionStore.loadConnections(context);
        assertEquals(2, loaded.size());
        assertEquals(office.uniqueId, loaded.get(0).uniqueId);
        assertEquals("lab", loaded.get(1).alias);
    }
}
