/*
 * Event-thread task that ActionRunner's delayed bar thread runs through EventQueue.invokeAndWait
 * once a level 0 action has run three seconds: it makes the displayer's bar visible and sets
 * progress to 50 percent with a generic running message.
 */
package de.talvano.common.actions;

import de.talvano.common.Intl;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.components.ActionProgressDisplayer;

final class ShowProgressBarRunnable implements Runnable {
    private ActionProgressDisplayer displayer;

    private Runnable owner;

    ShowProgressBarRunnable(Runnable owner, ActionProgressDisplayer displayer) {
        this.owner = owner;
        this.displayer = displayer;
    }

    /**
     * {@inheritDoc}
     */
    public final void run() {
        displayer.setBarVisible(true);
        displayer.progress(WindowsRegistry.createProgress(50, Intl.intl("actionrunner.in.generic.running")));
    }
}
