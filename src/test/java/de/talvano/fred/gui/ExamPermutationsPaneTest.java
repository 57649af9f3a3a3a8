/*
 * Tests the "Varianten" step by building ExamPermutationsPane on a pool whose active exam holds
 * three MC vignettes and calling its tools as the toolbars do. Each test checks the pane's table
 * models, the exam's permutations, a saved and reloaded copy, and the effect of one undo. Tools
 * that open a modal dialog go through throughDialog, which starts the tool on the event thread,
 * waits for the dialog, fills it and presses OK there. order reduces the exam or a permutation to
 * the first question text of each vignette, so orders compare as string lists.
 */
package de.talvano.fred.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredTestSupport;
import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPermutation;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.PermuVignetteSource;
import de.talvano.fred.model.Vignette;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JSpinner;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The jobs of the "Varianten" step, through the pane's tools as its toolbars call them. */
public class ExamPermutationsPaneTest {

   /**
    * saveAndReload takes a new folder from here on each call, so one test can save more than once.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** A pool whose active exam "Klausur" holds the MC vignettes Eins, Zwei, Drei in that order. */
   private static FredPool examOfThree() {
      FredTestSupport.init();
      FredPool pool = new FredPool(FredAuthor.genDemoUser());
      List<Vignette> all = new ArrayList<Vignette>();
      for (String name : new String[] { "Eins", "Zwei", "Drei" }) {
         List<FredQuestion> q = new ArrayList<FredQuestion>();
         q.add(new FredMcQuestion(name, Arrays.asList(new FredAnswer(name + " a", true), new FredAnswer(name + " b", false),
               new FredAnswer(name + " c", false), new FredAnswer(name + " d", false)), 2000, false, false));
         all.add(new Vignette(q, new HashMap<String, String>(), pool.getUser()));
         // Each vignette is added to the pool before the exam is made from all three.
         pool.addVignette(all.get(all.size() - 1), null, null);
      }
      pool.createAndActivateNewExam("Klausur", all);
      return pool;
   }

   private static List<String> order(PermuVignetteSource s) {
      List<String> ret = new ArrayList<String>();
      for (int i = 0; i < s.countVignettes(); i++) {
         // The first question's text identifies a vignette; every vignette built here has at least
         // one question.
         ret.add(s.getVignette(i).getQuestion(0).getText());
      }
      return ret;
   }

   private FredPool saveAndReload(FredPool pool) throws Exception {
      return FredTestSupport.saveAndReload(pool, tmp.newFolder());
   }

   /** Runs a tool that opens a modal dialog as the toolbar does, fills the dialog and presses OK. */
   private static <D extends JDialog> void throughDialog(Runnable tool, Class<D> type, Consumer<D> fill) throws Exception {
      // invokeLater, not invokeAndWait: the tool opens a modal dialog and would hold the calling
      // thread until it closes.
      SwingUtilities.invokeLater(tool);
      D found = null;
      // Polls up to 200 times at 50 ms; if several matching windows are showing, the last one
      // listed wins.
      for (int i = 0; i < 200 && found == null; i++) {
         Thread.sleep(50);
         for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
               found = type.cast(w);
            }
         }
      }
      assertNotNull("no " + type.getSimpleName() + " shown", found);
      final D d = found;
      // The dialog is filled and confirmed on the event thread, as a user's input would be.
      SwingUtilities.invokeAndWait(() -> {
         fill.accept(d);
         d.getRootPane().getDefaultButton().doClick();
      });
      // An empty invokeAndWait lets events queued by the OK press run before the test asserts.
      SwingUtilities.invokeAndWait(() -> { });
   }

   private static <T> List<T> find(Container c, Class<T> type) {
      List<T> ret = new ArrayList<T>();
      for (Component child : c.getComponents()) {
         if (type.isInstance(child)) {
            ret.add(type.cast(child));
         }
         if (child instanceof Container) {
            ret.addAll(find((Container) child, type));
         }
      }
      return ret;
   }

   /** Spinner value and the boxes "Prüfungsteile", "Aufgaben", "Fragen", "Antwortoptionen". */
   private static Consumer<ShuffleSettingsDialog> shuffle(int n, boolean... boxes) {
      // Boxes are set in content order; passing fewer flags leaves the remaining boxes as they
      // are.
      return d -> {
         find(d.getContentPane(), JSpinner.class).get(0).setValue(n);
         List<JCheckBox> cb = find(d.getContentPane(), JCheckBox.class);
         for (int i = 0; i < boxes.length; i++) {
            cb.get(i).setSelected(boxes[i]);
         }
      };
   }

   @Test
   public void newVariantIsListedUnshuffledUndoableAndSurvivesReload() throws Exception {
      FredPool pool = examOfThree();
      ExamPermutationsPane pane = new ExamPermutationsPane(pool);
      pane.activate();
      CreatePermutationTool tool = new CreatePermutationTool(pane);
      // A null reason means the tool is enabled.
      assertNull(tool.reasonNotEnabled(null));

      throughDialog(() -> tool.action(null), CreatePermutationDialog.class,
            d -> find(d.getContentPane(), FredTextField.class).get(0).setText("Grundform"));

      // The new variant is listed with its name and keeps the exam's order of vignettes.
      assertEquals(1, pane.permuModel.getRowCount());
      assertEquals("Grundform", pane.permuModel.getValueAt(0, 0));
      FredPermutation p = pane.permuModel.getPermutation(0);
      assertEquals(Arrays.asList("Eins", "Zwei", "Drei"), order(p));
      FredPool loaded = saveAndReload(pool);
      assertEquals("Grundform", loaded.getActiveExam().getPermutation(0).getName());
      assertEquals(order(p), order(loaded.getActiveExam().getPermutation(0)));

      // One undo removes the variant from the pane's model too.
      pool.doUndo();
      assertEquals(0, pane.permuModel.getRowCount());
   }

   @Test
   public void shuffleCreatesNVariantsAsChosenInOneUndoableStep() throws Exception {
      FredPool pool = examOfThree();
      Exam exam = pool.getActiveExam();
      // A part heading after "Eins": the parts are [Eins] and [Teil, Zwei, Drei].
      List<FredQuestion> h = new ArrayList<FredQuestion>();
      h.add(new FredHeadingQuestion("Teil"));
      // The heading is inserted after vignette 0, so a second part starts at "Teil".
      pool.addNonPoolElement(exam, new Vignette(h, new HashMap<String, String>(), pool.getUser()), exam.getVignette(0));
      List<String> examOrder = order(exam);
      assertEquals(Arrays.asList("Eins", "Teil", "Zwei", "Drei"), examOrder);
      ExamPermutationsPane pane = new ExamPermutationsPane(pool);
      pane.activate();
      ExamPermutationsPane.ShufflePermutations tool = pane.new ShufflePermutations();

      // Only "Aufgaben": each part keeps its place and its heading first.
      throughDialog(() -> tool.action(null), ShuffleSettingsDialog.class, shuffle(3, false, true, false, false));
      assertEquals(3, exam.countPermutations());
      HashSet<String> names = new HashSet<String>();
      for (int i = 0; i < 3; i++) {
         FredPermutation p = exam.getPermutation(i);
         names.add(p.getName());
         List<String> o = order(p);
         // The first part and the second part's heading keep their places; only "Zwei" and "Drei"
         // may swap.
         assertEquals(Arrays.asList("Eins", "Teil"), o.subList(0, 2));
         assertEquals(new HashSet<String>(Arrays.asList("Zwei", "Drei")), new HashSet<String>(o.subList(2, 4)));
      }
      // The three variants get three different names.
      assertEquals(3, names.size());

      // Only "Antwortoptionen": the vignettes stay in exam order, each MC question keeps its answers.
      throughDialog(() -> tool.action(null), ShuffleSettingsDialog.class, shuffle(2, false, false, false, true));
      // The two new variants are appended after the first three (3 + 2 = 5), so index 4 comes from
      // the second run.
      assertEquals(5, exam.countPermutations());
      FredPermutation p = exam.getPermutation(4);
      assertEquals(examOrder, order(p));
      FredMcQuestion mc = (FredMcQuestion) p.getVignette(0).getQuestion(0);
      // Answer order may change, but the set of answers stays the same.
      assertEquals(new HashSet<FredAnswer>(mc.getAnswers()), new HashSet<FredAnswer>(p.getVignette(0).getOrderedAnswers(mc)));

      FredPool loaded = saveAndReload(pool);
      assertEquals(5, loaded.getActiveExam().countPermutations());
      assertEquals(order(exam.getPermutation(2)), order(loaded.getActiveExam().getPermutation(2)));

      // One undo removes both variants of the second run, so the whole run was one step.
      pool.doUndo();
      assertEquals(3, exam.countPermutations());
   }

   @Test
   public void variantRowsMoveUpAndDownUndoablyAndSurviveReload() throws Exception {
      FredPool pool = examOfThree();
      Exam exam = pool.getActiveExam();
      // The variant is made through the pool directly, not through a dialog.
      pool.createNewPermutations(exam, new ArrayList<FredPermutation>(Arrays.asList(exam.createNewPermutation("A"))));
      ExamPermutationsPane pane = new ExamPermutationsPane(pool);
      pane.activate();
      // Selecting variant 0 fills the structure table with its three rows.
      pane.permuTable.setRowSelectionInterval(0, 0);
      assertEquals(3, pane.pstructModel.getRowCount());

      // "Drei" one up, as the toolbar passes the selected structure rows.
      pane.new MovePermutationRows(true).action(Arrays.asList(pane.pstructModel.getStructureRow(2)));
      // The move changes only the variant; the exam keeps Eins, Zwei, Drei.
      FredPermutation p = exam.getPermutation(0);
      assertEquals(Arrays.asList("Eins", "Drei", "Zwei"), order(p));
      assertEquals(Arrays.asList("Eins", "Zwei", "Drei"), order(exam));
      // The variant and the moved row stay selected.
      assertEquals(0, pane.permuTable.getSelectedRow());
      assertEquals(1, pane.pstructTable.getSelectedRow());
      // Moving "Eins" (row 0) down swaps it with "Drei": Eins, Drei, Zwei becomes Drei, Eins,
      // Zwei.
      pane.new MovePermutationRows(false).action(Arrays.asList(pane.pstructModel.getStructureRow(0)));
      assertEquals(Arrays.asList("Drei", "Eins", "Zwei"), order(p));
      assertEquals(order(p), order(saveAndReload(pool).getActiveExam().getPermutation(0)));

      // The undo reverts only the last move, not the first one.
      pool.doUndo();
      assertEquals(Arrays.asList("Eins", "Drei", "Zwei"), order(p));
   }

   @Test
   public void deleteRemovesTheSelectedVariantsUndoably() throws Exception {
      FredPool pool = examOfThree();
      Exam exam = pool.getActiveExam();
      pool.createNewPermutations(exam, new ArrayList<FredPermutation>(
            Arrays.asList(exam.createNewPermutation("A"), exam.createNewPermutation("B"), exam.createNewPermutation("C"))));
      ExamPermutationsPane pane = new ExamPermutationsPane(pool);
      pane.activate();
      // Rows 0 and 2, so variants A and C, are selected; B is left.
      pane.permuTable.setRowSelectionInterval(0, 0);
      pane.permuTable.addRowSelectionInterval(2, 2);

      // The tool deletes what selectedPermutations reads from the table selection.
      new DeletePermutationTool(pane).action(ExamPermutationsPane.selectedPermutations(pane));
      assertEquals(1, pane.permuModel.getRowCount());
      assertEquals("B", pane.permuModel.getValueAt(0, 0));
      assertEquals("B", saveAndReload(pool).getActiveExam().getPermutation(0).getName());

      pool.doUndo();
      assertEquals(Arrays.asList("A", "B", "C"),
            Arrays.asList(exam.getPermutation(0).getName(), exam.getPermutation(1).getName(), exam.getPermutation(2).getName()));
   }

   @Test
   public void variantsCanBeCreatedOnlyForAnActiveExamNotFinalized() {
      FredPool pool = examOfThree();
      Exam exam = pool.getActiveExam();
      ExamPermutationsPane pane = new ExamPermutationsPane(pool);
      // The exam is finalized before activate, so the pane starts on a finalized exam.
      pool.finalizeExam(exam);
      pane.activate();
      assertTrue(ExamPermutationsPane.createReason(pane).contains("festgeschrieben"));
      assertNotNull(new CreatePermutationTool(pane).reasonNotEnabled(null));
      assertNotNull(pane.new ShufflePermutations().reasonNotEnabled(null));

      // With no active exam, the reason is "Keine Prüfung aktiv." and the variant table is empty.
      pool.setActive(null);
      assertEquals("Keine Pr\u00fcfung aktiv.", ExamPermutationsPane.createReason(pane));
      assertEquals(0, pane.permuModel.getRowCount());
   }
}
