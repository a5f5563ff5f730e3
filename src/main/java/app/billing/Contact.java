package app.billing;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import net.dortevo.xctool.XCAddress;
import net.dortevo.xctool.XCDirection;
import net.dortevo.xctool.XCXID;

/**
 * Values copied from another contact become new objects, except that the fields map starts empty
 * and entries shares its Slot objects.
 */
public class Contact implements Serializable {

    public static class Slot implements Serializable {

        public Slot( XCXID userId, boolean fromSelf )
        {
        }
    }

    public XCXID userId;
    public XCXID deviceId;
    public XCXID sessionId;
    public XCDirection direction;
    public XCAddress address;
    public HashMap<String,TextValue> fields;
    public Birthday birthday;
    public static final String TAG = Contact.class.getSimpleName();
    public boolean muted;
    public boolean confirmed;
    public String nickname;
    public UserStatus status;
    public Gender genderValue;
    public ArrayList<Slot> entries;

    public Contact()
    {
        userId = new XCXID();
        deviceId = new XCXID();
        sessionId = new XCXID();
        address = new XCAddress();
        fields = new HashMap<>();
        // Defaults use the invalid birthday, no gender and the online status, so no member is
        // null.
        birthday = new Birthday( "birthday.invalid.value" );
        genderValue = new Gender( "gender.none.value" );
        status = new UserStatus( "status.online.value" );
        profile = new ImageBytes();
        direction = new XCDirection();
        entries = new ArrayList<>();
        muted = false;
        confirmed = false;
        nickname = "";
    }

    public Contact( Contact other )
    {
        // Runs the defaults first, so anything not copied below, such as fields, keeps its
        // default.
        this();
        userId = new XCXID( other.userId );
        deviceId = new XCXID( other.deviceId );
        sessionId = new XCXID( other.sessionId );
        address = new XCAddress( other.address );
        birthday = new Birthday( other.birthday );
        genderValue = new Gender( other.genderValue );
        status = new UserStatus( other.status );
        profile = new ImageBytes( other.profile );
        direction = new XCDirection( other.direction );
        // Copies the list only; the Slot objects are shared with the source.
        entries = new ArrayList<>( other.entries );
        muted = other.muted;
        confirmed = other.confirmed;
        nickname = other.nickname;
    }

    public ImageBytes profile;

    public String getFirstName()
    {
        // A missing field gives the text of a default TextValue; callers such as NameFormatter
        // accept both null and empty.
        TextValue firstNameField = fields.get( "node.firstname.field" );
        return ( firstNameField == null ? new TextValue() : firstNameField ).text;
    }
    public String getLastName()
    {
        TextValue lastNameField = fields.get( "node.lastname.field" );
        return ( lastNameField == null ? new TextValue() : lastNameField ).text;
    }

}
