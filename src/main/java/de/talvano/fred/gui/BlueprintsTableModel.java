/*
 * Table model showing the pool's blueprints in a single Name column. Rows are read straight from
 * the pool, and blueprint create, delete, update and load events refresh the whole table.
 */
package de.talvano.fred.gui;

import de.talvano.common.gui.table.Col;
import de.talvano.fred.gui.table.FredTableModel;
import de.talvano.fred.model.Blueprint;
import de.talvano.fred.model.BlueprintEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;

public final class BlueprintsTableModel extends FredTableModel<Blueprint> {
	
	private FredPool openPool;
	private Col<?>[] cols;
	
	public BlueprintsTableModel(FredPool openPool) {
		this.openPool = openPool;
		openPool.addBlueprintListener(new FredListener() {
			@Override
			public final void actionPerformed(Object arg0) {
				BlueprintEvent ev = (BlueprintEvent) arg0;
				switch (ev.getType()) {
				case CREATE:
				case DELETE:
				case UPDATE:
				case LOAD:
					fireTableDataChanged();
					break;
				default:
					break;
				}
			}
		});
	}
	
	@Override
	protected final String getModelName() {
		// Fixed identifier handed to the FredTableModel base class.
		return "de.talvano.fred.gui.BlueprintsTableModel";
	}
	@Override
	public final int getRowCount() {
		return openPool.countBlueprints();
	}
	public final Blueprint bluePrint(int arg0) {
		return openPool.getBlueprint(arg0);
	}
	
	@Override
	public final Col<?>[] getAllCols() {
		// The column array is created on the first request and reused afterwards.
		if (cols == null) {
			cols = new Col[] {
					new Name()
			};
		}
		return cols;
	}
	
	final class Name extends Col {
		@Override
		public final String colName() {
			return "Name";
		}

		@Override
		protected final Class<String> dataClass() {
			return String.class;
		}
		
		@Override
		public final Object getValue(int row) {
			// The row index is used directly as the pool's blueprint index.
			return bluePrint(row).getName();
		}
	}
}
