/*
 * Holds a user's status as a key string plus a display label derived from that key. Equality,
 * hashing and the byte form all rest on the key alone, while both string getters return the label.
 */
package app.billing;

import java.io.Serializable;

import net.dortevo.xctool.XCObject;

public class UserStatus implements Serializable, XCObject
{
    public String statusLabel;//на основе key для отображения
    public String statusKey;//значение статуса

    @Override public boolean equals(Object object){
        if (this == object){ return true; }
        if (object == null){ return false; }
        if (UserStatus.class != object.getClass()){ return false; }
        UserStatus otherObject = (UserStatus) object;
        if (otherObject.statusKey.compareTo(statusKey) != 0){ return false; }
        return true;
    }

    @Override public int hashCode(){ return statusKey.hashCode(); }

    @Override public byte[] getBytes(){ return statusKey.getBytes(); }

    /**
     * New statuses start as offline, so the label begins as "Offline".
     */
    public UserStatus(){ setStatus("status.offline.value"); }

    /**
     * Copies both fields directly, so the label is taken over as it is rather than recomputed from
     * the key.
     */
    public UserStatus(UserStatus status){
        statusKey = status.statusKey;
        statusLabel = status.statusLabel;
    }

    public UserStatus(String status){
        setStatus(status);
    }

    /**
     * Stores the key as given and maps the four known keys to labels; for example
     * "status.away.value" gives "Away". Any other key gets an empty label. Returns this so calls
     * can be chained.
     */
    public UserStatus setStatus(String status){
        statusKey = status;
        statusLabel = status.compareTo("status.online.value") == 0 ? "Online" :
                (status.compareTo("status.away.value") == 0 ? "Away" :
                        (status.compareTo("status.busy.value") == 0 ? "Busy" : (status.compareTo("status.offline.value") == 0 ? "Offline" : "") ) );
        return this;
    }

    @Override public String getHexString(){ return statusLabel; }

    @Override public String getString(){ return statusLabel; }
}
