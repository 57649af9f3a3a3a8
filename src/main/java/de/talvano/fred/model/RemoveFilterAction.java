/*
 * Removes one filter from pool.filters and re-adds it on undo, each direction returning one filter
 * event (DELETE, then CREATE).
 */
package de.talvano.fred.model;

import java.util.Collection;

public final class RemoveFilterAction extends UndoAction {
  private VignetteFilter filter;

  public RemoveFilterAction(VignetteFilter filter) {
    super();
    this.filter = filter;
  }

  @Override
  final Collection<FredEvent> doIt(FredPoolData pool) {
    pool.filters.remove(filter);
    return coll(FredEvent.createFilterEvent(EventType.DELETE, filter));
  }

  @Override
  final Collection<FredEvent> undoIt(FredPoolData pool) {
    // The filter is re-added with add; its former position was not recorded.
    pool.filters.add(filter);
    return coll(FredEvent.createFilterEvent(EventType.CREATE, filter));
  }



}
