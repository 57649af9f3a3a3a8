/*
 * Dialog that edits the metadata of one or more vignettes through a MetaDataPanel in mode ALL.
 * getRoundedWindow creates the panel. setVignettes clears and refills it, then refits the dialog.
 * Submitting saves the panel's fields into the pool and always succeeds.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.gui.FredDialog;
import de.talvano.fred.gui.RoundedWindow;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;

public final class VignetteMetadataDialog
extends FredDialog {

	private FredPool pool;

	private MetaDataPanel panel;

	/**
	 * Relies on getRoundedWindow having created the panel.
	 */
	public final void setVignettes(final java.util.List<Vignette> vignettes) {

		if (panel != null) {
			panel.resetFields();
		}

		panel.fillFields(vignettes);

		fixSizeAndPosition();
	}

	public VignetteMetadataDialog(java.awt.Frame owner,
			FredPool poolArg) {
		super("Eigenschaften der Aufgabe/n", owner);
		pool = poolArg;

		super.init();
	}

	@Override
	protected final boolean submitDialog() {
		// Saving goes through the panel, and the dialog holds no field state of its own, so
		// resetFields has nothing to do.
		panel.save(pool);

		return true;
	}

	@Override
	protected final void resetFields() {

	}

	@Override
	protected final RoundedWindow getRoundedWindow() {

		panel = new MetaDataPanel(
				pool,
				MetaDataPanel.Mode.ALL,
				true);

		RoundedWindow result = new RoundedWindow("Eigenschaften", panel.createComponent(), null);
		return result;
	}

}
