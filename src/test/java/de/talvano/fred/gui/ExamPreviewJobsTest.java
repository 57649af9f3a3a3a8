/*
 * Drives the program's layout step, "Voransicht", through Swing and checks two things: what the
 * exam model stores and what the PDF, OpenOffice and Word exports contain. Each GUI test opens an
 * exam with examOf and switches to the step with step(PREVIEW). It then edits fields found by
 * their label and exports into a temporary folder. The program starts once per class, and
 * ExamJobsSupport.leave runs after every test, so all tests share one frame and one pool. Changes
 * go through invokeAndWait so the event thread has applied them before assertions read the model.
 * invokeLater is used where a click opens a dialog that the test must then wait for.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.findAll;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.FredJobsSupport.tool;
import static de.talvano.fred.gui.ExamJobsSupport.TEXTS;
import static de.talvano.fred.gui.ExamJobsSupport.assertTextsOrDemoReplacements;
import static de.talvano.fred.gui.ExamJobsSupport.examOf;
import static de.talvano.fred.gui.ExamJobsSupport.exportThrough;
import static de.talvano.fred.gui.ExamJobsSupport.pdfText;
import static de.talvano.fred.gui.ExamJobsSupport.rtf;
import static de.talvano.fred.gui.ExamJobsSupport.step;
import static de.talvano.fred.gui.ExamJobsSupport.tools;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talvano.common.Intl;
import de.talvano.common.gui.dialogs.ShowInfoDialog;
import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamState;
import de.talvano.fred.model.FredLayoutKey;
import de.talvano.fred.model.FredVariable;
import de.talvano.fred.model.FredVariables;
import de.talvano.fred.model.Vignette;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.io.File;
import java.util.Arrays;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The step "Voransicht" in the running program, and the rules of the $$variables$$ its fields take. */
public class ExamPreviewJobsTest {

   /**
    * The step's text that step() matches to switch to this step.
    */
   static final String PREVIEW = "Layout der Prüfung einstellen.";
   /**
    * The localized demo text that assertTextsOrDemoReplacements accepts in place of question texts
    * in the OpenOffice and Word exports.
    */
   static final String DEMO_TEXT = Intl.intl("fredexport.it.demo.text");

   /**
    * JUnit creates a fresh folder for each test and deletes it afterwards; every export file is
    * written into it.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Runs once, so every test in the class works in the same running program and pool.
    */
   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   /**
    * Runs whether the test passed or failed.
    */
   @After
   public void leaveTheExam() throws Exception {
      ExamJobsSupport.leave();
   }

   /** The text field next to the label, in the exam sheet's editor (0) or the sample solution's (1). */
   private static JTextComponent field(String label, int editor) {
      // Counts the labels with this text in findAll order and takes the editor-th one. This relies
      // on the sheet editor's label coming before the sample solution's.
      int seen = 0;
      for (JLabel l : findAll(frame(), JLabel.class))
         if (label.equals(l.getText()) && seen++ == editor) {
            Component[] row = l.getParent().getComponents();
            // The field is taken as the component that follows the label in its parent. A label
            // that is the last child would throw an index error here.
            Component input = row[Arrays.asList(row).indexOf(l) + 1];
            // Multi-line fields sit in a scroll pane, so the text component in the viewport is
            // returned instead of the pane.
            return (JTextComponent) (input instanceof JScrollPane ? ((JScrollPane) input).getViewport().getView() : input);
         }
      // No label with this text, or fewer of them than editor + 1.
      throw new AssertionError(label);
   }

   /** The user clicks into the field. */
   private static void focus(JTextComponent c) throws Exception {
      // Dispatches a synthetic FOCUS_GAINED event rather than moving real focus. The tests rely on
      // the focus listeners both to store edited fields and to mark the field that the variable
      // tool writes into.
      SwingUtilities.invokeAndWait(() -> c.dispatchEvent(new FocusEvent(c, FocusEvent.FOCUS_GAINED)));
   }

   @Test
   public void layoutOfSheetAndSampleSolutionIsKeptInTheExam() throws Exception {
      Exam exam = examOf("Vorschau Layout");
      step(PREVIEW);
      // setText fires no focus event, so neither value is in the exam yet.
      SwingUtilities.invokeAndWait(() -> {
         field("Einleitung", 0).setText("Bearbeitungszeit: 60 Minuten");
         field("Einleitung", 1).setText("Hinweise zur Bewertung");
      });
      // moving on to another field stores both editors
      focus(field("Kopfzeile", 0));

      // Only checked after focus moved to "Kopfzeile", since that is what stores the edited
      // fields.
      assertEquals("Bearbeitungszeit: 60 Minuten", exam.getBogenLayoutValue(FredLayoutKey.INTRO));
      assertEquals("Hinweise zur Bewertung", exam.getSampleSolutionLayoutValue(FredLayoutKey.INTRO));
   }

   @Test
   public void variableIsAppendedToTheFieldLastClickedAndFilledInOnPrint() throws Exception {
      Exam exam = examOf("Vorschau Variable");
      step(PREVIEW);
      JTextComponent intro = field("Einleitung", 0);
      SwingUtilities.invokeAndWait(() -> intro.setText("Gesamt: "));
      // The first combo box in the frame is the variable chooser.
      JComboBox<?> variables = findAll(frame(), JComboBox.class).get(0);
      SwingUtilities.invokeAndWait(() -> {
         // The item is chosen by key, not by displayed text. If no item has the key, the previous
         // selection stays.
         for (int i = 0; i < variables.getItemCount(); i++)
            if ("examPoints".equals(((FredVariable) variables.getItemAt(i)).getKey()))
               variables.setSelectedIndex(i);
      });
      // The field must be focused before the click so the tool appends to it.
      focus(intro);
      // The tool is looked up on the test thread, when the method reference is created; only
      // doClick runs on the event thread.
      SwingUtilities.invokeAndWait(tool(frame(), "Variable einfügen")::doClick);
      // The variable is appended to the existing text, wrapped in $$.
      assertEquals("Gesamt: $$examPoints$$", intro.getText());

      File pdf = exportThrough("Voransicht als PDF-Dokument exportieren", new File(tmp.getRoot(), "variable.pdf"));
      // The stored layout keeps the placeholder; only the printed output fills in the value.
      assertEquals("Gesamt: $$examPoints$$", exam.getBogenLayoutValue(FredLayoutKey.INTRO));
      // The PDF shows examPoints filled in, expected to be 9 for the exam examOf builds.
      assertTrue(pdfText(pdf), pdfText(pdf).contains("Gesamt: 9"));
   }

   @Test
   public void builtInPropertyVariableIsInsertedWithoutPrefixAndPrintsItsValue() throws Exception {
      Exam exam = examOf("Vorschau Hinweise");
      HashMap<String, String> note = new HashMap<String, String>();
      note.put("__Hinweise", "HINWEIS-ALPHA");
      // Sets the __Hinweise property only on the pool vignette behind the exam's first entry.
      SwingUtilities.invokeAndWait(() -> pool().updateMetadata(Arrays.asList(exam.getVignette(0).getVignette()), note, null, null));
      step(PREVIEW);
      // the variable first: the tool is checked against the field when the field is clicked
      JComboBox<?> variables = findAll(frame(), JComboBox.class).get(0);
      SwingUtilities.invokeAndWait(() -> {
         for (int i = 0; i < variables.getItemCount(); i++)
            if ("__Hinweise".equals(((FredVariable) variables.getItemAt(i)).getKey()))
               variables.setSelectedIndex(i);
      });
      JTextComponent after = field("Nach jeder Aufgabe", 0);
      focus(after);
      SwingUtilities.invokeAndWait(tool(frame(), "Variable einfügen")::doClick);
      // The key is __Hinweise, but the field receives $$Hinweise$$ without the prefix.
      assertEquals("$$Hinweise$$", after.getText());
      // Moving focus away stores the field before the export.
      focus(field("Kopfzeile", 0));

      String pdf = pdfText(exportThrough("Voransicht als PDF-Dokument exportieren", new File(tmp.getRoot(), "hinweise.pdf")));
      // split with limit -1 keeps trailing empty pieces, so pieces minus one counts occurrences:
      // "a HINWEIS-ALPHA b" gives 2 pieces, 1 occurrence. Only one vignette carries the property.
      assertEquals(1, pdf.split("HINWEIS-ALPHA", -1).length - 1);
   }

   @Test
   public void greekLettersAndMathSignsArePrintedWithTheFallbackFont() throws Exception {
      String text = "Greek \u03b1 \u03b2 \u03b3; math \u2264 \u2265 \u2192 \u221a \u00b5g; \u03a9";
      // Builds a multiple-choice vignette whose question text holds the Greek letters and math
      // signs.
      Vignette v = ExamJobsSupport.vignette(pool(), ExamJobsSupport.mc(text, 1000, 1, "ja", "nein"));
      SwingUtilities.invokeAndWait(() -> {
         // The vignette is added to the pool before the new exam is created from it.
         pool().addVignette(v, null, null);
         pool().createAndActivateNewExam("Vorschau Zeichen", Arrays.asList(v));
      });
      step(PREVIEW);
      String pdf = pdfText(exportThrough("Voransicht als PDF-Dokument exportieren", new File(tmp.getRoot(), "zeichen.pdf")));
      // The whole string must come out of the PDF unchanged.
      assertTrue(pdf, pdf.contains(text));
   }

   @Test
   public void variableRules() {
      // A bare Exam, outside the pool and with no vignettes.
      Exam exam = new Exam("Regeln");
      // The null arguments give no vignette context; an empty exam has 0 points.
      assertEquals("Regeln: 0", FredVariables.parseLayoutText(exam, null, null, "$$examName$$: $$examPoints$$"));
      // vignette variables are empty outside "Vor/Nach jeder Aufgabe"
      assertEquals("Punkte: ", FredVariables.parseLayoutText(exam, null, null, "Punkte: $$questionPoints$$"));
      // INTRO rejects QUESTION_POINTS while PRE_VIGNETTE accepts it.
      assertFalse(FredLayoutKey.INTRO.supportsVariable(FredVariables.QUESTION_POINTS));
      assertTrue(FredLayoutKey.PRE_VIGNETTE.supportsVariable(FredVariables.QUESTION_POINTS));
   }

   @Test
   public void helpOnVariablesShowsTheirUse() throws Exception {
      examOf("Vorschau Hilfe");
      step(PREVIEW);
      // invokeLater leaves the test thread free to wait for the dialog. invokeAndWait would not
      // return while a modal dialog is open.
      SwingUtilities.invokeLater(tool(frame(), "Hilfe zur Benutzung der Variablen")::doClick);
      ShowInfoDialog help = awaitWindow(ShowInfoDialog.class);
      // Waits until the help dialog shows a text component.
      JTextComponent text = FredJobsSupport.awaitShown(help, JTextComponent.class, null);
      assertTrue(text.getText(), text.getText().contains("$$examName$$"));
      SwingUtilities.invokeAndWait(help::dispose);
   }

   @Test
   public void layoutIsCopiedFromAnotherExam() throws Exception {
      Exam source = examOf("Vorschau Quelle");
      // The source's intro is set through the pool, without the GUI.
      SwingUtilities.invokeAndWait(() -> pool().updateLayoutVariable(source, FredLayoutKey.INTRO, "Aus der Quelle", true));
      Exam target = examOf("Vorschau Ziel");
      step(PREVIEW);
      // Clicks the first of the buttons with this tooltip.
      SwingUtilities.invokeLater(tools("Voreinstellung von einer bestehenden Prüfung übernehmen").get(0)::doClick);
      JComboBox<?> exams = FredJobsSupport.awaitShown(awaitWindow(javax.swing.JDialog.class), JComboBox.class, null);
      SwingUtilities.invokeAndWait(() -> exams.setSelectedItem(source));
      // OK confirms the selected source exam.
      answer(null, JOptionPane.OK_OPTION);

      JTextComponent intro = field("Einleitung", 0);
      // The copy reaches the field only after the dialog closes, so the test polls for it.
      await(() -> "Aus der Quelle".equals(intro.getText()), "the copied layout to show");
      assertEquals("Aus der Quelle", target.getBogenLayoutValue(FredLayoutKey.INTRO));
      // The source keeps its text, so the layout is copied, not moved.
      assertEquals("Aus der Quelle", source.getBogenLayoutValue(FredLayoutKey.INTRO));
   }

   @Test
   public void cancellingTheSourceExamChoiceKeepsTheOwnLayout() throws Exception {
      Exam source = examOf("Vorschau Abbruch Quelle");
      SwingUtilities.invokeAndWait(() -> pool().updateLayoutVariable(source, FredLayoutKey.INTRO, "Aus der Quelle", true));
      Exam target = examOf("Vorschau Abbruch Ziel");
      SwingUtilities.invokeAndWait(() -> pool().updateLayoutVariable(target, FredLayoutKey.INTRO, "Eigene Einleitung", true));
      step(PREVIEW);
      SwingUtilities.invokeLater(tools("Voreinstellung von einer bestehenden Prüfung übernehmen").get(0)::doClick);
      JComboBox<?> exams = FredJobsSupport.awaitShown(awaitWindow(javax.swing.JDialog.class), JComboBox.class, null);
      SwingUtilities.invokeAndWait(() -> exams.setSelectedItem(source));
      answer(null, JOptionPane.CANCEL_OPTION);
      // the tool ends on the event thread after the dialog closed
      SwingUtilities.invokeAndWait(() -> {
      });

      // After cancelling, both the model and the field keep the target's own intro.
      assertEquals("Eigene Einleitung", target.getBogenLayoutValue(FredLayoutKey.INTRO));
      assertEquals("Eigene Einleitung", field("Einleitung", 0).getText());
   }

   @Test
   public void previewsAsPdfOpenOfficeAndWordShowTheQuestions() throws Exception {
      Exam exam = examOf("Vorschau Druck");
      step(PREVIEW);
      String pdf = pdfText(exportThrough("Voransicht als PDF-Dokument exportieren", new File(tmp.getRoot(), "v.pdf")));
      for (String t : TEXTS)
         assertTrue(t, pdf.contains(t));
      // A preview export carries the "VORSCHAU" mark and the demo-version note.
      assertTrue(pdf.contains("VORSCHAU"));
      assertTrue(pdf.contains(Intl.intl("fredexport.it.generated.with.demo.version")));
      // "Paris" is an answer from the sample solution, which the plain preview must not print.
      assertFalse(pdf.contains("Paris"));

      // Each pair is the tool's document name and the file extension.
      for (String[] type : new String[][] { { "OpenOffice", "odt" }, { "Word", "doc" } }) {
         String doc = rtf(exportThrough("Voransicht als " + type[0] + "-Dokument exportieren", new File(tmp.getRoot(), "v." + type[1])));
         assertTextsOrDemoReplacements(doc, TEXTS, DEMO_TEXT);
         assertFalse(doc.contains("Paris"));
      }
      // Exporting a preview leaves the exam in PREPARE.
      assertEquals(ExamState.PREPARE, exam.getState());
   }

   @Test
   public void sampleSolutionsAsPdfOpenOfficeAndWordShowTheAnswers() throws Exception {
      examOf("Vorschau Lösung");
      step(PREVIEW);
      String pdf = pdfText(exportThrough("Musterlösung als PDF-Dokument exportieren", new File(tmp.getRoot(), "m.pdf")));
      for (String t : TEXTS)
         assertTrue(t, pdf.contains(t));
      assertTrue(pdf.contains("Paris"));
      // The chosen answer is printed with an [X] mark.
      assertTrue(pdf.contains("[X] Im Osten"));

      for (String[] type : new String[][] { { "OpenOffice", "odt" }, { "Word", "doc" } }) {
         String doc = rtf(exportThrough("Musterlösung als " + type[0] + "-Dokument exportieren", new File(tmp.getRoot(), "m." + type[1])));
         assertTextsOrDemoReplacements(doc, TEXTS, DEMO_TEXT);
         assertTrue(doc.contains("Paris"));
      }
   }
}
