/*
 * Guards against two running instances with a lock file whose single line holds an expiry time in
 * ms. startLockFileMonitor claims the file when it is missing, empty, expired or malformed, or
 * when the user chooses to ignore it, then starts a LockFileUpdater thread. That thread keeps
 * calling storeTimestamp to push the expiry forward until stopLocking is called. Errors come back
 * as localized message strings, and null means the lock was taken.
 */
package de.talvano.common.backup;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.ExecutionFailedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;

public final class LockFile {
    private static final Logger LOG = Logger.getLogger(LockFileUpdater.class);

    private static AbstractAction lockAction;
    private static boolean stopped = false;
    private static LockFileUpdater lockFileUpdater;

    /**
     * File of the current lock, remembered so stopLocking can delete it.
     */
    private static File lockFile;

    public static String startLockFileMonitor(File lockFile, int intervalMinutes, boolean allowIgnore) {
        LockFile.lockFile = lockFile;
        // A lock taken again after stopLocking (a pool change) is written to its own file.
        stopped = false;
        // Cleared so the next storeTimestamp builds a new action bound to this call's file and
        // interval.
        lockAction = null;

        if (!lockFile.exists()) {
            try {
                boolean created = lockFile.createNewFile();
                if (!created)
                    return Intl.intl("lockfile.could.not.create"); //$NON-NLS-1$
            } catch (IOException e) {
                LOG.error("Konnte die Sperrdatei nicht anlegen", e); //$NON-NLS-1$
                return Intl.intl("lockfile.could.not.create"); //$NON-NLS-1$
            }
        }

        // Each successful claim breaks out of this labelled block to the code that starts the
        // updater; every other path returns a message.
        checkLock:
        try (BufferedReader reader = Stuff.createBufferedFileReader(lockFile)) {
            String oldUntilStr = reader.readLine();
            if (oldUntilStr == null) {
                // Alles ok, File existiert, aber ist leer
                storeTimestamp(lockFile, intervalMinutes);
                break checkLock;
            }

            try {
                Long oldUntil = Long.parseLong(oldUntilStr);
                Long now = System.currentTimeMillis();
                if (now >= oldUntil) {
                    // "until" ist in der Vergangenheit => Lock ist abgelaufen
                    storeTimestamp(lockFile, intervalMinutes);
                    break checkLock;
                }

                // Remaining time is shown in seconds below 119 s, otherwise in whole minutes:
                // 300000 ms left gives 300 s and so "5" minutes, while 100000 ms gives "100"
                // seconds.
                long diff = oldUntil - now;
                long diffInSeconds = diff / 1000;
                String remaining = Intl.intl("lockfile.remaining.seconds", diffInSeconds); //$NON-NLS-1$
                if (diffInSeconds >= 119)
                    remaining = Intl.intl("lockfile.remaining.minutes", diffInSeconds / 60); //$NON-NLS-1$

                if (allowIgnore) {
                    boolean ignoreLock = GuiUtils.askForConfirmation("Lockdatei ignorieren", "Wollen Sie die vorhandene Lock-Datei ignorieren?");
                    if (ignoreLock) {
                        storeTimestamp(lockFile, intervalMinutes);
                        break checkLock;
                    }
                }

                // Reached when the lock is still valid and was not ignored, so the caller must not
                // start.
                return Intl.intl("lockfile.lock.found", remaining); //$NON-NLS-1$
            } catch (NumberFormatException e) {
                // Lock-File exists, but is missformatted. We override this
                storeTimestamp(lockFile, intervalMinutes);
                LOG.error("Could not read lock file. Creating new one.", e);
                break checkLock;
            }
        } catch (FileNotFoundException e) {
            LOG.error("Could not find lock file", e);
            return Intl.intl("lockfile.er.could.not.find.lock"); //$NON-NLS-1$
        } catch (IOException e) {
            LOG.error("Could not create lock file", e);
            return Intl.intl("lockfile.could.not.create"); //$NON-NLS-1$
        }

        // Lockfile freigeräumt => Perfekt, Programm darf starten

        lockFile.deleteOnExit();

        // Started only after the lock is claimed, so an instance that was refused never refreshes
        // another instance's file.
        lockFileUpdater = new LockFileUpdater(lockFile, intervalMinutes);
        Thread lockFileThread = new Thread(lockFileUpdater);
        lockFileThread.start();

        return null;
    }

    /**
     * Builds the write action once and reuses it for each refresh; synchronized so the updater
     * thread and the startup call don't both create it. Once stopLocking has set stopped, no
     * further writes are issued.
     */
    static synchronized void storeTimestamp(final File lockFile, final int intervalMinutes) {
        if (lockAction == null)
            lockAction = new AbstractAction() {
            @Override
            public final String getName() {
                return Intl.intl("lockfile.ti.saving.lock"); //$NON-NLS-1$
            }

            @Override
            public final int progressDialogLevel() { return 0; }

            @Override
            public final void execute() throws ExecutionFailedException {
                try (FileWriter writer = new FileWriter(lockFile)){
                    long now = System.currentTimeMillis();
                    // The stored value is the new expiry, e.g. a 10-minute interval writes now +
                    // 600000.
                    long until = now + intervalMinutes * 60 * 1000;
                    writer.write(until + "\n"); //$NON-NLS-1$
                } catch (IOException e) {
                    LOG.error("", e); //$NON-NLS-1$
                    throw new ExecutionFailedException(Intl.intl("lockfile.er.could.not.update.lock"), e); //$NON-NLS-1$
                }
            }
        };

        if (!stopped)
            ActionRunner.executeAction(lockAction);
    }

    /**
     * Setting stopped first keeps a refresh already in progress from rewriting the file after it
     * is deleted below.
     */
    public static void stopLocking() {
        stopped = true;

        if (lockFileUpdater != null)
            lockFileUpdater.setRunning(false);

        if (lockFile != null)
            lockFile.delete();
    }
}
