/*
 * Undoable creation of a blueprint, inserted at the front of the pool's blueprint list and removed
 * again on undo, with CREATE and DELETE blueprint events.
 */
package de.talvano.fred.model;

import java.util.Collection;

final class CreateBlueprintAction extends UndoAction {

	private Blueprint bp;

	public CreateBlueprintAction(Blueprint bp) {
		this.bp = bp;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pool) {
		pool.bluePrints.add(0, bp);
		return coll(FredEvent.createBlueprintEvent(EventType.CREATE, bp));
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pool) {
		pool.bluePrints.remove(bp);
		return coll(FredEvent.createBlueprintEvent(EventType.DELETE, bp));
	}
}
