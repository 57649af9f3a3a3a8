/*
 * Drives the export step of the running program, which FredJobsSupport.start launches for the
 * class, through its real buttons, questions and file choosers. Each test makes or picks an active
 * exam, opens the step with step(EXPORT) and finalizes it by answering the question behind "Jetzt
 * festschreiben". Exports go through toolbar tools and a chosen file, and the files are read back
 * with FredKlausImporter, a PDF text extractor or an RTF check. Finalizing and exporting finish
 * later than the clicks, so the tests wait with await, awaitShown and exportThrough. After each
 * test, leaveTheExam clears the active exam, because all tests share one program and pool.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitShown;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.gui.ExamJobsSupport.POINTS;
import static de.talvano.fred.gui.ExamJobsSupport.TEXTS;
import static de.talvano.fred.gui.ExamJobsSupport.assertTextsOrDemoReplacements;
import static de.talvano.fred.gui.ExamJobsSupport.examOf;
import static de.talvano.fred.gui.ExamJobsSupport.exportThrough;
import static de.talvano.fred.gui.ExamJobsSupport.mc;
import static de.talvano.fred.gui.ExamJobsSupport.nothing;
import static de.talvano.fred.gui.ExamJobsSupport.pdfText;
import static de.talvano.fred.gui.ExamJobsSupport.rtf;
import static de.talvano.fred.gui.ExamJobsSupport.step;
import static de.talvano.fred.gui.ExamJobsSupport.tools;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talvano.common.Intl;
import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.export.FredKlausImporter;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamState;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The step "Export" in the running program: finalizing and the final exports the import reads back. */
public class ExamExportJobsTest {

   /**
    * The tooltip of the step button that opens the export step.
    */
   static final String EXPORT = "Prüfung zum Druck exportieren.";

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   @After
   public void leaveTheExam() throws Exception {
      // Runs after each test so the next one starts with no active exam and the "Pool" tab in
      // front.
      ExamJobsSupport.leave();
   }

   /** Presses "Jetzt festschreiben" and answers the question; yields the question. */
   private static String finalize(Object answer) throws Exception {
      click(frame(), "Jetzt festschreiben");
      return answer("Durch das Festschreiben", answer);
   }

   private static int points(Vignette v) {
      // Points are stored scaled by 1000, so examOf's exam sums to 9000 for 9 points.
      int sum = 0;
      for (int i = 0; i < v.countQuestions(); i++)
         sum += v.getQuestion(i).getPoints();
      return sum;
   }

   @Test
   public void finalizeAsksThenStampsTheDateAndKeepsTheVignettesAsTheyWere() throws Exception {
      FredPool pool = pool();
      Exam exam = examOf("Export Fest");
      Vignette sun = exam.getVignette(0).getVignette();
      step(EXPORT);

      // Answering no leaves the exam as it was; the question warns that the vignettes can no
      // longer be changed.
      assertTrue(finalize(JOptionPane.NO_OPTION).contains("nicht mehr verändert werden"));
      assertFalse(exam.isFinalized());

      finalize(JOptionPane.YES_OPTION);
      // The finalizing completes after the answer, so the test waits for the flag and then for the
      // date label.
      await(exam::isFinalized, "the exam to be finalized");
      awaitShown(frame(), JLabel.class, "Festgeschrieben am:");
      // each vignette counts one use, also those that came without a count
      assertEquals("1", sun.getMetadata(BuiltinMetadata.NUM_USAGES.getKey()));

      // a later change in the pool makes a new version; the exam keeps the finalized one
      SwingUtilities.invokeAndWait(() -> pool.updateQuestion(sun, sun.getQuestion(0), mc("Wo geht die Sonne unter?", 1000, 1, "Im Westen", "Im Osten")));
      // The pool vignette now has the new text, while the exam's entry keeps the finalized text
      // and is flagged as outdated.
      assertEquals("Wo geht die Sonne unter?", sun.getQuestion(0).getText());
      assertEquals(TEXTS.get(0), exam.getVignette(0).getQuestion(0).getText());
      assertTrue(exam.getVignette(0).isOutDated());
   }

   @Test
   public void finalExportsAsKlausPdfOpenOfficeAndWordAreReadableAndMarkTheExamExported() throws Exception {
      FredPool pool = pool();
      Exam exam = examOf("Export Final");
      step(EXPORT);
      // the four exports wait for the finalizing
      assertEquals(4, tools("Die Prüfung ist noch nicht festgeschrieben").size());
      finalize(JOptionPane.YES_OPTION);
      await(exam::isFinalized, "the exam to be finalized");

      File klaus = exportThrough("Als Klaus-Dokument exportieren", new File(tmp.getRoot(), "final.klaus"));
      // The importer reads the file back; nothing() serves only as the progress source.
      List<Vignette> back = new FredKlausImporter(klaus, pool.getUser(), pool).parse(nothing());
      assertEquals(4, back.size());
      List<String> questions = new ArrayList<String>(TEXTS);
      // Index 1 of TEXTS is the complex vignette's heading, which does not come back as a question
      // text.
      questions.remove(1); // the complex vignette's heading is no question
      StringBuilder texts = new StringBuilder();
      int total = 0;
      for (int i = 0; i < back.size(); i++) {
         // Vignettes come back in exam order, each with the same point sum.
         assertEquals(points(exam.getVignette(i).getVignette()), points(back.get(i)));
         total += points(back.get(i));
         for (int q = 0; q < back.get(i).countQuestions(); q++)
            texts.append(back.get(i).getQuestion(q).getText()).append('\n');
      }
      assertEquals(POINTS, total);
      // The complex vignette at index 1 keeps its image through the round trip.
      assertTrue(back.get(1).isComplex() && back.get(1).getImage() != null);
      assertTextsOrDemoReplacements(texts.toString(), questions, Intl.intl("klausexport.it.is.demo.no.use.for.real.exam"));

      String pdf = pdfText(exportThrough("Als PDF-Dokument exportieren", new File(tmp.getRoot(), "final.pdf")));
      for (String t : TEXTS)
         assertTrue(t, pdf.contains(t));
      assertTrue(pdf.contains(Intl.intl("fredexport.it.generated.with.demo.version")));
      // The final PDF carries no "VORSCHAU" mark.
      assertFalse(pdf.contains("VORSCHAU"));
      // After the Klaus and PDF exports, the exam's state is EXPORTED.
      assertEquals(ExamState.EXPORTED, exam.getState());

      // The OpenOffice and Word exports are both checked as RTF, in which each text may be swapped
      // for the demo text.
      for (String[] type : new String[][] { { "OpenOffice", "odt" }, { "Word", "doc" } })
         assertTextsOrDemoReplacements(rtf(exportThrough("Als " + type[0] + "-Dokument exportieren", new File(tmp.getRoot(), "final." + type[1]))),
               TEXTS, Intl.intl("fredexport.it.demo.text"));
   }

   @Test
   public void klausExportRedoneAfterUndoIsWrittenAgainForAnExamOpeningWithAPart() throws Exception {
      FredPool pool = pool();
      // The question goes into the pool, and the exam opens with a heading vignette that starts a
      // part.
      Vignette question = ExamJobsSupport.vignette(pool, mc("Frage im Teil", 1000, 1, "ja", "nein"));
      SwingUtilities.invokeAndWait(() -> {
         pool.addVignette(question, null, null);
         pool.createAndActivateNewExam("Export Teil", Arrays.asList(ExamJobsSupport.vignette(pool, new FredHeadingQuestion("Teil A")), question));
      });
      Exam exam = pool.getActiveExam();
      step(EXPORT);
      finalize(JOptionPane.YES_OPTION);
      await(exam::isFinalized, "the exam to be finalized");
      File klaus = exportThrough("Als Klaus-Dokument exportieren", new File(tmp.getRoot(), "teil.klaus"));
      // Deleting the written file lets the redo show that it writes the file again.
      assertTrue(klaus.delete());

      SwingUtilities.invokeAndWait(pool::doUndo);
      // redo runs the export again; a failure shows "Export fehlgeschlagen" instead
      SwingUtilities.invokeAndWait(pool::doRedo);
      // File.length is 0 for a missing file, so a failed redo fails here.
      assertTrue("the redone export failed", klaus.length() > 0);
   }

   @Test
   public void anExamWithoutVignettesExportsAnEmptySheet() throws Exception {
      FredPool pool = pool();
      // An exam with no vignettes at all.
      SwingUtilities.invokeAndWait(() -> pool.createAndActivateNewExam("Export Leer", new ArrayList<Vignette>()));
      Exam exam = pool.getActiveExam();
      step(EXPORT);
      finalize(JOptionPane.YES_OPTION);
      await(exam::isFinalized, "the exam to be finalized");

      File klaus = exportThrough("Als Klaus-Dokument exportieren", new File(tmp.getRoot(), "leer.klaus"));
      assertEquals(0, new FredKlausImporter(klaus, pool.getUser(), pool).parse(nothing()).size());
      String pdf = pdfText(exportThrough("Als PDF-Dokument exportieren", new File(tmp.getRoot(), "leer.pdf")));
      assertTrue(pdf.contains("Export Leer"));
      // With no questions, the PDF holds the exam name but no "Punkte".
      assertFalse(pdf.contains("Punkte"));
   }
}
