/*
 * Checks that a lock on a folder refuses a second start and that locking can move to a new folder.
 * startLockFileMonitor returns null when it takes the lock and non-null when the lock is held.
 * stopLocking must run before locking another folder.
 */
package de.talvano.common.backup;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredTestSupport;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LockFileTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * The lock may still be empty when the start returns, so this polls up to 100 × 50 ms (about 5
    * s) until it has content.
    */
   private static void awaitWritten(File lock) throws InterruptedException {
      for (int i = 0; i < 100 && lock.length() == 0; i++) {
         Thread.sleep(50);
      }
      assertTrue("lock written: " + lock, lock.length() > 0);
   }

   /** A second start on a locked folder is refused; after a pool change the new folder is locked. */
   @Test
   public void lockRefusesSecondStartAndHoldsAfterPoolChange() throws Exception {
      FredTestSupport.init();
      File first = new File(tmp.newFolder("a"), "fred.lock");
      assertNull(LockFile.startLockFileMonitor(first, 5, false));
      awaitWritten(first);
      // Once the first lock is written, the same file is refused.
      assertNotNull(LockFile.startLockFileMonitor(first, 5, false));

      // Released here so the second folder can be locked.
      LockFile.stopLocking();
      File second = new File(tmp.newFolder("b"), "fred.lock");
      assertNull(LockFile.startLockFileMonitor(second, 5, false));
      awaitWritten(second);
      LockFile.stopLocking();
   }
}
