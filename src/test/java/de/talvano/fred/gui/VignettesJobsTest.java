/*
 * Drives the vignette window of the running program through its tool buttons, wizards and dialogs,
 * then checks the resulting pool model and the undo and redo of each job. The program is started
 * once per class. Before each test the window is opened, the active exam is cleared and three
 * two-answer MC vignettes are added whose texts carry a per-test prefix, so byText lookups meet
 * only this test's own vignettes. Tests find tools by their visible texts, and an empty result
 * from buttons means a tool is not offered for the current selection.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.find;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.gui.PoolJobsSupport.add;
import static de.talvano.fred.gui.PoolJobsSupport.buttons;
import static de.talvano.fred.gui.PoolJobsSupport.byText;
import static de.talvano.fred.gui.PoolJobsSupport.dialog;
import static de.talvano.fred.gui.PoolJobsSupport.edt;
import static de.talvano.fred.gui.PoolJobsSupport.get;
import static de.talvano.fred.gui.PoolJobsSupport.gone;
import static de.talvano.fred.gui.PoolJobsSupport.input;
import static de.talvano.fred.gui.PoolJobsSupport.mc;
import static de.talvano.fred.gui.PoolJobsSupport.press;
import static de.talvano.fred.gui.PoolJobsSupport.pressAndWait;
import static de.talvano.fred.gui.PoolJobsSupport.redo;
import static de.talvano.fred.gui.PoolJobsSupport.select;
import static de.talvano.fred.gui.PoolJobsSupport.title;
import static de.talvano.fred.gui.PoolJobsSupport.undo;
import static de.talvano.fred.gui.PoolJobsSupport.vignettes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestionType;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.filter.TextFilter;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the "Aufgaben" window, through its tools in the running program. */
public class VignettesJobsTest {

   /**
    * Counts the tests run in this class; it is static so it keeps growing across the separate
    * instances JUnit makes for each test.
    */
   private static int run;
   private FredPool pool;
   private Vignette one, two, three;
   private String tag;

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   /** Three MC vignettes of this test's own and no active exam. */
   @Before
   public void threeVignettes() throws Exception {
      pool = pool();
      // Gives each test its own text prefix, e.g. "VJ1 " and then "VJ2 ", since the pool of the
      // running program may still hold vignettes from earlier tests and byText would otherwise
      // meet them.
      tag = "VJ" + (++run) + " ";
      vignettes();
      // No active exam: the exam test relies on this when it checks that a blank exam name leaves
      // getActiveExam null.
      edt(() -> pool.setActive(null));
      one = add(mc(tag + "Eins", "a", "b"));
      two = add(mc(tag + "Zwei", "c", "d"));
      three = add(mc(tag + "Drei", "e", "f"));
   }

   /** Finishes a wizard, passing the properties step a pool with own properties shows first. */
   static void finish(Container wizard) throws Exception {
      // The Weiter button is clicked only when present and enabled, so the same call finishes
      // wizards with and without a further step before Abschließen.
      AbstractButton next = find(wizard, AbstractButton.class, "Weiter");
      if (next != null && get(next::isEnabled))
         click(wizard, "Weiter");
      click(wizard, "Abschließen");
   }

   @Test
   public void wizardAddsMultipleChoiceAndFreeTextVignettes() throws Exception {
      int before = pool.countVignettes();
      press("Neue Aufgabe anlegen");
      CreateNewVignette wizard = awaitWindow(CreateNewVignette.class);
      JTextComponent text = FredJobsSupport.awaitShown(wizard, FredTextArea.class, null);
      JTable answers = find(wizard, JTable.class, null);
      edt(() -> {
         text.setText(tag + "Neu MC");
         answers.setValueAt("richtig", 0, 0);
         answers.setValueAt("falsch", 1, 0);
      });
      // no answer marked right: the step refuses
      click(wizard, "Abschließen");
      // The refusal shows as a message whose text, as returned by answer, is compared in full.
      assertEquals("Mindestens eine Antwortoption muss wahr sein.", answer("wahr sein", null));
      // Marking the first answer right in column 1 lets the same wizard finish.
      edt(() -> answers.setValueAt(true, 0, 1));
      finish(wizard);
      await(() -> byText(tag + "Neu MC") != null, "the new MC vignette");
      FredMcQuestion q = (FredMcQuestion) byText(tag + "Neu MC").getQuestion(0);
      assertEquals(2, q.countAnswers());
      assertTrue(q.getAnswer(0).isCorrect());
      assertFalse(q.getAnswer(1).isCorrect());

      // free text; points typed as "abc" keep the last valid value
      press("Neue Aufgabe anlegen");
      CreateNewVignette again = awaitWindow(CreateNewVignette.class);
      click(again, "Freitextfrage");
      await(() -> find(again, JSpinner.class, null) != null && find(again, FredTextArea.class, null) != null, "the free-text card");
      edt(() -> {
         List<FredTextArea> areas = FredJobsSupport.findAll(again, FredTextArea.class);
         areas.get(0).setText(tag + "Neu Freitext");
         areas.get(1).setText("Musterlösung");
         ((JSpinner.DefaultEditor) find(again, JSpinner.class, null).getEditor()).getTextField().setText("abc");
      });
      finish(again);
      await(() -> byText(tag + "Neu Freitext") != null, "the new free-text vignette");
      FredFreetextQuestion ft = (FredFreetextQuestion) byText(tag + "Neu Freitext").getQuestion(0);
      assertEquals(FredQuestionType.FREE, ft.getType());
      assertEquals("Musterlösung", ft.getSampleSolution());
      // The spinner text "abc" is not a number, so the points stay at 1000 instead of the wizard
      // failing.
      assertEquals(1000, ft.getPoints());
      // Both wizard runs count: the MC vignette and the free-text vignette.
      assertEquals(before + 2, pool.countVignettes());

      // Undo removes only the last job, the free-text vignette, and redo brings it back.
      undo();
      assertNull(byText(tag + "Neu Freitext"));
      redo();
      assertNotNull(byText(tag + "Neu Freitext"));
   }

   @Test
   public void wizardAddsComplexVignetteWithQuestionsFromTheQuestionWizard() throws Exception {
      press("Neue Aufgabe anlegen");
      CreateNewVignette wizard = awaitWindow(CreateNewVignette.class);
      click(wizard, "Komplexe Aufgabe");
      click(wizard, "Weiter");
      FredTextField heading = FredJobsSupport.awaitShown(wizard, FredTextField.class, null);
      edt(() -> heading.setText(tag + "Fall"));
      JTable questions = find(wizard, JTable.class, null);
      for (String q : new String[] { "Erste Teilfrage", "Zweite Teilfrage" }) {
         AbstractButton newQuestion = FredJobsSupport.tool(wizard, "Neu anlegen");
         // The click is queued with invokeLater, which returns at once, so the test thread goes on
         // to await the question wizard whatever the click itself waits on.
         javax.swing.SwingUtilities.invokeLater(newQuestion::doClick);
         CreateNewQuestionWizard qw = awaitWindow(CreateNewQuestionWizard.class);
         click(qw, "Freitext");
         click(qw, "Weiter");
         FredTextArea t = FredJobsSupport.awaitShown(qw, FredTextArea.class, null);
         edt(() -> t.setText(tag + q));
         // The row count is taken before Abschließen so the await below can see exactly one new
         // row, e.g. 0 and then 1 for the first question.
         int rows = get(questions::getRowCount);
         click(qw, "Abschließen");
         await(() -> questions.getRowCount() == rows + 1, "the question in the table");
      }
      finish(wizard);
      await(() -> byText(tag + "Fall") != null, "the complex vignette");
      Vignette v = byText(tag + "Fall");
      assertTrue(v.isComplex());
      assertEquals(2, v.countComplexQuestions());
      // Compared as sets, so the test does not fix the order of the two sub-questions.
      assertEquals(new java.util.HashSet<String>(java.util.Arrays.asList(tag + "Erste Teilfrage", tag + "Zweite Teilfrage")),
            new java.util.HashSet<String>(java.util.Arrays.asList(v.getComplexQuestion(0).getText(), v.getComplexQuestion(1).getText())));
      // One undo removes the whole complex vignette together with its questions.
      undo();
      assertNull(byText(tag + "Fall"));
   }

   @Test
   public void duplicateCopiesOneAndDeleteRemovesTheSelection() throws Exception {
      select(one, two);
      // With two vignettes selected the duplicate tool is not offered; it is offered for the
      // single selection below.
      assertTrue(buttons(frame(), "Aufgabe duplizieren").isEmpty());
      select(one);
      pressAndWait("Aufgabe duplizieren");
      // The copy is found by "Kopie von " before the original text, and it keeps both answers.
      Vignette copy = byText("Kopie von " + tag + "Eins");
      assertNotNull(copy);
      assertEquals(2, ((FredMcQuestion) copy.getQuestion(0)).countAnswers());

      select(one, copy);
      pressAndWait("Aufgabe(n) löschen");
      // findVignette gives -1 for a vignette that is not in the pool.
      assertEquals(-1, pool.findVignette(one));
      assertEquals(-1, pool.findVignette(copy));
      // nothing selected any more: no tool that works on a selection is offered
      for (String tool : new String[] { "Eigenschaften der Aufgabe bearbeiten", "In komplexe Aufgabe überführen",
            "Komplexe Aufgabe in Einzelaufgabe auflösen", "Aufgabe(n) löschen", "Aufgabe duplizieren" })
         assertTrue(tool, buttons(frame(), tool).isEmpty());
      // One undo brings back both deleted vignettes, the copy as well as the original.
      undo();
      assertTrue(pool.findVignette(one) >= 0 && pool.findVignette(copy) >= 0);
      redo();
      assertEquals(-1, pool.findVignette(one));
   }

   @Test
   public void undoOfDeletingNonAdjacentVignettesPutsThemBackInTheirOldOrder() throws Exception {
      // The three positions are taken before the first and third are deleted, which are not next
      // to each other, so undo must restore each index rather than just append the vignettes.
      List<Integer> before = Arrays.asList(pool.findVignette(one), pool.findVignette(two), pool.findVignette(three));
      select(one, three);
      pressAndWait("Aufgabe(n) löschen");
      assertEquals(-1, pool.findVignette(three));
      undo();
      assertEquals(before, Arrays.asList(pool.findVignette(one), pool.findVignette(two), pool.findVignette(three)));
   }

   /** The take box and editor next to the label in the properties dialog. */
   private static Component[] row(JDialog d, String label) {
      JLabel l = find(d, JLabel.class, label);
      Container box = l.getParent();
      Container panel = box.getParent();
      int i = java.util.Arrays.asList(panel.getComponents()).indexOf(box);
      return new Component[] { panel.getComponent(i - 1), panel.getComponent(i + 1) };
   }

   @Test
   public void propertiesDialogSetsAValueOnAllSelectedVignettes() throws Exception {
      // The metadata key under which the "Hinweise" row stores its value.
      String key = "__Hinweise";
      select(one, two);
      press("Eigenschaften der Aufgabe bearbeiten");
      JDialog d = dialog("Eigenschaften der Aufgabe/n");
      // row reads the Swing component tree, so it goes through get like the other reads of Swing
      // state.
      Component[] hints = get(() -> row(d, "Hinweise"));
      edt(() -> {
         ((JCheckBox) hints[0]).doClick();
         find((Container) hints[1], JTextComponent.class, null).setText("nur mündlich");
      });
      click(d, "OK");
      gone(d);
      assertEquals("nur mündlich", one.getMetadata(key));
      assertEquals("nur mündlich", two.getMetadata(key));
      // The third vignette was not selected and must not get the value.
      assertFalse("nur mündlich".equals(three.getMetadata(key)));
      undo();
      assertFalse("nur mündlich".equals(one.getMetadata(key)));
      redo();
      assertEquals("nur mündlich", two.getMetadata(key));
   }

   @Test
   public void makeComplexJoinsTheSelectionAndDissolvingSplitsItAgain() throws Exception {
      select(one, two);
      pressAndWait("In komplexe Aufgabe überführen");
      assertEquals(-1, pool.findVignette(one));
      // the new vignette comes first in the pool: a heading, then the questions in table order
      Vignette complex = pool.getVignette(pool.countVignettes() - 1);
      assertEquals("Neue komplexe Aufgabe", complex.getHeading().getText());
      assertEquals(2, complex.countComplexQuestions());
      // Index 0 of the complex vignette is the heading, so each question must be found at an index
      // above 0, e.g. 1 and 2.
      assertTrue(complex.findQuestion(one.getQuestion(0)) > 0 && complex.findQuestion(two.getQuestion(0)) > 0);

      select(complex, three);
      // Dissolving is not offered while a second vignette is selected along with the complex one.
      assertTrue(buttons(frame(), "Komplexe Aufgabe in Einzelaufgabe auflösen").isEmpty());
      select(complex);
      press("Komplexe Aufgabe in Einzelaufgabe auflösen");
      // Answering No to the question about headings leaves the complex vignette in the pool; the
      // empty edt task stands between the answer and the check.
      answer("Überschriften", javax.swing.JOptionPane.NO_OPTION);
      edt(() -> { });
      assertTrue(pool.findVignette(complex) >= 0);
      press("Komplexe Aufgabe in Einzelaufgabe auflösen");
      // Answering Yes dissolves it into single vignettes that hold the original question objects.
      answer("Überschriften", javax.swing.JOptionPane.YES_OPTION);
      edt(() -> { });
      assertEquals(-1, pool.findVignette(complex));
      assertEquals(one.getQuestion(0), byText(tag + "Eins").getQuestion(0));
      assertFalse(byText(tag + "Zwei").isComplex());

      // The first undo reverses the dissolving and the second reverses the joining, in the reverse
      // order of the jobs.
      undo();
      assertTrue(pool.findVignette(complex) >= 0);
      assertNull(byText(tag + "Eins"));
      undo();
      assertTrue(pool.findVignette(one) >= 0 && pool.findVignette(two) >= 0);
      assertEquals(-1, pool.findVignette(complex));
   }

   @Test
   public void addToExamCreatesANamedExamOrAddsToTheActiveOne() throws Exception {
      select(one, two);
      // a blank name creates nothing
      int exams = pool.countExams();
      press("Gewählte Aufgaben zur aktiven Prüfung hinzufügen");
      // A name of only blanks creates no exam and leaves the active exam empty.
      input("Name der Prüfung", "  ");
      edt(() -> { });
      assertEquals(exams, pool.countExams());
      assertNull(pool.getActiveExam());

      press("Gewählte Aufgaben zur aktiven Prüfung hinzufügen");
      input("Name der Prüfung", tag + "Klausur");
      // A real name creates the exam, makes it active and puts the selection into it.
      await(() -> pool.getActiveExam() != null, "the new active exam");
      Exam exam = pool.getActiveExam();
      assertEquals(tag + "Klausur", exam.getName());
      assertTrue(exam.contains(one) && exam.contains(two));

      // all selected already in it: nothing new to add
      select(one);
      // With every selected vignette already in the exam the tool is not offered; with three,
      // which is not in it, it is.
      assertTrue(buttons(frame(), "Gewählte Aufgaben zur aktiven Prüfung hinzufügen").isEmpty());
      select(one, three);
      pressAndWait("Gewählte Aufgaben zur aktiven Prüfung hinzufügen");
      assertTrue(exam.contains(three));
      // Undo takes out only three, the last vignette added, while one stays in.
      undo();
      assertFalse(exam.contains(three));
      assertTrue(exam.contains(one));

      // the check box column "In Prüfung" takes one out and puts it back
      VignettesWindow w = vignettes();
      edt(() -> {
         int col = w.table.getColumnModel().getColumnIndex("In Prüfung");
         // The pool index is used as the model row and converted to a view row, since
         // JTable.setValueAt takes view coordinates and the table may be sorted.
         w.table.setValueAt(false, w.table.convertRowIndexToView(pool.findVignette(one)), col);
      });
      // Clearing the check box removes one from the exam, ticking it adds it back, and undo
      // reverts the last tick.
      assertFalse(exam.contains(one));
      edt(() -> {
         int col = w.table.getColumnModel().getColumnIndex("In Prüfung");
         w.table.setValueAt(true, w.table.convertRowIndexToView(pool.findVignette(one)), col);
      });
      assertTrue(exam.contains(one));
      undo();
      assertFalse(exam.contains(one));

      // an MC question with a single answer may not go into an exam
      Vignette single = add(mc(tag + "Nur eine Antwort", "x"));
      select(single);
      assertTrue(buttons(frame(), "Gewählte Aufgaben zur aktiven Prüfung hinzufügen").isEmpty());
   }

   @Test
   public void columnChooserShowsAColumnAndTheTitleCountsTheFilteredRows() throws Exception {
      VignettesWindow w = vignettes();
      press("Tabellenmenü");
      JCheckBoxMenuItem author = menuItem("Autor");
      // The column count after the click depends on whether Autor was shown before, e.g. 7 columns
      // become 6 if it was shown and 8 if it was hidden.
      boolean shown = get(author::isSelected);
      int cols = get(w.table::getColumnCount);
      edt(author::doClick);
      assertEquals(shown ? cols - 1 : cols + 1, (int) get(w.table::getColumnCount));
      // The second click restores the column count from the start.
      edt(author::doClick);
      assertEquals(cols, (int) get(w.table::getColumnCount));
      // Clears the menu selection path so the open popup closes before the filter part.
      edt(() -> javax.swing.MenuSelectionManager.defaultManager().clearSelectedPath());

      // a full-text filter, as the filter dialog adds it, lets only this test's "Zwei" through
      assertEquals("Aufgaben", title());
      // The filter is added on the model as the filter dialog adds it, matching the full-text
      // metadata against this test's "Zwei" text.
      edt(() -> pool.addFilter(new TextFilter(BuiltinMetadata.FTS.getKey(), FilterCondition.CONTAINS, tag + "Zwei")));
      // The title shows the filtered rows over all rows, e.g. "Aufgaben (1/12)" with twelve
      // vignettes in the pool.
      assertEquals("Aufgaben (1/" + pool.countVignettes() + ")", title());
      assertEquals(1, (int) get(w.table::getRowCount));
      // Adding the filter is an undoable job; undo removes it and the title drops the count.
      undo();
      assertEquals("Aufgaben", title());
   }

   /** The showing item of the open popup menu. */
   static JCheckBoxMenuItem menuItem(String text) throws Exception {
      // A one-element array holds the result, since the lambda passed to await cannot assign a
      // local variable.
      final JCheckBoxMenuItem[] found = new JCheckBoxMenuItem[1];
      await(() -> {
         // Searches each popup on the menu selection path for the item; await repeats the check
         // until it returns true.
         for (javax.swing.MenuElement e : javax.swing.MenuSelectionManager.defaultManager().getSelectedPath())
            if (e instanceof javax.swing.JPopupMenu && (found[0] = find((javax.swing.JPopupMenu) e, JCheckBoxMenuItem.class, text)) != null)
               return true;
         return false;
      }, "menu item " + text);
      return found[0];
   }
}
