/*
 * Contract for objects that expose their content as bytes, hex text, or a string.
 */
package net.dortevo.xctool;

import androidx.annotation.Keep;

@Keep
public interface XCObject {

    public byte[] getBytes();
    public String getHexString();
    public String getString();
}
