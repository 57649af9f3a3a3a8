/*
 * Carries an event type together with the VignetteFilter it concerns. Only code in this package
 * can create one, and its getters return both values.
 */
package de.talvano.fred.model;

/**
 * Ein FilterEvent betrifft einen {@link VignetteFilter}.
 * 
 */
public final class FilterEvent {

    private EventType type;
    private VignetteFilter target;

    FilterEvent(EventType type, VignetteFilter target) {
        this.type = type;
        this.target = target;
    }

    public final EventType getType() {
        return this.type;
    }

    public final VignetteFilter getFilter() {
        return this.target;
    }

}
