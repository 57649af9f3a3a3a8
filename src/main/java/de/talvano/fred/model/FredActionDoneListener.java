package de.talvano.fred.model;

import java.util.Collection;

/**
 * IF fuer Listener, die darueber informiert werden wollen, dass eine {@link UndoAction} durchgefuehrt wurde. Hier wird entkoppelt programmiert: d.h. Klassen, die Aktionen durchfuehren, muessen
 * nicht angeben, an wen sie Events schicken, sondern jede Klasse, die dann Listener mitbringt, muss sich selbst als Listener bei allen Klassen, die Events schicken, eintragen.
 * 
 */
public interface FredActionDoneListener {

    /**
     * Receives all events of one action together, in the order the action built them, for example
     * DELETE of the old vignettes before CREATE of the new ones.
     */
    void actionDone(Collection<FredEvent> events);
}
