/*
 * Static helpers for finding, offering and deleting backup files, and for owning the single
 * AutoBackup thread. Backup paths sit next to the edited file, or in the user's home directory
 * when there is none. A path is returned to the caller only after the user confirms opening it in
 * a yes/no dialog.
 */
package de.talvano.common.backup;

import de.talvano.common.Intl;
import de.talvano.common.OS;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;

import java.io.File;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JOptionPane;

public final class Backup {
    private static AutoBackup autoSaveThread;
    private static String UNNAMED_FILE = Intl.intl("backup.unnamed.file"); //$NON-NLS-1$

    /**
     * Replaces the stored thread reference; with minutes <= 0 the thread starts not running and
     * ends right after setting its listener.
     */
    public static void startAutoSave(AbstractAction backupAction, int minutes) {
        autoSaveThread = new AutoBackup(backupAction, minutes);
        autoSaveThread.setRunning(minutes > 0);
        autoSaveThread.start();
    }

    public static File findBackupFile(File baseFile, String programName) {
        File file = findFile(baseFile, programName, "bak"); //$NON-NLS-1$
        return handleFoundBackupFile(file);
    }

    public static File findBackup2File(File baseFile, String programName) {
        File file = findFile(baseFile, programName, "bak2");
        return handleFoundBackupFile(file);
    }

    /**
     * Returns null when the file is missing or the user declines, so callers get a file only if it
     * exists and was accepted.
     */
    private static File handleFoundBackupFile(File file) {
        boolean backupFileExists = file.exists();

        if (backupFileExists) {
            boolean openBackup = askUseBackup(file);

            if (openBackup)
                return file;
        }

        return null;
    }

    /**
     * With a base file "/docs/plan.x" and ending "bak" this gives "/docs/plan.x.bak"; without one,
     * the home directory holds the unnamed-file prefix plus program name plus ending.
     */
    private static File findFile(File baseFile, String programName, String ending) {
        File result;

        if (baseFile != null) {
            File dir = baseFile.getParentFile();
            String name = baseFile.getName();
            result = new File(dir, name + "." + ending); //$NON-NLS-1$
        }
        else {
            File homeDir = OS.getUserHomeDir();
            result = new File(homeDir, UNNAMED_FILE + "." + programName + "." + ending); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return result;
    }

    /**
     * The message shows the backup's name, readable size and last-modified time so the user can
     * judge whether it is worth opening.
     */
    private static boolean askUseBackup(File backupFile) {
        String title = Intl.intl("backup.ti.open.backup"); //$NON-NLS-1$
        String message = Intl.intl("bakckup.qu.open.backup", backupFile.getName(), //$NON-NLS-1$
                Stuff.readableFileSize(backupFile.length()),
                Stuff.formatDateTime(new Date(backupFile.lastModified())));

        int result = JOptionPane.showConfirmDialog(WindowsRegistry.getFrame(), new JLabel(message),
                title, JOptionPane.YES_NO_OPTION);

        boolean openBackup = result == JOptionPane.YES_OPTION;
        return openBackup;
    }

    /**
     * Only clears the flag; the thread ends once its current wait runs out.
     */
    public static void stopAutoSave() {
        if (autoSaveThread != null)
            autoSaveThread.setRunning(false);
    }

    /**
     * Removes only the ".bak" file; a ".bak2" file is left in place.
     */
    public static void deleteOldBackup(File baseFile, String programName) {
        File backupFile = findFile(baseFile, programName, "bak");

        if (backupFile.exists())
            backupFile.delete();
    }
}
