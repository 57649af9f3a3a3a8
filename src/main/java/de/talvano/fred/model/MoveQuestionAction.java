/*
 * An undoable action that moves a group of questions inside one vignette up or down. doIt first
 * snapshots the question list, so undo sets that snapshot back as a whole instead of running the
 * opposite move. undoIt therefore needs doIt to have run first. Both directions finish with the
 * inherited performUpdates and return its events.
 */
package de.talvano.fred.model;

import java.util.Collection;
import java.util.List;

final class MoveQuestionAction extends AbstractChangeQuestionAction {
    private Vignette vignette;
    private List<FredQuestion> movingList;
    private List<FredQuestion> oldList;
    private boolean up;

    public MoveQuestionAction(Vignette vignette, List<FredQuestion> movingList, boolean up) {
        super(vignette);
        this.vignette = vignette;
        this.movingList = movingList;
        this.up = up;
    }

    @Override
    public final Collection<FredEvent> doIt(FredPoolData data) {
        oldList = vignette.getQuestListCopy();

        if (up) {
            vignette.moveUp(movingList);
        } else {
            vignette.moveDown(movingList);
        }

        return performUpdates(data);
    }

    @Override
    public final Collection<FredEvent> undoIt(FredPoolData data) {
        vignette.setQuestList(oldList);

        return performUpdates(data);
    }
}
