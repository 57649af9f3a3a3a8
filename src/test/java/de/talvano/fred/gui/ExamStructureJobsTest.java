/*
 * Drives the program's structure step, "Struktur", through Swing. Tests select rows in the
 * structure table and press toolbar buttons found by tooltip. They fill in the dialogs those
 * buttons open, then check the rows as shown and the exam model behind them. numbers() checks
 * numbering schemes without the GUI, by filling a StructureTableModel directly from the exam. As
 * in the preview tests, the program starts once per class and each test ends with
 * ExamJobsSupport.leave.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.find;
import static de.talvano.fred.FredJobsSupport.findAll;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.FredJobsSupport.tool;
import static de.talvano.fred.gui.ExamJobsSupport.TEXTS;
import static de.talvano.fred.gui.ExamJobsSupport.examOf;
import static de.talvano.fred.gui.ExamJobsSupport.step;
import static de.talvano.fred.gui.ExamJobsSupport.table;
import static de.talvano.fred.gui.ExamJobsSupport.tools;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.NumberingType;
import de.talvano.fred.model.StructureRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** The step "Struktur" in the running program, and the numbering rules its number column shows. */
public class ExamStructureJobsTest {

   /**
    * The step's text that step() matches to switch to this step.
    */
   static final String STRUCTURE = "Struktur der Prüfung festlegen.";

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   @After
   public void leaveTheExam() throws Exception {
      ExamJobsSupport.leave();
   }

   /** The "Nr." and "Aufgabe" columns as shown. */
   private static List<String> rows() throws Exception {
      // The table is looked up on the test thread but read on the event thread.
      JTable t = table();
      List<String> ret = new ArrayList<String>();
      SwingUtilities.invokeAndWait(() -> {
         for (int r = 0; r < t.getRowCount(); r++)
            ret.add(t.getValueAt(r, 0) + " " + String.valueOf(t.getValueAt(r, 1)).trim());
      });
      return ret;
   }

   /**
    * Selects the row whose trimmed text equals the given text.
    */
   private static void selectRow(String text) throws Exception {
      JTable t = table();
      SwingUtilities.invokeAndWait(() -> {
         for (int r = 0; r < t.getRowCount(); r++)
            if (text.equals(String.valueOf(t.getValueAt(r, 1)).trim()))
               t.setRowSelectionInterval(r, r);
      });
   }

   private static void press(String tooltip) throws Exception {
      // invokeLater, because the button may open a dialog the test then waits for with
      // awaitWindow.
      SwingUtilities.invokeLater(tool(frame(), tooltip)::doClick);
   }

   private static JComboBox<?> combo(String tooltip) throws Exception {
      for (JComboBox<?> c : findAll(frame(), JComboBox.class))
         if (tooltip.equals(c.getToolTipText()))
            return c;
      // No combo box has this tooltip.
      throw new AssertionError(tooltip);
   }

   /** The numbers a scheme gives the exam's rows, as the structure table and the exports compute them. */
   private static List<String> numbers(FredPool pool, Exam exam, NumberingType b, NumberingType v, NumberingType q) throws Exception {
      // The three numbering types are passed to setNumberingScheme in order, on the event thread.
      SwingUtilities.invokeAndWait(() -> pool.setNumberingScheme(exam, b, v, q));
      // A separate model filled straight from the exam, not the table shown in the frame.
      StructureTableModel model = new StructureTableModel();
      model.setSource(exam, exam.getNumberingScheme());
      List<String> ret = new ArrayList<String>();
      for (StructureRow row : model.getRowList())
         ret.add(model.getNumber(row));
      return ret;
   }

   @Test
   public void examPartIsInsertedAfterTheSelectedRowAndNumberedByBlock() throws Exception {
      examOf("Struktur Teil");
      step(STRUCTURE);
      // Inserting after TEXTS.get(4), row 6, puts the part at row 7. The row after the part is
      // numbered under the part's letter, as A.1.
      selectRow(TEXTS.get(4));
      press("Prüfungsteil einfügen");
      CreateHeadingDialog d = awaitWindow(CreateHeadingDialog.class);
      SwingUtilities.invokeAndWait(() -> find(d, JTextComponent.class, null).setText("Teil B: Erdkunde"));
      click(d, "OK");
      // The table is read only after the dialog has closed.
      await(() -> !d.isShowing(), "the dialog to close");

      List<String> rows = rows();
      assertEquals("4 " + TEXTS.get(4), rows.get(6));
      assertEquals("A Teil B: Erdkunde", rows.get(7));
      assertEquals("A.1 " + TEXTS.get(5), rows.get(8));
      assertTrue(pool().getActiveExam().getVignette(3).isHeading());
   }

   @Test
   public void numberingComboBoxesRenumberTheRows() throws Exception {
      Exam exam = examOf("Struktur Nummern");
      step(STRUCTURE);
      // a new exam keeps its own scheme: vignettes 1, 2, ... with the questions counting on
      assertEquals("1 " + TEXTS.get(0), rows().get(0));
      // A new exam's questions continue the vignettes' count by default.
      assertEquals(NumberingType.CONTINUE_UPPER_LEVEL, exam.getNumberingScheme().getQuestions());
      JComboBox<?> vignettes = combo("Nummerierung der Aufgaben");
      JComboBox<?> questions = combo("Nummerierung der Fragen");
      // Each selection runs in its own invokeAndWait, so the combo's listeners have renumbered
      // before the next change.
      SwingUtilities.invokeAndWait(() -> vignettes.setSelectedItem(NumberingType.ROMAN));
      SwingUtilities.invokeAndWait(() -> questions.setSelectedItem(NumberingType.SMALL_LETTERS));

      assertEquals(NumberingType.SMALL_LETTERS, exam.getNumberingScheme().getQuestions());
      // With ROMAN vignettes and SMALL_LETTERS questions, the complex vignette's heading takes II
      // and its questions II.a and II.b. The complex row and the image row stay unnumbered, and
      // the later vignettes go on as III and IV.
      assertEquals(Arrays.asList("I " + TEXTS.get(0), " --", "II " + TEXTS.get(1), " Bild", "II.a " + TEXTS.get(2), "II.b " + TEXTS.get(3),
            "III " + TEXTS.get(4), "IV " + TEXTS.get(5)), rows());

      // activating another exam shows that exam's scheme and leaves both schemes as they are
      Exam other = examOf("Struktur Nummern 2");
      // The other exam keeps its default ARABIC, and the combo box follows the active exam.
      assertEquals(NumberingType.ARABIC, other.getNumberingScheme().getVignettes());
      assertEquals(NumberingType.ARABIC, vignettes.getSelectedItem());
      assertEquals(NumberingType.ROMAN, exam.getNumberingScheme().getVignettes());
   }

   @Test
   public void numberingRules() throws Exception {
      FredPool pool = pool();
      Exam exam = examOf("Struktur Regeln");
      // rows: simple, complex, its heading, image, two questions, simple, simple
      // the complex vignette takes a number, shown on its heading, and its questions count under it
      assertEquals(Arrays.asList("1", "", "2", "", "2.1", "2.2", "3", "4"),
            numbers(pool, exam, NumberingType.CAPITAL_LETTERS, NumberingType.ARABIC, NumberingType.ARABIC));
      // questions continuing the vignettes' count: the complex vignette takes no number of its own
      assertEquals(Arrays.asList("1", "", "", "", "2", "3", "4", "5"),
            numbers(pool, exam, NumberingType.CAPITAL_LETTERS, NumberingType.ARABIC, NumberingType.CONTINUE_UPPER_LEVEL));
      assertEquals(Arrays.asList("I", "", "II", "", "II.1", "II.2", "III", "IV"),
            numbers(pool, exam, NumberingType.CAPITAL_LETTERS, NumberingType.ROMAN, NumberingType.ARABIC));
      // an exam part restarts the vignettes' count under the part's letter
      SwingUtilities.invokeAndWait(() -> pool.addNonPoolElement(exam, ExamJobsSupport.vignette(pool,
            new de.talvano.fred.model.FredHeadingQuestion("Teil B")), exam.getVignette(1)));
      // The two vignettes after the part are numbered A.1 and A.2 under its letter.
      assertEquals(Arrays.asList("1", "", "2", "", "2.1", "2.2", "A", "A.1", "A.2"),
            numbers(pool, exam, NumberingType.CAPITAL_LETTERS, NumberingType.ARABIC, NumberingType.ARABIC));
      // a finalized exam keeps its scheme
      SwingUtilities.invokeAndWait(() -> pool.finalizeExam(exam));
      // After finalizing, asking for ROMAN still yields "1", so the scheme set earlier stays.
      assertEquals("1", numbers(pool, exam, NumberingType.CAPITAL_LETTERS, NumberingType.ROMAN, NumberingType.ARABIC).get(0));
   }

   @Test
   public void removingTheComplexRowTakesItsQuestionsAndIsUndoable() throws Exception {
      Exam exam = examOf("Struktur Löschen");
      step(STRUCTURE);
      selectRow("--");
      // Selecting the complex row also selects its heading, image and two questions, five rows in
      // all.
      assertEquals(5, table().getSelectedRowCount());
      press("Zeile/n aus der Prüfung entfernen");
      JTable t = table();
      // Removal completes on the event thread, so the test polls until three rows remain.
      await(() -> t.getRowCount() == 3, "the complex vignette's rows to go");
      assertEquals(Arrays.asList("1 " + TEXTS.get(0), "2 " + TEXTS.get(4), "3 " + TEXTS.get(5)), rows());

      SwingUtilities.invokeAndWait(pool()::doUndo);
      // Undo restores the complex vignette, giving four exam vignettes again.
      assertEquals(4, exam.countVignettes());
   }

   @Test
   public void editedRowIsWrittenToThePoolVignette() throws Exception {
      Exam exam = examOf("Struktur Ändern");
      step(STRUCTURE);
      selectRow(TEXTS.get(4));
      press("Aufgabe ändern");
      EditStructureRow d = awaitWindow(EditStructureRow.class);
      SwingUtilities.invokeAndWait(() -> {
         // Only the field whose text is "Paris" is changed.
         for (JTextComponent tc : findAll(d, JTextComponent.class))
            if ("Paris".equals(tc.getText()))
               tc.setText("Paris an der Seine");
      });
      click(d, "OK");
      await(() -> !d.isShowing(), "the dialog to close");

      FredFreetextQuestion q = (FredFreetextQuestion) exam.getVignette(2).getQuestion(0);
      assertEquals("Paris an der Seine", q.getSampleSolution());
      // The exam vignette's question equals the pool vignette's question, so the edit reached the
      // pool.
      assertEquals(q, exam.getVignette(2).getVignette().getQuestion(0));
   }

   @Test
   public void rowsMoveUpAndDown() throws Exception {
      Exam exam = examOf("Struktur Bewegen");
      step(STRUCTURE);
      selectRow(TEXTS.get(4));
      // The first move button shifts the row up one place: TEXTS.get(4) goes from index 2 to 1 and
      // is numbered 2.
      SwingUtilities.invokeAndWait(tools("Zeile(n) bewegen").get(0)::doClick);
      assertEquals(TEXTS.get(4), exam.getVignette(1).getQuestion(0).getText());
      assertEquals("2 " + TEXTS.get(4), rows().get(1));

      // Two presses of the second button move it down two places, to index 3.
      SwingUtilities.invokeAndWait(tools("Zeile(n) bewegen").get(1)::doClick);
      SwingUtilities.invokeAndWait(tools("Zeile(n) bewegen").get(1)::doClick);
      assertEquals(TEXTS.get(4), exam.getVignette(3).getQuestion(0).getText());
   }

   @Test
   public void toolbarIsDisabledForAFinalizedExam() throws Exception {
      Exam exam = examOf("Struktur Fest");
      // The exam is finalized before the step opens.
      SwingUtilities.invokeAndWait(() -> pool().finalizeExam(exam));
      step(STRUCTURE);
      selectRow(TEXTS.get(4));
      assertFalse(tool(frame(), "Prüfungsteil einfügen").isEnabled());
      assertFalse(tool(frame(), "Zeile/n aus der Prüfung entfernen").isEnabled());
      // For a finalized exam the edit button is found by its changed tooltip.
      assertFalse(tool(frame(), "Die Prüfung ist festgeschrieben, daher kann die Aufgabe nicht geändert werden.").isEnabled());
      assertEquals(2, tools("Zeile(n) bewegen").size());
      for (AbstractButton move : tools("Zeile(n) bewegen"))
         assertFalse(move.isEnabled());
      // Only the vignettes' numbering combo box is checked.
      assertFalse(combo("Nummerierung der Aufgaben").isEnabled());
   }
}
