package app.billing;

import app.util.MessageFormat;

public class NameFormatter {


    public static final String TAG = "u";


    /**
     * Uses "first last" when either name is non-empty, otherwise the session id string. The
     * nickname is appended with no separator. Example: "Ann", "Lee" and nickname "" give "Ann
     * Lee".
     */
    public static String formatDisplayName( Contact contact )
    {
        StringBuilder builder = new StringBuilder();
        String firstName = contact.getFirstName();
        String lastName = contact.getLastName();
        String name = contact.sessionId.getString();
        if ( ( firstName != null && firstName.isEmpty() == false ) || ( lastName != null && lastName.isEmpty() == false ) ) {
            // A null first name becomes "" so the concat below cannot fail.
            if ( firstName == null || firstName.isEmpty() ) {
                firstName = "";
            }
            if ( lastName != null && lastName.isEmpty() == false ) {
                name = MessageFormat.concat( firstName.isEmpty() == false ? MessageFormat.concat(firstName, " ") : firstName, lastName );
            } else {
                name = firstName;
            }
        }
        builder.append( name );

        builder.append( contact.nickname );

        return builder.toString();
    }

}
