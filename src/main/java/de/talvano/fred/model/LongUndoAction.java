/*
 * Base for undoable actions whose work runs as an AbstractAction through ActionRunner. Subclasses
 * build that action in configureAction and produce their result events in actionDone, which are
 * handed to the done listener once the action finishes; errors open a dialog instead.
 */
package de.talvano.fred.model;

import de.talvano.common.FinishedListener;
import de.talvano.common.Intl;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.ErrorListener;

import java.util.Collection;

import javax.swing.JOptionPane;

public abstract class LongUndoAction extends UndoAction {

    abstract AbstractAction configureAction(final FredPoolData pd);

    /**
     * Always throws, so callers have to use the overload that takes a done listener.
     */
    final Collection<FredEvent> doIt(FredPoolData pd) {
        throw new IllegalArgumentException("Long Action must be called with doneListener");
    }

    final void doIt(final FredPoolData pd, final FredActionDoneListener doneListener) {
        final AbstractAction action = configureAction(pd);
        action.setFinishedListener(new FinishedListener() {
            public final void actionFinished() {
                // actionDone is only called on finish; the error path below never calls the done
                // listener.
                doneListener.actionDone(LongUndoAction.this.actionDone());

            }
        });

        action.setErrorListener(new ErrorListener() {

            public final void actionError(String name, Throwable e) {
                // The dialog shows the action's name and the name passed to the error listener;
                // the Throwable itself is not displayed.
                JOptionPane.showMessageDialog(WindowsRegistry.getFrame(), Intl.intl("fredaction.er.failed", action.getName()), name, JOptionPane.ERROR_MESSAGE);
            }
        });
        ActionRunner.executeAction(action);
    }


    abstract Collection<FredEvent> actionDone();

}
