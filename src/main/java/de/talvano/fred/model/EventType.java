package de.talvano.fred.model;

/**
 * Jedes FredEvent und jedes spezialisierte Event (z.B. ExamEvent) hat einen Typ, welcher damit beschrieben wird. Dies ist deshalb wichtig, damit fuer verschiedene Typen gleiche Klassen
 * (z.B. FredEvent) verwendet werden koennen.
 */
public enum EventType {
    /** Etwas wurde neu hinzugefuegt */
    CREATE,
    /** Etwas wurde geaendert. */
    UPDATE,
    /** Etwas wurde geloescht. */
    DELETE,
    /** Etwas wurde geladen. */
    LOAD,
    /** Etwas wurde gespeichert. */
    SAVE,
    /* Etwas wurde activiert. */
    ACTIVATED
}
