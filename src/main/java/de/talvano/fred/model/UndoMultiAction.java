/*
 * Bundles several undo actions into one step: doIt runs them first to last and collects all their
 * events in that order. undoIt undoes them last to first, so each action is reversed on the state
 * it left behind.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Für Aktionen, die aus mehreren einzelnen Aktionen bestehen; rückgängig gemacht wird in umgekehrter Reihenfolge.
 *
 */
final class UndoMultiAction extends UndoAction {

	private UndoAction actions[];
	
	public UndoMultiAction(UndoAction ...actions) {
		super();
		this.actions = actions;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pool) {
		// The capacity is only a hint; each action may add any number of events.
		Collection<FredEvent> ret = new ArrayList<FredEvent>(actions.length);
		for (UndoAction a : actions) {
			ret.addAll(a.doIt(pool));
		}
		return ret;
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pool) {
    Collection<FredEvent> ret = new ArrayList<FredEvent>(actions.length);
    for (int i= actions.length-1; i>=0; i--) {
      UndoAction a = actions[i];
      ret.addAll(a.undoIt(pool));
    }
    return ret;
	}

}
