/*
 * Builds the task table panel: a JTable over VignettesTableModel, sorted and filtered through the
 * TopLevelFilter's row sorter, placed in a RoundedWindow with a toolbar of FredTool actions that
 * work on the selected vignettes. Selection changes go to the QuestionsWindow and then refresh
 * which tools are enabled. Pool events select created or updated vignettes, update the title
 * counts, and reset column widths when an exam or metadata loads. The constructor must run first,
 * and createComponent must run before anything that uses model, table, toolBar or innerWindow,
 * because those fields are only assigned there. The dontSwitchVignettesOnUpdateVignetteEvent flag
 * is raised around calls that may edit the selected vignettes, so the UPDATE events they cause do
 * not move the selection.
 */
package de.talvano.fred.gui;

import de.talvano.common.Feature;
import de.talvano.common.FinishedListener;
import de.talvano.common.GenericFileLocator;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.ErrorListener;
import de.talvano.common.gui.ModelEditorListener;
import de.talvano.common.gui.table.Col;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.QualityDataSetReader;
import de.talvano.fred.filter.TopLevelFilter;
import de.talvano.fred.gui.metadata.QualityDialog;
import de.talvano.fred.gui.metadata.VignetteMetadataDialog;
import de.talvano.fred.gui.table.FredColSelector;
import de.talvano.fred.model.EventType;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredSetQualityDataAction;
import de.talvano.fred.model.MetadataEvent;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteEvent;
import de.talvano.fred.model.VignetteListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableRowSorter;

import org.apache.log4j.Logger;

public class VignettesWindow {
  static Logger LOG = Logger.getLogger(VignettesWindow.class);

  FredPool pool;
  private RoundedWindow innerWindow;
  QuestionsWindow questionsWindow;

  private TopLevelFilter topFilter;
  /**
   * Set to true only while the questions window is refilled or the metadata dialog is shown, and
   * reset right after; while it is true, the vignette listener ignores UPDATE events and keeps the
   * current selection.
   */
  boolean dontSwitchVignettesOnUpdateVignetteEvent;
  JTable table;
  /**
   * Assigned in createComponent; the editor listener registered in the constructor calls it, so
   * that listener relies on createComponent having run.
   */
  FredToolbar<List<Vignette>> toolBar;

  private CreateNewVignette createNewVignette;
  private ImportVignettesWizard importVignettes;
  VignetteMetadataDialog vignetteMetadataDialog;
  private QualityDialog qualityDialog;
  VignettesTableModel model;

  /**
   * Only stores the collaborators, registers the editor listener and creates the dialogs once,
   * owned by the frame, for reuse; the table and toolbar are built later in createComponent.
   */
  public VignettesWindow(final JFrame frame, FredPool pool, TopLevelFilter topFilter, QuestionsWindow questionsWindow) {

    this.topFilter = topFilter;
    this.pool = pool;
    this.questionsWindow = questionsWindow;

    // Edits in the questions window can change whether a tool applies, so the toolbar is
    // re-evaluated against the current selection.
    questionsWindow.addDataChangedListener(new ModelEditorListener() {
      public final void editorDataChanged() {
        List<Vignette> currentSelection = currentlySelected();
        toolBar.updateTools(currentSelection);
      }
    });

    createNewVignette = new CreateNewVignette(frame, pool);
    vignetteMetadataDialog = new VignetteMetadataDialog(frame, pool);
    qualityDialog = new QualityDialog(frame, pool);
    importVignettes = new ImportVignettesWizard(frame, pool);
  }

  /**
   * Shows visible versus total rows when the filter hides some; for example, 12 of 40 rows passing
   * the filter gives "Aufgaben (12/40)", and 40 of 40 gives plain "Aufgaben". It needs model and
   * innerWindow, so it works only after createComponent.
   */
  final void updateWindowTitle() {
    int cntTotal;
    cntTotal = model.getRowCount();
    // This sorter is the same TableRowSorter that createComponent installs on the table, so the
    // count matches what the table shows.
    int cntFiltered = topFilter.getSorter().getViewRowCount();

    if(cntFiltered != cntTotal) {
      innerWindow.setTitle("Aufgaben (" + cntFiltered + "/" + cntTotal + ")");
    } else {
      innerWindow.setTitle("Aufgaben");
    }
  }

  final Component createComponent() {

    model = new VignettesTableModel(this.pool);
    table = new CustomRendererTable(model);
    // Feeds the new selection to the questions window first and only then re-evaluates the
    // toolbar; the flag stops updates made while refilling the fields from reselecting a vignette.
    table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
      public final void valueChanged(ListSelectionEvent e) {
        List<Vignette> selection = currentlySelected();
        dontSwitchVignettesOnUpdateVignetteEvent = true;
        questionsWindow.updateFields(selection);
        dontSwitchVignettesOnUpdateVignetteEvent = false;
        toolBar.updateTools(selection);
      }
    });
    table.addMouseListener(new MouseAdapter() {
      public final void mouseClicked(MouseEvent e) {
        // Only double (or more) clicks open the dialog; single clicks just change the selection
        // through the selection listener.
        if(e.getClickCount() > 1) {
          if(!currentlySelected().isEmpty()) {
            List<Vignette> currentSelection = currentlySelected();
            vignetteMetadataDialog.setVignettes(currentSelection);
            dontSwitchVignettesOnUpdateVignetteEvent = true;
            vignetteMetadataDialog.setVisible(true);
            dontSwitchVignettesOnUpdateVignetteEvent = false;
          }
        }
      }
    });
    TableRowSorter<VignettesTableModel> tableSorter;
    // One sorter is shared by the filter and the table, so filter changes hide rows here, and all
    // view/model index conversions in this class go through it.
    topFilter.setRowSorter(tableSorter = new TableRowSorter<VignettesTableModel>(model));
    table.setRowSorter(tableSorter);

    // select created or updated vignettes in the table
    pool.addVignetteListener(new VignetteListener() {
      public final void actionPerformed(VignetteEvent e) {
        // CREATE always selects the new vignette; UPDATE selects it unless the flag is set; other
        // event types are ignored.
        switch(e.getType()) {
          case CREATE: {
            selectVignette(e.getVignette());
            break;
          }
          case UPDATE: {
            if(dontSwitchVignettesOnUpdateVignetteEvent) {
              return;
            }
            selectVignette(e.getVignette());
          }
        }
      }

      public final int getTier() {
        return Tier.GUI;
      }
    });


    // A filter change alters the visible row count, so the title is recalculated.
    pool.addFilterListener(new FredListener() {
      public final void actionPerformed(Object e) {
        updateWindowTitle();
      }
    });

    JPanel panel = new JPanel(new BorderLayout());

    JScrollPane scrollPane = GuiUtils.createScrollPane(table, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

    JButton moreSelector = new JButton("...");
    final FredColSelector<Vignette> selector = new FredColSelector<Vignette>(getClass().getName(), model, table.getColumnModel(), false);
    moreSelector.addActionListener(selector);
    moreSelector.setToolTipText("Tabellenmenü");
    scrollPane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, moreSelector);

    // On ACTIVATED or LOAD, each shown column gets the model's preferred width and half of it as
    // minimum (a preferred width of 120 gives a minimum of 60); then the selector is rebuilt and
    // the active exam column enabled. On SAVE, the current column layout is handed to the model to
    // store.
    pool.addExamListener(new FredListener() {
      public final void actionPerformed(Object ev) {
        ExamEvent e = (ExamEvent)ev;
        if(e.getType() == EventType.ACTIVATED || e.getType() == EventType.LOAD) {
          TableColumnModel colModel = table.getColumnModel();
          Enumeration<TableColumn> enumeration = colModel.getColumns();
          while(enumeration.hasMoreElements()) {
            TableColumn column = enumeration.nextElement();
            int modelIndex;
            // findColumn returns -1 when no model column has this identifier; such a column is
            // logged and left with its current widths.
            if((modelIndex = model.findColumn(column.getIdentifier().toString())) == -1) {
              LOG.error("could not find column for " + column.getIdentifier());
              continue;
            }
            int w = model.getPreferredWidth(modelIndex);
            column.setPreferredWidth(w);
            column.setMinWidth(w / 2);
            LOG.debug("Setting for column " + column.getIdentifier() + " width:" + w + " minWidth:" + (w / 2) + " maxWidth:" + model.getMaxWidth(modelIndex));
          }
          selector.reInit();
          selector.enableActiveExamCol();
        }
        if(e.getType() == EventType.SAVE) {
          model.saveColConfig(table.getColumnModel());
        }
      }
    });

    // Same width reset as for exams, but on metadata LOAD only; the active exam column is not
    // switched on here.
    pool.addMetadataListener(new FredListener() {
      public final void actionPerformed(Object ev) {
        MetadataEvent e = (MetadataEvent)ev;
        if(e.getType() == EventType.LOAD) {
          TableColumnModel colModel = table.getColumnModel();
          Enumeration<TableColumn> enumeration = colModel.getColumns();
          while(enumeration.hasMoreElements()) {
            TableColumn column = enumeration.nextElement();
            int modelIndex;
            if((modelIndex = model.findColumn(column.getIdentifier().toString())) == -1) {
              LOG.error("could not find column for " + column.getIdentifier());
              continue;
            }
            int w = model.getPreferredWidth(modelIndex);
            column.setPreferredWidth(w);
            column.setMinWidth(w / 2);
            LOG.debug("Setting for column " + column.getIdentifier() + " width:" + w + " minWidth:" + (w / 2) + " maxWidth:" + model.getMaxWidth(modelIndex));
          }
          selector.reInit();
        }
      }
    });

    panel.add(scrollPane, BorderLayout.CENTER);
    panel.setOpaque(false);

    // popupTools receives no entries here, so the toolbar gets an empty popup list.
    final List<FredTool<List<Vignette>>> tools = new ArrayList<FredTool<List<Vignette>>>();
    final List<FredTool<List<Vignette>>> popupTools = new ArrayList<FredTool<List<Vignette>>>();

    tools.add(new NewVignette());
    tools.add(new DuplicateVignette());
    tools.add(new DeleteVignette());
    tools.add(new SpacerTool<List<Vignette>>());
    tools.add(new VignetteProperties());

    // The quality history and quality import tools are added only when the feature check passes;
    // each is checked separately at its place in the toolbar order.
    if(FredMain.checkFeature(Feature.FRED_QUALITY_HISTORY)) {
      tools.add(new QualityHistory());
    }

    tools.add(new AddToExam());
    tools.add(new SpacerTool<List<Vignette>>());
    tools.add(new MakeComplex());
    tools.add(new DeComplexify());
    tools.add(new SpacerTool<List<Vignette>>());
    tools.add(new ImportVignettes());
    if(FredMain.checkFeature(Feature.FRED_QUALITY_HISTORY)) {
      tools.add(new ImportQualityDataSet());
    }

    toolBar = new FredToolbar<List<Vignette>>(tools, popupTools);
    // Starts with no value; tools that check the selection report noValueReason for null, so they
    // start disabled until a selection event arrives.
    toolBar.updateTools(null);

    // innerWindow must exist before updateWindowTitle, which writes its title.
    innerWindow = new RoundedWindow("Aufgaben", panel, toolBar.getComponent());
    updateWindowTitle();
    return innerWindow.getContent();
  }

  /**
   * Maps the vignette to its model row and then to its view row; a vignette that is not in the
   * model, or is hidden by the filter, gives -1 and is neither selected nor scrolled to.
   */
  private void selectVignette(Vignette vign) {
    int row = model.findVignette(vign);
    int vRow = row >= 0 ? table.convertRowIndexToView(row) : -1;
    if(vRow != -1) {
      // Setting the same single-row interval again would not fire a selection event, so the
      // questions window is refreshed directly to show the changed values.
      if(table.getSelectedRow() == vRow) {
        // manual refresh if just the value changed and the selection was not modified
        questionsWindow.updateFieldsWithCurrent();
      } else {
        table.getSelectionModel().setSelectionInterval(vRow, vRow);
      }
      Rectangle r = table.getCellRect(vRow, 0, true);
      table.scrollRectToVisible(r);
    }
  }

  /**
   * Converts each selected view row back to a model row through the sorter and returns a new list
   * in view order; it is empty when nothing is selected.
   */
  final List<Vignette> currentlySelected() {
    int[] viewRows = table.getSelectedRows();
    List<Vignette> list = new ArrayList<Vignette>();
    int iter = viewRows.length;
    for(int i = 0; i < iter; ++i) {
      int row = viewRows[i];
      list.add(model.getVignette(table.convertRowIndexToModel(row)));
    }
    return list;
  }

  /**
   * Returns a vignette only when exactly one row is selected; zero or several selected rows give
   * null.
   */
  public final Vignette getCurrentlySelectedVignette() {
    List<Vignette> c = currentlySelected();
    Vignette v = null;
    if(c.size() == 1) {
      v = c.get(0);
    }
    return v;
  }


  /**
   * Chooses the renderer by matching each Col's name against the shown column name with
   * Intl.equals; the first match wins, and columns with no match use the JTable default.
   */
  final class CustomRendererTable extends JTable {
    public CustomRendererTable(VignettesTableModel model) {
      super(model);
    }

    public final TableCellRenderer getCellRenderer(final int row, final int column) {
      Col[] allCols;
      int iterLength = (allCols = model.getAllCols()).length;
      for(int i = 0; i < iterLength; ++i) {
        Col col = allCols[i];
        if(!Intl.equals(col.colName(), getColumnName(column))) {
          continue;
        }
        TableCellRenderer renderer = null;
        try {
          // The converted index is discarded; the call only checks that the row is valid for the
          // sorter, and an IndexOutOfBoundsException makes the column fall back to the default
          // renderer.
          table.convertRowIndexToModel(row);
          renderer = col.getCellRenderer();
        } catch(IndexOutOfBoundsException e) {
          renderer = null;
        }
        // A Col without its own renderer also falls back to the default.
        return (renderer != null) ? renderer : super.getCellRenderer(row, column);
      }
      return super.getCellRenderer(row, column);
    }
  }

  final class AddToExam extends FredTool {

    final String getIconFilePrefix() {
      return "fred_toolbar_hinzufuegen";
    }

    public final String getTooltip() {
      return "Gewählte Aufgaben zur aktiven Prüfung hinzufügen";
    }

    /**
     * With an active exam, only vignettes not yet in it are passed on. Without one, the user is
     * asked for a name and a new exam is created and activated with the whole selection.
     */
    public final void action(Object value) {
      List<Vignette> selection = (List<Vignette>)value;
      if(pool.getActiveExam() != null) {
        Exam e = pool.getActiveExam();

        List<Vignette> toadd = new ArrayList<Vignette>(selection.size());
        for(Vignette v : selection) {
          if(!e.contains(v)) {
            toadd.add(v);
          }
        }

        model.fireTableDataChanged();

        pool.addVignettesToExam(toadd, pool.getActiveExam());
      } else {
        String name;
        // Cancelling the dialog (null) or entering a blank name aborts without creating an exam.
        if((name = JOptionPane.showInputDialog("Name der Prüfung", "Neue Prüfung")) == null || name.trim().length() == 0) {
          return;
        }
        pool.createAndActivateNewExam(name, selection);
      }
    }

    /**
     * A null return means enabled. The checks run in order: empty selection, finalized active
     * exam, no new vignette, then the pool's own rule. For example, two selected vignettes that
     * are both already in the active exam give "Keine neue Aufgabe gewählt."
     */
    public final String reasonNotEnabled(Object value) {
      final List<Vignette> v = (List<Vignette>)value;
      if(v == null || v.isEmpty()) {
        return noValueReason(false);
      }
      Exam activeExam;
      // Without an active exam, only the pool's rule decides.
      if((activeExam = pool.getActiveExam()) != null) {
        if(activeExam.isFinalized()) {
          return "Prüfung bereits festgeschrieben, daher nicht änderbar.";
        }
        boolean ok = false;
        for(Vignette vignette : v) {
          if(!activeExam.contains(vignette)) {
            ok = true;
          }
        }
        if(!ok) {
          return "Keine neue Aufgabe gewählt.";
        }
      }
      return FredPool.reasonNotAddToExam(v);
    }
  }

  final class QualityHistory extends FredTool {

    public final String getIconFilePrefix() {
      return "fred_toolbar_quality";
    }

    public final String getTooltip() {
      return "Qualitätsdaten der Aufgabe untersuchen";
    }

    /**
     * Takes the first element; reasonNotEnabled only enables this tool when exactly one vignette
     * is selected.
     */
    public final void action(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      qualityDialog.setVignette(v.get(0));
      qualityDialog.setVisible(true);
    }

    public final String reasonNotEnabled(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      if(v == null) {
        return noValueReason(false);
      }
      if(v.size() != 1) {
        return "Wählen Sie genau eine Aufgabe aus.";
      }
      return null;
    }

    public final String getName() {
      return "Qualitätadaten";
    }
  }

  final class MakeComplex extends FredTool {

    final String getIconFilePrefix() {
      return "fred_toolbar_einfach-komplex";
    }

    public final String getTooltip() {
      return "In komplexe Aufgabe überführen";
    }

    public final void action(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      pool.moveIntoNewComplexVignette(v);
    }

    /**
     * Enabled only for a non-empty selection that holds no complex vignette; one complex vignette
     * among several disables it.
     */
    public final String reasonNotEnabled(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      if(v == null || v.isEmpty()) {
        return noValueReason(false);
      }
      for(Vignette vignette : v) {
        if(vignette.isComplex()) {
          return "Komplexe Aufgaben dürfen nicht gewählt werden";
        }
      }
      return null;
    }

    public final String getName() {
      return "MK";
    }
  }

  final class DeComplexify extends FredTool {

    final String getIconFilePrefix() {
      return "fred_toolbar_komplex-einfach";
    }

    public final String getTooltip() {
      return "Komplexe Aufgabe in Einzelaufgabe auflösen";
    }

    /**
     * Asks for confirmation first because headings, explanations and images are lost; declining
     * changes nothing.
     */
    public final void action(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      if(GuiUtils.askForConfirmation("Komplexe Aufgabe/n auflösen", "Überschriften, Erläuterungen sowie Bilder gehen verloren.\nWollen Sie fortfahren?")) {
        pool.decomplexify(v);
      }
    }

    /**
     * The reverse of MakeComplex: every selected vignette must be complex.
     */
    public final String reasonNotEnabled(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      if(v == null || v.isEmpty()) {
        return noValueReason(false);
      }
      for(Vignette vignette : v) {
        if(!vignette.isComplex()) {
          return "Nur komplexe Aufgaben können aufgelöst werden.";
        }
      }
      return null;
    }

    public final String getName() {
      return "DK";
    }
  }

  final class DeleteVignette extends FredTool {

    public final String getIconFilePrefix() {
      return "fred_toolbar_loeschen";
    }

    public final String getTooltip() {
      return "Aufgabe(n) löschen";
    }

    public final String getName() {
      return "Löschen";
    }

    /**
     * Removes the whole selection through the pool without asking for confirmation here.
     */
    public final void action(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      pool.removeVignettes(v);
    }

    public final String reasonNotEnabled(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      if(v == null || v.isEmpty()) {
        return this.noValueReason(false);
      } else {
        return null;
      }
    }
  }

  final class VignetteProperties extends FredTool {

    public final String getIconFilePrefix() {
      return "fred_toolbar_eigenschaft";
    }

    public final String getTooltip() {
      return "Eigenschaften der Aufgabe bearbeiten";
    }

    /**
     * Raises the flag around the dialog in the same way as the double-click handler, so UPDATE
     * events while it is shown do not change the selection.
     */
    public final void action(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      vignetteMetadataDialog.setVignettes(v);
      dontSwitchVignettesOnUpdateVignetteEvent = true;
      vignetteMetadataDialog.setVisible(true);
      dontSwitchVignettesOnUpdateVignetteEvent = false;
    }

    public final String reasonNotEnabled(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      if(v == null || v.isEmpty()) {
        return this.noValueReason(false);
      } else {
        return null;
      }
    }

    public final String getName() {
      return "Eigenschaften";
    }
  }

  final class NewVignette extends FredTool {

    public final String getIconFilePrefix() {
      return "fred_toolbar_neu";
    }

    public final String getTooltip() {
      return "Neue Aufgabe anlegen";
    }

    /**
     * Ignores the selection and runs the create action that the constructor built, through
     * ActionRunner.
     */
    public final void action(Object value) {
      ActionRunner.execute(createNewVignette);
    }

    public final String getName() {
      return "Neu";
    }
  }

  final class DuplicateVignette extends FredTool {

    final String getIconFilePrefix() {
      return "fred_toolbar_duplizieren";
    }

    public final String getTooltip() {
      return "Aufgabe duplizieren";
    }

    /**
     * Copies the single selected vignette with copy(true) and adds the copy to the pool;
     * reasonNotEnabled guarantees exactly one element.
     */
    public final void action(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      Vignette first = v.get(0);
      Vignette clone = first.copy(true);
      pool.addVignette(clone, null, null);
    }

    public final String reasonNotEnabled(Object value) {
      List<Vignette> v = (List<Vignette>)value;
      if(v == null || v.size() != 1) {
        return "Nichts, bzw. mehr als eine Zeile ausgewählt.";
      } else {
        return null;
      }
    }
  }

  final class ImportVignettes extends FredTool {
    public final String getName() {
      return "Import";
    }

    public final String getTooltip() {
      return "Aufgaben importieren";
    }

    public final String getIconFilePrefix() {
      return "fred_toolbar_import";
    }

    /**
     * Runs the single import wizard created in the constructor, so the same wizard instance is
     * reused each time.
     */
    public final void action(Object value) {
      ActionRunner.execute(importVignettes);
    }
  }

  class ImportQualityDataSet extends FredTool implements ErrorListener {
    public final String getTooltip() {
      return "Qualitätsdaten importieren";
    }

    public final String getName() {
      return "Qualitätsdatenimport";
    }

    public final String getIconFilePrefix() {
      return "fred_toolbar_quality_import";
    }

    /**
     * Lets the user pick a file, extracts the "dataset.quali" entry, and runs a
     * QualityDataSetReader through ActionRunner. When the read finishes, the result is stored in
     * the pool after an overwrite check, and a report is shown. If the entry is missing, an
     * IOException is thrown, and it ends in the error popup below.
     */
    public final void action(final Object value) {
      FredFileLocator fredFileLocator = new FredFileLocator(GenericFileLocator.FileLocatorType.OPEN_FILE, "quali", "import.qualidataset");
      fredFileLocator.selectNewFile();
      try {
        File zippedTmpFile;
        if((zippedTmpFile = Stuff.unzipFileWithName(fredFileLocator.getFile(), "dataset.quali")) == null) {
          throw new IOException("Keine Qualitätsdaten vorhanden in der Datei: " + fredFileLocator.getFilename());
        }
        final QualityDataSetReader reader = new QualityDataSetReader();
        reader.init(zippedTmpFile, pool);
        reader.setFinishedListener(new FinishedListener() {
          public final void actionFinished() {
            Exam exam;
            // If the pool already holds quality data for the exam the reader found, the user must
            // confirm overwriting; declining returns before anything is imported.
            if(pool.qualityDataExists(exam = reader.getExam())) {
              if(!GuiUtils.askForConfirmation("Qualitätsdaten überschreiben", "Für die Prüfung \"" + exam.getName() + "\" sind bereits Qualitätsdaten im Pool vorhanden. \n" + "Sollen die vorhandenen Daten überschrieben werden?")) {
                return;
              }
            }
            pool.doImportQualityDataSet(new FredSetQualityDataAction(reader.getQualityData()));
            GuiUtils.showInformationPopUp("Qualitätsdaten importieren", reader.genReport(), true, WindowsRegistry.getFrame());
          }
        });
        reader.setErrorListener(this);
        ActionRunner.executeAction(reader);
      } catch(IOException e) {
        GuiUtils.showInformationPopUp("Fehler beim Import", "Qualitätsdaten konnten nicht importiert werden. Grund: " + e.getMessage(), true, WindowsRegistry.getFrame());
      }
    }

    /**
     * Does not depend on the selection: the tool is enabled as soon as any exam in the pool is
     * finalized. For example, three exams with none finalized give the message below.
     */
    public final String reasonNotEnabled(Object value) {
      int exams = pool.countExams();
      for(int i = 0; i < exams; ++i) {
        Exam e = pool.getExam(i);
        if(e.isFinalized()) {
          return null;
        }
      }
      return "Keine festgeschriebene Prüfung vorhanden, zu der ein Qualitätsdatensatz importiert werden könnte.";
    }

    /**
     * Receives errors reported by the reader; only the message is shown, and the throwable is not
     * displayed.
     */
    public void actionError(String message, Throwable throwable) {
      GuiUtils.showErrorPopup(message);
    }
  }
}
