package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The "Pool" card of the running program (FredJobsSupport.start) as the tests of the pool jobs
 * reach it: its two windows, the selection a click makes, the tools and the dialogs they open.
 */
final class PoolJobsSupport {

   private PoolJobsSupport() {
   }

   static Object field(Object o, Class<?> c, String name) throws Exception {
      Field f = c.getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
   }

   static PoolPane poolPane() throws Exception {
      return (PoolPane) field(FredJobsSupport.start(), FredMain.class, "poolPane");
   }

   /** The "Aufgaben" window, its "Pool" card brought to the front as a click on the tab does. */
   static VignettesWindow vignettes() throws Exception {
      for (Component c : all(frame()))
         if (c.getClass().getSimpleName().equals("TopTab") && c.getX() < 100)
            ExamJobsSupport.mouseClick(c, 20, 1);
      await(() -> frame().isShowing(), "the main window");
      return (VignettesWindow) field(poolPane(), PoolPane.class, "vignettesWindow");
   }

   static QuestionsWindow questions() throws Exception {
      return (QuestionsWindow) field(poolPane(), PoolPane.class, "questionsWindow");
   }

   /** The title of the "Aufgaben" window, e.g. "Aufgaben (1/5)". */
   static String title() throws Exception {
      Object w = field(vignettes(), VignettesWindow.class, "innerWindow");
      return (String) field(w, RoundedWindow.class, "title");
   }

   static <T> T get(Callable<T> c) throws Exception {
      final Object[] ret = new Object[1];
      final Exception[] ex = new Exception[1];
      SwingUtilities.invokeAndWait(() -> {
         try {
            ret[0] = c.call();
         } catch (Exception e) {
            ex[0] = e;
         }
      });
      if (ex[0] != null)
         throw ex[0];
      @SuppressWarnings("unchecked")
      T t = (T) ret[0];
      return t;
   }

   static void edt(Runnable r) throws Exception {
      SwingUtilities.invokeAndWait(r);
   }

   /** Selects the vignettes in the table as clicks and ctrl-clicks do. */
   static void select(Vignette... vs) throws Exception {
      VignettesWindow w = vignettes();
      edt(() -> {
         w.table.clearSelection();
         for (Vignette v : vs) {
            int row = w.table.convertRowIndexToView(pool().findVignette(v));
            w.table.changeSelection(row, 0, w.table.getSelectedRowCount() > 0, false);
         }
      });
   }

   /** Presses the enabled tool with that tooltip; what it opens is answered by the caller. */
   static void press(String tooltip) throws Exception {
      AbstractButton b = FredJobsSupport.tool(frame(), tooltip);
      SwingUtilities.invokeLater(b::doClick);
   }

   /** Presses the tool and waits for what it does on the event thread. */
   static void pressAndWait(String tooltip) throws Exception {
      AbstractButton b = FredJobsSupport.tool(frame(), tooltip);
      edt(b::doClick);
   }

   /** The showing buttons under root with that tooltip, in toolbar order. */
   static List<AbstractButton> buttons(Container root, String tooltip) {
      List<AbstractButton> ret = new ArrayList<AbstractButton>();
      for (Component c : all(root))
         if (c instanceof AbstractButton && c.isShowing() && tooltip.equals(((AbstractButton) c).getToolTipText()))
            ret.add((AbstractButton) c);
      return ret;
   }

   static List<Component> all(Container root) {
      List<Component> ret = new ArrayList<Component>();
      for (Component c : root.getComponents()) {
         ret.add(c);
         if (c instanceof Container)
            ret.addAll(all((Container) c));
      }
      return ret;
   }

   /** The showing dialog whose title is given. */
   static JDialog dialog(String title) throws Exception {
      final JDialog[] found = new JDialog[1];
      await(() -> {
         for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
               return (found[0] = (JDialog) w) != null;
         return false;
      }, "dialog " + title);
      return found[0];
   }

   static void gone(JDialog d) throws Exception {
      await(() -> !d.isShowing(), d.getTitle() + " to close");
      edt(() -> { });
   }

   /** Answers the input dialog whose text contains the given text with that input (null: cancel). */
   static void input(String contains, String text) throws Exception {
      final JOptionPane[] pane = new JOptionPane[1];
      await(() -> {
         for (Window w : Window.getWindows()) {
            JOptionPane p = w instanceof JDialog && w.isShowing() ? FredJobsSupport.find((JDialog) w, JOptionPane.class, null) : null;
            if (p != null && String.valueOf(p.getMessage()).contains(contains))
               return (pane[0] = p) != null;
         }
         return false;
      }, "an input dialog \"" + contains + "\"");
      edt(() -> {
         if (text != null) {
            pane[0].setInputValue(text);
            pane[0].setValue(JOptionPane.OK_OPTION);
         } else
            pane[0].setValue(JOptionPane.CANCEL_OPTION);
         SwingUtilities.getWindowAncestor(pane[0]).dispose();
      });
   }

   /** A single-choice MC question; the first answer is the right one. */
   static FredMcQuestion mc(String text, String... answers) {
      return ExamJobsSupport.mc(text, 1000, 1, answers);
   }

   /** Adds a vignette of the questions to the program's pool, as the wizard's finish does. */
   static Vignette add(FredQuestion... questions) throws Exception {
      FredPool pool = pool();
      Vignette v = new Vignette(new ArrayList<FredQuestion>(Arrays.asList(questions)), new HashMap<String, String>(), pool.getUser());
      edt(() -> pool.addVignette(v, null, null));
      return v;
   }

   /** The vignette whose first question has that text, or null. */
   static Vignette byText(String text) {
      FredPool pool = pool();
      for (int i = 0; i < pool.countVignettes(); i++)
         if (text.equals(pool.getVignette(i).getQuestion(0).getText()))
            return pool.getVignette(i);
      return null;
   }

   /** Bearbeiten › Rückgängig (Ctrl+Z); the program ignores it while a text field has the focus. */
   static void undo() throws Exception {
      edt(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
      edt(FredJobsSupport.menuItem("Bearbeiten", "R\u00fcckg\u00e4ngig")::doClick);
   }

   /** Bearbeiten › Wiederherstellen (Ctrl+Y). */
   static void redo() throws Exception {
      edt(() -> java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().clearGlobalFocusOwner());
      edt(FredJobsSupport.menuItem("Bearbeiten", "Wiederherstellen")::doClick);
   }
}
