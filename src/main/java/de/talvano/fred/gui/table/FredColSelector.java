/*
 * Column selector that can switch on one specific column, found by its localized name. The
 * constructor passes the title, table model and column model to ColSelector along with fixed flag
 * arguments.
 */
package de.talvano.fred.gui.table;

import de.talvano.common.Intl;
import de.talvano.common.gui.table.Col;
import de.talvano.common.gui.table.ColSelector;
import de.talvano.common.gui.table.CommonTableModel;

import javax.swing.table.TableColumnModel;

/**
 * UI-Logik für die Spaltenauswahltabelle.
 *
 */
public final class FredColSelector<T> extends ColSelector<T> {

	public FredColSelector(String title, CommonTableModel<T> tm, TableColumnModel tcm, boolean isSupermode) {
		super(title, tm, tcm, false, true, null);
	}

	public final void enableActiveExamCol() {
		for (Col column : tableModel.getAllCols()) {
			// Columns are matched by their localized display name, and a change event fires once
			// for each match.
			if (column.colName().equals(Intl.intl("vignettestable.ct.active"))) {
				tableModel.setColSelection(column, true);
				fireColumnSelectionChanged();
			}
		}
	}
}
