/*
 * Table model for the complex questions of one vignette, with two string columns: the question
 * type's name and the question text. init swaps the vignette and fires a full data change. Before
 * init, or after init(null), the table has no rows.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import javax.swing.table.AbstractTableModel;

public final class QuestionsTableModel
extends AbstractTableModel {
	
	private Vignette v;
	
	public final int getRowCount() {
		if (v == null) {
			return 0;
		}
		return v.countComplexQuestions ();
	}

	public final int getColumnCount() {
		return 2;
	}
	
	public final String getColumnName(int column) {
		switch (column) {
		case 0: return "Art";
		case 1: return "Name";
		}
		// Any column other than 0 or 1 is rejected.
		throw new IllegalArgumentException();
	}
	
	public final Class<?> getColumnClass(int columnIndex) {
		return String.class;
	}
	
	public final Object getValueAt(int rowIndex, int columnIndex) {
		switch (columnIndex) {
		// Reads the vignette directly; the table only asks for rows below getRowCount, which is 0
		// while v is null.
		case 0: return v.getComplexQuestion (rowIndex).getType().getName();
		case 1: return v.getComplexQuestion (rowIndex).getText ();
		}
		throw new IllegalArgumentException();

	}
	
	/**
	 * Searches the given question in this vignette.
	 */
	public final int indexOf(FredQuestion q) {
		return v.findComplexQuestion(q);
	}
	public final FredQuestion question(int index) {
		return v.getComplexQuestion(index);
	}
	
	public final void init(Vignette v) {
		this.v = v;
		// Fires a full change because the row count and every cell can differ for the new
		// vignette.
		this.fireTableDataChanged();
	}
	
}
