package app.billing;

import java.io.Serializable;

/**
 * Serializable class with no fields, methods or state of its own.
 */
public class EmptyPayload implements Serializable {
}
