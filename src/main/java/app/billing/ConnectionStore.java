/*
 * Keeps the saved list of Connection records in "connections.xml" through XmlSettingsStore, with
 * each avatar in its own file named by the connection's uniqueId hex string plus ".avatar". Every
 * operation reads the whole list with loadConnections and changes it in memory; writes then store
 * the whole list again with saveConnections. Nothing is cached between calls. Entries are matched
 * by uniqueId, and lookups return copies made by the Connection copy constructor, so edits to a
 * returned object reach storage only through saveConnection or another write.
 */
package app.billing;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

public class ConnectionStore
{
    public static final String TAG = "m";

    /**
     * Returns the stored connections in saved order, or an empty list when nothing loads.
     */
    public static ArrayList<Connection> loadConnections(Context context)
    {
        // Each key joins the entry tag and a field tag with "/", matching the tags saveConnections
        // writes, and is paired with an empty value of the type that field should hold.
        HashMap<StringKey, ValueHolder> storage = new HashMap<>();
        ArrayList<Connection> connectionList = new ArrayList<>();

        StringKey addressKey = new StringKey("connection.delimiter.field/address.field");
        StringKey userIdKey = new StringKey("connection.delimiter.field/userid.field");
        StringKey aliasKey = new StringKey("connection.delimiter.field/alias.field");
        StringKey configuredKey = new StringKey("connection.delimiter.field/configured.field");
        StringKey uniqueIdKey = new StringKey("connection.delimiter.field/uniqueid.field");

        storage.put(addressKey, new ValueHolder(new XCAddress()));
        storage.put(userIdKey, new ValueHolder(new XCXID()));
        storage.put(aliasKey, new ValueHolder(new String()));
        storage.put(configuredKey, new ValueHolder(new Boolean(true)));
        storage.put(uniqueIdKey, new ValueHolder(new XCXID()));

        // The last argument names the tag of one entry; the result holds one map per entry found.
        ArrayList<HashMap<StringKey, ValueHolder>> connectionHolder = XmlSettingsStore.loadValues(context,"connections.xml",storage,"connection.delimiter.field");

        if (0 == connectionHolder.size())
            Logger.warn(TAG, "failed on XCXMLManager loadArray or empty connections list");

        for (HashMap<StringKey, ValueHolder> loadedConnection : connectionHolder)
        {
            // Any exception drops only this entry. That includes a missing field (get returns
            // null, then .value throws) or a failed cast.
            try
            {
                Connection currConnection = new Connection();

                currConnection.address = new XCAddress(((XCAddress)loadedConnection.get(addressKey).value));
                currConnection.userId = new XCXID(((XCXID)loadedConnection.get(userIdKey).value));
                currConnection.alias = (String) loadedConnection.get(aliasKey).value;
                currConnection.configured = (Boolean) loadedConnection.get(configuredKey).value;
                currConnection.uniqueId = new XCXID(((XCXID)loadedConnection.get(uniqueIdKey).value));
                // Must follow the uniqueId assignment because the avatar file name is built from
                // it; the avatar is kept outside the XML.
                currConnection.avatar = new ImageBytes(StorageUtil.readFile(context, currConnection.uniqueId.getHexString() + ".avatar"));

                connectionList.add(currConnection);
            }
            catch (Exception io)
            {
                Logger.warn(TAG, "failed on load connection entry " + io);
            }
        }

        return connectionList;
    }

    /**
     * Rebuilds the whole tree on each call: a version node holding "1" under an empty key, then
     * one entry per connection in list order. Field tags here are the short names, which the
     * loader reaches through the "connection.delimiter.field/" prefix. Returns whatever saveValues
     * returns.
     */
    public static int saveConnections(Context context, ArrayList<Connection> connectionList)
    {
        TreeNode connList = new TreeNode("connections");

        TreeNode version = new TreeNode("version");

        KeyedValue versionKV = new KeyedValue(new StringKey(""), new ValueHolder(String.valueOf(1)));

        version.children.add(versionKV);
        connList.addChild(version);

        for (Connection currConn : connectionList)
        {
            TreeNode connectionEntry = new TreeNode("connection.delimiter.field");
            KeyedValue addressKV = new KeyedValue(new StringKey("address.field"), new ValueHolder(currConn.address.buildString()));
            KeyedValue userIdKV = new KeyedValue(new StringKey("userid.field"), new ValueHolder(currConn.userId.getHexString()));
            KeyedValue aliasKV = new KeyedValue(new StringKey("alias.field"), new ValueHolder(currConn.alias));
            // configured is stored as a Boolean, while the other fields are converted to strings
            // first.
            KeyedValue configuredKV = new KeyedValue(new StringKey("configured.field"), new ValueHolder(Boolean.valueOf(currConn.configured)));
            KeyedValue uniqueIdKV = new KeyedValue(new StringKey("uniqueid.field"), new ValueHolder(currConn.uniqueId.getHexString()));
            connectionEntry.children.add(addressKV);
            connectionEntry.children.add(userIdKV);
            connectionEntry.children.add(aliasKV);
            connectionEntry.children.add(configuredKV);
            connectionEntry.children.add(uniqueIdKV);

            // The avatar file is written before the XML, for every connection on every save,
            // including the empty avatar that resetConnection sets.
            StorageUtil.writeFile(context,currConn.uniqueId.getHexString() + ".avatar",currConn.avatar.data);
            connList.addChild(connectionEntry);
        }

        return XmlSettingsStore.saveValues(context,"connections.xml",connList);
    }

    /**
     * Loads the full list to read one entry. An index at or past the end returns null; a negative
     * index makes get throw.
     */
    public static Connection getConnectionAt(Context context, int nIndex)
    {
        ArrayList<Connection> connectionList = loadConnections(context);

        if (nIndex >= connectionList.size())
            return null;

        return new Connection(connectionList.get(nIndex));
    }

    /**
     * Returns a copy of the first connection whose uniqueId equals id, or null.
     */
    public static Connection getConnectionByUniqueId(Context context, XCXID id)
    {
        ArrayList<Connection> connectionList = loadConnections(context);

        for (Connection conn : connectionList)
            if (conn.uniqueId.equals(id))
                return new Connection(conn);

        return null;
    }

    public static Connection getConnectionByAlias(Context context, String alias)
    {
        ArrayList<Connection> connectionList = loadConnections(context);

        // compareTo makes the alias match exact and case-sensitive; only the first match is copied
        // and returned.
        for (Connection conn : connectionList)
            if (conn.alias.compareTo(alias) == 0)
                return new Connection(conn);

        return null;
    }

    /**
     * Same exact, case-sensitive test as getConnectionByAlias, without making a copy.
     */
    public static boolean hasConnectionAlias(Context context, String alias)
    {
        ArrayList<Connection> connectionList = loadConnections(context);

        for (Connection conn : connectionList)
            if (conn.alias.compareTo(alias) == 0)
                return true;

        return false;
    }

    public static void removeConnection(Context context, XCXID uniqueId)
    {
        ArrayList<Connection> connectionList = loadConnections(context);

        for (Connection conn : connectionList)
            if (conn.uniqueId.equals(uniqueId))
            {
                // The break right after remove is required, because continuing the for-each over a
                // list that was just changed would throw ConcurrentModificationException.
                connectionList.remove(conn);
                break;
            }

        // Saves even when no entry matched, writing the list back unchanged.
        saveConnections(context, connectionList);
    }

    /**
     * Keeps address, alias and uniqueId but clears userId, avatar and configured, so the entry
     * stays listed as unconfigured. Setting fields in place is allowed inside the for-each because
     * the list's structure does not change.
     */
    public static void resetConnection(Context context, XCXID uniqueId)
    {
        ArrayList<Connection> connectionList = loadConnections(context);

        for (Connection conn : connectionList)
            if (conn.uniqueId.equals(uniqueId))
            {
                conn.userId = new XCXID();
                conn.avatar = new ImageBytes();
                conn.configured = false;
                break;
            }

        saveConnections(context, connectionList);
    }

    /**
     * Inserts or replaces by uniqueId: a match is overwritten at its existing position, otherwise
     * the connection is appended at the end. A copy is stored, so later changes to newConn are not
     * saved.
     */
    public static void saveConnection(Context context, Connection newConn)
    {
        ArrayList<Connection> connectionList = loadConnections(context);
        boolean replaced = false;

        for (int nIndex = 0; nIndex < connectionList.size(); nIndex++)
        {
            if (connectionList.get(nIndex).uniqueId.equals(newConn.uniqueId))
            {
                connectionList.set(nIndex, new Connection(newConn));
                replaced = true;
                break;
            }
        }

        if (!replaced)
            connectionList.add(new Connection(newConn));

        saveConnections(context,connectionList);
    }

    /**
     * Rebuilds the matching entry from its stored address, alias and uniqueId plus the given
     * userId and avatar, and marks it configured. With no match the list is saved unchanged.
     */
    public static void updateConnection(Context context, XCXID uniqueId, XCXID userId, ImageBytes avatar)
    {
        Connection updateConn;
        ArrayList<Connection> connectionList = loadConnections(context);

        for (int nIndex = 0; nIndex < connectionList.size(); nIndex++)
        {
            Connection conn = connectionList.get(nIndex);

            if (conn.uniqueId.equals(uniqueId))
            {
                XCAddress address = conn.address;
                String alias = conn.alias;
                XCXID uniqueIdConn = conn.uniqueId;

                updateConn = new Connection();
                updateConn.address = new XCAddress(address);
                updateConn.alias = alias;
                updateConn.userId = new XCXID(userId);
                updateConn.avatar = new ImageBytes(avatar);
                updateConn.configured = true;
                updateConn.uniqueId = new XCXID(uniqueIdConn);

                connectionList.set(nIndex, updateConn);
                break;
            }
        }

        saveConnections(context, connectionList);
    }
}
