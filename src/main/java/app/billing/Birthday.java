/*
 * Wraps a birthday string as a serializable XCObject. The key is the stored value and the label is
 * the displayed one; the byte form comes from the key, and both string forms return the label.
 */
package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCObject;

/**
 * Holds a birthday key and its display label. Equality depends on key alone; the invalid key
 * gets the label "none", any other key is shown as it is.
 */
public class Birthday implements Serializable, XCObject {
    public String key;
    public String label;

    public Birthday( String value )
    {
        setBirthday( value );
    }

    /**
     * Copies the field references; Strings are immutable, so the copy cannot change through the
     * original.
     */
    public Birthday( Birthday other )
    {
        label = other.label;
        key = other.key;
    }

    public Birthday setBirthday( String value )
    {
        key = value;
        // A null value throws here, because compareTo is called on it.
        label = value.compareTo( "birthday.invalid.value" ) == 0 ? "none" : value;
        return this;
    }

    @Override
    public boolean equals( Object other )
    {
        if ( this == other ) {
            return true;
        }
        if ( other == null ) {
            return false;
        }
        if ( Birthday.class != other.getClass() ) {
            return false;
        }
        Birthday peer = (Birthday)other;
        return peer.key.compareTo( key ) == 0;
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }

    /**
     * String.getBytes uses the platform default charset, so the bytes for a non-ASCII key depend
     * on the device.
     */
    @Override
    public byte[] getBytes()
    {
        return key.getBytes();
    }

    @Override
    public String getString()
    {
        return label;
    }

    @Override
    public String getHexString()
    {
        return label;
    }
}
