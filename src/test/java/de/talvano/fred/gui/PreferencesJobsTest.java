/*
 * Exercises the preferences dialog from the menu. One test sets the autosave interval, the update
 * check and the points precision, then checks the stored properties and the pool's new precision.
 * The other shows that a precision change is refused while a vignette has points the new precision
 * cannot express. Both tests set the pool's precision first and put the old value back at the end,
 * because they share one running program.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitShown;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.menuItem;
import static de.talvano.fred.FredJobsSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talvano.common.PointsInterval;
import de.talvano.common.gui.dialogs.ShowInfoDialog;
import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Datei › Einstellungen: autosave interval, update check at start and points precision. */
public class PreferencesJobsTest {

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   /**
    * Returns only after the dialog is found and its text field is shown, so the callers can grab
    * its components right away.
    */
   private static FredPreferencesDialog open() throws Exception {
      SwingUtilities.invokeLater(menuItem("Datei", "Einstellungen")::doClick);
      FredPreferencesDialog d = awaitWindow(FredPreferencesDialog.class);
      awaitShown(d, JTextField.class, null);
      return d;
   }

   @Test
   public void settingsAreStoredAndThePoolGetsTheNewPrecision() throws Exception {
      FredPool pool = FredJobsSupport.pool();
      PointsInterval before = pool.getPointsInterval();
      // Starting at ONE makes the later choice of HALF a real change, which the wait and the undo
      // check can observe.
      pool.updatePointsInterval(PointsInterval.ONE, null);
      FredPreferencesDialog d = open();
      JTextField interval = awaitShown(d, JTextField.class, null);
      JCheckBox noUpdateCheck = awaitShown(d, JCheckBox.class, null);
      JComboBox<?> precision = awaitShown(d, JComboBox.class, null);

      // only digits can be typed into the interval: typing "1a5" gives 15
      SwingUtilities.invokeAndWait(() -> {
         interval.setText("");
         // replaceSelection is fed one character at a time, the way typing arrives, so the field's
         // filter drops the "a" and leaves "15".
         for (char c : "1a5".toCharArray())
            interval.replaceSelection(String.valueOf(c));
         noUpdateCheck.setSelected(false);
         precision.setSelectedItem(PointsInterval.HALF);
      });
      assertEquals("15", interval.getText());
      click(d, "OK");

      // Awaited, because the pool picks up the new precision only after OK, not at once.
      await(() -> pool.getPointsInterval() == PointsInterval.HALF, "the pool's new precision");
      assertTrue(pool.undoAvailable());
      assertEquals("15", FredMain.getProperty("user.autosave_interval"));
      // The stored "15" parses as a number, so the fallback of 10 is not used.
      assertEquals(15, FredMain.getIntProperty("user.autosave_interval", 10));
      assertEquals("false", FredMain.getProperty("user.no_auto_update_on_startup"));
      // a stored value that is not a number gives the default of ten minutes at the next start
      FredMain.saveProperty("user.autosave_interval", "15min");
      // "15min" does not parse as a number, so getIntProperty falls back to the given default of
      // 10.
      assertEquals(10, FredMain.getIntProperty("user.autosave_interval", 10));
      // The test finishes by writing these stored values and then putting the pool's old precision
      // back.
      FredMain.saveProperty("user.autosave_interval", "0");
      FredMain.saveProperty("user.no_auto_update_on_startup", "true");
      pool.updatePointsInterval(before, null);
   }

   @Test
   public void precisionIsRefusedWhileQuestionsHaveOtherPoints() throws Exception {
      FredPool pool = FredJobsSupport.pool();
      PointsInterval before = pool.getPointsInterval();
      pool.updatePointsInterval(PointsInterval.HALF, null);
      List<FredQuestion> q = new ArrayList<FredQuestion>();
      // Points are counted in thousandths, so 1500 means one and a half points: this fits HALF but
      // not ONE.
      q.add(new FredMcQuestion("Anderthalb Punkte", Arrays.asList(new FredAnswer("ja", true), new FredAnswer("nein", false)), 1500, false, false));
      Vignette oneAndAHalf = new Vignette(q, new HashMap<String, String>(), pool.getUser());
      pool.addVignette(oneAndAHalf, null, null);
      FredPreferencesDialog d = open();
      JComboBox<?> precision = awaitShown(d, JComboBox.class, null);

      // Queued with invokeLater, because choosing the item brings up the refusal, and the test
      // thread has to stay free to wait for it.
      SwingUtilities.invokeLater(() -> precision.setSelectedItem(PointsInterval.ONE));

      ShowInfoDialog refusal = awaitWindow(ShowInfoDialog.class);
      String message = text(awaitShown(refusal, JEditorPane.class, null));
      assertTrue(message, message.contains("Folgende Aufgaben haben Punktzahlen, die nicht zu dieser Punktegenauigkeit passen"));
      assertTrue(message, message.contains("Anderthalb Punkte"));
      click(refusal, "OK");
      await(() -> !refusal.isShowing(), "the refusal to close");
      // After the refusal, the combo box goes back to the precision the pool still has.
      assertEquals(PointsInterval.HALF, precision.getSelectedItem());
      click(d, "OK");
      await(() -> !d.isShowing(), "the dialog to close");
      assertEquals(PointsInterval.HALF, pool.getPointsInterval());
      // The extra vignette is removed and the old precision restored, leaving the shared pool as
      // it was found.
      pool.removeVignettes(Arrays.asList(oneAndAHalf));
      pool.updatePointsInterval(before, null);
   }
}
