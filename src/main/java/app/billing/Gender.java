package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCObject;

/**
 * Equality depends only on key; label is always derived from key by setGender or copied with it.
 */
public class Gender implements Serializable, XCObject {
    public String key;
    public String label;
    public boolean equals( Object other )
    {
        if ( this == other ) {
            return true;
        }

        // Check for null and to make sure that the objects are of the same type.
        // This is very important. Remember, its all about == vs equals() !!!
        if ( other ==  null ) {
            return false;
        }

        if ( Gender.class != other.getClass() ) {
            return false;
        }

        Gender peer = (Gender)other;
        // Throws NullPointerException if either key is null.
        if ( peer.key.compareTo( key ) != 0 ) {
            return false;
        }

        return true;
    }

    public int hashCode()
    {
        return key.hashCode();
    }

    public byte[] getBytes()
    {
        // Encodes with the platform default charset.
        return key.getBytes();
    }

    public Gender()
    {
        setGender( "gender.none.value" );
    }

    public Gender( String value )
    {
        setGender( value );
    }

    public Gender( Gender other )
    {
        label = other.label;
        key = other.key;
    }

    /**
     * value must not be null. Any key other than the male and female keys, including the none key,
     * gets the label "none".
     */
    public Gender setGender( String value )
    {
        key = value;
        label = "none";
        if ( value.compareTo( "gender.male.value" ) == 0 ) {
            label = "male";
        } else if ( value.compareTo( "gender.female.value" ) == 0 ) {
            label = "female";
        }
        return this;
    }

    public String getString()
    {
        return label;
    }

    public String getHexString()
    {
        // Returns the label, the same as getString.
        return label;
    }
}
