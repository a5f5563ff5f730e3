/*
 * Moves settings between XML files and in-memory structures. saveValues walks a TreeNode tree into
 * a serializer and hands the bytes to StorageUtil.writeFile. loadValues reads the file with a pull
 * parser, tracking the element path and text so that each closing tag can be matched against the
 * templates. The templates decide both which paths are kept and which type each text is converted
 * to in convert; paths with no template are skipped.
 */
package app.billing;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCXID;

/**
 * XML files under files/settings. A TreeNode is an element named after it; a child keyed
 * "NODE.<name>" is a child element, any other key a leaf element holding the value as text, and an
 * empty key the element's own text. Loaded values are keyed by the slash path of their element
 * below the root element, e.g. "settings/general/user.info.name".
 */
public class XmlSettingsStore {

    public static final String TAG = "XmlSettingsStore";

    /**
     * Returns one map per element whose path is recordTag (one map for the whole file when
     * recordTag is empty), holding the values whose paths are keys of templates, converted to the
     * class of the template's value. A missing or broken file gives an empty list, never null.
     */
    public static ArrayList<HashMap<StringKey, ValueHolder>> loadValues(Context context, String file, HashMap<StringKey, ValueHolder> templates, String recordTag)
    {
        ArrayList<HashMap<StringKey, ValueHolder>> records = new ArrayList<>();
        byte[] bytes = StorageUtil.readFile(context, file);
        // An empty read, as from a missing file, returns the empty list without parsing.
        if (bytes.length == 0)
            return records;

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new ByteArrayInputStream(bytes), "UTF-8");

            ArrayList<String> path = new ArrayList<>();
            StringBuilder text = new StringBuilder();
            // Without a recordTag the single map exists from the start. With one, values are
            // collected only inside a matching element, so values outside any record are dropped.
            HashMap<StringKey, ValueHolder> record = recordTag.isEmpty() ? new HashMap<StringKey, ValueHolder>() : null;
            // depth 1 is the root element, which is not part of the paths
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                if (event == XmlPullParser.START_TAG)
                {
                    // Example: a root <r> containing <settings><general><name> gives the path
                    // "settings/general/name" at the innermost tag.
                    if (parser.getDepth() > 1)
                        path.add(parser.getName());
                    text.setLength(0);
                    if (!recordTag.isEmpty() && recordTag.equals(TextUtils.join("/", path)))
                        record = new HashMap<>();
                }
                else if (event == XmlPullParser.TEXT)
                {
                    // TEXT events are appended because one element's text can arrive in several
                    // events.
                    text.append(parser.getText());
                }
                else if (event == XmlPullParser.END_TAG)
                {
                    String current = TextUtils.join("/", path);
                    StringKey key = new StringKey(current);
                    ValueHolder template = templates.get(key);
                    if (record != null && template != null)
                        record.put(key, new ValueHolder(convert(text.toString(), template.value)));
                    // Text is also reset at every start tag, so a parent element's value is only
                    // the text after its last child's end tag.
                    text.setLength(0);
                    // A record closes on the end tag of the same path and is added even if it is
                    // empty; a later element with that path starts a new record.
                    if (!recordTag.isEmpty() && recordTag.equals(current) && record != null)
                    {
                        records.add(record);
                        record = null;
                    }
                    // The root's end tag arrives with an empty path, hence the guard.
                    if (!path.isEmpty())
                        path.remove(path.size() - 1);
                }
            }
            // With no recordTag the single map is always added, even when the file matched no
            // template.
            if (recordTag.isEmpty())
                records.add(record);
        }
        catch (Exception e)
        {
            Logger.error(TAG, "failed on load " + file + " message " + e.getMessage());
            // A failure partway through replaces the partial results with an empty list, which
            // keeps the result non-null.
            records = new ArrayList<>();
        }
        return records;
    }

    /**
     * Writes the tree to files/settings/<file>, replacing it. Returns the StorageUtil.writeFile
     * result (0 on success).
     */
    public static int saveValues(Context context, String file, TreeNode root)
    {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try
        {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(bout, "UTF-8");
            serializer.startDocument("UTF-8", true);
            writeNode(serializer, root);
            serializer.endDocument();
            serializer.flush();
        }
        catch (Exception e)
        {
            Logger.error(TAG, "failed on save " + file + " message " + e.getMessage());
            // -100 marks a serializer failure; this method then never touches the file.
            return -100;
        }
        return StorageUtil.writeFile(context, file, bout.toByteArray());
    }

    private static void writeNode(XmlSerializer serializer, TreeNode node) throws Exception
    {
        serializer.startTag(null, node.name);
        // Children are written in list order, so the file keeps the tree's order.
        for (KeyedValue keyed : node.children)
        {
            String key = keyed.key.value;
            // A "NODE." key whose value is not a TreeNode falls through to the leaf branch and is
            // written as an element named with the full key.
            if (key.startsWith("NODE.") && keyed.value instanceof TreeNode)
                writeNode(serializer, (TreeNode) keyed.value);
            else if (key.isEmpty())
                serializer.text(String.valueOf(((ValueHolder) keyed.value).value));
            else
            {
                serializer.startTag(null, key);
                // Values go through String.valueOf, so a null value is written as the text "null".
                serializer.text(String.valueOf(((ValueHolder) keyed.value).value));
                serializer.endTag(null, key);
            }
        }
        serializer.endTag(null, node.name);
    }

    private static Object convert(String text, Object template)
    {
        // The checks run in order and the first match wins; a template of any other type, String
        // included, keeps the raw text. Example: a Boolean template with the text "yes" gives
        // false.
        if (template instanceof XCXID)
            return new XCXID(text);
        if (template instanceof XCAddress)
            return new XCAddress(text);
        if (template instanceof ResolutionPreset)
            return new ResolutionPreset(text);
        if (template instanceof PlaybackMode)
            return new PlaybackMode(text);
        if (template instanceof Integer)
            return Integer.valueOf(text);
        if (template instanceof Boolean)
            return Boolean.valueOf(text);
        return text;
    }
}
