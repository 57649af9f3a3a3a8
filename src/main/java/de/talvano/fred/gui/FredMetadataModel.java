/*
 * Table model for the metadata of a pool. init loads the pool's specs and splits them into visible
 * rows and hidden entries, and clears the list-value mapping. Moving, adding, removing and
 * updating change only the visible list, and each fires a full table refresh. getMetadatas joins
 * both lists back together. The four column classes read each row through getRow, and
 * updateMetadata also records list-value remapping in the mapping.
 */
package de.talvano.fred.gui;

import de.talvano.common.Stuff;
import de.talvano.common.gui.table.Col;
import de.talvano.fred.gui.table.FredTableModel;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.MetadataListMapping;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Datenmodell für die Metadaten
 */
public final class FredMetadataModel extends FredTableModel<MetadataSpec> {
	/** Anzeigbare Metadaten */
	private ArrayList<MetadataSpec> specs = new ArrayList<>();
	/** Ausgeblendete Metadaten */
	private ArrayList<MetadataSpec> hidden = new ArrayList<>();
	/** Zuordnung von bestehenden Listenwerten von Metadaten auf andere Listenwerte */
	private MetadataListMapping mapping = new MetadataListMapping();
	/**
	 * Set by init, which the constructor calls. allowNew reads its licence flag.
	 */
	private FredPool openPool;

	public FredMetadataModel(FredPool pool) {
		init(pool);
	}

	@Override
	protected final String getModelName() {
		return FredMetadataModel.class.getName();
	}

	/** aktuelle Metadata- und Mapping-Daten temporär alle löschen und neu laden */
	final void init(FredPool pool) {
		// Calling init again drops every edit made to the rows and to the mapping since the last
		// load, and rebuilds both lists from the pool.
		openPool = pool;
		mapping.clear();
		specs.clear();
		hidden.clear();

		final int count = openPool.countMetadataSpecs();
		for (int i = 0; i < count; i++) {
			final MetadataSpec ms = openPool.getMetadataSpec(i);
			// Hidden specs never become rows, but they stay in hidden so that getMetadatas returns
			// them and allowNew counts them.
			if (!ms.isHidden())
				specs.add(ms.getCopy());
			else
				hidden.add(ms.getCopy());
		}
		fireTableDataChanged();
	}

	@Override
	public final int getRowCount() {
		// Only visible specs are rows, so a row number indexes specs and never reaches hidden
		// entries.
		return specs.size();
	}

	/**
	 * Without an institutional licence, a new entry is allowed while at most 5 own entries exist
	 * beyond the built-in ones, as in FredPool.allowNewMetaData. The count is all entries, hidden
	 * ones included, minus BuiltinMetadata.count(). For example, with 3 built-ins, 8 entries give
	 * 5, which is still allowed, while 9 entries give 6, which blocks new ones.
	 */
	public final boolean allowNew() {
		// ohne institutionelle Lizenz höchstens 5 eigene Metadaten zusätzlich zu den eingebauten
		return openPool.isInstitutionalLicence() || specs.size() + hidden.size() - BuiltinMetadata.count() <= 5;
	}

	/**
	 * Gewählte Metadaten nach oben verschieben
	 */
	public final void moveUp(List<MetadataSpec> move) {
		// findIndices turns the selected specs into positions within specs, which Stuff.moveUp
		// then shifts; hidden entries keep their order.
		Stuff.moveUp(specs, Stuff.findIndices(specs, move));
		fireTableDataChanged();
	}

	public final void moveDown(List<MetadataSpec> move) {
		Stuff.moveDown(specs, Stuff.findIndices(specs, move));
		fireTableDataChanged();
	}

	/** Ermittelt spec in gegebener Zeile */
	public final MetadataSpec getRow(int row) {
		return specs.get(row);
	}

	public final void addMetadata(MetadataSpec spec) {
		specs.add(spec);
		fireTableDataChanged();
	}

	public final void removeMetadata(List<MetadataSpec> metadata) {
		// removeAll matches by equals and works on visible specs only, so a hidden spec passed in
		// stays.
		specs.removeAll(metadata);

		fireTableDataChanged();
	}

	public final List<MetadataSpec> getMetadatas() {
		// Hidden entries come first, then the visible ones in their current table order, so the
		// order set by moveUp and moveDown carries into the result.
		final ArrayList<MetadataSpec> result = new ArrayList<>();
		result.addAll(hidden);
		result.addAll(specs);
		return result;
	}

	public final void updateMetadata(MetadataSpec oldValue, MetadataSpec newValue, HashMap<String, String> listMapping) {
		// oldValue must be a visible spec, since indexOf gives -1 otherwise and remove(-1) throws.
		// Putting newValue back at the same index keeps its row position.
		final int index = specs.indexOf(oldValue);
		specs.remove(index);
		specs.add(index, newValue);

		mapping.update(newValue.getKey(), listMapping);

		// After the update under the new key, a changed key is also passed to the mapping through
		// renameMetadataKey.
		if (!oldValue.getKey().equals(newValue.getKey())) {
			mapping.renameMetadataKey(oldValue.getKey(), newValue.getKey());
		}

		fireTableDataChanged();
	}

	public final int[] findRows(List<MetadataSpec> specsWillBeChanged) {
		int[] result = new int[specsWillBeChanged.size()];

		for (int i = 0; i < specsWillBeChanged.size(); i++) {
			// A spec not among the visible ones yields -1 at its position. For example, three
			// specs at rows 0 and 4 with a hidden one between them give [0, -1, 4].
			result[i] = specs.indexOf(specsWillBeChanged.get(i));
		}
		return result;
	}

	///////////////////// Spalten

	@Override
	public final Col<?>[] getAllCols() {
		return new Col<?>[]{
			new Name(),
			new Type(),
			new Active(),
			new Default()
		};
	}

	////////////////// Klassen

	final class Name extends Col {
	@Override
		public final String colName() {
			return "Name";
		}

	@Override
		protected final int getDefaultWidth() {
			return 300;
		}

	@Override
		protected final Class<String> dataClass() {
			return String.class;
		}

	@Override
		public final Object getValue(int row) {
			return getRow(row).getDisplayName();
		}
	}

	final class Type extends Col {
	@Override
		public final String colName() {
			return "Art";
		}

	@Override
		protected final Class<String> dataClass() {
			return String.class;
		}

	@Override
		protected final int getDefaultWidth() {
			return 150;
		}

	@Override
		public final Object getValue(int row) {
			return getRow(row).getType().getName();
		}
	}

	final class Active extends Col {
	@Override
		public final String colName() {
			return "Aktiv";
		}

	@Override
		protected final int getMaxWidth() {
			return 100;
		}

	@Override
		protected final int getDefaultWidth() {
			return 70;
		}

	@Override
		protected final Class<Boolean> dataClass() {
			return Boolean.class;
		}

	@Override
		public final boolean isEditable() {
			return true;
		}

	@Override
		protected final void setValue(Object value, int row) {
			// Toggling the checkbox writes straight into the spec object held in specs.
			getRow(row).setActive((Boolean) value);
		}

	@Override
		public final Object getValue(int row) {
			return getRow(row).isActive();
		}
	}

	final class Default extends Col {
	@Override
		public final String colName() {
			return "Standardwert";
		}

	@Override
		protected final Class<String> dataClass() {
			return String.class;
		}

	@Override
		protected final boolean isSelectedByDefault() {
			return false;
		}

	@Override
		public final Object getValue(int row) {
			return getRow(row).getDefaultValueDisplay();
		}
	}

	//////////////////////// Getter

	public final MetadataListMapping getMapping() {
		return mapping;
	}
}
