/*
 * A mutable box for one untyped value, used both as a template and as a loaded result.
 */
package app.billing;

/**
 * One stored value. As a template handed to XmlSettingsStore.loadValues its value gives the class
 * the loaded text is converted to.
 */
public class ValueHolder {
    public Object value;

    public ValueHolder(Object value) {
        this.value = value;
    }
}
