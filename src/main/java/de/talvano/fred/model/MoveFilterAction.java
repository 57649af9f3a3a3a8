/*
 * An undoable action that shifts one filter one step in the pool's filter list, up or down
 * according to the flag. Undo runs the opposite move. Both directions return a single UPDATE
 * filter event, even when the filter was not found and nothing moved.
 */
package de.talvano.fred.model;

import de.talvano.common.Stuff;

import java.util.Collection;

final class MoveFilterAction extends UndoAction {

    private VignetteFilter filter;
    private boolean up;

    public MoveFilterAction(VignetteFilter filter, boolean up) {
        this.filter = filter;
        this.up = up;
    }

    @Override
    final Collection<FredEvent> doIt(FredPoolData data) {
        if (up) {
            moveUp(data);
        } else {
            moveDown(data);
        }

        return coll(FredEvent.createFilterEvent(EventType.UPDATE, filter));
    }

    private void moveUp(FredPoolData data) {
        int idx = data.filters.indexOf(filter);

        // indexOf gives -1 once the filter is no longer in the list, and in that case the move is
        // skipped.
        if (idx >= 0) {
            Stuff.moveUp(data.filters, new int[]{idx});
        }
    }

    @Override
    final Collection<FredEvent> undoIt(FredPoolData data) {
        if (up) {
            moveDown(data);
        } else {
            moveUp(data);
        }

        return coll(FredEvent.createFilterEvent(EventType.UPDATE, filter));
    }

    private void moveDown(FredPoolData data) {
        int idx = data.filters.indexOf(filter);

        if (idx >= 0) {
            Stuff.moveDown(data.filters, new int[]{idx});
        }
    }
}
