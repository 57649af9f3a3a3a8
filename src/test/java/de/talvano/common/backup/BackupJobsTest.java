/*
 * Checks the rules behind the backup offer at start. With no .bak file, neither backup lookup
 * returns anything. With one, findBackupFile asks the user and returns the file only on YES.
 * Stuff.fileNewer decides by modification time, and deleteOldBackup removes the .bak file.
 */
package de.talvano.common.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.common.Stuff;
import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.FredTestSupport;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules the offer to restore a backup at start rests on (FredMain.loadPool). */
public class BackupJobsTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void backupIsOfferedWhenPresentAndUsedOnlyWhenNewer() throws Exception {
      FredTestSupport.init();
      // An empty data file with nothing beside it yet.
      File data = tmp.newFile("data.fred");
      // no backup: nothing is asked
      assertNull(Backup.findBackup2File(data, "fred"));
      assertNull(Backup.findBackupFile(data, "fred"));

      File bak = new File(tmp.getRoot(), "data.fred.bak");
      // A 2048-byte backup named after the data file plus ".bak".
      Files.write(bak.toPath(), new byte[2048]);
      // findBackupFile blocks in a question dialog, so it runs on another thread while
      // FredJobsSupport.answer finds the popup, answers it and returns its text.
      CompletableFuture<File> declined = CompletableFuture.supplyAsync(() -> Backup.findBackupFile(data, "fred"));
      assertTrue(FredJobsSupport.answer("data.fred.bak", JOptionPane.NO_OPTION).contains("Soll die Sicherungskopie geöffnet werden?"));
      // NO yields null. The 30 s bound makes a dialog that never shows fail the test instead of
      // hanging it.
      assertNull(declined.get(30, TimeUnit.SECONDS));
      CompletableFuture<File> accepted = CompletableFuture.supplyAsync(() -> Backup.findBackupFile(data, "fred"));
      FredJobsSupport.answer("data.fred.bak", JOptionPane.YES_OPTION);
      // YES yields the backup file itself.
      assertEquals(bak, accepted.get(30, TimeUnit.SECONDS));

      // the backup is loaded instead of data.fred only when it is newer
      data.setLastModified(bak.lastModified() - 60000);
      // Data is 60 s older than the backup, so the backup counts as newer.
      assertTrue(Stuff.fileNewer(bak, data));
      data.setLastModified(bak.lastModified() + 60000);
      // Data is 60 s newer, so the backup is not used.
      assertFalse(Stuff.fileNewer(bak, data));

      Backup.deleteOldBackup(data, "fred");
      // deleteOldBackup removes the .bak file next to the data file.
      assertFalse(bak.exists());
   }
}
