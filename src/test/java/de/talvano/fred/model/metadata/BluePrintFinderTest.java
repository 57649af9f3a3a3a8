/*
 * Runs BluePrintFinder synchronously on the ActionRunner against the subject pool of
 * BluePrintDialogTest and checks its result set. run hands the finder the total, the main
 * conditions and the check conditions and then executes it, and count tallies the matches by one
 * metadata value. The tests cover a reachable blueprint, repeated because the draw is random, an
 * impossible blueprint, an empty pool, and the refusal of a condition whose minimum exceeds its
 * maximum.
 */
package de.talvano.fred.model.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import de.talvano.common.actions.ActionRunner;
import de.talvano.fred.FredTestSupport;
import de.talvano.fred.gui.BluePrintDialogTest;
import de.talvano.fred.model.BluePrintCondition;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.NotPlausibleValuesException;
import de.talvano.fred.model.Vignette;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The search behind GenerateFromBlueprintDialog, run on the ActionRunner as the dialog runs it. */
public class BluePrintFinderTest {

   private static BluePrintFinder run(FredPool pool, int total, ArrayList<BluePrintCondition> main,
         ArrayList<BluePrintCondition> check) {
      BluePrintFinder finder = new BluePrintFinder();
      // init comes before the action runs, and executeActionSync returns after the run, so the
      // caller can read the result right away.
      finder.init(1, total, main, check, pool);
      ActionRunner.executeActionSync(finder);
      return finder;
   }

   private static int count(BluePrintFinder f, String key, String value) {
      int n = 0;
      // Counts the matching vignettes whose metadata under key equals value.
      for (Vignette v : f.getMatchingVignettes())
         if (v.getMetadata(key).equals(value))
            n++;
      return n;
   }

   @Test
   public void foundSetMeetsMainBoundsTotalAndCheckConditions() throws Throwable {
      FredPool pool = BluePrintDialogTest.subjectPool();
      ArrayList<BluePrintCondition> main = new ArrayList<BluePrintCondition>(Arrays.asList(
            new BluePrintCondition("Fach", "A", 2, 2), new BluePrintCondition("Fach", "B", 1, 1)));
      ArrayList<BluePrintCondition> check = new ArrayList<BluePrintCondition>(Arrays.asList(
            new BluePrintCondition("Art", "X", 1, 1)));
      // The draw is random; half of the 2A1B sets break the check condition.
      for (int i = 0; i < 10; i++) {
         BluePrintFinder f = run(pool, 3, main, check);
         assertTrue(f.lastSearchSucessfull());
         assertEquals(3, f.getMatchingVignettes().size());
         // With main bounds of 2 A and 1 B, the total of 3 leaves room for no other subject, and
         // the check needs exactly one X, giving [2, 1, 1].
         assertEquals(Arrays.asList(2, 1, 1), Arrays.asList(count(f, "Fach", "A"), count(f, "Fach", "B"), count(f, "Art", "X")));
      }
   }

   @Test
   public void impossibleBlueprintOrEmptyPoolFailsWithinSearchTime() throws Throwable {
      FredPool pool = BluePrintDialogTest.subjectPool();
      ArrayList<BluePrintCondition> main = new ArrayList<BluePrintCondition>(Arrays.asList(
            new BluePrintCondition("Fach", "A", 4, 4), new BluePrintCondition("Fach", "B", 0, 0)));
      long start = System.currentTimeMillis();
      BluePrintFinder f = run(pool, 4, main, new ArrayList<BluePrintCondition>());
      assertFalse(f.lastSearchSucessfull());
      assertTrue(f.getMatchingVignettes().isEmpty());
      // The failed search must end within 3000 milliseconds.
      assertTrue(System.currentTimeMillis() - start < 3000);

      // init runs before the empty demo pool is made, and the same blueprint must fail there too.
      FredTestSupport.init();
      assertFalse(run(new FredPool(FredAuthor.genDemoUser()), 4, main, new ArrayList<BluePrintCondition>()).lastSearchSucessfull());
   }

   @Test
   public void conditionRefusesMinAboveMax() {
      try {
         // A minimum of 3 above a maximum of 2 is refused by the constructor with a titled
         // exception.
         new BluePrintCondition("Fach", "A", 3, 2);
         fail("min > max");
      } catch (NotPlausibleValuesException e) {
         assertEquals("Ungültige Prüfbedingung für Fach", e.getTitle());
      }
   }
}
