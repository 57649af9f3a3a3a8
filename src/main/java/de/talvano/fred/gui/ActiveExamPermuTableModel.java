/*
 * Single-column table model listing the permutation names of the pool's active exam. Every exam
 * event refreshes the whole table.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPermutation;
import de.talvano.fred.model.FredPool;

import javax.swing.table.DefaultTableModel;

public final class ActiveExamPermuTableModel extends DefaultTableModel {
	
	private FredPool pool;

	public ActiveExamPermuTableModel(final FredPool pool) {
		this.pool = pool;
		pool.addExamListener(new FredListener() {
			
			@Override
			public final void actionPerformed(Object o) {
				fireTableDataChanged();
			}
		});
	}
	
	@Override
	public final String getColumnName(int arg0) {
		return "Name";
	}
	
	@Override
	public final int getColumnCount() {
		return 1;
	}
	
	@Override
	public final int getRowCount() {
		// Zero rows while there is no pool or no active exam, so the accessors below are only
		// reached while an exam is active.
		if (pool == null)
			return 0;
		Exam e = pool.getActiveExam();
		if (e == null)
			return 0;
		return e.countPermutations();
	}
	
	@Override
	public final Object getValueAt(int arg0, int arg1) {
		return pool.getActiveExam().getPermutation(arg0).getName();
	}
	
	public final FredPermutation getPermutation(int arg0) {
		return pool.getActiveExam().getPermutation(arg0);
	}
	
	@Override
	public final void setValueAt(Object arg0, int arg1, int arg2) {
		// Renames the permutation in place; the String cast matches the String column class the
		// model declares.
		pool.getActiveExam().getPermutation(arg1).setName((String) arg0);
	}
	
	@Override
	public final Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }
}
