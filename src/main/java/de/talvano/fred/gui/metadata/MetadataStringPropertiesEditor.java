/*
 * Edits a text metadata entry: the name comes from the base class and one text field holds the
 * default value, which update fills through setDefaultValue and getValue passes unchanged into a
 * new MetadataSpecString.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecString;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public final class MetadataStringPropertiesEditor extends MetadataPropertiesEditor {

	private JTextField defaultValue = new JTextField(8);
	
	@Override
	public final JComponent getEditorComponent() {

		JPanel pain = new JPanel(new BorderLayout(5,5));
		pain.add(getHeadComponent(), BorderLayout.NORTH);
		
		JPanel cent = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cent.add(new JLabel("Standardwert: "));
		cent.add(defaultValue);
		
		pain.add(cent, BorderLayout.CENTER);
		
		return pain;
		
		
	}

	@Override
	public final MetadataSpec getValue() {
		// An empty field gives an empty default, not null, because this editor offers no option
		// for having no default.
		return new MetadataSpecString(getKey(), defaultValue.getText(), isEditable(), true, false);
	}

	@Override
	final void setDefaultValue(String st) {
		this.defaultValue.setText(st);
	}
	
	/**
	 * Any text is accepted, so there is never a reason to reject it.
	 */
	public final String reasonNotPlausible() {
		return null;
	}
}
