package de.talvano.fred.model;

/**
 * Pairs an event type with the blueprint it concerns; only code in this package can create one.
 */
public final class BlueprintEvent {

    private EventType type;
    private Blueprint bp;

    /**
     * Constructor of this event.
     *
     * @param type      Event type.
     * @param blueprint the blueprint this event refers to.
     */
    BlueprintEvent(EventType type, Blueprint blueprint) {
        this.type = type;
        this.bp = blueprint;
    }

    public final EventType getType() {
        return type;
    }

    public final Blueprint getBlueprint() {
        return bp;
    }
}
