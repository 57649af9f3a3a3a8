/*
 * Drives the filter panel of the running program through its dialog, the inline row controls and
 * the toolbar, then checks the pool's filters and the vignettes table's rows and title. Each test
 * adds three vignettes whose texts start with a per-test tag. A CONTAINS filter on that tag
 * therefore sees only these three, though the shared pool keeps earlier tests' vignettes. The
 * test's own filters are appended after the filtersBefore ones already present and are cut from
 * the end afterwards. Model changes and Swing reads go through edt and get, which run on the event
 * thread and wait.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.find;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.gui.PoolJobsSupport.add;
import static de.talvano.fred.gui.PoolJobsSupport.all;
import static de.talvano.fred.gui.PoolJobsSupport.buttons;
import static de.talvano.fred.gui.PoolJobsSupport.dialog;
import static de.talvano.fred.gui.PoolJobsSupport.edt;
import static de.talvano.fred.gui.PoolJobsSupport.get;
import static de.talvano.fred.gui.PoolJobsSupport.gone;
import static de.talvano.fred.gui.PoolJobsSupport.mc;
import static de.talvano.fred.gui.PoolJobsSupport.press;
import static de.talvano.fred.gui.PoolJobsSupport.pressAndWait;
import static de.talvano.fred.gui.PoolJobsSupport.redo;
import static de.talvano.fred.gui.PoolJobsSupport.title;
import static de.talvano.fred.gui.PoolJobsSupport.undo;
import static de.talvano.fred.gui.PoolJobsSupport.vignettes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.filter.TextFilter;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of the "Filter" window and what the vignettes table then shows, in the running program. */
public class FilterJobsTest {

   private static final String FTS = BuiltinMetadata.FTS.getKey();
   /**
    * Counts the tests run in this class, so each tag differs, e.g. "FJ1 " then "FJ2 ". The
    * trailing space keeps "FJ1 " from matching "FJ10 Apfel".
    */
   private static int run;
   private FredPool pool;
   private String tag;
   private Vignette apple, pear, pie;
   /**
    * Filters the pool had before this test. The test's own filters sit at this index and above,
    * and removeOwnFilters cuts the pool back to this count.
    */
   private int filtersBefore;

   @BeforeClass
   public static void startProgram() throws Exception {
      FredJobsSupport.start();
   }

   @Before
   public void threeVignettes() throws Exception {
      pool = pool();
      tag = "FJ" + (++run) + " ";
      vignettes();
      apple = add(mc(tag + "Apfel", "a", "b"));
      pear = add(mc(tag + "Birne", "a", "b"));
      // "Apfel" is contained in "Apfelkuchen", so a CONTAINS filter on tag + "Apfel" lets apple
      // and pie through: the 2 rows several tests expect.
      pie = add(mc(tag + "Apfelkuchen", "a", "b"));
      filtersBefore = pool.countFilters();
   }

   /** The filters this test added go again, so the table shows every vignette to the next test. */
   @After
   public void removeOwnFilters() throws Exception {
      edt(() -> {
         // Removes from the end, because new filters are appended and the filters from before the
         // test keep the lower indexes.
         while (pool.countFilters() > filtersBefore)
            pool.removeFilter(pool.getFilter(pool.countFilters() - 1));
      });
   }

   /** The shown row of each filter: its check box, condition box and value field. */
   private static List<Container> filterRows() throws Exception {
      return get(() -> {
         List<Container> ret = new ArrayList<Container>();
         // Each filter row holds one check box, so the check box's parent is taken as the row;
         // rows that are not showing are left out.
         Container list = find(frame(), ComponentsList.class, null);
         for (Component c : all(list))
            if (c instanceof JCheckBox && c.isShowing())
               ret.add(c.getParent());
         return ret;
      });
   }

   /** The filter toolbar's buttons; up and down have no tooltip and come last. */
   private static List<AbstractButton> filterTools() throws Exception {
      // The bar is found as the parent of the "new filter" tool, and its buttons are kept in
      // component order, which callers index from the end.
      Container bar = FredJobsSupport.tool(frame(), "Neuen Filter anlegen").getParent();
      List<AbstractButton> ret = new ArrayList<AbstractButton>();
      for (Component c : all(bar))
         if (c instanceof AbstractButton)
            ret.add((AbstractButton) c);
      return ret;
   }

   private int shown() throws Exception {
      VignettesWindow w = vignettes();
      return get(w.table::getRowCount);
   }

   @Test
   public void newFilterFromTheDialogNarrowsTheTableAndTheTitleCounts() throws Exception {
      // Total vignette count, the denominator in the title "Aufgaben (2/all)".
      int all = pool.countVignettes();
      press("Neuen Filter anlegen");
      JDialog d = dialog("Neuer Filter");
      JComboBox<?> property = find(d, JComboBox.class, null);
      // Picks the entry whose metadata key is the full-text key; the combo's items are
      // MetadataSpec objects.
      edt(() -> {
         for (int i = 0; i < property.getItemCount(); i++)
            if (FTS.equals(((de.talvano.fred.model.metadata.MetadataSpec) property.getItemAt(i)).getKey()))
               property.setSelectedIndex(i);
      });
      // the value must not be empty
      click(d, "OK");
      // answer returns the text of the message it closes; the filter dialog stays open, so the
      // value can be typed next.
      assertEquals("Der Wert darf nicht leer sein.", answer("leer", null));
      edt(() -> find(d, JTextField.class, null).setText(tag + "Apfel"));
      click(d, "OK");
      gone(d);
      VignetteFilter f = pool.getFilter(pool.countFilters() - 1);
      assertEquals(FTS, f.getMetadataKey());
      assertEquals(FilterCondition.CONTAINS, f.getCondition());
      assertTrue(f.isActive());
      assertEquals(2, shown());
      assertEquals("Aufgaben (2/" + all + ")", title());
      // Undo removes the new filter, and the title loses its counts with it.
      undo();
      assertEquals(filtersBefore, pool.countFilters());
      assertEquals("Aufgaben", title());
      redo();
      assertEquals(2, shown());
   }

   @Test
   public void filtersChangeInlineThroughTheirPropertiesMoveAndGo() throws Exception {
      edt(() -> {
         pool.addFilter(new TextFilter(FTS, FilterCondition.CONTAINS, tag + "Apfel"));
         pool.addFilter(new TextFilter(FTS, FilterCondition.CONTAINS, tag + "Birne"));
      });
      VignetteFilter first = pool.getFilter(filtersBefore), second = pool.getFilter(filtersBefore + 1);
      // same property: either lets a vignette through
      assertEquals(3, shown());

      List<Container> rows = filterRows();
      // The two newest filters are the last two rows, so the second to last row belongs to first.
      Container row = rows.get(rows.size() - 2);
      // inline: the value, the condition, the check box
      edt(() -> find(row, JTextField.class, null).setText(tag + "Apfelk"));
      // Typing changes the filter at once, with no OK. "Apfelk" now matches only pie, and pear
      // still passes the second filter, so 2 rows.
      assertEquals(tag + "Apfelk", first.getValue());
      assertEquals(2, shown());
      edt(() -> find(row, JComboBox.class, null).setSelectedItem(FilterCondition.NOT_CONTAINS));
      assertEquals(FilterCondition.NOT_CONTAINS, first.getCondition());
      // Unchecked, first stops counting, and only pear passes the second filter: 1 row.
      edt(find(row, JCheckBox.class, null)::doClick);
      assertFalse(first.isActive());
      assertEquals(1, shown());
      edt(find(row, JCheckBox.class, null)::doClick);
      assertTrue(first.isActive());

      // the second one selected by a click, through its properties, up and away
      Container other = filterRows().get(rows.size() - 1);
      // One MOUSE_CLICKED event inside the row selects its filter, which the properties and move
      // tools then act on.
      edt(() -> other.dispatchEvent(new MouseEvent(other, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 1, false)));
      press("Eigenschaften des Filters bearbeiten");
      JDialog d = dialog("Filter bearbeiten");
      edt(() -> find(d, JTextField.class, null).setText(tag + "Birn"));
      click(d, "OK");
      gone(d);
      assertEquals(tag + "Birn", second.getValue());
      List<AbstractButton> tools = filterTools();
      // The second to last tool moves the selected filter up, from filtersBefore + 1 to
      // filtersBefore; the last tool moves it down again.
      edt(tools.get(tools.size() - 2)::doClick);
      assertEquals(filtersBefore, pool.findFilter(second));
      edt(tools.get(tools.size() - 1)::doClick);
      assertEquals(filtersBefore + 1, pool.findFilter(second));
      // pressAndWait runs the click on the event thread and waits, so the removal is done before
      // findFilter, which gives -1 for a filter not in the pool.
      pressAndWait("Filter aus dem Pool entfernen");
      assertEquals(-1, pool.findFilter(second));

      // Undo steps back in order: the first restores the deleted filter at filtersBefore + 1, and
      // the second reverts the down move to filtersBefore.
      undo();
      assertEquals(filtersBefore + 1, pool.findFilter(second));
      undo();
      assertEquals(filtersBefore, pool.findFilter(second));
   }

   @Test
   public void theLastFullTextFilterCannotBeDeleted() throws Exception {
      // a pool's full-text filters other than this test's own go first
      List<VignetteFilter> others = new ArrayList<VignetteFilter>();
      // Collects every full-text filter now in the pool, because this test needs its own to be the
      // only one.
      for (int i = 0; i < pool.countFilters(); i++)
         if (FTS.equals(pool.getFilter(i).getMetadataKey()))
            others.add(pool.getFilter(i));
      edt(() -> {
         for (VignetteFilter f : others)
            pool.removeFilter(f);
         pool.addFilter(new TextFilter(FTS, FilterCondition.CONTAINS, tag));
      });
      // The pool shrank by others.size(), so the count that removeOwnFilters cuts back to shrinks
      // with it. It is raised again once the others are back.
      filtersBefore -= others.size();
      // buttons gathers only showing buttons, so an empty list means the single full-text filter
      // offers no delete tool. It shows one button with the "cannot be deleted" tooltip instead.
      List<AbstractButton> delete = buttons(frame(), "Filter aus dem Pool entfernen");
      assertTrue(delete.isEmpty());
      assertEquals(1, buttons(frame(), "Die Volltextsuche kann nicht gelöscht werden.").size());
      // With a second full-text filter, delete is offered again, and removing one takes the count
      // from filtersBefore + 2 to filtersBefore + 1.
      edt(() -> pool.addFilter(new TextFilter(FTS, FilterCondition.CONTAINS, tag + "Apfel")));
      pressAndWait("Filter aus dem Pool entfernen");
      assertEquals(filtersBefore + 1, pool.countFilters());
      edt(() -> {
         for (VignetteFilter f : others)
            pool.addFilter(f);
      });
      filtersBefore += others.size();
   }

   @Test
   public void filtersOnDifferentPropertiesMustAllLetAVignetteThrough() throws Exception {
      HashMap<String, String> hint = new HashMap<String, String>();
      // Only pie gets a Hinweise value, "Klausur 2".
      hint.put("__Hinweise", "Klausur 2");
      List<Vignette> one = new ArrayList<Vignette>();
      one.add(pie);
      edt(() -> {
         pool.updateMetadata(one, hint, null, null);
         pool.addFilter(new TextFilter(FTS, FilterCondition.CONTAINS, tag + "Apfel"));
         pool.addFilter(new TextFilter(FTS, FilterCondition.CONTAINS, tag + "Birne"));
      });
      // Both full-text filters are on one property: apple and pie pass "Apfel", pear passes
      // "Birne", so 3 rows.
      assertEquals(3, shown());
      edt(() -> pool.addFilter(new TextFilter("__Hinweise", FilterCondition.CONTAINS, "Klausur")));
      // A filter on another property must pass too. Only pie has a Hinweise value containing
      // "Klausur", so 1 row.
      assertEquals(1, shown());
      VignettesWindow w = vignettes();
      // The single view row maps to a model index equal to pie's index in the pool.
      assertEquals(pool.findVignette(pie), (int) get(() -> w.table.convertRowIndexToModel(0)));
   }
}
