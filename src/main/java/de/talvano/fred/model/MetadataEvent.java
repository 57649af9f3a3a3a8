/*
 * Wraps one EventType, set once by the package-private constructor.
 */
package de.talvano.fred.model;

public final class MetadataEvent {

    private EventType type;

    MetadataEvent(EventType type) {
        this.type = type;
    }

    public final EventType getType() {
        return type;
    }
}
