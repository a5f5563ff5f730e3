/*
 * Holds a named node whose children are kept as keyed entries.
 */
package app.billing;

import java.util.ArrayList;

public class TreeNode {
    public String name;
    public ArrayList<KeyedValue> children;

    /**
     * Each child gets the key "NODE." plus its name, so a child named "a" gets "NODE.a"; duplicate
     * names are not checked.
     */
    public void addChild(TreeNode childNode) {
        KeyedValue keyValue = new KeyedValue<>(new StringKey("NODE." + childNode.name), childNode);
        children.add(keyValue);
    }

    public TreeNode(String name) {
        this.name = name;
        children = new ArrayList<KeyedValue>();
    }

    public TreeNode() {
        this.name = "NODE";
        children = new ArrayList<KeyedValue>();
    }
}
