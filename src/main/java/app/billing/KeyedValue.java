package app.billing;

/**
 * Pairs a value with a new StringKey made from the given key's string.
 */
public class KeyedValue<V> {
    public StringKey key;
    public V value;

    public KeyedValue(StringKey key, V value) {
        this.key = new StringKey(key.value);
        this.value = value;
    }
}
