/*
 * Edits a blueprint: a name, one main property with a fixed list of values and a minimum and
 * maximum per value, extra check conditions, a total count and a search time. initBlueprint copies
 * a Blueprint into the inputs and resetFields reloads it, so edits never reach the given object.
 * submitDialog validates the inputs, and createBluePrint builds a new Blueprint from them. When
 * startSearchingVisible returns true, a toolbar tool turns the inputs into BluePrintConditions and
 * runs BluePrintFinder through ActionRunner, and the finder's listener hands the result back to
 * the event thread. The table models read the dialog's lists directly, so every change to those
 * lists is followed by a fire call.
 */
package de.talvano.fred.gui;

import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.actions.ActionRunner;
import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.BluePrintCondition;
import de.talvano.fred.model.Blueprint;
import de.talvano.fred.model.CheckCondition;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.MinMaxTupel;
import de.talvano.fred.model.NotPlausibleValuesException;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.BluePrintFinder;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;

import net.miginfocom.layout.CC;
import net.miginfocom.swing.MigLayout;

/**
 * Dialog fuer eine Blaupause: Name, Hauptkriterium mit Mindest- und Hoechstzahl je Wert,
 * Pruefbedingungen, Gesamtzahl der Aufgaben und Suchzeit. Mit {@link #startSearchingVisible()}
 * kommt die Suche nach passenden Aufgaben dazu.
 */
public class BluePrintDialog extends FredDialog {

  /**
   * Supplies every key, spec and value list. CheckCondModel and its editor reach it through the
   * dialog.
   */
  final FredPool openPool;

  /**
   * One finder serves every search; its finished listener is set only once, in the constructor.
   */
  final BluePrintFinder blueprintFinder = new BluePrintFinder();

  /** The exam a subclass created on submit; null otherwise. */
  Exam newExam;

  /** Holds the search tool; exists only when the search is shown. */
  FredToolbar<List<FredQuestion>> toolBar;

  /**
   * Before this table's conditions are read or removed, any open edit is stopped so that the typed
   * value is included.
   */
  JTable checkCondTable;

  private CheckCondModel checkCondModel;

  private FredTextField bluePrintNameField;

  /**
   * Lists boundedKeys(). The selected key is the main condition, and FoundModel's second column
   * also reads it.
   */
  private JComboBox<String> mainCondBox;

  private JTable mainCondTable;

  private MainCondModel mainCondModel;

  /** The possible values of the main condition, in the spec's order, and their bounds. */
  private final List<String> mainValues = new ArrayList<String>();

  /**
   * Bounds for each main value. showMainValues fills it with fresh objects, and
   * MainCondModel.setValueAt changes them in place.
   */
  private final HashMap<String, MinMaxTupel> mainCondValues = new HashMap<String, MinMaxTupel>();

  private JSpinner totalVignettes;

  private JSpinner searchTime;

  /** The vignettes of the last successful search, shown in foundTable. */
  private final List<Vignette> found = new ArrayList<Vignette>();

  private JTable foundTable;

  /**
   * Created only when startSearchingVisible is true, like the toolbar whose tool leads to search
   * and showSearchResult.
   */
  private AbstractTableModel foundModel;

  /** The blueprint given to initBlueprint; resetFields reloads it. */
  private Blueprint blueprint;

  public BluePrintDialog(final String title, final FredPool openPool, final JFrame parent) {
    super(title, parent, true);
    this.openPool = openPool;
    // The result changes table models, so it is moved from the runner thread onto the Swing event
    // thread.
    blueprintFinder.setFinishedListener(new FinishedListener() {
      @Override
      public void actionFinished() {
        // Called on the runner thread.
        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
            showSearchResult();
          }
        });
      }
    });
    // initNameField is a hook that subclasses may override, and it runs before init so that
    // nameField() is set by then.
    initNameField();
    init();
  }

  public BluePrintDialog(final FredPool openPool, final JFrame parent) {
    this(null, openPool, parent);
    // heading() is an instance method and cannot be an argument to this(...), so the title is set
    // after construction.
    setTitle(heading());
  }

  /**
   * This hook is read once while the window is built, so the search parts exist only if it
   * returned true at that point.
   */
  boolean startSearchingVisible() {
    return false;
  }

  String heading() {
    return "Blaupause";
  }

  String nameLabel() {
    return "Name der Blaupause:";
  }

  /**
   * Hook so that a subclass fills its own name field.
   */
  void setNameFieldText(final Blueprint blueprint) {
    bluePrintNameField.setText(blueprint.getName());
  }

  FredTextField nameField() {
    return bluePrintNameField;
  }

  void initNameField() {
    bluePrintNameField = new FredTextField("Neue Blaupause", 30);
  }

  @Override
  protected final RoundedWindow getRoundedWindow() {
    final JPanel panel = new JPanel(new MigLayout());

    // MigLayout keeps each component on the row until wrap, so every label sits to the left of its
    // input.
    panel.add(new JLabel(nameLabel()));
    panel.add(nameField(), new CC().growX().wrap());

    mainCondBox = new JComboBox<String>();
    // The first item added becomes selected. The listener is added only afterwards, so filling the
    // box triggers no reload.
    for (String key : boundedKeys())
      mainCondBox.addItem(key);
    // Any key change, including setSelectedItem in loadBlueprint, replaces all rows with 0..0
    // bounds.
    mainCondBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        showMainValues((String) mainCondBox.getSelectedItem(), new HashMap<String, MinMaxTupel>());
      }
    });
    panel.add(new JLabel("Hauptkriterium:"));
    panel.add(mainCondBox, new CC().wrap());

    // The model must exist before showMainValues, because that method fires on it.
    mainCondModel = new MainCondModel();
    mainCondTable = new JTable(mainCondModel);
    showMainValues((String) mainCondBox.getSelectedItem(), new HashMap<String, MinMaxTupel>());
    panel.add(createTableScrollPane(mainCondTable), new CC().spanX().growX().wrap());

    // The static model gets the dialog so that it and its editor can reach openPool and
    // boundedKeys.
    checkCondModel = new CheckCondModel(this);
    checkCondTable = new JTable(checkCondModel);
    // One editor serves both choice columns and refills its box for the column and row on each
    // edit.
    final CheckCondModel.EigenschaftValueEditor editor = new CheckCondModel.EigenschaftValueEditor(checkCondModel);
    checkCondTable.getColumnModel().getColumn(0).setCellEditor(editor);
    checkCondTable.getColumnModel().getColumn(1).setCellEditor(editor);
    panel.add(new JLabel("Prüfbedingungen:"), new CC().wrap());
    panel.add(createTableScrollPane(checkCondTable), new CC().spanX().growX().wrap());

    final JButton addCond = new JButton("Hinzufügen");
    addCond.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        final List<String> keys = boundedKeys();
        // With no bounded key there is no property to offer, so nothing is added.
        if (!keys.isEmpty()) {
          final MetadataSpecBoundedString spec = openPool.findBoundedMetadataSpec(keys.get(0));
          // The key comes from boundedKeys, so the spec is not null. The new row gets the default
          // value and the bounds 0 to the current total, e.g. 0..20.
          checkCondModel.conditions.add(new CheckCondition(spec, spec.getDefaultValue(), 0, (Integer) totalVignettes.getValue()));
          checkCondModel.fireTableDataChanged();
        }
      }
    });
    final JButton removeCond = new JButton("Entfernen");
    removeCond.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(final ActionEvent e) {
        // An open edit is committed first; otherwise the editor could write its value into a row
        // index that has shifted.
        stopEditing(checkCondTable);
        final int row = checkCondTable.getSelectedRow();
        if (row >= 0) {
          checkCondModel.conditions.remove(row);
          checkCondModel.fireTableDataChanged();
        }
      }
    });
    // split(2) puts both buttons into one cell that spans all columns.
    panel.add(addCond, new CC().spanX().split(2));
    panel.add(removeCond, new CC().wrap());

    // Built with int arguments, the model holds Integer values, which the (Integer) casts
    // elsewhere rely on.
    totalVignettes = new JSpinner(new SpinnerNumberModel(20, 1, 9999, 1));
    panel.add(new JLabel("Anzahl der Aufgaben:"));
    panel.add(totalVignettes, new CC().wrap());

    // Search time in seconds, from 1 to 3600, with 3 as the default.
    searchTime = new JSpinner(new SpinnerNumberModel(3, 1, 3600, 1));
    panel.add(new JLabel("Suchzeit (Sekunden):"));
    panel.add(searchTime, new CC().wrap());

    JComponent top = null;
    // Without this branch, toolBar, foundModel and foundTable stay null.
    if (startSearchingVisible()) {
      final List<FredTool<List<FredQuestion>>> tools = new ArrayList<FredTool<List<FredQuestion>>>();
      tools.add(new Search());
      toolBar = new FredToolbar<List<FredQuestion>>(tools, new ArrayList<FredTool<List<FredQuestion>>>());
      toolBar.updateTools(null);
      top = toolBar.getComponent();

      foundModel = new FoundModel();
      foundTable = new JTable(foundModel);
      foundTable.getSelectionModel().addListSelectionListener(new ToolSelectionListener(this));
      panel.add(new JLabel("Gefundene Aufgaben:"), new CC().wrap());
      panel.add(createTableScrollPane(foundTable), new CC().spanX().growX().wrap());
    }

    // top is null when no toolbar was built.
    return new RoundedWindow(heading(), panel, top);
  }

  private static JScrollPane createTableScrollPane(final JTable table) {
    // All three tables prefer a 400x100 viewport, and horizontal scrolling is off.
    table.setPreferredScrollableViewportSize(new Dimension(400, 100));
    return GuiUtils.createScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
  }

  /**
   * Fills the inputs from the blueprint. The blueprint itself is not changed by the dialog.
   */
  public final void initBlueprint(final Blueprint blueprint) {
    // Kept so that resetFields can reload it and submitDialog can let it keep its own name.
    this.blueprint = blueprint;
    loadBlueprint();
  }

  private void loadBlueprint() {
    setNameFieldText(blueprint);
    mainCondBox.setSelectedItem(blueprint.getMainConditionKey());
    // setSelectedItem may have reset every bound to 0..0 through the box listener. This call
    // restores the blueprint's bounds, so it must come after it.
    showMainValues(blueprint.getMainConditionKey(), blueprint.getMainConditionValues());

    // The table edits copies, so cancelling leaves the blueprint's conditions untouched.
    // Conditions on a property that is no longer in the pool are dropped.
    checkCondModel.conditions.clear();
    for (CheckCondition cc : blueprint.getCheckConditionValues()) {
      final MetadataSpecBoundedString spec = openPool.findBoundedMetadataSpec(cc.getMetaDataSpecKey());
      if (spec != null)
        checkCondModel.conditions.add(new CheckCondition(spec, cc.getValueName(), cc.min(), cc.max()));
    }
    checkCondModel.fireTableDataChanged();

    totalVignettes.setValue(blueprint.getTotalVignettes());
    searchTime.setValue(blueprint.getSearchTime());
  }

  /**
   * One row per possible value of the main condition; bounds come from the given map, 0..0 for
   * values not in it.
   */
  private void showMainValues(final String key, final Map<String, MinMaxTupel> from) {
    // Both collections are cleared first, so a key without a bounded spec leaves the table empty.
    mainValues.clear();
    mainCondValues.clear();
    final MetadataSpecBoundedString spec = openPool.findBoundedMetadataSpec(key);
    if (spec != null) {
      for (String value : spec.getPossibleValues()) {
        final MinMaxTupel t = from.get(value);
        mainValues.add(value);
        // Copies the bounds so that table edits never reach the map passed in. E.g. values a, b, c
        // with from = {a: 1..3} give rows a 1..3, b 0..0, c 0..0.
        mainCondValues.put(value, t == null ? new MinMaxTupel(0, 0) : new MinMaxTupel(t.min, t.max));
      }
    }
    mainCondModel.fireTableDataChanged();
  }

  /** Keys of the pool's properties with a fixed list of values. */
  final List<String> boundedKeys() {
    final List<String> keys = new ArrayList<String>();
    // The order follows getMetadataKeys. An empty result leaves mainCondBox without items.
    for (String key : openPool.getMetadataKeys())
      if (openPool.findBoundedMetadataSpec(key) != null)
        keys.add(key);
    return keys;
  }

  private static void stopEditing(final JTable table) {
    if (table.isEditing())
      table.getCellEditor().stopCellEditing();
  }

  /**
   * Setting the fields again on every show keeps what initBlueprint set.
   */
  @Override
  protected final void resetFields() {
    // Without a blueprint the fields keep whatever they hold.
    if (blueprint != null)
      loadBlueprint();
  }

  @Override
  protected boolean submitDialog() {
    final String name = bluePrintNameField.getText();
    if (name.trim().length() == 0) {
      GuiUtils.showErrorPopup("Bitte geben Sie einen Namen für die Blaupause ein.");
      return false;
    }
    final Blueprint sameName = openPool.findBluePrint(name);
    // Compared by identity: the edited blueprint may keep its name, but any other blueprint with
    // that name blocks saving.
    if (sameName != null && sameName != blueprint) {
      GuiUtils.showErrorPopup("Es gibt bereits eine Blaupause mit dem Namen \"" + name + "\".");
      return false;
    }
    // Null only when the box has no items, because boundedKeys found no property.
    if (mainCondBox.getSelectedItem() == null) {
      GuiUtils.showErrorPopup("Im Pool gibt es keine Eigenschaft mit festen Werten für das Hauptkriterium.");
      return false;
    }
    // The lists are thrown away; only the plausibility check in createConditions matters here.
    return createConditions(new ArrayList<BluePrintCondition>(), new ArrayList<BluePrintCondition>());
  }

  /**
   * Converts the inputs into search conditions. Shows the error and returns false if a minimum is
   * above its maximum.
   */
  private boolean createConditions(final ArrayList<BluePrintCondition> mainConds,
      final ArrayList<BluePrintCondition> checkConds) {
    // Both tables are committed first so that values still being typed are included.
    stopEditing(mainCondTable);
    stopEditing(checkCondTable);
    try {
      final String key = (String) mainCondBox.getSelectedItem();
      for (String value : mainValues) {
        final MinMaxTupel t = mainCondValues.get(value);
        // Adds one condition for every possible value, including those left at 0..0. The first
        // implausible one ends the loop with false, and callers then ignore the partly filled
        // lists.
        mainConds.add(new BluePrintCondition(key, value, t.min, t.max));
      }
      for (CheckCondition cc : checkCondModel.conditions)
        checkConds.add(new BluePrintCondition(cc.getMetaDataSpecKey(), cc.getValueName(), cc.min(), cc.max()));
    } catch (NotPlausibleValuesException e) {
      GuiUtils.showErrorPopup(e.getTitle(), e.getMessage());
      return false;
    }
    return true;
  }

  /**
   * Starts the search in the background; showSearchResult follows when it has finished.
   */
  private void search() {
    final ArrayList<BluePrintCondition> mainConds = new ArrayList<BluePrintCondition>();
    final ArrayList<BluePrintCondition> checkConds = new ArrayList<BluePrintCondition>();
    if (createConditions(mainConds, checkConds)) {
      // Old results are cleared before the run starts, so the table stays empty while the search
      // runs.
      found.clear();
      foundModel.fireTableDataChanged();
      // The spinner values are read now, so changing them later does not change this run.
      blueprintFinder.init((Integer) searchTime.getValue(), (Integer) totalVignettes.getValue(), mainConds,
          checkConds, openPool);
      ActionRunner.executeAction(blueprintFinder);
    }
  }

  private void showSearchResult() {
    // found was cleared in search, so after this it holds only this run's vignettes.
    if (blueprintFinder.lastSearchSucessfull())
      found.addAll(blueprintFinder.getMatchingVignettes());
    else
      GuiUtils.showErrorPopup("In der Suchzeit wurden keine Aufgaben gefunden, die zur Blaupause passen.");
    foundModel.fireTableDataChanged();
  }

  /** All questions of the vignettes selected in the result table. */
  final List<FredQuestion> currentlySelectedQuestions() {
    final List<FredQuestion> questions = new ArrayList<FredQuestion>();
    // Rows index found directly, since no sorter is set. Each selected vignette adds all of its
    // questions in index order.
    for (int row : foundTable.getSelectedRows()) {
      final Vignette v = found.get(row);
      for (int i = 0; i < v.countQuestions(); i++)
        questions.add(v.getQuestion(i));
    }
    return questions;
  }

  /**
   * A new blueprint from the current inputs.
   */
  public final Blueprint createBluePrint() {
    stopEditing(mainCondTable);
    stopEditing(checkCondTable);
    // New bounds objects, so later table edits leave the returned blueprint unchanged.
    final HashMap<String, MinMaxTupel> values = new HashMap<String, MinMaxTupel>();
    for (Map.Entry<String, MinMaxTupel> e : mainCondValues.entrySet())
      values.put(e.getKey(), new MinMaxTupel(e.getValue().min, e.getValue().max));
    // The condition list is new, but its CheckCondition objects are the same ones the table edits.
    return new Blueprint(bluePrintNameField.getText(), (String) mainCondBox.getSelectedItem(), values,
        new ArrayList<CheckCondition>(checkCondModel.conditions), (Integer) totalVignettes.getValue(),
        (Integer) searchTime.getValue());
  }

  /**
   * Toolbar tool whose action ignores the selection and starts search().
   */
  final class Search extends FredTool<List<FredQuestion>> {
    @Override
    public String getName() {
      return "Aufgaben suchen";
    }

    @Override
    public String getTooltip() {
      return "Aufgaben passend zur Blaupause zusammenstellen";
    }

    @Override
    public void action(final List<FredQuestion> selected) {
      search();
    }
  }

  /** Value, minimum and maximum for each possible value of the main condition. */
  final class MainCondModel extends AbstractTableModel {
    @Override
    public int getRowCount() {
      return mainValues.size();
    }

    @Override
    public int getColumnCount() {
      return 3;
    }

    @Override
    public String getColumnName(final int column) {
      switch (column) {
      case 0:
        return "Wert";
      case 1:
        return "Min";
      default:
        return "Max";
      }
    }

    @Override
    public Class<?> getColumnClass(final int column) {
      return column == 0 ? String.class : Integer.class;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      // Only the bounds can be edited; the first column names the row.
      return column > 0;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final String value = mainValues.get(row);
      switch (column) {
      case 0:
        return value;
      case 1:
        return mainCondValues.get(value).min;
      default:
        return mainCondValues.get(value).max;
      }
    }

    @Override
    public void setValueAt(final Object aValue, final int row, final int column) {
      // Changes the shared bounds object in place. The Integer cast matches getColumnClass, which
      // gives the column an integer editor.
      final MinMaxTupel t = mainCondValues.get(mainValues.get(row));
      if (column == 1)
        t.min = (Integer) aValue;
      else
        t.max = (Integer) aValue;
      fireTableRowsUpdated(row, row);
    }
  }

  /** The vignettes found by the last search with their value of the main condition. */
  final class FoundModel extends AbstractTableModel {
    @Override
    public int getRowCount() {
      return found.size();
    }

    @Override
    public int getColumnCount() {
      return 2;
    }

    @Override
    public String getColumnName(final int column) {
      return column == 0 ? "Aufgabe" : "Hauptkriterium";
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final Vignette v = found.get(row);
      // Reads the current box selection, so changing the main key after a search changes what this
      // column shows.
      return column == 0 ? v.getName() : v.getMetadata((String) mainCondBox.getSelectedItem());
    }
  }

  /** Property, value, minimum and maximum of each check condition. */
  static final class CheckCondModel extends AbstractTableModel {

    final BluePrintDialog dialog;

    final List<CheckCondition> conditions = new ArrayList<CheckCondition>();

    /**
     * Keeps the dialog for openPool and boundedKeys, which the editor also uses through it.
     */
    CheckCondModel(final BluePrintDialog dialog) {
      this.dialog = dialog;
    }

    @Override
    public int getRowCount() {
      return conditions.size();
    }

    @Override
    public int getColumnCount() {
      return 4;
    }

    @Override
    public String getColumnName(final int column) {
      switch (column) {
      case 0:
        return "Eigenschaft";
      case 1:
        return "Wert";
      case 2:
        return "Min";
      default:
        return "Max";
      }
    }

    @Override
    public Class<?> getColumnClass(final int column) {
      return column < 2 ? String.class : Integer.class;
    }

    @Override
    public boolean isCellEditable(final int row, final int column) {
      return true;
    }

    @Override
    public Object getValueAt(final int row, final int column) {
      final CheckCondition cc = conditions.get(row);
      switch (column) {
      case 0:
        return cc.getMetaDataSpecKey();
      case 1:
        return cc.getValueName();
      case 2:
        return cc.min();
      default:
        return cc.max();
      }
    }

    /**
     * A new property also resets the value to that property's default.
     */
    @Override
    public void setValueAt(final Object aValue, final int row, final int column) {
      // An empty choice box gives null.
      if (aValue == null)
        return;
      final CheckCondition cc = conditions.get(row);
      switch (column) {
      case 0:
        // The key comes from boundedKeys through the editor, so the spec found here is not null.
        cc.setSpec(dialog.openPool.findBoundedMetadataSpec((String) aValue));
        break;
      case 1:
        // Column 1's box lists only the current spec's values, so the item passed is one of them.
        cc.setValue(aValue);
        break;
      case 2:
        cc.setMin((Integer) aValue);
        break;
      default:
        cc.setMax((Integer) aValue);
      }
      // Only this row is redrawn, which also shows a value reset by a property change.
      fireTableRowsUpdated(row, row);
    }

    /**
     * Choice box for the property (column 0) or for one of its values (column 1). Choosing an
     * item ends the edit at once, through EigenschaftItemListener.
     */
    static final class EigenschaftValueEditor extends AbstractCellEditor implements TableCellEditor {

      final CheckCondModel model;

      private final JComboBox<String> box = new JComboBox<String>();

      EigenschaftValueEditor(final CheckCondModel model) {
        this.model = model;
        // The item listener ends the edit as soon as an item is chosen.
        box.addItemListener(new EigenschaftItemListener(this));
      }

      @Override
      public Component getTableCellEditorComponent(final JTable table, final Object value, final boolean isSelected,
          final int row, final int column) {
        // Filling the box fires item events; the table listens only after this returns.
        box.removeAllItems();
        final List<String> items;
        if (column == 0) {
          // Read fresh on each edit, so the list follows the pool's current properties.
          items = model.dialog.boundedKeys();
        } else {
          final MetadataSpecBoundedString spec = model.dialog.openPool
              .findBoundedMetadataSpec(model.conditions.get(row).getMetaDataSpecKey());
          // Without a spec the box stays empty, and getCellEditorValue then gives null, which
          // setValueAt ignores.
          items = spec == null ? new ArrayList<String>() : spec.getPossibleValues();
        }
        for (String item : items)
          box.addItem(item);
        // If value is not among the items, the non-editable box ignores it and stays on its first
        // item.
        box.setSelectedItem(value);
        return box;
      }

      @Override
      public Object getCellEditorValue() {
        return box.getSelectedItem();
      }

      /**
       * Redeclared so that classes in this package, such as EigenschaftItemListener, may call it;
       * a protected method declared here is visible in the whole package.
       */
      @Override
      protected void fireEditingStopped() {
        super.fireEditingStopped();
      }
    }
  }
}
