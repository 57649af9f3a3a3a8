/*
 * Runs a background thread that triggers a save action each time a set number of minutes has
 * passed since the last finished save. The action's finished listener resets lastSaveTime, so each
 * deadline counts from when the previous save completed. setRunning must be called before start,
 * because run exits after installing the listener while running is false.
 */
package de.talvano.common.backup;

import de.talvano.common.FinishedListener;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;

import org.apache.log4j.Logger;

public class AutoBackup extends Thread {
    private static final Logger LOG = Logger.getLogger(AutoBackup.class);

    private long lastSaveTime = System.currentTimeMillis();
    private static Object autoSaveWaiter = new Object();
    private AbstractAction autoSaveAction;

    private boolean running = false;
    private boolean paused = false;

    private int sleepMinutes;

    public AutoBackup(AbstractAction autoSaveAction, int sleepMinutes) {
        super("AutoSave");

        this.autoSaveAction = autoSaveAction;
        this.sleepMinutes = sleepMinutes;
    }

    @Override
    public void run() {
        autoSaveAction.setFinishedListener(new FinishedListener() {
            @Override
            public final void actionFinished() {
                lastSaveTime = System.currentTimeMillis();
            }

        });

        while (running) {
            // Deadline in ms: 5 minutes after a save at t gives t+300000, and at t+120000 the
            // thread waits 180000 ms.
            long nextSaveAt = lastSaveTime + sleepMinutes * 60000L;
            long sleepTime = nextSaveAt - System.currentTimeMillis();

            // Clamped to 1 ms because wait(0) would block until notified, and a negative timeout
            // throws.
            sleepTime = Math.max(1, sleepTime);

            if (LOG.isDebugEnabled()) LOG.debug("last save: " + lastSaveTime + "; nextSaveAt = " + nextSaveAt +
                    "; sleepTime = " + sleepTime);

            synchronized (autoSaveWaiter) {
                try {
                    autoSaveWaiter.wait(sleepTime);
                } catch (InterruptedException e) { }
            }

            // An early wake-up leaves the deadline ahead, so the loop recomputes and waits again
            // instead of saving.
            if (nextSaveAt < System.currentTimeMillis())
                ActionRunner.executeActionSync(autoSaveAction);
        }
    }

    public final void setRunning(boolean running) {
        this.running = running;
    }
}
