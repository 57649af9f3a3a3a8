/*
 * Drives the program started by FredMain.main through FredJobsSupport.start. The tests cover the
 * start, saving, exiting, autosave, the expert menu and the licensed features. All tests share one
 * running program, its pool and its data folder, so vignettes added in one test stay for the
 * others. Assertions therefore look for their own marker texts rather than counts. Actions run on
 * the event thread or on helper threads while the test thread answers dialogs and polls for
 * results.
 */
package de.talvano.fred;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.dataDir;
import static de.talvano.fred.FredJobsSupport.find;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.mc;
import static de.talvano.fred.FredJobsSupport.menuItem;
import static de.talvano.fred.FredJobsSupport.pool;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talvano.common.Feature;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.fred.gui.ImportVignettesWizard;
import de.talvano.fred.model.FredPool;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start, save, exit, backup, expert menu and the licensed features, in the program as started by FredMain.main. */
public class FredMainJobsTest {

   @BeforeClass
   public static void startProgram() throws Exception {
      // start is synchronized and returns the existing program after the first call, so the later
      // start() calls in the autosave test reuse it.
      FredJobsSupport.start();
   }

   static String poolXml(File zip) throws Exception {
      // data.fred and the backups are zips whose pool.xml entry holds the saved pool, read here as
      // UTF-8.
      try (ZipFile z = new ZipFile(zip); InputStream in = z.getInputStream(z.getEntry("pool.xml"))) {
         return new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
   }

   private static boolean contains(FredPool pool, String text) {
      // A vignette matches when its first question's text equals the marker exactly.
      for (int i = 0; i < pool.countVignettes(); i++)
         if (text.equals(pool.getVignette(i).getQuestion(0).getText()))
            return true;
      return false;
   }

   @Test
   public void startOffersTheNewerBackupAndLoadsIt() {
      // The start question names the backup file.
      assertTrue(FredJobsSupport.backupQuestion(), FredJobsSupport.backupQuestion().contains("data.fred.bak"));
      // 3 = two vignettes from data.fred plus the one only in the newer backup, which start
      // accepted. It was captured at start, since other tests add vignettes later.
      assertEquals(3, FredJobsSupport.startedWith());
      assertTrue(contains(pool(), "Nur in der Sicherung"));
      // The demo activation was declined at start, so the title shows the demo.
      assertTrue(frame().getTitle(), frame().getTitle().startsWith("Fred - Demoversion"));
   }

   @Test
   public void ctrlSSavesThePoolIntoDataFred() throws Exception {
      FredPool pool = pool();
      pool.addVignette(mc(pool, "Mit Strg+S gespeichert"), null, null);
      JMenuItem save = menuItem("Datei", "Speichern");
      // Checks the Ctrl+S binding, then clicks the same item on the event thread instead of
      // sending a keystroke.
      assertEquals(KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_DOWN_MASK), save.getAccelerator());

      SwingUtilities.invokeLater(save::doClick);

      // Saving clears the undo steps the added vignette created, which signals that the save has
      // finished.
      await(() -> !pool.undoAvailable(), "the save to clear the undo steps");
      assertTrue(poolXml(new File(dataDir(), "data.fred")).contains("Mit Strg+S gespeichert"));
   }

   @Test
   public void exitAsksToSaveChangesAndReleasesLockAndBackup() throws Exception {
      FredPool pool = pool();
      // cleanUp runs the exit steps without System.exit. It runs on its own thread because it
      // blocks in the save question.
      Method cleanUp = FredMain.class.getDeclaredMethod("cleanUp");
      cleanUp.setAccessible(true);
      Runnable exitFredBeforeSystemExit = () -> {
         try {
            cleanUp.invoke(null);
         } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
         }
      };

      pool.addVignette(mc(pool, "Nicht gespeichert"), null, null);
      Thread no = new Thread(exitFredBeforeSystemExit);
      no.start();
      // NO: the question text is returned and nothing is saved.
      assertEquals("Möchten Sie vor dem Beenden die Änderungen speichern?", answer("Beenden", JOptionPane.NO_OPTION));
      no.join(10000);
      assertFalse(poolXml(new File(dataDir(), "data.fred")).contains("Nicht gespeichert"));

      pool.addVignette(mc(pool, "Beim Beenden gespeichert"), null, null);
      // The backup is overwritten with one byte so its deletion on exit can be seen.
      Files.write(new File(dataDir(), "data.fred.bak").toPath(), new byte[] { 1 });
      Thread yes = new Thread(exitFredBeforeSystemExit);
      yes.start();
      // YES: the pool is saved, undo is cleared, and the lock and backup are deleted.
      answer("Beenden", JOptionPane.YES_OPTION);
      yes.join(10000);
      assertTrue(poolXml(new File(dataDir(), "data.fred")).contains("Beim Beenden gespeichert"));
      assertFalse(pool.undoAvailable());
      assertFalse(new File(dataDir(), "fred.lock").exists());
      assertFalse(new File(dataDir(), "data.fred.bak").exists());

      // nothing changed since: no question
      Thread quiet = new Thread(exitFredBeforeSystemExit);
      // With nothing changed, no question is shown, so the thread must end within 10 s on its own.
      quiet.start();
      quiet.join(10000);
      assertFalse(quiet.isAlive());
   }

   @Test
   public void autosaveWritesTheBackupAndOnceADayACopy() throws Exception {
      FredPool pool = pool();
      // The daily copy is named autosave-yyyy-MM-dd. It is deleted together with last_autosave so
      // that a copy is due today.
      String today = "autosave-" + new SimpleDateFormat("yyyy-MM-dd").format(new Date());
      new File(dataDir(), today).delete();
      new File(dataDir(), "last_autosave").delete();
      pool.addVignette(mc(pool, "Nur automatisch gesichert"), null, null);
      // AutoSave is an inner class of FredMain, so its constructor takes the FredMain instance.
      Constructor<?> c = Class.forName("de.talvano.fred.FredMain$AutoSave").getDeclaredConstructor(FredMain.class);
      c.setAccessible(true);
      AbstractAction autoSave = (AbstractAction) c.newInstance(FredJobsSupport.start());
      int[] runs = new int[1];
      // The listener counts finished runs; the awaits below poll that counter.
      autoSave.setFinishedListener(() -> runs[0]++);

      ActionRunner.executeAction(autoSave);
      await(() -> runs[0] == 1, "the autosave");

      // Autosave writes data.fred.bak and the daily copy, but not data.fred, and keeps the undo
      // steps. last_autosave holds a millisecond stamp.
      assertTrue(poolXml(new File(dataDir(), "data.fred.bak")).contains("Nur automatisch gesichert"));
      assertFalse(new File(dataDir(), "data.fred.bak2").exists());
      assertFalse(poolXml(new File(dataDir(), "data.fred")).contains("Nur automatisch gesichert"));
      assertTrue(poolXml(new File(dataDir(), today)).contains("Nur automatisch gesichert"));
      long stamp = Long.parseLong(new String(Files.readAllBytes(new File(dataDir(), "last_autosave").toPath())).trim());
      assertTrue(stamp <= System.currentTimeMillis());
      assertTrue(pool.undoAvailable());

      // the daily copy is made once a day
      new File(dataDir(), today).delete();
      // With last_autosave left by the first run, a second run the same day writes no new daily
      // copy.
      AbstractAction next = (AbstractAction) c.newInstance(FredJobsSupport.start());
      next.setFinishedListener(() -> runs[0]++);
      ActionRunner.executeAction(next);
      await(() -> runs[0] == 2, "the second autosave");
      assertFalse(new File(dataDir(), today).exists());
   }

   @Test
   public void expertMenuRunsTheEndlessActionWithProgressUntilCanceled() throws Exception {
      // start passes "-e", which leaves the program in expert mode with the Expert menu present.
      assertTrue(FredMain.inExpertMode());
      JMenuItem endless = menuItem("Expert", "Die unendliche Aktion");

      SwingUtilities.invokeLater(endless::doClick);

      // The progress bar appears asynchronously, so this polls until it shows the action's text.
      await(() -> {
         JProgressBar bar = find(frame(), JProgressBar.class, null);
         return bar != null && String.valueOf(bar.getString()).contains("nichts getan");
      }, "the progress of the endless action");
      // click waits until the button is shown and enabled, then clicks it on the event thread.
      click(frame(), "Abbrechen");
      await(() -> find(frame(), JProgressBar.class, null) == null, "the progress to close");
   }

   @Test
   public void licensedFeaturesStayClosedInTheDemo() throws Exception {
      // Every feature is closed in the demo, and none of these sample values validates for any
      // feature id, including the value stored as the device code at start.
      for (Feature f : Feature.values()) {
         assertFalse(f.name(), FredMain.checkFeature(f));
         for (int hash : new int[] { 0, 1, 4711, -1, Integer.MAX_VALUE })
            assertFalse(Feature.validate(f.getId(), hash));
      }
      // the import wizard offers the four free sources only
      SwingUtilities.invokeLater(FredJobsSupport.tool(frame(), "Aufgaben importieren")::doClick);
      ImportVignettesWizard wizard = FredJobsSupport.awaitWindow(ImportVignettesWizard.class);
      // Waits until the options are shown before collecting them, since the wizard may still be
      // building.
      FredJobsSupport.awaitShown(wizard, JRadioButton.class, "Textdatei");
      List<String> sources = new ArrayList<String>();
      for (JRadioButton b : FredJobsSupport.findAll(wizard, JRadioButton.class))
         sources.add(b.getText());
      click(wizard, "Abbrechen");
      // Exactly these four sources, in layout order.
      assertEquals(Arrays.asList("Textdatei", "Prüfungsexport-Datei (XML)", "Klaus-Datei", "Aus der Zwischenablage"), sources);
   }
}
