package de.talvano.fred;

import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;
import de.talvano.common.WindowsRegistry;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Starts the program once per JVM as a user does: FredMain.main with "-e" on a data folder whose
 * data.fred holds two vignettes and whose newer data.fred.bak holds three. The backup is accepted
 * and the demo activation declined. Also the helpers to wait for, click and answer Swing parts.
 */
public final class FredJobsSupport {

   private static FredMain main;
   private static File dataDir;
   private static String backupQuestion;
   private static int startedWith;
   private static final int START_SECONDS = 60;

   private FredJobsSupport() {
   }

   public static synchronized FredMain start() throws Exception {
      if (main != null)
         return main;
      FredTestSupport.init();
      dataDir = Files.createTempDirectory("fredjobs").toFile();
      FredPool pool = new FredPool(FredAuthor.genDemoUser());
      pool.addVignette(mc(pool, "Gespeicherte Frage 1"), null, null);
      pool.addVignette(mc(pool, "Gespeicherte Frage 2"), null, null);
      File dataFred = write(pool, "data.fred");
      pool.addVignette(mc(pool, "Nur in der Sicherung"), null, null);
      write(pool, "data.fred.bak");
      dataFred.setLastModified(System.currentTimeMillis() - 60000);

      UserPreferences.setProperty("data.dir", dataDir.getAbsolutePath());
      UserPreferences.setProperty("user.no_auto_update_on_startup", "true");
      UserPreferences.setProperty("user.autosave_interval", "0");
      // a machine-local activation code for the licensed import sources
      UserPreferences.setProperty("affirmative.device.PI", "4711");
      UserPreferences.setProperty("affirmative.device.KI", "4711");
      UserPreferences.saveProperties();

      Thread t = new Thread(() -> FredMain.main(new String[] { "-e" }), "FredMain");
      t.setDaemon(true);
      t.start();
      // the start (loading classes, the pool and the windows) takes longer on a busy machine
      backupQuestion = answer("Sicherungskopie", JOptionPane.YES_OPTION, START_SECONDS);
      answer("Demoversion", JOptionPane.NO_OPTION, START_SECONDS);
      Field f = FredMain.class.getDeclaredField("fredMain");
      f.setAccessible(true);
      await(() -> WindowsRegistry.getFrame().isShowing(), "main window", START_SECONDS);
      main = (FredMain) f.get(null);
      startedWith = main.getPool().countVignettes();
      return main;
   }

   public static Vignette mc(FredPool pool, String text) {
      List<FredQuestion> q = new ArrayList<FredQuestion>();
      q.add(new FredMcQuestion(text, Arrays.asList(new FredAnswer("ja", true), new FredAnswer("nein", false)), 1000, false, false));
      return new Vignette(q, new HashMap<String, String>(), pool.getUser());
   }

   private static File write(FredPool pool, String name) throws Exception {
      File work = Files.createTempDirectory("fredjobs-work").toFile();
      pool.save(new File(work, "pool.xml").getAbsolutePath());
      File target = new File(dataDir, name);
      Stuff.zip(target, work.listFiles(), null);
      return target;
   }

   public static FredPool pool() {
      return main.getPool();
   }

   public static JFrame frame() {
      return WindowsRegistry.getFrame();
   }

   public static File dataDir() {
      return dataDir;
   }

   /** The question asked at start about data.fred.bak. */
   public static String backupQuestion() {
      return backupQuestion;
   }

   /** Vignettes in the pool right after the start. */
   public static int startedWith() {
      return startedWith;
   }

   // ---- Swing helpers ----

   public static void await(BooleanSupplier condition, String what) throws InterruptedException {
      await(condition, what, 15);
   }

   /** The condition is asked once a turn: what showed a moment ago may be redrawn since. */
   private static void await(BooleanSupplier condition, String what, int seconds) throws InterruptedException {
      for (int i = 0; !condition.getAsBoolean(); i++) {
         if (i >= seconds * 20)
            throw new AssertionError("timed out waiting for " + what);
         Thread.sleep(50);
      }
   }

   public static String text(Component c) {
      if (c instanceof AbstractButton)
         return ((AbstractButton) c).getText();
      if (c instanceof JLabel)
         return ((JLabel) c).getText();
      if (c instanceof javax.swing.text.JTextComponent) {
         javax.swing.text.Document d = ((javax.swing.text.JTextComponent) c).getDocument();
         try {
            return d.getText(0, d.getLength()).replaceAll("\\s+", " ");
         } catch (javax.swing.text.BadLocationException e) {
            throw new IllegalStateException(e);
         }
      }
      return null;
   }

   /** The first showing component of the type whose text contains the given text (any, if null). */
   public static <T extends Component> T find(Container root, Class<T> type, String text) {
      for (Component c : root.getComponents()) {
         if (type.isInstance(c) && c.isShowing() && (text == null || (text(c) != null && text(c).contains(text))))
            return type.cast(c);
         if (c instanceof Container) {
            T found = find((Container) c, type, text);
            if (found != null)
               return found;
         }
      }
      return null;
   }

   /** The first showing button with the given tooltip (the toolbar's tools have no text). */
   public static AbstractButton tool(Container root, String tooltip) throws InterruptedException {
      final AbstractButton[] found = new AbstractButton[1];
      await(() -> (found[0] = tool0(root, tooltip)) != null, "tool " + tooltip);
      return found[0];
   }

   private static AbstractButton tool0(Container root, String tooltip) {
      for (Component c : root.getComponents()) {
         if (c instanceof AbstractButton && c.isShowing() && tooltip.equals(((AbstractButton) c).getToolTipText()))
            return (AbstractButton) c;
         if (c instanceof Container && tool0((Container) c, tooltip) != null)
            return tool0((Container) c, tooltip);
      }
      return null;
   }

   /** A menu item of the main window's menu bar, e.g. ("Datei", "Speichern"). */
   public static javax.swing.JMenuItem menuItem(String menu, String item) {
      javax.swing.JMenuBar bar = frame().getJMenuBar();
      for (int i = 0; i < bar.getMenuCount(); i++)
         if (bar.getMenu(i) != null && menu.equals(bar.getMenu(i).getText()))
            for (int k = 0; k < bar.getMenu(i).getItemCount(); k++)
               if (bar.getMenu(i).getItem(k) != null && item.equals(bar.getMenu(i).getItem(k).getText()))
                  return bar.getMenu(i).getItem(k);
      return null;
   }

   /** All showing components of the type, in layout order. */
   public static <T extends Component> List<T> findAll(Container root, Class<T> type) {
      List<T> ret = new ArrayList<T>();
      for (Component c : root.getComponents()) {
         if (type.isInstance(c) && c.isShowing())
            ret.add(type.cast(c));
         if (c instanceof Container)
            ret.addAll(findAll((Container) c, type));
      }
      return ret;
   }

   public static <T extends Component> T awaitShown(Container root, Class<T> type, String text) throws InterruptedException {
      final Object[] found = new Object[1];
      await(() -> (found[0] = find(root, type, text)) != null, type.getSimpleName() + " \"" + text + "\"");
      return type.cast(found[0]);
   }

   /** Clicks an enabled button, later on the event thread as a mouse click does. */
   public static void click(Container root, String text) throws InterruptedException {
      AbstractButton b = awaitShown(root, AbstractButton.class, text);
      await(b::isEnabled, "enabled " + text);
      SwingUtilities.invokeLater(b::doClick);
   }

   /** A showing window of the given type. */
   public static <T extends Window> T awaitWindow(Class<T> type) throws InterruptedException {
      final Object[] found = new Object[1];
      await(() -> {
         for (Window w : Window.getWindows())
            if (type.isInstance(w) && w.isShowing())
               return (found[0] = w) != null;
         return false;
      }, type.getSimpleName());
      return type.cast(found[0]);
   }

   /** Answers the next message or question whose text contains the given text; yields its text. */
   public static String answer(String contains, Object value) throws Exception {
      return answer(contains, value, 15);
   }

   private static String answer(String contains, Object value, int seconds) throws Exception {
      final JOptionPane[] pane = new JOptionPane[1];
      await(() -> {
         for (Window w : Window.getWindows()) {
            JOptionPane p = w instanceof JDialog && w.isShowing() ? find((JDialog) w, JOptionPane.class, null) : null;
            if (p != null && (contains == null || message(p).contains(contains)))
               return (pane[0] = p) != null && asked();
         }
         return false;
      }, "a popup with \"" + contains + "\"", seconds);
      String message = message(pane[0]);
      SwingUtilities.invokeAndWait(() -> {
         if (value != null)
            pane[0].setValue(value);
         SwingUtilities.getWindowAncestor(pane[0]).dispose();
      });
      return message;
   }

   /**
    * Whether each thread that shows a modal dialog waits in it for the answer, as it does before a
    * user can click. A dialog shown off the event thread and closed before then never returns.
    */
   private static boolean asked() {
      for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
         for (StackTraceElement e : stack) {
            if (e.getClassName().equals("java.awt.WaitDispatchSupport") && e.getMethodName().equals("enter"))
               break;
            if (e.getClassName().equals("java.awt.Dialog") && e.getMethodName().equals("show"))
               return false;
         }
      return true;
   }

   private static String message(JOptionPane p) {
      Object m = p.getMessage();
      if (!(m instanceof Component))
         return String.valueOf(m);
      String t = text((Component) m);
      if (t == null && m instanceof Container && find((Container) m, javax.swing.text.JTextComponent.class, null) != null)
         t = find((Container) m, javax.swing.text.JTextComponent.class, null).getText();
      return String.valueOf(t);
   }
}
