/*
 * Builds and shows the popup menu for choosing which table columns are visible. The menu holds
 * optional save and export entries, any extra items from the caller, a separator, then one check
 * box per selectable column that mirrors the model's current selection. Toggling a box asks the
 * model to change its selection. A refusal flips the box back and posts an error status, while a
 * success notifies and saves the column layout. The object is itself the ActionListener that opens
 * the menu at the top-left corner of the clicked component.
 */
package de.talvano.common.gui.table;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.NetUtils;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.StatusCollector;
import de.talvano.common.actions.StatusMessage;
import de.talvano.common.actions.StatusMessageType;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public abstract class ColSelector<T> implements ActionListener {

    private static final Logger LOG = Logger.getLogger(ColSelector.class);

    private JPopupMenu menu;

    protected CommonTableModel<T> tableModel;
    protected TableColumnModel columnModel;

    private String tableName;
    private List<JMenuItem> additionalMenuItems;
    private boolean allowExport;
    private boolean inhibitSaveColSelection;

    private ArrayList<NetUtils.PreOpenConnectionModifier> listeners = new ArrayList<NetUtils.PreOpenConnectionModifier>();

    protected ColSelector(String tableName, CommonTableModel<T> tableModel, TableColumnModel columnModel,
                          boolean allowExport, boolean inhibitSaveColSelection, List<JMenuItem> additionalMenuItems) {
        this.tableModel = tableModel;
        this.columnModel = columnModel;
        this.tableName = tableName;
        this.additionalMenuItems = additionalMenuItems;
        // tableName is only read when exporting is allowed, so a null name is accepted otherwise.
        // Going over 72 chars is only reported, in the log and in expert mode as a popup, and
        // construction continues.
        if (allowExport && tableName.length() > 72) {
            final String logMsgModelNameTooLong = "Table name too long for file locator user pref key: " + tableName;
            LOG.error(logMsgModelNameTooLong);
            if (GuiUtils.isInExpertMode()) {
                GuiUtils.showErrorPopup(logMsgModelNameTooLong);
            }
        }
        this.allowExport = allowExport;
        this.inhibitSaveColSelection = inhibitSaveColSelection;
        menu = new JPopupMenu(Intl.intl("generic.mt.select.columns"));
        reInit();
    }

    /**
     * Clears and rebuilds every entry, so it can be called again to pick up changed columns or
     * selection in the model.
     */
    public final void reInit() {
        menu.removeAll();
        if (!inhibitSaveColSelection) {
            JMenuItem miSaveColSel = new JMenuItem(Intl.intl("generic.mi.save.column.selection"));
            miSaveColSel.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    tableModel.saveColConfig(columnModel);
                }
            });
            menu.add(miSaveColSel);
        }
        if (allowExport) {
            JMenuItem miExportTables = new JMenuItem(Intl.intl("generic.mi.export.table"));
            miExportTables.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent e) {
                    ActionRunner.execute(null);
                }
            });
            menu.add(miExportTables);
        }
        if (additionalMenuItems != null) {
            for (JMenuItem item : additionalMenuItems) {
                menu.add(item);
            }
        }
        menu.add(new JSeparator(SwingConstants.HORIZONTAL));
        Col[] allCols = tableModel.getAllCols();
        // selection is indexed like allCols, so the same i is used for both even when a column is
        // skipped.
        boolean selection[] = tableModel.getSelectedCols();
        for (int i = 0; i < allCols.length; i++) {
            final Col col = allCols[i];
            // Columns whose isSelectable() returns false get no menu entry.
            if (!col.isSelectable()) continue;
            final JCheckBoxMenuItem item = new JCheckBoxMenuItem(col.colName());
            item.setSelected(selection[i]);
            item.addActionListener(new ActionListener() {
                public final void actionPerformed(ActionEvent event) {
                    // false means the model refused the change; the error reported then refers to
                    // deselecting the last column. The box is flipped back so it matches the model
                    // again.
                    boolean hadChanged = tableModel.setColSelection(col, item.isSelected());
                    if (!hadChanged) {
                        item.setSelected(!item.isSelected());
                        StatusCollector.receiveStatus(new StatusMessage(StatusMessageType.ERROR, Intl.intl("generic.er.colselector.last.col.deselect")));
                    } else {
                        fireColumnSelectionChanged();
                        // Every accepted toggle saves the layout immediately, independent of the
                        // save menu entry.
                        tableModel.saveColConfig(columnModel);
                    }
                }
            });
            menu.add(item);
        }
    }

    protected final void fireColumnSelectionChanged() {
        for (Object listener : listeners) {
        }
    }

    /**
     * The event source must be a Component, otherwise the cast fails. The menu opens at offset 0,0
     * of that component.
     */
    public void actionPerformed(ActionEvent event) {
        Component anchor = (Component) event.getSource();
        int x = 0;
        int y = 0;
        menu.show(anchor, x, y);
    }
}
