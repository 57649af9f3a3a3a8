/*
 * Opens Hilfe › Über Fred in the running program and checks FredAboutDialog's labels against the
 * version preference, the data folder and the log file. It then clicks a library's licence link
 * and double-clicks the version label. FredJobsSupport.start launches the program once for the
 * class, and its helpers wait for windows and components and press buttons.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.awaitShown;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.findAll;
import static de.talvano.fred.FredJobsSupport.menuItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.dialogs.ShowInfoDialog;
import de.talvano.fred.FredJobsSupport;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hilfe › Über Fred: product, version, licensee, data folder, libraries with their licences, log folder. */
public class AboutJobsTest {

   /**
    * One program start serves every test in the class.
    */
   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   private static void clickOn(Component c, int clicks) {
      // Queued on the event dispatch thread as a synthetic MOUSE_CLICKED at (1,1). Its click count
      // is passed through, so a listener checking for double clicks sees 2.
      SwingUtilities.invokeLater(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 1, 1, clicks, false)));
   }

   @Test
   public void aboutShowsProgramLicenceDataFolderLibrariesAndLog() throws Exception {
      // doClick is queued rather than called directly, because this thread must go on to await the
      // dialog it opens.
      SwingUtilities.invokeLater(menuItem("Hilfe", "Über Fred")::doClick);
      FredAboutDialog d = awaitWindow(FredAboutDialog.class);
      // Waits for the data folder label before reading any labels.
      awaitShown(d, JLabel.class, "Datenverzeichnis");
      List<String> labels = new ArrayList<String>();
      for (JLabel l : findAll(d, JLabel.class))
         labels.add(l.getText());

      String version = UserPreferences.getProperty("retoo.version");
      // The version must start with two dot-separated numbers.
      assertTrue(version, version.matches("\\d+\\.\\d+.*"));
      assertTrue(labels.toString(), labels.containsAll(List.of("Fred", "Version: " + version, "Lizenz: ungültig",
            "Datenverzeichnis: " + FredJobsSupport.dataDir().getAbsolutePath(), "wechseln", "DejaVu-Font", "jBCrypt")));
      assertTrue(labels.contains("Logdatei: " + WindowsRegistry.getLogfile().getAbsolutePath()));
      assertTrue(awaitShown(d, JButton.class, "Logverzeichnis öffnen").isEnabled());

      // a click on a library's "Lizenz" shows its licence text
      int dejavu = labels.indexOf("DejaVu-Font");
      // The label two places after the library name is its Lizenz link. A fresh findAll list has
      // the same order, so the same index reaches that label.
      assertEquals("Lizenz", labels.get(dejavu + 2));
      clickOn(findAll(d, JLabel.class).get(dejavu + 2), 1);
      String licence;
      try (InputStream in = Stuff.class.getResourceAsStream("dejavu.txt")) {
         licence = new String(in.readAllBytes(), StandardCharsets.UTF_8);
      }
      // The text shown must equal the bundled dejavu.txt, trimmed at both ends.
      assertEquals(licence.trim(), answer("DejaVu", null).trim());

      // a double click on the version shows the details
      clickOn(awaitShown(d, JLabel.class, "Version: "), 2);
      ShowInfoDialog details = awaitWindow(ShowInfoDialog.class);
      // The details dialog is closed before the about dialog.
      click(details, "OK");
      click(d, "OK");
   }
}
