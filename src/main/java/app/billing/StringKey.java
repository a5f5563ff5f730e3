/*
 * Wraps a string so that equality and hash code follow its text; two instances holding equal
 * strings are equal.
 */
package app.billing;

public class StringKey {

    public String value;

    public StringKey(String key) {
        this.value = key;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact class, so a subclass instance is never equal to a StringKey.
        if (StringKey.class != obj.getClass())
            return false;
        StringKey other = (StringKey) obj;
        return value.compareTo(other.value) == 0;
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

}
