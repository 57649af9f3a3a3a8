/*
 * Opens the import wizard through the task window's tool and clicks it through for each kind of
 * source: a text file, the clipboard, an exam export XML and a Klaus file. It then checks what
 * reaches the shared pool. Source files are written to a temporary folder, and their paths are
 * saved as the wizard's last-used property before the source is chosen, so the file page shows
 * them. open records the wizard for the After step, and finish drives the last pages and waits
 * until the pool holds the expected count. texts reads the imported vignettes back from the pool's
 * first indexes.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitShown;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talvano.common.PointsInterval;
import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.ExportVignettes;
import de.talvano.fred.export.ImportJobsTest;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The import wizard as the "Import" tool opens it: each source clicked through to the pool. */
public class ImportVignettesWizardJobsTest {

   /**
    * A fresh folder for each test's source files.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private ImportVignettesWizard wizard;

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   @After
   public void close() throws Exception {
      // Skipped once finish has closed the wizard; otherwise Abbrechen closes it so the next test
      // opens a fresh one.
      if (wizard != null && wizard.isShowing())
         click(wizard, "Abbrechen");
   }

   /** Opens the wizard with the "Import" tool of the task window, as a user does. */
   private FredPool open() throws Exception {
      // invokeLater lets this thread go on to wait for the wizard window while the click is
      // handled.
      SwingUtilities.invokeLater(FredJobsSupport.tool(FredJobsSupport.frame(), "Aufgaben importieren")::doClick);
      wizard = FredJobsSupport.awaitWindow(ImportVignettesWizard.class);
      // The "Textdatei" source button showing means the first page is up.
      awaitShown(wizard, AbstractButton.class, "Textdatei");
      return FredJobsSupport.pool();
   }

   /** Preview → Weiter, "Eigenschaften festlegen" (Hinweise typed in) → Abschließen; waits for the pool. */
   private void finish(FredPool pool, String hint, int imported) throws Exception {
      // Taken before finishing, because the pool grows only after Abschließen and the await
      // compares against this sum.
      int expectedCount = pool.countVignettes() + imported;
      // Only on the preview page, found by its "Anzahl Aufgaben" text; a test that already went
      // past it starts at the properties page.
      if (find(wizard, JEditorPane.class, "Anzahl Aufgaben") != null)
         click(wizard, "Weiter");
      awaitShown(wizard, JLabel.class, "Hinweise");
      // Two empty round trips let events the properties page queued run before its text field is
      // filled.
      SwingUtilities.invokeAndWait(() -> { });
      SwingUtilities.invokeAndWait(() -> { });
      if (hint != null)
         SwingUtilities.invokeAndWait(() -> find(wizard, JTextComponent.class, null).setText(hint));
      click(wizard, "Abschließen");
      await(() -> pool.countVignettes() == expectedCount, expectedCount + " vignettes in the pool");
   }

   private File file(String name, String content) throws Exception {
      File f = tmp.newFile(name);
      Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
      return f;
   }

   /** The question texts of the first n vignettes (an import puts its vignettes first). */
   private static List<String> texts(FredPool pool, int n) {
      List<String> ret = new ArrayList<String>();
      // Counts every question, so a complex vignette gives several texts and n vignettes can give
      // more than n texts.
      for (int i = 0; i < n; i++)
         for (int k = 0; k < pool.getVignette(i).countQuestions(); k++)
            ret.add(pool.getVignette(i).getQuestion(k).getText());
      return ret;
   }

   // ---- the jobs ----

   @Test
   public void textFileInFormat2GivesOneVignettePerQuestion() throws Exception {
      // the last file chosen for this source is offered again
      FredMain.saveProperty("import.source.txt", file("fragen.txt",
            "Wo geht die Sonne auf?\nIm Osten[X]\nIm Westen\n\nDefinieren Sie: Zweite Ableitung\nKrümmung\n\nWas umkreist die Erde?\nDie Sonne\nDer Mo[X]nd\n")
                  .getAbsolutePath());
      // Blank lines separate the three questions. A line marked [X] is the right answer, even
      // mid-word, and a question with one unmarked line becomes free text with that line as its
      // sample solution.
      FredPool pool = open();

      click(wizard, "Textdatei");
      click(wizard, "Weiter");
      click(wizard, "Format 2");
      click(wizard, "Weiter");
      // The label shows the saved file, picked up without a file chooser.
      awaitShown(wizard, JLabel.class, "fragen.txt");
      click(wizard, "Weiter");
      awaitShown(wizard, JEditorPane.class, "Anzahl Aufgaben: 3");
      finish(pool, "Import eins", 3);

      assertEquals(Arrays.asList("Wo geht die Sonne auf?", "Definieren Sie: Zweite Ableitung", "Was umkreist die Erde?"), texts(pool, 3));
      assertEquals("Krümmung", ((FredFreetextQuestion) pool.getVignette(1).getQuestion(0)).getSampleSolution());
      // The marker is cut out of "Der Mo[X]nd", leaving "Der Mond".
      assertEquals("Der Mond", ((FredMcQuestion) pool.getVignette(2).getQuestion(0)).getAnswer(1).getText());
      assertEquals("Import eins", pool.getVignette(0).getMetadata("__Hinweise"));
      // The import went onto the undo history.
      assertTrue(pool.undoAvailable());
   }

   @Test
   public void clipboardInFormat1KeepsComplexVignettes() throws Exception {
      // In format 1 a double blank line ends a vignette and a single one separates its questions.
      // B1 and B2 therefore form one complex vignette: 3 vignettes, 4 texts.
      SwingUtilities.invokeAndWait(() -> Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(
            "Frage A?\nRichtig[X]\nFalsch\n\n\nFrage B1?\nEins[X]\nZwei\n\nFrage B2 frei\n\n\nFrage C?\nJa\nNein[x]\n"), null));
      FredPool pool = open();

      click(wizard, "Aus der Zwischenablage");
      click(wizard, "Weiter");
      click(wizard, "Format 1");
      click(wizard, "Weiter");
      awaitShown(wizard, JEditorPane.class, "Anzahl Aufgaben: 3");
      finish(pool, null, 3);

      assertEquals(Arrays.asList("Frage A?", "Frage B1?", "Frage B2 frei", "Frage C?"), texts(pool, 3));
      // Vignette 1 holds B1 and B2; vignette 2 holds only C.
      assertTrue(pool.getVignette(1).isComplex());
      assertFalse(pool.getVignette(2).isComplex());
   }

   @Test
   public void examExportXmlKeepsItsProperties() throws Exception {
      // The wizard is open before the XML is written, but the path is saved before the XML source
      // is chosen.
      FredPool pool = open();
      List<Vignette> exported = new ArrayList<Vignette>();
      for (String t : new String[] { "Erste exportierte Frage", "Zweite exportierte Frage" }) {
         List<FredQuestion> q = new ArrayList<FredQuestion>();
         q.add(new FredMcQuestion(t, Arrays.asList(new FredAnswer("ja", true), new FredAnswer("nein", false)), 2000, false, false));
         HashMap<String, String> meta = new HashMap<String, String>();
         meta.put("__Hinweise", "aus der Prüfung");
         // This Hinweise value survives only because "Eigenschaften erhalten" is chosen further
         // on.
         exported.add(new Vignette(q, meta, pool.getUser()));
      }
      File xml = new File(tmp.getRoot(), "fragen.xml");
      ExportVignettes export = new ExportVignettes();
      export.init(xml.getAbsolutePath(), exported);
      export.execute();
      FredMain.saveProperty("import.source.xml", xml.getAbsolutePath());

      click(wizard, "Prüfungsexport-Datei (XML)");
      click(wizard, "Weiter");
      awaitShown(wizard, JLabel.class, "fragen.xml");
      click(wizard, "Weiter");
      awaitShown(wizard, JEditorPane.class, "Anzahl Aufgaben: 2");
      click(wizard, "Weiter");
      // Keeps the exported metadata. finish then finds no preview and goes straight to the
      // properties page.
      click(wizard, "Eigenschaften erhalten");
      click(wizard, "Weiter");
      awaitShown(wizard, JLabel.class, "Hinweise");
      finish(pool, null, 2);

      assertEquals(Arrays.asList("Erste exportierte Frage", "Zweite exportierte Frage"), texts(pool, 2));
      assertEquals(2000, pool.getVignette(1).getQuestion(0).getPoints());
      assertEquals("aus der Prüfung", pool.getVignette(0).getMetadata("__Hinweise"));
   }

   @Test
   public void klausFileIsRoundedUpToThePoolsWholePoints() throws Exception {
      // The file's questions carry 1.3 and 2.1 points, as the comment below states.
      FredMain.saveProperty("import.source.klaus",
            ImportJobsTest.klaus(new File(tmp.getRoot(), "klausur.klaus"), "klausur.xml", ImportJobsTest.oqf(14)).getAbsolutePath());
      FredPool pool = open();
      // Whole points only, so the imported fractions must be rounded.
      if (pool.getPointsInterval() != PointsInterval.ONE)
         pool.updatePointsInterval(PointsInterval.ONE, null);

      click(wizard, "Klaus-Datei");
      click(wizard, "Weiter");
      awaitShown(wizard, JLabel.class, "klausur.klaus");
      click(wizard, "Weiter");
      // 1.3 and 2.1 points do not fit whole points: the wizard asks how to round
      awaitShown(wizard, JLabel.class, "Rundungsmethode");
      JComboBox<?> method = awaitShown(wizard, JComboBox.class, null);
      // Index 1 is the rounding that, as the preview below shows, takes 1.3 to 2 and 2.1 to 3.
      SwingUtilities.invokeAndWait(() -> method.setSelectedIndex(1));
      click(wizard, "Weiter");
      // the preview shows old and rounded points (1.3 => 2, 2.1 => 3; the decimal mark follows the locale)
      awaitShown(wizard, JEditorPane.class, "3 => 2 )");
      awaitShown(wizard, JEditorPane.class, "1 => 3 )");
      finish(pool, null, 2);

      assertEquals("Wo geht die Sonne auf?", pool.getVignette(0).getQuestion(0).getText());
      // Points are kept in thousandths: 2 points are 2000 and 3 points are 3000, the same scale as
      // the XML test's 2000.
      assertEquals(2000, pool.getVignette(0).getQuestion(0).getPoints());
      assertEquals(3000, pool.getVignette(1).getQuestion(0).getPoints());
   }

   @Test
   public void emptyTextFileStopsAtThePreview() throws Exception {
      // An empty source file.
      FredMain.saveProperty("import.source.txt", file("leer.txt", "").getAbsolutePath());
      FredPool pool = open();
      int before = pool.countVignettes();

      click(wizard, "Textdatei");
      click(wizard, "Weiter");
      // The second Weiter leaves the format page without a format clicked.
      click(wizard, "Weiter");
      awaitShown(wizard, JLabel.class, "leer.txt");
      click(wizard, "Weiter");
      awaitShown(wizard, JEditorPane.class, "Anzahl Aufgaben: 0");
      click(wizard, "Weiter");

      // Going on from a preview of 0 vignettes brings this message, and the wizard stays on the
      // preview with the pool untouched.
      assertEquals("Die Quelle enthält keine Aufgaben.", answer(null, null));
      assertTrue(find(wizard, JEditorPane.class, "Anzahl Aufgaben: 0") != null);
      assertEquals(before, pool.countVignettes());
   }
}
