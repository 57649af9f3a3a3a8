/*
 * Tests, with JUnit, that blueprints made through BluePrintDialog and GenerateFromBlueprintDialog
 * reach the pool as typed, come back equal after a save and reload, and are removed or reverted by
 * one undo. Each test builds its own pool with subjectPool and may add the 2A1B blueprint. It then
 * drives the dialog's widgets directly. enter fills the name field, the main condition table and
 * the spinners, and clickOk presses the default button, which runs the listener the test set with
 * setSubListener. Widgets are found by a recursive search of the content pane, so the tests depend
 * on the order of fields, spinners and rows in the dialog.
 */
package de.talvano.fred.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredTestSupport;
import de.talvano.fred.model.Blueprint;
import de.talvano.fred.model.CheckCondition;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.MinMaxTupel;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The blueprint jobs of ManageExamsPane, joined to the dialogs and the pool as its tools do. */
public class BluePrintDialogTest {

   /**
    * Gives each test a fresh directory for saveAndReload, and JUnit deletes it afterwards.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * One owner frame per test instance for every dialog built here; the tests never make it
    * visible.
    */
   private final JFrame frame = new JFrame();

   /** "Fach" A (3 vignettes) / B (2), "Art" X / Y: A-X, A-Y, A-Y, B-X, B-Y. */
   public static FredPool subjectPool() {
      FredTestSupport.init();
      FredPool pool = new FredPool(FredAuthor.genDemoUser());
      // Both keys are bounded lists ("Fach" A/B with default A, "Art" X/Y with default X), and the
      // vignettes below use only these values.
      pool.ensureMetadata(Arrays.<MetadataSpec>asList(
            new MetadataSpecBoundedString("Fach", new ArrayList<String>(Arrays.asList("A", "B")), "A", true, true),
            new MetadataSpecBoundedString("Art", new ArrayList<String>(Arrays.asList("X", "Y")), "X", true, true)));
      // The first character of each code is the "Fach" and the rest is the "Art", so "AY" gives
      // Fach=A, Art=Y. Because "AY" appears twice, A gets three vignettes and B gets two.
      for (String fachArt : new String[] { "AX", "AY", "AY", "BX", "BY" }) {
         HashMap<String, String> meta = new HashMap<String, String>();
         meta.put("Fach", fachArt.substring(0, 1));
         meta.put("Art", fachArt.substring(1));
         List<FredQuestion> q = new ArrayList<FredQuestion>();
         // Each vignette holds a single MC question worth 2000 with one right answer, and its text
         // carries the code so the vignettes can be told apart.
         q.add(new FredMcQuestion("Frage " + fachArt, Arrays.asList(new FredAnswer("ja", true), new FredAnswer("nein", false)), 2000, false, false));
         pool.addVignette(new Vignette(q, meta, pool.getUser()), null, null);
      }
      return pool;
   }

   /**
    * Builds the blueprint "exactly two from A, exactly one from B, three in total". It is already
    * added to the pool, so callers get the stored instance.
    */
   static Blueprint blueprint2A1B(FredPool pool) {
      HashMap<String, MinMaxTupel> main = new HashMap<String, MinMaxTupel>();
      main.put("A", new MinMaxTupel(2, 2));
      main.put("B", new MinMaxTupel(1, 1));
      Blueprint bp = new Blueprint("2A1B", "Fach", main, new ArrayList<CheckCondition>(), 3, 1);
      pool.addBluePrint(bp);
      return bp;
   }

   /**
    * Depth-first search: children of a matching container are searched too, so the results follow
    * the component tree. A container with no match gives an empty list.
    */
   private static <T> List<T> find(Container c, Class<T> type) {
      List<T> ret = new ArrayList<T>();
      for (Component child : c.getComponents()) {
         if (type.isInstance(child))
            ret.add(type.cast(child));
         if (child instanceof Container)
            ret.addAll(find((Container) child, type));
      }
      return ret;
   }

   /**
    * The dialog holds several JTables, so each one is told apart by its model class. If none
    * matches, an AssertionError ends the test.
    */
   private static JTable table(BluePrintDialog d, Class<?> modelType) {
      for (JTable t : find(d.getContentPane(), JTable.class))
         if (modelType.isInstance(t.getModel()))
            return t;
      throw new AssertionError("no table with " + modelType);
   }

   /** Sets name, A min..max, B min..max, total and search time as a user types them. */
   private static void enter(BluePrintDialog d, String name, int aMin, int aMax, int bMin, int bMax, int total) {
      // Takes the first text field in tree order to be the name field.
      find(d.getContentPane(), JTextField.class).get(0).setText(name);
      JTable main = table(d, BluePrintDialog.MainCondModel.class);
      // Row 0 is taken as A and row 1 as B, with min in column 1 and max in column 2.
      main.setValueAt(aMin, 0, 1);
      main.setValueAt(aMax, 0, 2);
      main.setValueAt(bMin, 1, 1);
      main.setValueAt(bMax, 1, 2);
      List<JSpinner> spinners = find(d.getContentPane(), JSpinner.class);
      // The first spinner is taken as the total vignette count and the second as the search time.
      spinners.get(0).setValue(total);
      spinners.get(1).setValue(1);
   }

   private static void clickOk(BluePrintDialog d) {
      // doClick runs the button's listeners on the calling thread, so the pool has changed by the
      // time this returns.
      d.getRootPane().getDefaultButton().doClick();
   }

   /** Closes the next message popup from another thread; yields its message. */
   private static CompletableFuture<String> closeNextPopup() {
      // Polls up to 200 times at 50 ms, about ten seconds, for a showing JDialog that holds a
      // JOptionPane. It yields null if none appears or the thread is interrupted.
      return CompletableFuture.supplyAsync(() -> {
         for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows())
               if (w.isShowing() && w instanceof JDialog)
                  for (JOptionPane p : find(((JDialog) w).getContentPane(), JOptionPane.class)) {
                     // The option pane is closed on the event thread, while its message is read
                     // straight away on the polling thread.
                     SwingUtilities.invokeLater(() -> p.setValue(JOptionPane.OK_OPTION));
                     return String.valueOf(p.getMessage());
                  }
            try {
               Thread.sleep(50);
            } catch (InterruptedException e) {
               break;
            }
         }
         return null;
      });
   }

   @Test
   public void createBlueprintIsUndoableAndSurvivesReload() throws Exception {
      FredPool pool = subjectPool();
      BluePrintDialog dialog = new BluePrintDialog("Neue Blaupause anlegen", pool, frame);
      // The listener decides what OK does; here it stores the dialog's blueprint as a new one.
      dialog.setSubListener(() -> pool.addBluePrint(dialog.createBluePrint()));
      enter(dialog, "2A1B", 2, 2, 1, 1, 3);
      clickOk(dialog);

      Blueprint bp = pool.findBluePrint("2A1B");
      assertEquals("Fach", bp.getMainConditionKey());
      assertEquals(new MinMaxTupel(2, 2), bp.getMainConditionValues().get("A"));
      assertEquals(new MinMaxTupel(1, 1), bp.getMainConditionValues().get("B"));
      assertEquals(3, bp.getTotalVignettes());
      // The reloaded pool must hold an equal blueprint under the same name.
      assertEquals(bp, FredTestSupport.saveAndReload(pool, tmp.getRoot()).findBluePrint("2A1B"));

      // One undo takes back the single add, so the count falls back to 0.
      pool.doUndo();
      assertEquals(0, pool.countBlueprints());
   }

   @Test
   public void editBlueprintIsUndoableAndSurvivesReload() throws Exception {
      FredPool pool = subjectPool();
      Blueprint bp = blueprint2A1B(pool);
      BluePrintDialog dialog = new BluePrintDialog("Blaupause ändern", pool, frame);
      // initBlueprint fills the widgets from bp, and the next assertion shows that reading them
      // back unchanged gives an equal blueprint.
      dialog.initBlueprint(bp);
      // updateBlueprint changes bp in place: the assertions below read bp itself, and the pool
      // still counts one blueprint.
      dialog.setSubListener(() -> pool.updateBlueprint(bp, dialog.createBluePrint()));
      // Opening and submitting unchanged keeps the blueprint as it is.
      assertEquals(bp, dialog.createBluePrint());

      enter(dialog, "3A1B", 3, 3, 1, 1, 4);
      // "Hinzufügen" adds a check condition row 0, whose columns are filled next as key, value,
      // min and max.
      find(dialog.getContentPane(), AbstractButton.class).stream()
            .filter(b -> "Hinzufügen".equals(b.getText())).findFirst().get().doClick();
      dialog.checkCondTable.setValueAt("Art", 0, 0);
      dialog.checkCondTable.setValueAt("Y", 0, 1);
      dialog.checkCondTable.setValueAt(1, 0, 2);
      dialog.checkCondTable.setValueAt(2, 0, 3);
      clickOk(dialog);

      assertEquals(1, pool.countBlueprints());
      assertEquals("3A1B", bp.getName());
      assertEquals(new MinMaxTupel(3, 3), bp.getMainConditionValues().get("A"));
      assertEquals(4, bp.getTotalVignettes());
      CheckCondition cc = bp.getCheckConditionValues().get(0);
      // Comparing all four fields as one list shows every mismatch in a single failure message.
      assertEquals(Arrays.asList("Art", "Y", 1, 2), Arrays.asList(cc.getMetaDataSpecKey(), cc.getValueName(), cc.min(), cc.max()));
      Blueprint loaded = FredTestSupport.saveAndReload(pool, tmp.getRoot()).findBluePrint("3A1B");
      assertEquals(bp, loaded);
      assertEquals("Y", loaded.getCheckConditionValues().get(0).getValueName());

      // The undo restores the same object: old name, A's 2..2 range and no check conditions.
      pool.doUndo();
      assertEquals("2A1B", bp.getName());
      assertEquals(new MinMaxTupel(2, 2), bp.getMainConditionValues().get("A"));
      assertTrue(bp.getCheckConditionValues().isEmpty());
   }

   @Test
   public void duplicateAndDeleteBlueprintAreUndoableAndSurviveReload() throws Exception {
      FredPool pool = subjectPool();
      Blueprint bp = blueprint2A1B(pool);
      // DuplicateBluePrint
      pool.addBluePrint(bp.createCopy());
      // The copy is stored under the original name plus " (Kopie)", with equal main conditions.
      Blueprint copy = pool.findBluePrint("2A1B (Kopie)");
      assertEquals(bp.getMainConditionValues(), copy.getMainConditionValues());
      // A new folder for each save, because this test saves twice.
      assertEquals(2, FredTestSupport.saveAndReload(pool, tmp.newFolder()).countBlueprints());
      pool.doUndo();
      assertNull(pool.findBluePrint("2A1B (Kopie)"));

      // DelBlueprint
      pool.removeBlueprint(bp);
      // Removing leaves no blueprint in memory or in the saved file, and one undo brings back an
      // equal one.
      assertEquals(0, pool.countBlueprints());
      assertEquals(0, FredTestSupport.saveAndReload(pool, tmp.newFolder()).countBlueprints());
      pool.doUndo();
      assertEquals(bp, pool.findBluePrint("2A1B"));
   }

   @Test
   public void generateExamFromBlueprint() throws Exception {
      FredPool pool = subjectPool();
      Blueprint bp = blueprint2A1B(pool);
      GenerateFromBlueprintDialog dialog = new GenerateFromBlueprintDialog(pool, frame);
      dialog.initBlueprint(bp);

      // The first toolbar button starts the search, which fills the found table later; hence the
      // wait of up to 100 × 50 ms below.
      find(dialog.toolBar.getComponent(), AbstractButton.class).get(0).doClick();
      JTable found = table(dialog, BluePrintDialog.FoundModel.class);
      for (int i = 0; i < 100 && found.getRowCount() < 3; i++)
         Thread.sleep(50);
      assertEquals(3, found.getRowCount());
      clickOk(dialog);

      Exam exam = dialog.newExam;
      assertNotNull(exam);
      // The generated exam is named "Neue Prüfung (" plus the blueprint name plus ")".
      assertEquals(exam, pool.findExamByName("Neue Prüfung (2A1B)"));
      // Counts vignettes with Fach A: the 2..2 range needs exactly 2 of the 3, and 1..1 leaves one
      // for B.
      int a = 0;
      for (int i = 0; i < exam.countVignettes(); i++)
         if (exam.getVignette(i).getVignette().getMetadata("Fach").equals("A"))
            a++;
      assertEquals(3, exam.countVignettes());
      assertEquals(2, a);
      // Unchanged values: GenExamFromBlueprint does not offer to overwrite the blueprint.
      assertEquals(bp, dialog.createBluePrint());
   }

   @Test
   public void changingOnlyAConditionValueWhenGeneratingIsOfferedForSaving() throws Exception {
      FredPool pool = subjectPool();
      Blueprint bp = blueprint2A1B(pool);
      // The condition is added straight to the blueprint's list before the dialog reads it, so it
      // becomes row 0 of the check table.
      bp.getCheckConditionValues().add(new CheckCondition(pool.findBoundedMetadataSpec("Art"), "X", 1, 2));
      GenerateFromBlueprintDialog dialog = new GenerateFromBlueprintDialog(pool, frame);
      dialog.initBlueprint(bp);

      // Column 1 holds the value name; changing only it must still make the blueprint differ.
      dialog.checkCondTable.setValueAt("Y", 0, 1);
      Blueprint changed = dialog.createBluePrint();
      assertEquals("Y", changed.getCheckConditionValues().get(0).getValueName());
      // ManageExamsPane offers to overwrite the blueprint only when the two differ
      assertNotEquals("changed value not seen", bp, changed);
   }

   @Test
   public void minAboveMaxIsRefused() throws Exception {
      FredPool pool = subjectPool();
      BluePrintDialog dialog = new BluePrintDialog("Neue Blaupause anlegen", pool, frame);
      dialog.setSubListener(() -> pool.addBluePrint(dialog.createBluePrint()));
      // A's min 3 above its max 2 must be refused.
      enter(dialog, "2A1B", 3, 2, 1, 1, 3);

      // Started before the click, because the click does not return while the message dialog is
      // open.
      CompletableFuture<String> popup = closeNextPopup();
      clickOk(dialog);
      // Waits at most five seconds; a null from the poller fails the equality.
      assertEquals("Minimum (3) höher als Maximum (2) für den Wert A", popup.get(5, TimeUnit.SECONDS));
      // The refused input adds no blueprint.
      assertEquals(0, pool.countBlueprints());
   }
}
