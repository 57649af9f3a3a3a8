/*
 * Checks that a pool survives a round trip through data.fred. FredTestSupport.saveAndReload writes
 * pool.xml, zips it, unzips it and builds a new FredPool from the result. Each test first calls
 * FredTestSupport.init so the preferences and locale are in place before a pool exists. It then
 * builds a demo pool, reloads it and compares what comes back with what was put in. The second
 * test uses a user property whose name clashes with a builtin key. It expects that property back
 * under the "gesichert: " prefix, with the layout variables that named it rewritten to match.
 */
package de.talvano.fred;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.filter.TextFilter;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredLayoutKey;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecString;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** data.fred as FredMain writes it and reads it back. */
public class PoolFileTest {

   /**
    * Each test gets a fresh folder, so the work, data.fred and load paths of one test never meet
    * those of another.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @Test
   public void savedPoolReloadsWithVignettesExamsAndFilters() throws Exception {
      // Must come before the FredPool constructor, because it installs the preferences the pool
      // reads; after the first call in the JVM it returns at once.
      FredTestSupport.init();
      FredPool pool = new FredPool(FredAuthor.genDemoUser());
      // A full-text filter with an empty CONTAINS value; only the number of filters is compared
      // after the reload.
      pool.addFilter(new TextFilter(BuiltinMetadata.FTS.getKey(), FilterCondition.CONTAINS, ""));
      pool.addVignette(FredJobsSupport.mc(pool, "Erste Frage"), null, null);
      pool.addVignette(FredJobsSupport.mc(pool, "Zweite Frage"), null, null);
      // Vignettes are indexed from zero, so the exam holds only the second one, "Zweite Frage".
      pool.createAndActivateNewExam("Klausur", Arrays.asList(pool.getVignette(1)));

      FredPool loaded = FredTestSupport.saveAndReload(pool, tmp.getRoot());

      assertEquals(2, loaded.countVignettes());
      assertEquals(pool.getVignette(1).getQuestion(0).getText(), loaded.getVignette(1).getQuestion(0).getText());
      // The exam's first entry must resolve to the reloaded pool's own second vignette, so exam
      // entries are relinked to the loaded vignettes rather than kept apart.
      assertEquals(loaded.getVignette(1), loaded.getActiveExam().getVignette(0).getVignette());
      assertEquals(1, loaded.countExams());
      assertEquals("Klausur", loaded.getActiveExam().getName());
      assertEquals(1, loaded.getActiveExam().countVignettes());
      assertEquals(pool.countFilters(), loaded.countFilters());
      // A pool created for the demo user is still a demo pool after loading.
      assertTrue(loaded.isDemo());
   }

   @Test
   public void poolWithAClashingPropertyBeforeOthersLoadsWithThePropertyRenamed() throws Exception {
      FredTestSupport.init();
      FredPool pool = new FredPool(FredAuthor.genDemoUser());
      // Drops the first two characters of the builtin difficulty key, giving a plain property name
      // that the test treats as clashing with it.
      String clash = BuiltinMetadata.DIFFICULTY.getKey().substring(2);
      // The clashing property is listed before "Ort", and "Ort" must come back under its own name.
      pool.ensureMetadata(Arrays.<MetadataSpec>asList(new MetadataSpecString(clash, "", true, true, false),
            new MetadataSpecString("Ort", "", true, true, false)));
      pool.addVignette(FredJobsSupport.mc(pool, "Erste Frage"), null, null);
      pool.createAndActivateNewExam("Klausur", Arrays.asList(pool.getVignette(0)));
      // The last argument picks the layout: true writes the Bogen layout and false the sample
      // solution layout, as the assertions below read them back.
      pool.updateLayoutVariable(pool.getActiveExam(), FredLayoutKey.PRE_VIGNETTE, "Bogen $$" + clash + "$$", true);
      pool.updateLayoutVariable(pool.getActiveExam(), FredLayoutKey.PRE_VIGNETTE, "Lösung $$" + clash + "$$", false);

      FredPool loaded = FredTestSupport.saveAndReload(pool, tmp.getRoot());

      // each layout keeps its own text, with the variable renamed
      assertEquals("Bogen $$gesichert: " + clash + "$$", loaded.getActiveExam().getBogenLayoutValue(FredLayoutKey.PRE_VIGNETTE));
      assertEquals("Lösung $$gesichert: " + clash + "$$", loaded.getActiveExam().getSampleSolutionLayoutValue(FredLayoutKey.PRE_VIGNETTE));
      // The old name is gone after loading, and only the prefixed name resolves.
      assertNull(loaded.findMetadataSpec(clash));
      assertNotNull(loaded.findMetadataSpec("gesichert: " + clash));
      assertNotNull(loaded.findMetadataSpec("Ort"));
      assertEquals(1, loaded.countVignettes());
   }
}
