/*
 * Wraps a string for the XCObject interface, building it from bytes with the default charset and
 * returning the same text from both string getters.
 */
package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCObject;

public class TextValue implements Serializable, XCObject
{
    public String text = "";

    public TextValue() { }

    public TextValue(byte[] value){ text = new String(value); }

    @Override public byte[] getBytes(){ return text.getBytes(); }

    @Override public String getHexString(){ return text; }

    @Override public String getString(){ return text; }
}
