/*
 * Checks that two licence strings that cannot be decrypted, a plain sentence and 300 random bytes
 * in Base64, both lead to an invalid licence. Each string is stored in a fresh demo pool, which is
 * saved and reloaded on another thread while the test thread answers the message the reload shows.
 * The loaded pool must be a demo with licensee "ungültig".
 */
package de.talvano.fred.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.FredTestSupport;

import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A stored licence string that does not decrypt: the pool loads as a demo with an invalid licence. */
public class LicenceJobsTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void undecryptableLicenceLoadsAsInvalidDemo() throws Exception {
      FredTestSupport.init();
      byte[] tooLongForTheKey = new byte[300];
      // The fixed seed gives the same bytes on every run.
      new Random(1).nextBytes(tooLongForTheKey);
      for (String key : new String[] { "das ist kein Lizenzschluessel", Base64.getEncoder().encodeToString(tooLongForTheKey) }) {
         FredPool pool = new FredPool(FredAuthor.genDemoUser());
         pool.storeLicence(key, null);

         CompletableFuture<FredPool> loading = CompletableFuture.supplyAsync(() -> {
            try {
               return FredTestSupport.saveAndReload(pool, tmp.newFolder());
            } catch (Exception e) {
               throw new IllegalStateException(e);
            }
         });
         assertEquals("Ihr Lizenzschlüssel ist nicht gültig\nGrund: Der Lizenzschlüssel ist ungültig.", FredJobsSupport.answer("Lizenzschl", null));
         // loading.get waits at most 30 seconds and rethrows any failure of the reload.
         FredPool loaded = loading.get(30, TimeUnit.SECONDS);

         assertTrue(loaded.isDemo());
         assertFalse(loaded.getLicence().isValid());
         assertEquals("ungültig", loaded.getLicence().getLicensee());
      }
   }
}
