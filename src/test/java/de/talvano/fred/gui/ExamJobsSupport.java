package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.gui.PoolJobsSupport.all;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import de.talvano.common.MimeTypes;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredImageQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * The exam a user builds in the running program (FredJobsSupport.start) for the exam steps' tests,
 * and the ways those tests reach the "Prüfungen" tab, its steps, file choosers and exported files.
 */
public final class ExamJobsSupport {

   /** The numbered texts of examOf's exam in exam order: questions and the complex vignette's heading. */
   public static final List<String> TEXTS = Arrays.asList("Wo geht die Sonne auf?", "Rechnen und Begriffe", "Was ergibt 3 + 5?",
         "Definieren Sie den Begriff Ableitung.", "Nennen Sie die Hauptstadt von Frankreich.", "Was umkreist die Erde?");

   /** Points of examOf's exam: 1 + (1 + 2) + 2 + 3. */
   public static final int POINTS = 9000;

   private ExamJobsSupport() {
   }

   /**
    * Brings four vignettes into the program's pool as the import wizard does when new properties
    * are chosen for them (their built-in properties go), and makes them the new active exam as "Zur
    * Prüfung hinzufügen" does: a simple MC, a complex vignette (heading, image, MC, free text), a
    * simple free text with sample solution and a multi-select MC, all in whole points as a new
    * pool takes them.
    */
   public static Exam examOf(String name) throws Exception {
      FredJobsSupport.start();
      final FredPool pool = pool();
      final List<Vignette> vs = new ArrayList<Vignette>();
      vs.add(vignette(pool, mc(TEXTS.get(0), 1000, 1, "Im Osten", "Im Westen", "Im Süden")));
      vs.add(vignette(pool, new FredHeadingQuestion(TEXTS.get(1)), image(pool), mc(TEXTS.get(2), 1000, 1, "Acht", "Sieben"),
            new FredFreetextQuestion(TEXTS.get(3), "Steigung der Kurve", 2000, 4, new ArrayList<Integer>())));
      vs.add(vignette(pool, new FredFreetextQuestion(TEXTS.get(4), "Paris", 2000, 3, new ArrayList<Integer>())));
      vs.add(vignette(pool, mc(TEXTS.get(5), 3000, 2, "Der Mond", "Satelliten", "Die Sonne")));
      HashMap<String, String> chosen = new HashMap<String, String>();
      chosen.put("__Hinweise", "");
      for (Vignette v : vs)
         v.retainMetadata(new ArrayList<String>());
      SwingUtilities.invokeAndWait(() -> {
         pool.importVignettes(vs, chosen, null);
         pool.createAndActivateNewExam(name, vs);
      });
      return pool.getActiveExam();
   }

   /** The first {@code correct} answers are the right ones. */
   public static FredMcQuestion mc(String text, int points, int correct, String... answers) {
      List<FredAnswer> list = new ArrayList<FredAnswer>();
      for (int i = 0; i < answers.length; i++)
         list.add(new FredAnswer(answers[i], i < correct));
      return new FredMcQuestion(text, list, points, correct > 1, false);
   }

   public static Vignette vignette(FredPool pool, FredQuestion... questions) {
      return new Vignette(new ArrayList<FredQuestion>(Arrays.asList(questions)), new HashMap<String, String>(), pool.getUser());
   }

   /** A PNG stored in the work dir as the image editor stores a chosen file. */
   static FredImageQuestion image(FredPool pool) throws Exception {
      BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.YELLOW);
      g.fillRect(0, 0, 200, 100);
      g.dispose();
      File png = FredMain.createTmpFile("bild", "png", false);
      ImageIO.write(img, "png", png);
      int id = pool.nextImageFileId();
      FredMain.createNewImageFile(png, id, "png");
      return new FredImageQuestion(MimeTypes.findImageTypeForExtension("png"), 70, 35, id);
   }

   /** A mouse click as the tabs, step buttons, tables and the active-exam bar take it. */
   public static void mouseClick(Component c, int x, int clicks) throws Exception {
      SwingUtilities.invokeAndWait(() -> c.dispatchEvent(
            new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, x, 5, clicks, false)));
   }

   /**
    * Comes from the "Pool" tab to the "Prüfungen" tab, which opens the step the active exam's state
    * calls for, and clicks the step button with the given tooltip, e.g. "Struktur der Prüfung festlegen.".
    */
   public static void step(String tooltip) throws Exception {
      for (Component c : all(frame()))
         if (c.getClass().getSimpleName().equals("TopTab") && c.getX() < 100)
            mouseClick(c, 20, 1);
      for (Component c : all(frame()))
         if (c.getClass().getSimpleName().equals("TopTab") && c.getX() > 100)
            mouseClick(c, 20, 1);
      final Component[] button = new Component[1];
      await(() -> {
         for (Component c : all(frame()))
            if (c.getClass().getSimpleName().equals("StepButton") && tooltip.equals(((javax.swing.JComponent) c).getToolTipText()))
               return (button[0] = c) != null;
         return false;
      }, "step " + tooltip);
      mouseClick(button[0], 20, 1);
   }

   /** Leaves the program as the other tests expect it: no active exam, the "Pool" tab in front. */
   public static void leave() throws Exception {
      SwingUtilities.invokeAndWait(() -> pool().setActive(null));
      for (Component c : all(frame()))
         if (c.getClass().getSimpleName().equals("TopTab") && c.getX() < 100)
            mouseClick(c, 20, 1);
   }

   /** The showing buttons with the given tooltip, in toolbar order. */
   public static List<javax.swing.AbstractButton> tools(String tooltip) {
      List<javax.swing.AbstractButton> ret = new ArrayList<javax.swing.AbstractButton>();
      for (Component c : all(frame()))
         if (c instanceof javax.swing.AbstractButton && c.isShowing() && tooltip.equals(((javax.swing.JComponent) c).getToolTipText()))
            ret.add((javax.swing.AbstractButton) c);
      return ret;
   }

   /** The showing table of the current step. */
   public static JTable table() throws Exception {
      return FredJobsSupport.awaitShown(frame(), JTable.class, null);
   }

   /** Answers the file chooser the code opened with the given file. */
   public static void chooseFile(File f) throws Exception {
      final JFileChooser[] chooser = new JFileChooser[1];
      await(() -> {
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && (chooser[0] = FredJobsSupport.find((JDialog) w, JFileChooser.class, null)) != null)
               return true;
         return false;
      }, "a file chooser");
      SwingUtilities.invokeAndWait(() -> {
         chooser[0].setSelectedFile(f);
         chooser[0].approveSelection();
      });
   }

   /** Presses the tool, picks the file and waits until the export the tool started is written. */
   public static File exportThrough(String tooltip, File f) throws Exception {
      SwingUtilities.invokeLater(FredJobsSupport.tool(frame(), tooltip)::doClick);
      chooseFileAndWait(f);
      return f;
   }

   /** Picks the file and waits until what the code does with it is written and done. */
   public static void chooseFileAndWait(File f) throws Exception {
      chooseFile(f);
      await(() -> f.length() > 0, f.getName());
      waitForActions();
   }

   /** An action doing nothing: the progress source the importers report to, and the last in line for waitForActions. */
   public static AbstractAction nothing() {
      return new AbstractAction() {
         public void execute() {
         }

         public String getName() {
            return "Warten";
         }

         public int progressDialogLevel() {
            return 0;
         }
      };
   }

   /** Waits until the ActionRunner has run everything handed to it so far. */
   public static void waitForActions() {
      ActionRunner.executeActionSync(nothing());
   }

   public static String pdfText(File pdf) throws Exception {
      PdfReader r = new PdfReader(pdf.getAbsolutePath());
      StringBuilder sb = new StringBuilder();
      for (int i = 1; i <= r.getNumberOfPages(); i++)
         sb.append(new PdfTextExtractor(r).getTextFromPage(i)).append('\n');
      r.close();
      return sb.toString();
   }

   /** The RTF that the Word and OpenOffice exports write. */
   public static String rtf(File f) throws Exception {
      String s = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
      if (!s.startsWith("{\\rtf1"))
         throw new AssertionError(f + " is no RTF");
      return s;
   }

   /**
    * In the demo each numbered text is printed or, by chance, replaced by the demo text: the texts
    * missing and the replacements must match in number.
    */
   public static void assertTextsOrDemoReplacements(String doc, List<String> texts, String demoText) {
      int missing = 0;
      for (String t : texts)
         if (!doc.contains(t))
            missing++;
      // the RTF writes umlauts as escapes, so the demo text is looked for up to its first one
      String marker = demoText.replaceAll("[^\\x00-\\x7f].*", "");
      int replaced = doc.split(java.util.regex.Pattern.quote(marker), -1).length - 1;
      if (missing != replaced)
         throw new AssertionError(missing + " texts missing but " + replaced + " demo replacements");
   }
}
