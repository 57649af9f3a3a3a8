/*
 * Base class for the property editors: it owns the text field for the entry's name and the head
 * panel that shows it, and it declares the methods each subclass supplies for its own value
 * fields. update copies the name and editability from a spec and passes the default on to
 * setDefaultValue only when the spec needs a value. getKey and isEditable read the field back, so
 * subclasses can build a new spec in getValue.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.Component;
import java.awt.GridLayout;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Editor für Metadateneigenschaften.
 *
 */
public abstract class MetadataPropertiesEditor<T extends MetadataSpec> {

	private JTextField key = new JTextField("");
	
	protected MetadataPropertiesEditor() {
		key.setEditable(true);
	}
	
	final Component getHeadComponent() {
		// With the row count fixed at 2, GridLayout derives the column count from the two children
		// and places the label above the field.
		JPanel pain = new JPanel(new GridLayout(2, 2));
		pain.add(new JLabel("Eigenschaft"));
		pain.add(key);
		return pain;
	}
	
	public abstract JComponent getEditorComponent();
	
	/**
	 * Client Objekt setzen
	 */
	public void update(final MetadataSpec spec) {
		key.setText(spec.getDisplayName());
		// The field's editable flag also serves as the spec's editable flag, which subclasses pass
		// on through isEditable.
		key.setEditable(spec.isValueEditable());
		if (spec.needsValue()) {
			setDefaultValue(spec.getDefaultValue());
		}
	}
	
	final String getKey() {
		return key.getText();
	}
	
	final boolean isEditable() {
		return key.isEditable();
	}
	
	abstract void setDefaultValue(String st);
	
	/**
	 * Properties holen.
	 */
	public abstract MetadataSpec getValue();
	
	public abstract String reasonNotPlausible();

	/**
	 * Schlüssel für dieses Metadaten setzen
	 */
	public final void setKey(final String key) {
		this.key.setText(key);
	}
	
	public void clear() {
		this.key.setText("");
	}

	/**
	 * Mapping holen.
	 */
	public HashMap<String, String> getMapping() {
		// Returns a new empty map on each call.
		return new HashMap<>();
	}
	
}
