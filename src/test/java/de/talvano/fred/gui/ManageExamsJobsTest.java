/*
 * Tests creating, activating, renaming, copying, deleting and exporting exams through the step's
 * toolbar, the exams table and the active-exam bar. Exams are looked up by name in the shared
 * pool, so each test works on names of its own, and ExamJobsSupport.leave runs after each test.
 * Tools are clicked with invokeLater so the dialogs they open do not hold the test thread. That
 * thread then waits for the dialog or for the pool's state with await. Model changes are made on
 * the event thread with invokeAndWait.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.find;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.FredJobsSupport.tool;
import static de.talvano.fred.gui.ExamJobsSupport.TEXTS;
import static de.talvano.fred.gui.ExamJobsSupport.chooseFileAndWait;
import static de.talvano.fred.gui.ExamJobsSupport.examOf;
import static de.talvano.fred.gui.ExamJobsSupport.mc;
import static de.talvano.fred.gui.ExamJobsSupport.mouseClick;
import static de.talvano.fred.gui.ExamJobsSupport.nothing;
import static de.talvano.fred.gui.ExamJobsSupport.step;
import static de.talvano.fred.gui.ExamJobsSupport.table;
import static de.talvano.fred.gui.ExamJobsSupport.vignette;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.FredXmlImporter;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;

import java.awt.Component;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The step "Prüfung wählen" in the running program: its toolbar, the exams table and the active-exam bar. */
public class ManageExamsJobsTest {

   /**
    * The text that step uses to reach this step.
    */
   static final String CHOOSE = "Prüfung als aktive Prüfung auswählen.";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   @After
   public void leaveTheExam() throws Exception {
      ExamJobsSupport.leave();
   }

   /**
    * The first exam with that name, or null; when names repeat, later exams with the same name are
    * never returned.
    */
   private static Exam named(String name) {
      for (int i = 0; i < pool().countExams(); i++)
         if (name.equals(pool().getExam(i).getName()))
            return pool().getExam(i);
      return null;
   }

   /** Selects the exam's row in the exams table as a click does. */
   private static void select(Exam exam) throws Exception {
      // Matches names in the table's first column. Each matching row replaces the selection, so
      // with repeated names the last one stays selected.
      JTable t = table();
      SwingUtilities.invokeAndWait(() -> {
         for (int r = 0; r < t.getRowCount(); r++)
            if (exam.getName().equals(t.getValueAt(r, 0)))
               t.setRowSelectionInterval(r, r);
      });
   }

   private static void press(String tooltip) throws Exception {
      // invokeLater, so a dialog the tool opens does not block the caller, which answers it next.
      SwingUtilities.invokeLater(tool(frame(), tooltip)::doClick);
   }

   private static void typeAndOk(Class<? extends FredDialog> dialog, String text) throws Exception {
      // Waits for the dialog of that class, fills its first text component, confirms, and waits
      // until it is gone.
      FredDialog d = awaitWindow(dialog);
      SwingUtilities.invokeAndWait(() -> find(d, JTextComponent.class, null).setText(text));
      click(d, "OK");
      await(() -> !d.isShowing(), "the dialog to close");
   }

   @Test
   public void newExamTakesTheTypedNameAndBecomesActive() throws Exception {
      step(CHOOSE);
      press("Neue Prüfung anlegen");
      typeAndOk(CreateExamDialog.class, "Wählen Neu");
      // Checks by identity that the exam found under the new name is the active one.
      await(() -> named("Wählen Neu") != null && named("Wählen Neu") == pool().getActiveExam(), "the new exam to be active");

      // the dialog takes the name as typed, an empty one too
      int before = pool().countExams();
      press("Neue Prüfung anlegen");
      typeAndOk(CreateExamDialog.class, "");
      await(() -> pool().countExams() == before + 1, "the exam without name");
      // The empty name is kept, and that exam becomes active with no vignettes.
      assertEquals("", pool().getActiveExam().getName());
      assertEquals(0, pool().getActiveExam().countVignettes());
   }

   @Test
   public void examIsActivatedFromTheToolbarOrByDoubleClickAndClosedInTheBar() throws Exception {
      Exam a = examOf("Wählen A");
      Exam b = examOf("Wählen B");
      step(CHOOSE);
      // Only selects; the toolbar tool then activates the selected exam.
      select(a);
      press("Gewählte Prüfung aktivieren");
      await(() -> pool().getActiveExam() == a, "A to be active");

      select(b);
      JTable t = table();
      // A double click on the table, with B's row selected, activates B.
      mouseClick(t, 5, 2);
      await(() -> pool().getActiveExam() == b, "B to be active");

      // A click on the active-exam bar closes the exam, leaving none active.
      mouseClick(find(frame(), ActiveExamPane.class, null), 20, 1);
      await(() -> pool().getActiveExam() == null, "no exam to be active");
   }

   /** The blueprints window stays behind the closed FRED_BLUEPRINT check; its toolbar is built all the same. */
   @Test
   public void blueprintToolsNeedASelectedBlueprint() throws Exception {
      step(CHOOSE);
      // Reaches FredMain's examPane and then its steps map, keyed by ExamStep, by reflection.
      Object steps = PoolJobsSupport.field(PoolJobsSupport.field(FredJobsSupport.start(), FredMain.class, "examPane"), ExamPane.class, "steps");
      ManageExamsPane pane = (ManageExamsPane) ((Map<?, ?>) steps).get(ExamStep.CHOOSE_EXAM);
      List<AbstractButton> tools = new ArrayList<AbstractButton>();
      for (Component c : pane.bluePrintsToolbar.getComponent().getComponents())
         if (c instanceof AbstractButton)
            tools.add((AbstractButton) c);
      // new, duplicate, change, delete, generate: only "new" needs none
      assertEquals(5, tools.size());
      assertTrue(tools.get(0).isEnabled());
      // The tooltip names the failing tool in the assertion message.
      for (AbstractButton b : tools.subList(1, 5))
         assertFalse(b.getToolTipText(), b.isEnabled());
   }

   @Test
   public void renameThroughThePropertiesDialogIsUndoable() throws Exception {
      Exam exam = examOf("Wählen Alt");
      step(CHOOSE);
      select(exam);
      press("Eigenschaften der Prüfung bearbeiten");
      // The properties dialog's first text component takes the name.
      typeAndOk(de.talvano.fred.gui.metadata.ExamPropertiesDialog.class, "Wählen Umbenannt");
      assertEquals("Wählen Umbenannt", exam.getName());
      SwingUtilities.invokeAndWait(pool()::doUndo);
      assertEquals("Wählen Alt", exam.getName());
   }

   @Test
   public void duplicateOfAFinalizedExamAsksWhetherToTakeNewerVersions() throws Exception {
      FredPool pool = pool();
      Exam exam = examOf("Wählen Fest");
      // The pool vignette behind the exam's first entry.
      Vignette sun = exam.getVignette(0).getVignette();
      SwingUtilities.invokeAndWait(() -> {
         // Finalizing first and then changing the pool's question leaves the pool holding a newer
         // version than the exam.
         pool.finalizeExam(exam);
         pool.updateQuestion(sun, sun.getQuestion(0), mc("Wo geht die Sonne auf? (neu)", 1000, 1, "Im Osten", "Im Westen"));
      });
      step(CHOOSE);

      select(exam);
      press("Kopie der Prüfung erstellen");
      // answer picks YES and returns the question's text, which names the changed question.
      String question = answer("neuere Version", JOptionPane.YES_OPTION);
      assertTrue(question, question.contains("Wo geht die Sonne auf? (neu)"));
      await(() -> named("Wählen Fest (Kopie 1)") != null, "the copy");
      Exam updated = named("Wählen Fest (Kopie 1)");
      assertEquals("Wo geht die Sonne auf? (neu)", updated.getVignette(0).getQuestion(0).getText());
      // The copy took the new text and is not finalized; the original keeps TEXTS.get(0).
      assertFalse(updated.isFinalized());
      assertEquals(TEXTS.get(0), exam.getVignette(0).getQuestion(0).getText());

      select(exam);
      press("Kopie der Prüfung erstellen");
      // NO keeps the versions the finalized exam holds.
      answer("neuere Version", JOptionPane.NO_OPTION);
      await(() -> named("Wählen Fest (Kopie 2)") != null, "the second copy");
      assertEquals(TEXTS.get(0), named("Wählen Fest (Kopie 2)").getVignette(0).getQuestion(0).getText());
   }

   @Test
   public void deleteRemovesTheExamAlsoWithoutVignettesAndIsUndoable() throws Exception {
      FredPool pool = pool();
      // The new exam is active at once and, having no vignettes, checks that deleting works on an
      // empty exam.
      SwingUtilities.invokeAndWait(() -> pool.createAndActivateNewExam("Wählen Leer", new ArrayList<Vignette>()));
      Exam empty = pool.getActiveExam();
      step(CHOOSE);
      select(empty);
      press("Prüfung löschen");
      await(() -> named("Wählen Leer") == null, "the exam to be deleted");
      // Deleting the active exam leaves none active; undo brings back the same exam object as the
      // active one.
      assertNull(pool.getActiveExam());

      SwingUtilities.invokeAndWait(pool::doUndo);
      assertEquals(empty, named("Wählen Leer"));
      assertEquals(empty, pool.getActiveExam());
   }

   @Test
   public void exportWritesTheVignettesAsXmlThatTheImportReadsBack() throws Exception {
      FredPool pool = pool();
      Exam exam = examOf("Wählen Export");
      // Adds a "Teil B" heading as a non-pool element, placed by reference to the exam's second
      // entry.
      SwingUtilities.invokeAndWait(() -> pool.addNonPoolElement(exam, vignette(pool, new FredHeadingQuestion("Teil B")), exam.getVignette(1)));
      step(CHOOSE);
      File xml = new File(tmp.getRoot(), "physik.xml");
      select(exam);
      press("Aufgaben dieser Prüfung exportieren");
      // Answers the file chooser with that path and waits for the export.
      chooseFileAndWait(xml);

      FredXmlImporter importer = new FredXmlImporter(xml, pool);
      List<Vignette> back = importer.parse(nothing());
      // the exam part heading is left out
      assertEquals(4, back.size());
      assertEquals(TEXTS.get(0), back.get(0).getQuestion(0).getText());
      // The second exported vignette comes back complex, with all its questions and its image.
      Vignette complex = back.get(1);
      assertTrue(complex.isComplex());
      assertEquals(exam.getVignette(1).getVignette().countQuestions(), complex.countQuestions());
      assertNotNull(complex.getImage());
      // The image is written along with the XML, and its file is not empty.
      assertTrue(importer.imageFile(((de.talvano.fred.model.FredImageQuestion) complex.getImage()).getFileId()).length() > 0);
      assertEquals("Paris", ((FredFreetextQuestion) back.get(2).getQuestion(0)).getSampleSolution());
      assertEquals(3000, back.get(3).getQuestion(0).getPoints());

      // an exam without vignettes gives a file without vignettes
      SwingUtilities.invokeAndWait(() -> pool.createAndActivateNewExam("Wählen Ohne", new ArrayList<Vignette>()));
      File none = new File(tmp.getRoot(), "leer.xml");
      select(named("Wählen Ohne"));
      press("Aufgaben dieser Prüfung exportieren");
      chooseFileAndWait(none);
      // An exam without vignettes exports a file that parses to no vignettes.
      assertEquals(0, new FredXmlImporter(none, pool).parse(nothing()).size());
   }
}
