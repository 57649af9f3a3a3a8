/*
 * Drives the pool-property dialog of the running program end to end, then checks the pool, the
 * vignettes' property values and undo/redo. Each test opens the dialog from the menu and creates
 * properties through the creation wizard. The helpers are meant to run in order: open,
 * newProperty, name, then finish, and at last OK on the dialog. All tests share one started
 * program and its pool, so a per-test tag keeps every created name distinct. The property count
 * taken before each test is the floor the @After method undoes back down to.
 */
package de.talvano.fred.gui;

import static de.talvano.fred.FredJobsSupport.answer;
import static de.talvano.fred.FredJobsSupport.await;
import static de.talvano.fred.FredJobsSupport.awaitWindow;
import static de.talvano.fred.FredJobsSupport.click;
import static de.talvano.fred.FredJobsSupport.find;
import static de.talvano.fred.FredJobsSupport.frame;
import static de.talvano.fred.FredJobsSupport.pool;
import static de.talvano.fred.gui.PoolJobsSupport.add;
import static de.talvano.fred.gui.PoolJobsSupport.dialog;
import static de.talvano.fred.gui.PoolJobsSupport.edt;
import static de.talvano.fred.gui.PoolJobsSupport.get;
import static de.talvano.fred.gui.PoolJobsSupport.gone;
import static de.talvano.fred.gui.PoolJobsSupport.mc;
import static de.talvano.fred.gui.PoolJobsSupport.press;
import static de.talvano.fred.gui.PoolJobsSupport.redo;
import static de.talvano.fred.gui.PoolJobsSupport.select;
import static de.talvano.fred.gui.PoolJobsSupport.undo;
import static de.talvano.fred.gui.PoolJobsSupport.vignettes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import de.talvano.fred.FredJobsSupport;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;
import de.talvano.fred.model.metadata.MetadataType;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The jobs of Datei › Aufgabeneigenschaften and the property values on a vignette, in the running program. */
public class PoolMetadataJobsTest {

   /**
    * Static, so it keeps counting across the fresh instance JUnit makes for each test method; this
    * is what makes every tag distinct within one run.
    */
   private static int run;
   private FredPool pool;
   private String tag;
   private int specsBefore;

   @BeforeClass
   public static void startProgram() throws Exception {
      // Runs once for the class, before any test; every test then works against that one program
      // and its shared pool.
      FredJobsSupport.start();
   }

   @Before
   public void own() throws Exception {
      pool = pool();
      // The third test to run in this class gets "MJ3 ", so its properties are named like "MJ3
      // Kapitel" and cannot clash with those of earlier tests.
      tag = "MJ" + (++run) + " ";
      vignettes();
      specsBefore = pool.countMetadataSpecs();
   }

   /** The properties this test made go again: a demo pool allows six of one's own. */
   @After
   public void undoOwnProperties() throws Exception {
      // The loop ends at whichever comes first: the count is back at the baseline or no undo step
      // is left, so an exhausted history cannot make it spin forever. If the test added nothing,
      // the body never runs.
      while (pool.countMetadataSpecs() > specsBefore && pool.undoAvailable())
         undo();
   }

   /** Datei › Aufgabeneigenschaften. */
   private static PoolMetadataDialog open() throws Exception {
      // The click is queued with invokeLater so the test thread returns at once and can go on to
      // wait for the dialog by its class.
      SwingUtilities.invokeLater(FredJobsSupport.menuItem("Datei", "Aufgabeneigenschaften")::doClick);
      return awaitWindow(PoolMetadataDialog.class);
   }

   /** Runs "Neue Eigenschaft anlegen" for a type up to the details step; the name field is returned. */
   private static CreateNewMetadata newProperty(PoolMetadataDialog d, MetadataType type) throws Exception {
      // Queued in the same way as the menu click, so the wizard can open while the test waits for
      // it by class.
      SwingUtilities.invokeLater(FredJobsSupport.tool(d, "Neue Eigenschaft anlegen")::doClick);
      CreateNewMetadata w = awaitWindow(CreateNewMetadata.class);
      // The type is picked by clicking the button labelled with its name; Weiter then moves on to
      // the details step.
      click(w, type.getName());
      click(w, "Weiter");
      // Returns only once the details step's text field is shown, so a later name() call finds the
      // field in place.
      FredJobsSupport.awaitShown(w, JTextField.class, "Neue Eigenschaft");
      return w;
   }

   private static void name(CreateNewMetadata w, String name) throws Exception {
      // Looked up anew on every call, with no text to match, the same way finish() reads it back.
      JTextField key = find(w, JTextField.class, null);
      edt(() -> key.setText(name));
   }

   /** Abschließen; waits until the dialog's list shows the new property, as a user sees it before OK. */
   private static void finish(PoolMetadataDialog d, CreateNewMetadata w) throws Exception {
      // The name is read before Abschließen, because the wizard closes after that click and the
      // list is then searched for exactly this text.
      String name = get(() -> find(w, JTextField.class, null).getText());
      click(w, "Abschließen");
      gone(w);
      // Column 0 of the dialog's table holds each property's display name, and that is what the
      // typed name is compared with.
      JTable t = find(d, JTable.class, null);
      // The rows are scanned again on each check, so the wait ends as soon as any row shows the
      // name.
      await(() -> {
         for (int r = 0; r < t.getRowCount(); r++)
            if (name.equals(t.getValueAt(r, 0)))
               return true;
         return false;
      }, name + " in the list");
   }

   /**
    * Selects the row whose column 0 equals the property's display name. Because changeSelection is
    * called without toggle or extend, each call replaces the selection, so with several matches
    * the last one wins. With no match the selection is left as it was.
    */
   private static void selectSpec(PoolMetadataDialog d, MetadataSpec spec) throws Exception {
      JTable t = find(d, JTable.class, null);
      edt(() -> {
         for (int r = 0; r < t.getRowCount(); r++)
            if (spec.getDisplayName().equals(t.getValueAt(r, 0)))
               t.changeSelection(r, 0, false, false);
      });
   }

   /**
    * Position of the property with this key in pool order, or -1 when it is absent; the tests
    * compare these positions to check deletions and the order restored by undo.
    */
   private int index(String key) {
      for (int i = 0; i < pool.countMetadataSpecs(); i++)
         if (key.equals(pool.getMetadataSpec(i).getKey()))
            return i;
      return -1;
   }

   @Test
   public void newPropertyOfEachTypeIsAddedOnOk() throws Exception {
      int before = pool.countMetadataSpecs();
      PoolMetadataDialog d = open();
      // Every type goes through the wizard within the same open dialog, so all new properties
      // reach the pool together on one OK.
      for (MetadataType type : MetadataType.values()) {
         CreateNewMetadata w = newProperty(d, type);
         if (type == MetadataType.BOUNDED_STRING) {
            // an empty name, and an enumeration without values, are refused
            name(w, "");
            click(w, "Abschließen");
            // Each refusal has to show exactly this text before the test goes on to the next
            // input.
            assertEquals("Die Eigenschaft benötigt einen eindeutigen Namen", answer("Namen", null));
            name(w, tag + type.getName());
            click(w, "Abschließen");
            assertEquals("Mindestens ein Eintrag ist notwendig.", answer("Eintrag", null));
            JTable values = find(w, JTable.class, null);
            edt(() -> {
               // Row 0 gets "Bio" and row 1 "Chemie". The true in column 1 of row 0 marks "Bio" as
               // the default, as checked below.
               values.setValueAt("Bio", 0, 0);
               values.setValueAt("Chemie", 1, 0);
               values.setValueAt(true, 0, 1);
            });
         } else
            name(w, tag + type.getName());
         finish(d, w);
      }
      // six of one's own are all a demo pool allows; nothing reaches the pool before OK
      FredJobsSupport.await(() -> PoolJobsSupport.buttons(d, "Mehr Eigenschaften nicht möglich.").size() == 1, "no seventh");
      assertEquals(before, pool.countMetadataSpecs());
      click(d, "OK");
      gone(d);
      // One property per type, so the count grows by exactly MetadataType.values().length.
      assertEquals(before + MetadataType.values().length, pool.countMetadataSpecs());
      for (MetadataType type : MetadataType.values())
         assertEquals(type, pool.findMetadataSpec(tag + type.getName()).getType());
      MetadataSpecBoundedString subject = pool.findBoundedMetadataSpec(tag + "Aufzählung");
      // The values keep the order they were typed in, and the row ticked in column 1 becomes the
      // default.
      assertEquals(Arrays.asList("Bio", "Chemie"), subject.getPossibleValues());
      assertEquals("Bio", subject.getDefaultValue());

      // A single undo takes back every property added by that one OK, and a single redo brings
      // them all back.
      undo();
      assertEquals(before, pool.countMetadataSpecs());
      redo();
      assertEquals(before + MetadataType.values().length, pool.countMetadataSpecs());

      PoolMetadataDialog again = open();
      // Reopened with the pool now holding its own properties, the dialog shows the limit button
      // straight away, without any adding.
      assertEquals(1, PoolJobsSupport.buttons(again, "Mehr Eigenschaften nicht möglich.").size());
      click(again, "Abbrechen");
      gone(again);
   }

   @Test
   public void propertyIsEditedMovedAndDeletedAndItsValuesFollow() throws Exception {
      // The vignette exists before the properties are created, so it can be given a value under
      // one of them later.
      Vignette v = add(mc(tag + "Frage", "a", "b"));
      PoolMetadataDialog d = open();
      CreateNewMetadata w = newProperty(d, MetadataType.STRING);
      name(w, tag + "Kapitel");
      finish(d, w);
      w = newProperty(d, MetadataType.STRING);
      // a name taken in this dialog, even before OK, is refused
      name(w, tag + "kapitel");
      click(w, "Abschließen");
      assertEquals("Die Eigenschaft " + tag + "kapitel ist bereits vorhanden. Geben Sie der neuen Eigenschaft einen eindeutigen Namen.",
            answer("bereits vorhanden", null));
      name(w, tag + "Seite");
      finish(d, w);
      click(d, "OK");
      gone(d);
      // Waits for the second of the two new properties to reach the pool before the vignette is
      // edited.
      await(() -> pool.findMetadataSpec(tag + "Seite") != null, "the new properties in the pool");

      // a value on the vignette through its properties dialog
      select(v);
      press("Eigenschaften der Aufgabe bearbeiten");
      JDialog props = dialog("Eigenschaften der Aufgabe/n");
      edt(() -> {
         // The label's parent is one row component in the panel, and the text field is the next
         // sibling after it: a row at index 4 means the field sits at index 5.
         Component label = find(props, javax.swing.JLabel.class, tag + "Kapitel").getParent();
         Container panel = label.getParent();
         int i = Arrays.asList(panel.getComponents()).indexOf(label);
         ((JTextField) panel.getComponent(i + 1)).setText("Drei");
      });
      click(props, "OK");
      gone(props);
      assertEquals("Drei", v.getMetadata(tag + "Kapitel"));

      // renamed, moved up, the other deleted
      await(() -> "Drei".equals(v.getMetadata(tag + "Kapitel")) && pool.findMetadataSpec(tag + "Kapitel") != null, "the value");
      d = open();
      final PoolMetadataDialog dd = d;
      selectSpec(d, pool.findMetadataSpec(tag + "Kapitel"));
      SwingUtilities.invokeLater(FredJobsSupport.tool(d, "Eigenschaften bearbeiten")::doClick);
      JDialog edit = dialog("Eigenschaften");
      // The field is found by the text it currently holds, the old name, and that text is then
      // replaced with the new name.
      edt(() -> find(edit, JTextField.class, tag + "Kapitel").setText(tag + "Abschnitt"));
      click(edit, "OK");
      gone(edit);
      List<AbstractButton> moves = new ArrayList<AbstractButton>();
      // Buttons with no tooltip and empty text are taken as the move buttons; the first of them is
      // clicked while the renamed property is still selected.
      for (AbstractButton b : FredJobsSupport.findAll(d, AbstractButton.class))
         if (b.getToolTipText() == null && b.getText().isEmpty())
            moves.add(b);
      edt(moves.get(0)::doClick);
      selectSpec(d, pool.findMetadataSpec(tag + "Seite"));
      // The remaining property is selected first, so the delete tool removes only that one.
      edt(FredJobsSupport.tool(dd, "Gewählte Eigenschaft(en) löschen")::doClick);
      click(d, "OK");
      gone(d);

      // After OK, the renamed key exists, the old key and the deleted key are gone, and the
      // vignette's value now sits under the new key.
      int at = index(tag + "Abschnitt");
      assertTrue(at >= 0);
      assertEquals(-1, index(tag + "Kapitel"));
      assertEquals(-1, index(tag + "Seite"));
      assertEquals("Drei", v.getMetadata(tag + "Abschnitt"));
      // One undo takes back the rename, the move and the delete together: the value returns under
      // the old key and "Seite" comes after "Kapitel" again.
      undo();
      assertEquals("Drei", v.getMetadata(tag + "Kapitel"));
      assertTrue(index(tag + "Seite") > index(tag + "Kapitel"));
   }

   @Test
   public void newEnumerationValueGoesToNoVignetteWithoutAValue() throws Exception {
      // Two vignettes; only the first gets a value, so the second can show that values are not
      // filled in where none was set.
      Vignette red = add(mc(tag + "Rot", "a", "b")), none = add(mc(tag + "Ohne", "a", "b"));
      PoolMetadataDialog d = open();
      CreateNewMetadata w = newProperty(d, MetadataType.BOUNDED_STRING);
      name(w, tag + "Farbe");
      JTable values = find(w, JTable.class, null);
      edt(() -> {
         values.setValueAt("rot", 0, 0);
         values.setValueAt("blau", 1, 0);
      });
      finish(d, w);
      click(d, "OK");
      gone(d);
      HashMap<String, String> rot = new HashMap<String, String>();
      rot.put(tag + "Farbe", "rot");
      // The value is set straight through the pool for the red vignette alone, outside any dialog.
      edt(() -> pool.updateMetadata(Arrays.asList(red), rot, null, null));

      // rot renamed to rosa, gruen added in a padding row
      renameValues(tag + "Farbe", "rosa", null, "gruen");
      assertEquals("rosa", red.getMetadata(tag + "Farbe"));
      // The vignette that had no value stays at the empty string, so the newly added value is not
      // given to it.
      assertEquals("", none.getMetadata(tag + "Farbe"));

      // rosa renamed to blau and blau to lila in one go: a value is renamed once
      renameValues(tag + "Farbe", "blau", "lila", null);
      assertEquals("blau", red.getMetadata(tag + "Farbe"));
   }

   /** Eigenschaften bearbeiten on an enumeration: each non-null text goes into its row's new value; then OK, OK. */
   private void renameValues(String key, String... newValues) throws Exception {
      PoolMetadataDialog d = open();
      selectSpec(d, pool.findMetadataSpec(key));
      SwingUtilities.invokeLater(FredJobsSupport.tool(d, "Eigenschaften bearbeiten")::doClick);
      JDialog edit = dialog("Eigenschaften");
      JTable mapping = find(edit, JTable.class, null);
      edt(() -> {
         // A null leaves that row's new-value cell as it was; only the given texts are written
         // into column 1.
         for (int row = newValues.length - 1; row >= 0; row--)
            if (newValues[row] != null)
               mapping.setValueAt(newValues[row], row, 1);
      });
      click(edit, "OK");
      gone(edit);
      click(d, "OK");
      gone(d);
      // Nulls are dropped before waiting: for ("rosa", null, "gruen") the wait ends once the
      // pool's possible values contain both "rosa" and "gruen".
      List<String> given = new ArrayList<String>(Arrays.asList(newValues));
      given.removeIf(value -> value == null);
      await(() -> pool.findBoundedMetadataSpec(key).getPossibleValues().containsAll(given), "the new values");
   }

   @Test
   public void undoClearsTheDefaultsOfTwoNewPropertiesOnAVignetteWithoutValues() throws Exception {
      Vignette none = add(mc(tag + "Ohne", "a", "b"));
      PoolMetadataDialog d = open();
      // Two enumerations, each with the values "a" and "c", and "c" marked as default through row
      // 1, column 1.
      for (String name : new String[] { "Stufe", "Farbe" }) {
         CreateNewMetadata w = newProperty(d, MetadataType.BOUNDED_STRING);
         name(w, tag + name);
         JTable values = find(w, JTable.class, null);
         edt(() -> {
            values.setValueAt("a", 0, 0);
            values.setValueAt("c", 1, 0);
            values.setValueAt(true, 1, 1);
         });
         finish(d, w);
      }
      click(d, "OK");
      gone(d);
      await(() -> pool.findMetadataSpec(tag + "Farbe") != null, "the new properties in the pool");
      // The vignette was given no values, so it takes the default "c" for both new properties.
      assertEquals("c", none.getMetadata(tag + "Stufe"));
      assertEquals("c", none.getMetadata(tag + "Farbe"));

      // One undo clears the defaults of both properties together, leaving empty strings.
      undo();
      assertEquals("", none.getMetadata(tag + "Stufe"));
      assertEquals("", none.getMetadata(tag + "Farbe"));
   }

   @Test
   public void filterOnANewPropertyCanBeEdited() throws Exception {
      Vignette v = add(mc(tag + "Frage", "a", "b"));
      PoolMetadataDialog d = open();
      CreateNewMetadata w = newProperty(d, MetadataType.STRING);
      name(w, tag + "Thema");
      finish(d, w);
      click(d, "OK");
      gone(d);
      // The new filter is appended at this index; it is edited there below and removed there at
      // the end.
      int filters = pool.countFilters();
      press("Neuen Filter anlegen");
      JDialog f = dialog("Neuer Filter");
      JComboBox<?> property = find(f, JComboBox.class, null);
      edt(() -> {
         // The combo box holds MetadataSpec items, and the one whose key matches the new property
         // is selected.
         for (int i = 0; i < property.getItemCount(); i++)
            if ((tag + "Thema").equals(((MetadataSpec) property.getItemAt(i)).getKey()))
               property.setSelectedIndex(i);
      });
      edt(() -> {
         // Every text field in the filter dialog is given the same value.
         for (JTextField t : FredJobsSupport.findAll(f, JTextField.class))
            t.setText("Wellen");
      });
      click(f, "OK");
      gone(f);
      assertEquals(filters + 1, pool.countFilters());
      press("Eigenschaften des Filters bearbeiten");
      JDialog e = dialog("Filter bearbeiten");
      edt(() -> {
         for (JTextField t : FredJobsSupport.findAll(e, JTextField.class))
            t.setText("Licht");
      });
      click(e, "OK");
      gone(e);
      // The filter at the recorded index holds the edited value.
      assertEquals("Licht", pool.getFilter(filters).getValue());
      // Removed directly on the pool, so the next test starts with the original number of filters.
      edt(() -> pool.removeFilter(pool.getFilter(filters)));
   }
}
