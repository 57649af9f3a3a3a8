/*
 * Shows the filters of the open pool as a vertical list of selectable components in a scroll pane,
 * framed by a rounded window with a toolbar for creating, editing, deleting and reordering
 * filters. The constructor builds the list, the toolbar and the create and edit dialogs, then
 * subscribes to the pool's filter and metadata events. Those events rebuild the list and move the
 * selection to the filter named in the event. The model list, the rows of filterList and the
 * pool's filter order share the same indexes, and selection indexes into all three. Single clicks
 * on a row change the selection, and double clicks open the edit dialog.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.fred.filter.TopLevelFilter;
import de.talvano.fred.filter.VignFilterComp;
import de.talvano.fred.model.EventType;
import de.talvano.fred.model.FilterEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import org.apache.log4j.Logger;

/**
 * filter-ansicht des offenen pools mit toolbar.
 */
public class FilterPane {

	private static Logger logger = Logger.getLogger(FilterPane.class);
	private JFrame parent;
	/** der offene pool */
	FredPool openPool;
	/** model interne gui repräsentanten der filter */
	ArrayList<VignFilterComp> model = new ArrayList<VignFilterComp>();
	/** aktuell zum speziellen bearbeiten ausgewählte filter, -1 keine */
	int selection = -1;	
	/** toolbar für die filter */
	FredToolbar<VignetteFilter> toolbar;
	/** der rand um die ecken */
	private RoundedWindow content;
	/** der filter-top-level */
	private TopLevelFilter topFilter;
	/** dlg zum erstellen einens neues filters */
	CreateFilterDialog createFilterDialog;
	/** dlg um filter zu edieren */
	EditFilterDialog editFilterDialog;
	/** kompo das im scrollpane die eintragenen filter hält */
	ComponentsList filterList = new ComponentsList(new GridBagLayout());
	/** scrollable pane für filter */
	private JScrollPane pain;

	public FilterPane(JFrame parent, FredPool pool, TopLevelFilter topFilter) {
		this.parent = parent;
		this.openPool = pool;
		this.topFilter = topFilter;
		// The first call creates the scroll pane and returns it. Later rebuilds reuse the same
		// pane, so the pane handed to RoundedWindow stays the one that is shown.
		JComponent pack = reinitAllComponents();
		// hier nun bauen wir die toolbar fürs content fenster.
		List<FredTool<VignetteFilter>> left = new ArrayList<FredTool<VignetteFilter>>();
		List<FredTool<VignetteFilter>> right = new ArrayList<FredTool<VignetteFilter>>();
		left.add(new NewFilter());
		left.add(new FilterProperties());
		left.add(new DeleteFilter());
		right.add(new MoveUp());
		right.add(new MoveDown());
		toolbar = new FredToolbar<VignetteFilter>(left, right);
		// With no selection yet, the tools start in their no-filter state.
		toolbar.updateTools(null);
		content = new RoundedWindow("Filter", pack, toolbar
				.getComponent());
		createFilterDialog = new CreateFilterDialog(parent, pool);
		createFilterDialog.setSubListener(new DialogSubmitListener() {
			@Override
			public final void submitted() {
				VignetteFilter neuerFilter = createFilterDialog
						.createNewFilter();
				// Only the pool is changed here. The filter listener registered below rebuilds the
				// list when a CREATE event arrives.
				pool.addFilter(neuerFilter);
			}
		});
		editFilterDialog = new EditFilterDialog(parent, pool);
		editFilterDialog.setSubListener(new DialogSubmitListener() {
			@Override
			public final void submitted() {
				editFilterDialog.updateFilter();
				VignetteFilter aFilter = editFilterDialog.getFilter();
				// Only the first component whose filter equals the edited one refreshes its
				// fields. The list is not rebuilt.
				for (VignFilterComp param : model) {
					if (param.getFilter().equals(aFilter)) {
						param.updateFields();
						break;
					}
				}
			}
		});
		openPool.addFilterListener(new FredListener() {
			@Override
			public final void actionPerformed(Object data) {
				FilterEvent e = (FilterEvent) data;
				EventType type = e.getType();

				// LOAD, CREATE and DELETE fall through to a full rebuild. UPDATE rebuilds only
				// when the component at the filter's pool index holds a different filter, meaning
				// the pool order no longer matches the model.
				switch (type) {
				case LOAD:
				case CREATE:
				case DELETE:
					reinitAllComponents(); // neu initialisieren
					break;
				case UPDATE:
					VignetteFilter src = e.getFilter();
					int index = openPool.findFilter(src);
					VignFilterComp p = model.get(index);
					if (!p.getFilter().equals(src)) {
						reinitAllComponents();
					}
					break;
				}
				VignetteFilter src = e.getFilter();
				// After any event the selection follows the event's filter. Its pool index becomes
				// the new selection, and -1 clears it.
				int newselection = openPool.findFilter(src);
				if (newselection != selection) {
					// löschen, da die selection nicht mehr da ist
					if (selection != -1 && selection < model.size()) {
						VignFilterComp old = model.get(selection);
						old.setSelected(false);
					}
					selection = newselection;
					try {
						if (selection == -1) {
							// gelöscht
							toolbar.updateTools(null);
						} else {
							// alles ok, selection existiert
							VignFilterComp prop = model.get(selection);
							prop.setSelected(true);
							toolbar.updateTools(openPool.getFilter(selection));
						}
					} finally {
						// The repaint runs even if lookup or selection throws, so the selection
						// borders are redrawn.
						filterList.repaint();
					}
				}
			}
		});
		openPool.addMetadataListener(new FredListener() {
			@Override
			public final void actionPerformed(Object data) {
				// bei jeder änderung an der metadata jeden filter refreshen
				// damit tooltips der namen stimmen.
				reinitAllComponents(); // neu initialisieren
			}
		});
	}

	/**
	 * zunächst alles löschen dann neu aufbauen
	 */
	final JComponent reinitAllComponents() {
		// Both are cleared so that row i is again the pool's filter i.
		model.clear();
		filterList.removeAll();
		GridBagConstraints c = new GridBagConstraints();
		
		// REMAINDER puts each filter on its own row. A weighty of 0 keeps rows at their preferred
		// height.
		c.gridwidth = GridBagConstraints.REMAINDER;
		c.fill = GridBagConstraints.HORIZONTAL;
        c.anchor = GridBagConstraints.NORTHWEST;
        c.weightx = 1;
        c.weighty = 0;
        
		for (int i = 0; i < openPool.countFilters(); i++) {

			VignetteFilter aFilter = openPool.getFilter(i);
			VignFilterComp param = new VignFilterComp(openPool, aFilter,
					new Selector(aFilter));
			model.add(param);
			filterList.add(param.getComponent(), c);

		}
		c.weighty = 1;
		c.fill = GridBagConstraints.BOTH;
		// This empty label takes all leftover vertical space (weighty 1, fill BOTH), so the
		// filters stay packed at the top.
		filterList.add(new JLabel(), c); // dummy filler
		if (pain == null) {
			pain = GuiUtils.createScrollPane(filterList,
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
					ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		}
		pain.invalidate();
		pain.validate();
		pain.repaint();
		return pain;
	}

	public final JComponent getComponent() {
		return content.getContent();
	}

	/**
	 * Each row gets its own Selector bound to that row's filter, and the row's position is looked
	 * up again on every click.
	 */
	final class Selector extends MouseAdapter {

		private VignetteFilter filter;

		public Selector(VignetteFilter filter) {
			this.filter = filter;
		}

		@Override
		public final void mouseClicked(MouseEvent e) {
			// A double click edits the current selection rather than this Selector's filter. It
			// relies on the single-click event that came before it having already selected this
			// row.
			if (e.getClickCount() > 1) {
				VignetteFilter selectedFilter = null;
				if (selection != -1) {
					// hier den selektierten filter anzeigen
					selectedFilter = openPool.getFilter(selection);
				}
				if (selectedFilter != null) {
					editFilterDialog.init(selectedFilter);
					ActionRunner.execute(editFilterDialog);
				}
			} else if (e.getClickCount() == 1) {
				// hier die grauen boxen selektieren
				// sowohl den visuellen rand als auch die selection setzen
				int newselection = openPool.findFilter(filter);
				if (newselection != selection) {
					// löschen, da die selection nicht mehr da ist
					if (selection != -1 && selection < model.size()) {
						VignFilterComp old = model.get(selection);
						old.setSelected(false);
					}
					selection = newselection;
					try {
						if (selection == -1) {
							// gelöscht
							toolbar.updateTools(null);
							// Returning inside the try still runs the finally block, so the list
							// is repainted.
							return;
						}
						// alles ok, selection existiert
						VignFilterComp prop = model.get(selection);
						prop.setSelected(true);
						toolbar.updateTools(openPool.getFilter(selection));
					} finally {
						filterList.repaint();
					}
				}
			}
		}
	}

	/**
	 * Only opens the create dialog. The toolbar's filter argument is ignored.
	 */
	final class NewFilter extends FredTool<VignetteFilter> {


		@Override
		public final String getTooltip() {
			return "Neuen Filter anlegen";
		}

		@Override
		public final String getName() {
			return "Neu";
		}

		@Override
		public final String getIconFilePrefix() {
			return "fred_toolbar_neu";
		}

		@Override
		public final void action(VignetteFilter ignored) {
			// dialog für einen neuen filter anzeigen
			ActionRunner.execute(createFilterDialog);
		}
	}

	final class DeleteFilter extends FredTool<VignetteFilter> {


		@Override
		public final String getIconFilePrefix() {
			return "fred_toolbar_loeschen";
		}

		@Override
		public final String getName() {
			return "Filter löschen.";
		}

		@Override
		public final String getTooltip() {
			return "Filter aus dem Pool entfernen";
		}

		@Override
		public final String reasonNotEnabled(VignetteFilter aFilter) {
			// Refuses to delete a filter whose metadata key is the BuiltinMetadata.FTS key when it
			// is the only such filter in the pool. The count includes the filter itself: one FTS
			// filter gives 1 and is refused, while two give 2 and deletion is allowed.
			if (aFilter != null) {
				if (aFilter.getMetadataKey().equals(
						BuiltinMetadata.FTS.getKey())) {
					// zählen zähle wie viele filter vom typ FTS existieren
					int countFTSOutside = 0;
					for (int i = 0; i < openPool.countFilters(); i++) {
						VignetteFilter inPool = openPool.getFilter(i);
						if (inPool.getMetadataKey().equals(
								BuiltinMetadata.FTS.getKey())) {
							countFTSOutside++;
						}
					}
					if (countFTSOutside <= 1) {
						return "Die Volltextsuche kann nicht gelöscht werden.";
					}
				}
			}
			return noValueReason(true);
		}

		@Override
		public final void action(VignetteFilter filter) {
			// The pool's DELETE event then rebuilds the list and clears or moves the selection.
			openPool.removeFilter(filter);
		}
	}

	final class FilterProperties extends FredTool<VignetteFilter> {

		@Override
		public String getTooltip() {
			return "Eigenschaften des Filters bearbeiten";
		}

		@Override
		public String getName() {
			return "Eigenschaften";
		}

		@Override
		public String getIconFilePrefix() {
			return "fred_toolbar_eigenschaft";
		}

		@Override
		public final String reasonNotEnabled(VignetteFilter filter) {
			return noValueReason(true);
		}

		@Override
		public final void action(VignetteFilter filter) {
			// A null filter, meaning nothing selected, does nothing.
			if (filter != null) {
				editFilterDialog.init(filter);
				ActionRunner.execute(editFilterDialog);
			}
		}
	}

	final class MoveDown extends FredTool<VignetteFilter> {


		@Override
		public String getIconFilePrefix() {
			return "fred_toolbar_down";
		}

		@Override
		public final String reasonNotEnabled(VignetteFilter filter) {
			return noValueReason(true);
		}

		@Override
		public final void action(VignetteFilter filter) {
			if (filter != null) {
				// Only the pool order changes here. The resulting filter event brings the list
				// back in line.
				openPool.moveFilterDown(filter);
			}
		}
	}

	final class MoveUp extends FredTool<VignetteFilter> {


		@Override
		public String getIconFilePrefix() {
			return "fred_toolbar_up";
		}

		@Override
		public final String reasonNotEnabled(VignetteFilter filter) {
			return noValueReason(true);
		}

		@Override
		public final void action(VignetteFilter filter) {
			if (filter != null) {
				openPool.moveFilterUp(filter);
			}
		}
	}

}
