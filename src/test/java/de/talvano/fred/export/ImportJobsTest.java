/*
 * Feeds each importer a small file built in a temporary folder and checks the vignettes it
 * returns. The inputs are plain text, Klaus zip archives holding OQF XML, OQF saved as XML, CSV
 * rows, KaiserExam text exports and quality data sets. PROGRESS is a no-op action passed wherever
 * an importer takes one. oqf and klaus are public static so other tests can build the same inputs.
 * Importers that need a pool get one from loadedPool, which saves and reloads an empty demo pool.
 * They therefore run against a pool in the state it has after loading from data.fred.
 */
package de.talvano.fred.export;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.thoughtworks.xstream.io.StreamException;

import de.talvano.common.ImportException;
import de.talvano.common.Stuff;
import de.talvano.common.TextEncoding;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.fred.FredTestSupport;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredSetQualityDataAction;
import de.talvano.fred.model.Vignette;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The importers behind the import wizard's sources, and the licence-gated ones called directly. */
public class ImportJobsTest {

   /**
    * A fresh folder per test; file and klaus create their files here, so names only need to be
    * unique within one test.
    */
   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /**
    * Progress dialog level 0 and an empty execute; it only satisfies the parse signature.
    */
   static final AbstractAction PROGRESS = new AbstractAction() {
      public void execute() {
      }

      public String getName() {
         return "Import";
      }

      public int progressDialogLevel() {
         return 0;
      }
   };

   /** A minimal OQF questionnaire: an MC question (1.3 points, first answer true) and a free-text one (2.1 points). */
   public static String oqf(int version) {
      // The MC question's WEIGHT of 1300 against the WEIGHT_FACTOR of 1000 gives 1.3 points. The
      // free-text question's points come from FREETEXTWEIGHT 2100 and are read back as 2100 below.
      // The version is inserted unchecked, so tests can probe both accepted and rejected versions.
      return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><QUESTIONNAIRE NAME=\"\" VERSION=\"" + version + "\" WEIGHT_FACTOR=\"1000\">"
            + "<QUESTIONBLOCK NAME=\"\" RANDOMIZED=\"false\" PLACE=\"1\" TARGETLAYER=\"0\">"
            + "<MCQUESTION TEXT=\"Wo geht die Sonne auf?\" PLACE=\"1\" WEIGHT=\"1300\">"
            + "<ANSWER TEXT=\"Im Osten\" PLACE=\"1\" WEIGHT=\"1\"/><ANSWER TEXT=\"Im Westen\" PLACE=\"2\" WEIGHT=\"0\"/></MCQUESTION>"
            + "<FREEQUESTION TEXT=\"Definieren Sie: Ableitung\" PLACE=\"2\" ROWS=\"5\"><META KEY=\"FREETEXTWEIGHT\" VALUE=\"2100\"/>"
            + "<META KEY=\"METAKEY_FREETEXT_SAMPLE_SOLUTION\" VALUE=\"Steigung\"/></FREEQUESTION>"
            + "</QUESTIONBLOCK></QUESTIONNAIRE>";
   }

   /** A .klaus file as Klaus writes it: a zip holding klausur.xml. */
   public static File klaus(File f, String entry, String xml) throws Exception {
      // Exactly one entry with the given name. Varying that name tests the older fragen.xml entry
      // and a zip that holds no readable exam.
      try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
         z.putNextEntry(new ZipEntry(entry));
         z.write(xml.getBytes(StandardCharsets.UTF_8));
         z.closeEntry();
      }
      return f;
   }

   private File file(String name, String content, String charset) throws Exception {
      File f = tmp.newFile(name);
      // The charset is chosen per test, so text and KaiserExam sources can be written as
      // ISO-8859-1.
      Files.write(f.toPath(), content.getBytes(charset));
      return f;
   }

   private static FredPool loadedPool(File dir) throws Exception {
      FredTestSupport.init();
      // An empty demo pool, saved and loaded once before the importers use it.
      return FredTestSupport.saveAndReload(new FredPool(FredAuthor.genDemoUser()), dir);
   }

   @Test
   public void textImporterMarksAnswersAndFallsBackToFreetext() throws Exception {
      FredTestSupport.init();
      // Four blocks separated by blank lines: one answer line; three answers with two marked [x]
      // or [X], one marker after a space; two equal answers; and two answers with none marked.
      String text = "Hauptstadt?\nBerlin\n\nFarben?\nRot[x]\nGrün [X]\nBlau\n\nGleich?\nJa[x]\nJa\n\nOhne richtige?\nA\nB\n";
      List<Vignette> vs = new FredSimpleTextImporter(file("f.txt", text, "ISO-8859-1"), FredAuthor.genDemoUser(), false,
            TextEncoding.ISO_8859_15).parse(PROGRESS);

      assertEquals(4, vs.size());
      // one answer line: free text with that line as sample solution
      assertEquals("Berlin", ((FredFreetextQuestion) vs.get(0).getQuestion(0)).getSampleSolution());
      // [x] anywhere marks the answer and is cut out; two true answers make it multi-select
      FredMcQuestion mc = (FredMcQuestion) vs.get(1).getQuestion(0);
      // The markers and the space before "[X]" are cut, leaving the bare answer texts.
      assertEquals(Arrays.asList("Rot", "Grün", "Blau"), Arrays.asList(mc.getAnswer(0).getText(), mc.getAnswer(1).getText(), mc.getAnswer(2).getText()));
      assertTrue(mc.getAnswer(0).isCorrect() && mc.getAnswer(1).isCorrect() && !mc.getAnswer(2).isCorrect());
      assertTrue(mc.isMulti());
      // Points count in thousandths, so 1000 is one point, matching 2100 for the OQF free-text
      // question's 2.1.
      assertEquals(1000, mc.getPoints());
      // equal answers, or none true: free text without sample solution
      assertEquals("", ((FredFreetextQuestion) vs.get(2).getQuestion(0)).getSampleSolution());
      // The fourth block, with no answer marked true, also becomes free text and not MC.
      assertFalse(vs.get(3).getQuestion(0).isMc());
      // an empty file gives no vignettes (the wizard's preview then refuses to go on)
      assertEquals(0, new FredSimpleTextImporter("", FredAuthor.genDemoUser(), true).parse(PROGRESS).size());
   }

   @Test
   public void klausImporterAcceptsOqfVersions6To12And14To16() throws Exception {
      FredPool pool = loadedPool(tmp.newFolder("pool"));
      // 6 and 12 stand for the first accepted range and 14 to 16 for the second. The loop further
      // down tries 13 and 17, the versions just outside them.
      for (int v : new int[] { 6, 12, 14, 15, 16 }) {
         List<Vignette> vs = new FredKlausImporter(klaus(tmp.newFile("v" + v + ".klaus"), "klausur.xml", oqf(v)), pool.getUser(), pool).parse(PROGRESS);
         assertEquals("version " + v, 2, vs.size());
         assertTrue(((FredMcQuestion) vs.get(0).getQuestion(0)).getAnswer(0).isCorrect());
         assertEquals(2100, vs.get(1).getQuestion(0).getPoints());
         assertEquals("Steigung", ((FredFreetextQuestion) vs.get(1).getQuestion(0)).getSampleSolution());
      }
      // the older fragen.xml entry is read as well
      assertEquals(2, new FredKlausImporter(klaus(tmp.newFile("alt.klaus"), "fragen.xml", oqf(14)), pool.getUser(), pool).parse(PROGRESS).size());

      for (int v : new int[] { 13, 17 }) {
         try {
            // Only the constructor is called, because the version is checked there and the failure
            // must come before parse.
            new FredKlausImporter(klaus(tmp.newFile("v" + v + ".klaus"), "klausur.xml", oqf(v)), pool.getUser(), pool);
            fail("version " + v + " accepted");
         } catch (ImportException e) {
            // The message runs the text and the version together with no space between them.
            assertTrue(e.getMessage(), e.getMessage().contains("Dateiversion wird nicht unterstützt:" + v));
         }
      }
      try {
         // The entry is named neither klausur.xml nor fragen.xml, so the zip opens but holds no
         // exam.
         new FredKlausImporter(klaus(tmp.newFile("leer.klaus"), "anderes.xml", oqf(14)), pool.getUser(), pool);
         fail("zip without exam accepted");
      } catch (ImportException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Die Klaus-Datei enthält keine von Fred lesbare Klausur."));
      }
      try {
         // Plain text under a .klaus name, so opening it as a zip fails.
         new FredKlausImporter(file("kaputt.klaus", "kein zip", "UTF-8"), pool.getUser(), pool);
         fail("non-zip accepted");
      } catch (ImportException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Konnte die Datei nicht einlesen"));
      }
   }

   @Test
   public void klausImportIgnoresImageDataOutsideAnImageQuestion() throws Exception {
      FredPool pool = loadedPool(tmp.newFolder("pool"));
      for (int v : new int[] { 14, 15 }) {
         // Puts an IMAGEDATA element in front of the MC question, outside any image question. Both
         // questions must still be read, and the MC text must come through untouched.
         String xml = oqf(v).replace("<MCQUESTION", "<IMAGEDATA MIMETYPE=\"image/png\">iVBORw0KGgo=</IMAGEDATA><MCQUESTION");
         List<Vignette> vs = new FredKlausImporter(klaus(tmp.newFile("bild" + v + ".klaus"), "klausur.xml", xml), pool.getUser(), pool).parse(PROGRESS);
         assertEquals("version " + v, 2, vs.size());
         assertEquals("Wo geht die Sonne auf?", vs.get(0).getQuestion(0).getText());
      }
   }

   @Test
   public void xmlImporterReadsQuestionnaireAndRejectsNonXml() throws Exception {
      FredPool pool = loadedPool(tmp.newFolder("pool"));
      // an OQF questionnaire saved as .xml is handed to the OQF importer
      List<Vignette> vs = new FredXmlImporter(file("klausur.xml", oqf(14), "UTF-8"), pool).parse(PROGRESS);
      assertEquals(2, vs.size());
      assertEquals("Wo geht die Sonne auf?", vs.get(0).getQuestion(0).getText());
      try {
         // An empty file. The XStream StreamException leaves parse as it is and is not wrapped in
         // an ImportException.
         new FredXmlImporter(file("leer.xml", "", "UTF-8"), pool).parse(PROGRESS);
         fail("empty xml accepted");
      } catch (StreamException e) {
         // the wizard turns this into "Sie haben versucht, eine ungültige XML-Datei zu importieren."
      }
   }

   @Test
   public void akadVetCsvGivesMcAndFreetextWithMetadata() throws Exception {
      FredTestSupport.init();
      // Twenty-one columns, all empty unless set. The assertions map them: 1 is used for AA/LK, 7
      // the question text, 8 the answers or sample solution, 10 the difficulty, 11 the weight, 15
      // the module, 17 the topic area.
      String[] mc = new String[21];
      Arrays.fill(mc, "");
      mc[1] = "LK";
      mc[6] = "Dr. Muster";
      mc[7] = "Welches Organ filtert Blut?";
      // One answer per line: a leading X marks it correct and a leading dash wrong, and the marker
      // plus its space are stripped.
      mc[8] = "X Niere\n- Lunge\n- Herz";
      mc[10] = "mittel";
      mc[11] = "1,0";
      mc[15] = "Physiologie";
      // a topic area with an x in it leaves the question multiple choice
      mc[17] = "Praxis";
      // The free-text row copies the MC row. It sets column 0 to "x", which makes it free text,
      // then changes the text, the sample solution in column 8 and the points in column 12.
      String[] free = mc.clone();
      free[0] = "x";
      free[7] = "Beschreiben Sie den Kreislauf.";
      free[8] = "Herz pumpt Blut";
      free[12] = "2,5";
      File csv = file("Neue-Aufgaben.csv", csvLine(mc) + "\n" + csvLine(free) + "\n", "UTF-8");

      List<Vignette> vs = new FredPsavImporter(csv, FredAuthor.genDemoUser()).parse(PROGRESS);

      assertEquals(2, vs.size());
      FredMcQuestion q = (FredMcQuestion) vs.get(0).getQuestion(0);
      assertEquals("Welches Organ filtert Blut?", q.getText());
      assertEquals(3, q.countAnswers());
      assertTrue(q.getAnswer(0).isCorrect() && !q.getAnswer(1).isCorrect());
      assertEquals("Niere", q.getAnswer(0).getText());
      // difficulty "mittel" (75) x weight 1,0 (100) x 3 answers
      assertEquals(75 * 100 * 3, q.getPoints());
      assertEquals("75", vs.get(0).getMetadata("Schwierigkeitsgrad"));
      assertEquals("LK", vs.get(0).getMetadata("Verwendet f\u00fcr AA/LK"));
      assertEquals("Physiologie", vs.get(0).getMetadata("Modul"));
      assertEquals("Praxis", vs.get(0).getMetadata("Themengebiet"));
      FredFreetextQuestion f = (FredFreetextQuestion) vs.get(1).getQuestion(0);
      assertEquals("Herz pumpt Blut", f.getSampleSolution());
      // "2,5" with a decimal comma becomes 2500, in thousandths of a point.
      assertEquals(2500, f.getPoints());

      // a non-numeric points value stops the import
      free[12] = "viel";
      // The same row with "viel" in column 12 must make parse throw an ImportException.
      try {
         new FredPsavImporter(file("falsch.csv", csvLine(free), "UTF-8"), FredAuthor.genDemoUser()).parse(PROGRESS);
         fail("non-numeric points accepted");
      } catch (ImportException e) {
         // expected
      }
   }

   @Test
   public void akadVetCsvWithWindowsLineEndsAndBlankAnswerLinesStillGivesAnswers() throws Exception {
      FredTestSupport.init();
      String[] mc = new String[21];
      Arrays.fill(mc, "");
      mc[7] = "Welches Organ filtert Blut?";
      // CRLF line ends plus an empty line and a whitespace-only line between the answers. Both
      // blank lines must be dropped, leaving three answers.
      mc[8] = "X Niere\r\n\r\n- Lunge\r\n   \r\n- Herz";
      File csv = file("Windows.csv", csvLine(mc) + "\r\n", "UTF-8");

      FredMcQuestion q = (FredMcQuestion) new FredPsavImporter(csv, FredAuthor.genDemoUser()).parse(PROGRESS).get(0).getQuestion(0);

      assertEquals(Arrays.asList("Niere", "Lunge", "Herz"), Arrays.asList(q.getAnswer(0).getText(), q.getAnswer(1).getText(), q.getAnswer(2).getText()));
      assertTrue(q.getAnswer(0).isCorrect() && !q.getAnswer(1).isCorrect() && !q.getAnswer(2).isCorrect());
   }

   /**
    * Quotes every cell and doubles the quotes inside it, then joins the cells with commas. Line
    * breaks within a cell therefore stay inside quotes.
    */
   private static String csvLine(String[] cols) {
      StringBuilder b = new StringBuilder();
      for (int i = 0; i < cols.length; i++) {
         b.append(i > 0 ? "," : "").append('"').append(cols[i].replace("\"", "\"\"")).append('"');
      }
      return b.toString();
   }

   @Test
   public void kaiserExamTextGivesOneVignettePerMarkedQuestion() throws Exception {
      FredTestSupport.init();
      // a question: \\ line, skipped line, true letters, skipped line, text; answers between \ lines; a second \ ends it
      String text = "\\\\1\nx\nB+C\nx\nWelche Stoffe sind Metalle?\n\\\nHolz\n\\\nEisen\n\\\nKupfer\n\\\n-- entfallen --\n\\\n\\\n"
            + "\\\\2\nx\n\nx\nEin Wasserstoffatom hat H<sub>2</sub> Elektro- nen?\n\\\nFalsch\n\\\nRichtig\n\\\n\\\n"
            + "\\\\3\nx\nF\nx\nOhne passende Antwort\n\\\nEins\n\\\nZwei\n\\\n\\\n";
      // The file name carries HG4 and SFI, which come back below as the Fachgebiet and
      // Qualifikation metadata.
      File f = file("KaiserExamExport-HG4-SFI.txt", text, "ISO-8859-1");

      List<Vignette> vs = new FredPslvImporter(f, FredAuthor.genDemoUser()).parse(PROGRESS);

      // the third question's only true letter (F) has no answer, so it is left out
      assertEquals(2, vs.size());
      FredMcQuestion q = (FredMcQuestion) vs.get(0).getQuestion(0);
      assertEquals("Welche Stoffe sind Metalle?", q.getText());
      assertEquals(3, q.countAnswers());
      // "B+C" marks the second and third answers. The "-- entfallen --" entry is not counted among
      // the three answers.
      assertEquals(Arrays.asList(false, true, true),
            Arrays.asList(q.getAnswer(0).isCorrect(), q.getAnswer(1).isCorrect(), q.getAnswer(2).isCorrect()));
      assertEquals("HG4", vs.get(0).getMetadata("Fachgebiet"));
      // SFI from the file name is stored as SFI/IWE.
      assertEquals("SFI/IWE", vs.get(0).getMetadata("Qualifikation"));
      // a blank line three marks answer A; sub-scripts become [math], split words are joined
      FredMcQuestion q2 = (FredMcQuestion) vs.get(1).getQuestion(0);
      assertTrue(q2.getAnswer(0).isCorrect());
      // "Elektro- nen", split by a hyphen and a space, is joined back into one word.
      assertEquals("Ein Wasserstoffatom hat [math]H_{2}[/math] Elektronen?", q2.getText());
      // The importer declares seven metadata properties that the pool must offer, which the next
      // test passes to ensureMetadata.
      assertEquals(7, new FredPslvImporter(f, FredAuthor.genDemoUser()).requiredMetadata().size());
   }

   @Test
   public void kaiserExamImportIsSavedAndReloaded() throws Exception {
      FredPool pool = loadedPool(tmp.newFolder("pool"));
      File f = file("KaiserExamExport-HG1.txt", "\\\\1\nx\nA\nx\nWas ist Eisen?\n\\\nMetall\n\\\nHolz\n\\\n\\\n", "ISO-8859-1");
      // as the import wizard's finish does for a source that brings its own properties
      FredPslvImporter importer = new FredPslvImporter(f, pool.getUser());
      List<Vignette> vs = importer.parse(PROGRESS);
      // Runs before the vignettes are added, so the pool already has the properties their metadata
      // refer to, such as Fachgebiet and the bounded Schwierigkeit.
      pool.ensureMetadata(importer.requiredMetadata());
      for (Vignette v : vs)
         pool.addVignette(v, null, null);

      FredPool reloaded = FredTestSupport.saveAndReload(pool, tmp.newFolder("saved"));
      assertEquals(1, reloaded.countVignettes());
      assertEquals("Was ist Eisen?", reloaded.getVignette(0).getQuestion(0).getText());
      assertEquals("HG1", reloaded.getVignette(0).getMetadata("Fachgebiet"));
      // The bounded property's allowed values survive the reload in this order.
      assertEquals(Arrays.asList("leicht", "normal", "schwer"), reloaded.findBoundedMetadataSpec("Schwierigkeit").getPossibleValues());
   }

   @Test
   public void qualityDataSetUpdatesFinalizedExamAndReportsMismatches() throws Exception {
      FredPool pool = loadedPool(tmp.newFolder("pool"));
      Exam exam = finalizedExamOfTwo(pool);
      // the question ids as the Klaus export writes them (see PermutedVignette.getUniqueId)
      String id0 = exam.getVignette(0).getUniqueId();
      String id1 = exam.getVignette(1).getUniqueId();
      // the set is a zip holding dataset.quali, as the quality import tool expects
      String lines = "# Auswertung\n" + exam.getUniqueId() + ";" + id0 + ";0.8;0.35;12|3;1|0\n"
            + exam.getUniqueId() + ";" + id1 + ";0.5;-;7|8;0|1\n";
      // klaus is reused only because it writes one named entry into a zip.
      File zip = klaus(tmp.newFile("set.quali"), "dataset.quali", lines);

      QualityDataSetReader reader = new QualityDataSetReader();
      // The reader is given the extracted dataset.quali, not the zip itself.
      reader.init(Stuff.unzipFileWithName(zip, "dataset.quali"), pool);
      // execute parses the lines and matches them to the exam; doImportQualityDataSet then applies
      // the collected data to the pool.
      reader.execute();
      pool.doImportQualityDataSet(new FredSetQualityDataAction(reader.getQualityData()));

      assertEquals(exam, reader.getExam());
      // Only the first line yields data; the second is left out and counted in the report.
      assertEquals(1, reader.getQualityData().size());
      assertTrue(pool.qualityDataExists(exam));
      // the second line's true/false ratings do not match the pool's answers
      assertTrue(reader.genReport(), reader.genReport().contains("In 1 Fall wurden die Qualitätsdaten nicht aktualisiert"));

      QualityDataSetReader other = new QualityDataSetReader();
      // An exam id that matches no exam in the pool makes execute throw.
      other.init(file("fremd.quali", "unbekannt;x_1;0.5;0.1;1|1;1|0\n", "UTF-8"), pool);
      try {
         other.execute();
         fail("set of an unknown exam accepted");
      } catch (ExecutionFailedException e) {
         assertTrue(e.getMessage(), e.getMessage().startsWith("Einlesen fehlgeschlagen"));
      }
   }

   @Test
   public void qualityDataLineWithNonNumericIncidenceIsReportedAndOthersImported() throws Exception {
      FredPool pool = loadedPool(tmp.newFolder("pool"));
      Exam exam = finalizedExamOfTwo(pool);
      // The first line's "12|-" is not numeric; the second line is well formed.
      String lines = exam.getUniqueId() + ";" + exam.getVignette(0).getUniqueId() + ";0.8;0.35;12|-;1|0\n"
            + exam.getUniqueId() + ";" + exam.getVignette(1).getUniqueId() + ";0.5;0.2;7|8;1|0\n";
      QualityDataSetReader reader = new QualityDataSetReader();
      reader.init(file("set.quali", lines, "UTF-8"), pool);
      reader.execute();

      // The well-formed line is still imported, and the report quotes the offending value.
      assertEquals(1, reader.getQualityData().size());
      assertTrue(reader.genReport(), reader.genReport().contains("In 1 Fall wurden die Qualitätsdaten nicht aktualisiert"));
      assertTrue(reader.genReport(), reader.genReport().contains("12|-"));
   }

   /** Finalizes an active exam of two MC questions, "Erste" and "Zweite". */
   private static Exam finalizedExamOfTwo(FredPool pool) {
      for (String t : new String[] { "Erste", "Zweite" }) {
         List<FredQuestion> q = new ArrayList<FredQuestion>();
         // Each question is worth 1000, one point, with "ja" as its only true answer.
         q.add(new FredMcQuestion(t, Arrays.asList(new FredAnswer("ja", true), new FredAnswer("nein", false)), 1000, false, false));
         pool.addVignette(new Vignette(q, new HashMap<String, String>(), pool.getUser()), null, null);
      }
      pool.createAndActivateNewExam("Klausur", Arrays.asList(pool.getVignette(0), pool.getVignette(1)));
      Exam exam = pool.getActiveExam();
      // Finalized before any quality data is read for it, as both tests that use this helper
      // expect.
      pool.finalizeExam(exam);
      return exam;
   }
}
