/*
 * Edits the properties of a free-text metadata field. The editor shows only the shared head
 * component. getValue builds a text spec from the inherited key and editable flag, with the third
 * argument fixed to true.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecText;

public final class MetadataTextPropertiesEditor
extends MetadataPropertiesEditor {

	@Override
	public final javax.swing.JComponent getEditorComponent() {

		javax.swing.JPanel panel = new javax.swing.JPanel(new java.awt.BorderLayout(5, 5));
		panel.add(getHeadComponent(), java.awt.BorderLayout.NORTH);
		return panel;
	}

	@Override
	public final MetadataSpec getValue() {

		// The result is built fresh on each call from the current key and editable state, so the
		// latest head-component edits are reflected.
		return new MetadataSpecText(getKey(), isEditable(), true);
	}

	/**
	 * Text fields keep no default value here, so the given value is discarded.
	 */
	@Override
	final void setDefaultValue(String defaultValue) {

	}

	@Override
	public final String reasonNotPlausible() {
		// Null signals a plausible state: no text-specific constraint is checked.
		return null;
	}
}
