/*
 * Lets the user edit the metadata specs of the pool held by a PoolSource, working on a
 * FredMetadataModel copy and writing it back to the pool only in submitDialog. getRoundedWindow
 * builds the model, the table and the toolbar once. Each table selection change is turned into a
 * list of MetadataSpec and passed to toolBar.updateTools, and the toolbar hands that list to the
 * tools' reasonNotEnabled and action methods. Edits from the properties sub-dialog, new specs
 * arriving through addMetadata, deletes and moves all change only the model. resetFields reloads
 * the model from the pool, discarding those edits.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.table.ColumnsConfig;
import de.talvano.fred.PoolSource;
import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.table.FredColSelector;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Bearbeitet die Aufgabeneigenschaften in einem Pool.
 */
public final class PoolMetadataDialog
extends FredDialog {
	
	/**
	 * Working copy of the pool's metadata that the table shows; it is created in getRoundedWindow
	 * and replaced only by reloading it in resetFields.
	 */
	FredMetadataModel model;
	
	JTable table;
	
	/**
	 * Parent frame, kept so that NewMetadata can hand it to CreateNewMetadata.
	 */
	private JFrame superFrame;
	
	private PoolSource poolSource;
	
	private RoundedWindow roundedWindow;
	
	/**
	 * Toolbar whose tools receive the current selection as a list of specs, or null when nothing
	 * is selected.
	 */
	FredToolbar<List<MetadataSpec>> toolBar;

	public PoolMetadataDialog(JFrame parent, PoolSource poolSource) {
		super("Aufgabeneigenschaften", parent);
		this.superFrame = parent;
		this.poolSource = poolSource;
		init();
		// toolBar is assigned only inside getRoundedWindow, so init() must have built the window
		// by this point; null sets the tools' state as if nothing were selected.
		toolBar.updateTools(null);
	}

	@Override
	protected final boolean submitDialog() {
		// Copies both the model's metadatas and its mapping into the pool and accepts the dialog
		// without any further check.
		poolSource.getPool().updateMetadatas(model.getMetadatas(), model.getMapping());
		return true;
	}

	@Override
	protected final RoundedWindow getRoundedWindow() {
		// Built once: later calls return the same window, so model, table and toolBar keep their
		// identity across resets.
		if (roundedWindow == null) {
			
			// state
			model = new FredMetadataModel(poolSource.getPool());
			
			// table
			table = new JTable(model);
			ColumnsConfig.setColumnSizes(table, model);
			table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
				@Override
				public final void valueChanged(ListSelectionEvent e) {
					// Maps each selected row index to its spec through the model, so the toolbar
					// always sees the specs themselves rather than row numbers.
					List<MetadataSpec> curSelected = new ArrayList<MetadataSpec>();
					int[] rows = table.getSelectedRows();
					for (int i = 0; i < rows.length; i++) {
						curSelected.add(model.getRow(rows[i]));
					}
					toolBar.updateTools(curSelected);
				}
			});
			
			table.addMouseListener(new MouseAdapter() {
				@Override
				public final void mouseClicked(MouseEvent e) {
					// A double-click opens the properties of the first selected spec only. Unlike
					// EditMetadata, it does not run reasonNotEnabled, so with several rows
					// selected it silently uses the first one.
					if (e.getClickCount() > 1) {
						// get selection
						List<MetadataSpec> selection = new ArrayList<MetadataSpec>();
						int[] rows = table.getSelectedRows();
						for (int i = 0; i < rows.length; i++) {
							selection.add(model.getRow(rows[i]));
						}
						// Show properties
						if (!selection.isEmpty()) {
							MetadataSpec sel = selection.get(0);
							if (sel.isValueEditable()) {
								MetadataPropertiesEditor propEditor = sel.createPropertiesEditor();
								MetadataPropertiesDialog propDialog = new MetadataPropertiesDialog(propEditor, sel);
								// The dialog is constructed first and builds its window around the
								// editor component; only then are the spec's current values loaded
								// into the editor before it is shown.
								propEditor.update(sel);
								propDialog.setVisible(true);
							}
						}
					}
				}
			});
			
			// -> scrollpane
			JScrollPane metaDataTablePane = GuiUtils.createScrollPane(table, 22, 31);
			// -> add "..." menu to scroll pane
			JButton columnSelector = new JButton("...");
			// The column menu is keyed by this dialog's class name and works on the same model and
			// column model as the table.
			columnSelector.addActionListener(
					new FredColSelector<MetadataSpec>(this.getClass().getName(), model, table.getColumnModel(), false)
			);
			columnSelector.setToolTipText("Tabellenmenü");
			// Places the "..." button in the top-right corner of the scroll pane, above the
			// vertical scrollbar.
			metaDataTablePane.setCorner(JScrollPane.UPPER_RIGHT_CORNER, columnSelector);
			metaDataTablePane.setPreferredSize(new Dimension(600, 400));
			
			// toolbar
			List<FredTool> tools = new LinkedList<FredTool>();
			List<FredTool> moveTools = new LinkedList<FredTool>();
			tools.add(new NewMetadata());
			tools.add(new EditMetadata());
			tools.add(new DeleteMetadata());
			moveTools.add(new MoveUp());
			moveTools.add(new MoveDown());
			// Raw-typed toolbar built from two tool groups: create/edit/delete, then the two move
			// tools.
			toolBar = new FredToolbar(tools, moveTools);
		
			roundedWindow = new RoundedWindow("Aufgabeneigenschaften", metaDataTablePane, toolBar.getComponent());
		}
		
		return roundedWindow;

	}
	
	/**
	 * Adds the spec to the model only; the pool is changed on submit. Passing null resets the tool
	 * state as if nothing were selected.
	 */
	public final void addMetadata(MetadataSpec meta) {
		model.addMetadata(meta);
		toolBar.updateTools(null);
	}

	@Override
	protected final void resetFields() {
		// Reloads the model from the pool, dropping every unsubmitted change, and resets the tools
		// to the no-selection state.
		model.init(poolSource.getPool());
		toolBar.updateTools(null);
	}

	// Move up
	final class MoveUp
	extends FredTool {

		final String getIconFilePrefix() {
			return "fred_toolbar_up";
		}

		@SuppressWarnings("unchecked")
		public final void action(Object obj) {
			// Accepts null or an empty list by doing nothing. After the move, each spec is looked
			// up at its new row and that row is added to the table selection, so the moved specs
			// stay selected.
			List<MetadataSpec> specs = (List<MetadataSpec>) obj;
			if (specs != null && !specs.isEmpty()) {
				model.moveUp(specs);
				int[] rows = model.findRows(specs);
				for (int i = 0; i < rows.length; i++) {
					table.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
				}
			}
		}
	}

	// Move down
	final class MoveDown
	extends FredTool {

		final String getIconFilePrefix() {
			return "fred_toolbar_down";
		}

		@SuppressWarnings("unchecked")
		public final void action(Object obj) {
			// Same as MoveUp, but moves the specs down before they are re-selected at their new
			// rows.
			List<MetadataSpec> specs = (List<MetadataSpec>) obj;
			if (specs != null && !specs.isEmpty()) {
				model.moveDown(specs);
				int[] rows = model.findRows(specs);
				for (int i = 0; i < rows.length; i++) {
					table.getSelectionModel().addSelectionInterval(rows[i], rows[i]);
				}
			}
		}
	}
	
	// ---
	// Metadata edit property dialog
	// ---

	final class MetadataPropertiesDialog extends FredDialog {
		/**
		 * Editor supplied by the spec itself; it produces both the value and the mapping written
		 * back on submit.
		 */
		private MetadataPropertiesEditor propEditor;
		private MetadataSpec sel;

		public MetadataPropertiesDialog(MetadataPropertiesEditor newPropEditor, MetadataSpec sel)
		throws HeadlessException {
			// Owned by the outer dialog rather than by the frame.
			super("Eigenschaften", PoolMetadataDialog.this, true);
			this.propEditor = newPropEditor;
			this.sel = sel;
			init();
		}
		
		@Override
		protected final RoundedWindow getRoundedWindow() {
			// Shows only the editor's component, with no toolbar.
			return new RoundedWindow ("Eigenschaften", propEditor.getEditorComponent(), null);
		}
		@Override
		protected final void resetFields() { /* static */ }
		@Override
		protected final boolean submitDialog() {
			String reason;
			// A null reason means the input is acceptable. In that case the value and mapping go
			// into the outer dialog's model, not into the pool.
			if ((reason = propEditor.reasonNotPlausible()) == null) {
				PoolMetadataDialog.this.model.updateMetadata(sel, propEditor.getValue(), propEditor.getMapping());
				return true;
			}
			else {
				// On an implausible input, shows the reason and returns false so the sub-dialog is
				// not accepted.
				JOptionPane.showMessageDialog(PoolMetadataDialog.this,
						reason, "Fehler", JOptionPane.ERROR_MESSAGE);
				return false;
			}

		}
	}
	
	// -----------------------------------------------

	// Edit metadata
	final class EditMetadata
	extends FredTool {

		public final String getName() {
			return "Eigenschaften";
		}

		public final String getTooltip() {
			return "Eigenschaften bearbeiten";
		}
		public final String getIconFilePrefix() {
			return "fred_toolbar_eigenschaft";
		}

		@SuppressWarnings("unchecked")
		public final void action(Object arg0) {
			List<MetadataSpec> selection = (List<MetadataSpec>) arg0;
			
			// Relies on reasonNotEnabled having allowed exactly one editable spec, so get(0) is
			// the whole selection.
			MetadataSpec sel = selection.get(0);
			if (sel.isValueEditable()) {
				MetadataPropertiesEditor propEditor = sel.createPropertiesEditor();
				MetadataPropertiesDialog propDialog = new MetadataPropertiesDialog(propEditor, sel);
				propEditor.update(sel);
				propDialog.setVisible(true);
			}
		}

		@SuppressWarnings("unchecked")
		public final String reasonNotEnabled(Object arg0) {
			List<MetadataSpec> selection = (List<MetadataSpec>) arg0;
			
			// Checks run in order: empty or null selection, then any read-only spec, then the size
			// check. For example, two specs with one read-only get the read-only message, and two
			// editable specs get the single-selection message.
			boolean nonEmpty = selection != null && !selection.isEmpty();
			
			if (!nonEmpty) {
				return noValueReason(false);
			}

			// check every selected element
			for (MetadataSpec zeSpec: selection) {
				if (!zeSpec.isValueEditable()) {
					return "Diese Eigenschaft kann nicht verändert werden.";
				}
			}
			
			if (selection.size() <= 1) {
				return null;
			}
			else {
				return "Nur eine Auswahl möglich.";
			}
		}
	}

	
	
	final class DeleteMetadata
	extends FredTool {

		public final String getName() {
			return "Löschen";
		}

		public final String getTooltip() {
			return "Gewählte Eigenschaft(en) löschen";
		}
		public final String getIconFilePrefix() {
			return "fred_toolbar_loeschen";
		}

		@SuppressWarnings("unchecked")
		public final void action(Object arg0) {
			List<MetadataSpec> selection = (List<MetadataSpec>) arg0;
			// Removes every selected spec from the model; reasonNotEnabled has already required
			// each of them to be editable.
			model.removeMetadata(selection);
		}

		@SuppressWarnings("unchecked")
		public final String reasonNotEnabled(Object arg0) {
			List<MetadataSpec> selection = (List<MetadataSpec>) arg0;
			
			boolean nonEmpty = selection != null && !selection.isEmpty();
	
			if (!nonEmpty) {
				return noValueReason(false);
			}
	
			// check every selected element
			for (MetadataSpec q: selection) {
				if (!q.isValueEditable()) {
					return "Diese Eigenschaft kann nicht verändert werden.";
				}
			}
			// Any number of selected specs is allowed, provided all of them are editable.
			return null;
		}
	}
	
	/**
	 * Neue Eigenschaft
	 */
	final class NewMetadata
	extends FredTool {

		public final String getName() {
			return "Neu";
		}

		public final String getTooltip() {
			return "Neue Eigenschaft anlegen";
		}
		public final String getIconFilePrefix() {
			return "fred_toolbar_neu";
		}

		public final void action(Object arg0) {
			// Create new metadata
			ActionRunner.execute(new CreateNewMetadata(poolSource.getPool(), superFrame, PoolMetadataDialog.this));
		}

		public final String reasonNotEnabled(Object arg0) {
			// The model alone decides whether another spec may be added.
			return model.allowNew() ? null : "Mehr Eigenschaften nicht möglich.";
		}
	}

}
