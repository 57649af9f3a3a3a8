/*
 * Edits a bounded-string metadata spec as a table of allowed values plus at most one default. The
 * model keeps at least 300 rows: values loaded by update fill the top and blank strings pad the
 * rest. getValue builds a new spec from the non-blank rows and the marked default. In mapping mode
 * an extra column shows each row's original value, and getMapping reports each row whose text
 * differs from the value it was loaded with.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.common.GuiUtils;
import de.talvano.common.gui.table.Col;
import de.talvano.fred.gui.table.FredTableModel;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

/**
 * GUI für die Eigenschaften einer Metadate.
 *
 */
public final class MetadataBoundedPropertiesEditor extends MetadataPropertiesEditor {

	private JTable table;

	private BoundedStringModel model;

	/**
	 * The model starts with only blank rows, so the table has rows to type into before update
	 * runs.
	 */
	public MetadataBoundedPropertiesEditor(boolean mappingMode) {
		model = new BoundedStringModel(mappingMode);
		model.init(new ArrayList<String>());
	}

	@Override
	public JComponent getEditorComponent() {

		JPanel mainPanel = new JPanel(new BorderLayout(5, 5));

		JPanel head = new JPanel(new GridLayout(2, 1));
		head.add(getHeadComponent());
		head.add(new JLabel("Gültige Werte:"));

		mainPanel.add(head, BorderLayout.NORTH);

		// The table exists only after this call, and buildValues uses it, so getValue and
		// reasonNotPlausible need getEditorComponent to have run first.
		table = new JTable(model);
		JScrollPane field = GuiUtils.createScrollPane(table,
													  ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
													  ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		field.setPreferredSize(new Dimension(150, 150));

		mainPanel.add(field, BorderLayout.CENTER);

		return mainPanel;
	}

	@Override
	public MetadataSpec getValue() {

		ArrayList<String> values = buildValues();

		// Blank rows are dropped from the values, but the default is taken directly from the
		// model's marked row.
		return new MetadataSpecBoundedString(getKey(), values, model.getDefaultValue(), true, isEditable());
	}

	private ArrayList<String> buildValues() {

		// Ends a running cell edit so the text still in the editor is written to the model before
		// the rows are read.
		if(table.isEditing()) {
			table.getCellEditor().stopCellEditing();
		}

		ArrayList<String> values = new ArrayList<String>();

		for(int i = 0; i < model.getRowCount(); i++) {
			String val = model.data(i);
			if(val != null && val.trim().length() > 0) {
				values.add(val);
			}
		}
		return values;
	}

	@Override
	public HashMap<String, String> getMapping() {

		HashMap<String, String> map = new HashMap<String, String>();

		for(int i = 0; i < model.getRowCount(); i++) {
			String orig = model.original(i);
			String data = model.data(i);

			// Example: a row loaded as "rot" and edited to "blau" gives rot→blau; a blank padding
			// row filled with "gelb" gives ""→gelb; unchanged rows are left out.
			if(!orig.equals(data)) {
				map.put(orig, data);
			}
		}
		return map;
	}

	final class BoundedStringModel extends FredTableModel<Object> {

		private boolean mappingMode;

		/**
		 * Kept in parallel with data, row for row, so original(i) and data(i) always refer to the
		 * same row.
		 */
		private List<String> originalData = new ArrayList<String>();
		private List<String> data = new ArrayList<String>();

		/**
		 * zeigt auf data, nicht originalData!!!
		 */
		private int defaultIdx = -1;
		/**
		 * Rows are padded up to this count; a longer list of values is kept whole without padding.
		 */
		private int MAX_ENTRIES = 300;
		private Col<?>[] cols;

		private BoundedStringModel(boolean mappingMode) {
			super(false);
			this.mappingMode = mappingMode;
			initCols();
		}

		@Override
		protected String getModelName() {
			return "BoundedStringModel";
		}

		public String getDefaultValue() {
			if(defaultIdx >= 0) {
				return data.get(defaultIdx);
			}
			return null;
		}

		/**
		 * Both lists are reset in parallel and padded with "" so blank rows are ready for new
		 * values. The default mark is cleared; initDefaultValue sets it again afterwards.
		 */
		public void init(List<String> values) {
			data.clear();
			originalData.clear();
			defaultIdx = -1;

			for(String val : values) {
				data.add(val);
				originalData.add(val);
			}
			int missing = MAX_ENTRIES - data.size();
			for(int i = 0; i < missing; i++) {
				data.add("");
				originalData.add("");
			}
			fireTableDataChanged();
		}

		@Override
		public int getRowCount() {
			return data.size();
		}

		public String data(int idx) {
			return data.get(idx);
		}

		public String original(int idx) {
			return originalData.get(idx);
		}

		@Override
		public Col<?>[] getAllCols() {

			// Built once and cached; mappingMode is fixed in the constructor, so the column set
			// never changes.
			if(cols != null) {
				return cols;
			}

			if(mappingMode) {
				cols = new Col[] {
						new OrigVal(), new NewVal(), new Default()
				};
			} else {
				cols = new Col[] {
						new NewVal(), new Default()
				};
			}
			return cols;
		}

		public void initDefaultValue(String defaultValue) {
			// Marks the first row equal to the given value. A value found in no row gives -1, so
			// no row is marked.
			this.defaultIdx = data.indexOf(defaultValue);
		}

		final class OrigVal extends Col<String> {
			@Override
			public String colName() {
				return "Ursprünglicher Wert";
			}

			@Override
			protected Class<String> dataClass() {
				return String.class;
			}

			@Override
			public String getValue(int rowIdx) {
				return original(rowIdx);
			}

		}

		final class NewVal extends Col<String> {
			@Override
			public String colName() {
				return "Wert";
			}

			@Override
			protected Class<String> dataClass() {
				return String.class;
			}

			@Override
			protected boolean isEditable(int rowIdx) {
				return true;
			}

			@Override
			protected void setValue(String val, int rowIdx) {
				data.set(rowIdx, val);
			}

			@Override
			public String getValue(int rowIdx) {
				return data(rowIdx);
			}

		}

		final class Default extends Col<Boolean> {
			@Override
			public String colName() {
				return "Standard";
			}

			@Override
			protected Class<Boolean> dataClass() {
				return Boolean.class;
			}

			@Override
			protected boolean isEditable(int rowIdx) {
				return true;
			}

			@Override
			protected void setValue(Boolean isDefault, int rowIdx) {
				// Checking a row moves the single default there, and the full refresh unchecks the
				// previously marked row. Unchecking changes anything only when it is the marked
				// row.
				if(isDefault) {
					defaultIdx = rowIdx;
					fireTableDataChanged();
				} else {
					if(defaultIdx == rowIdx) {
						defaultIdx = -1;
						fireTableDataChanged();
					}
				}
			}

			@Override
			public Boolean getValue(int rowIdx) {
				return rowIdx == defaultIdx;
			}

		}

	}

	@Override
	public void update(MetadataSpec spec) {
		super.update(spec);
		MetadataSpecBoundedString bSpec = (MetadataSpecBoundedString) spec;
		// Loading replaces all rows and clears the default. The default is marked again only when
		// the spec needsValue.
		model.init(bSpec.getPossibleValues());
		if(bSpec.needsValue()) {
			model.initDefaultValue(bSpec.getDefaultValue());
		}
	}

	@Override
	public String reasonNotPlausible() {

		ArrayList<String> values = buildValues();
		// Counted after blank rows are dropped, so a table with only blanks fails.
		if(values.size() <= 0) {
			return "Mindestens ein Eintrag ist notwendig.";
		}

		return null;
	}

	@Override
	public void clear() {
		super.clear();
		// Resets the table to blank rows with no default.
		model.init(new ArrayList<String>());
	}

	@Override
	void setDefaultValue(String defaultValue) {
		model.initDefaultValue(defaultValue);

	}
}
