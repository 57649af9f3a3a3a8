/*
 * Runnable that refreshes the lock file's expiry about halfway through each lock interval until it
 * is stopped, sharing its monitor with setRunning so stopping wakes it at once.
 */
package de.talvano.common.backup;

import java.io.File;

import org.apache.log4j.Logger;

public class LockFileUpdater implements Runnable {
    private static final Logger LOG = Logger.getLogger(LockFileUpdater.class);

    private File lockFile;
    private int intervalMinutes;
    private boolean running = true;

    LockFileUpdater(File lockFile, int intervalMinutes) {
        this.lockFile = lockFile;
        this.intervalMinutes = intervalMinutes;
    }

    /**
     * The notifyAll ends the timed wait in run, so the thread stops without sleeping out the full
     * period.
     */
    public final void setRunning(boolean running) {
        this.running = false;
        synchronized (this) {
            this.notifyAll();
        }
    }

    @Override
    public void run() {
        // 55% of the interval, at least 30 s: 10 minutes gives 330000 ms.
        long sleepTime = (long) (intervalMinutes * 60 * 1000 * 0.55);
        if (sleepTime < 30000)
            sleepTime = 30000; // Sleep at least 30sec

        while (running) {
            try {
                synchronized (this) {
                    this.wait(sleepTime);
                }
            } catch (InterruptedException e) {}

            // Checked again after waking so no timestamp is written once stopping has begun.
            if (running)
                LockFile.storeTimestamp(lockFile, intervalMinutes);
        }
    }
}
