/*
 * Undoable addition of a vignette filter to the pool's filter list. It is announced as a filter
 * CREATE event and reversed by removing that same filter with a DELETE event.
 */
package de.talvano.fred.model;

import java.util.Collection;

public final class AddFilterAction extends UndoAction {

	private VignetteFilter filter;

	public AddFilterAction(VignetteFilter filter) {
		this.filter = filter;
	}

	@Override
	final Collection<FredEvent> doIt(FredPoolData pool) {
		pool.filters.add(filter);
		return coll(FredEvent.createFilterEvent(EventType.CREATE, filter));
	}

	@Override
	final Collection<FredEvent> undoIt(FredPoolData pool) {
		pool.filters.remove(filter);
		return coll(FredEvent.createFilterEvent(EventType.DELETE, filter));
	}
}
