/*
 * Shows one single-line text metadata value in a twenty-column text field. The editable
 * constructor attaches the caller's caret listener, and the other one sets editability with no
 * listener. getEditorComponent loads the spec's default into the field before returning it; update
 * replaces the text and getValue reads it back. For filtering, it offers substring and exact-match
 * conditions.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.gui.FilterConditionBox;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.Component;

import javax.swing.JTextField;
import javax.swing.event.CaretListener;

public final class MetadataTextFieldEditor extends MetadataValueEditor {

	private JTextField field;
	
	private MetadataSpec spec;
	
	/**
	 * The caret listener fires on each caret move, typing included, so the caller sees every edit.
	 */
	public MetadataTextFieldEditor(final String key, final MetadataSpec spec, final CaretListener listener, final boolean needsStandardValue) {
		this(key, spec, true, listener, needsStandardValue);
	}

public MetadataTextFieldEditor(final String key, final MetadataSpec spec, final boolean editable, final boolean needsStandardValue) {
	this(key, spec, editable, null, needsStandardValue);
}

private MetadataTextFieldEditor(final String key, final MetadataSpec spec, final boolean editable, final CaretListener listener, final boolean needsStandardValue) {
		super(key, needsStandardValue);
		
		this.spec = spec;
		field = new JTextField(20);
		field.setEditable(editable);
		
		// The read-only constructor passes null, so no listener is attached.
		if (listener != null) {
			field.addCaretListener(listener);
		}
	}
	
	public final Component getEditorComponent() {
		// Each call reloads the spec's default, which replaces any text typed before.
		update(spec.getDefaultValue());
		return field;
	}
	
	/**
	 * Client Objekt setzen
	 */
	public final void update(final String st) {
		super.update(st);
		field.setText(st);
	}
	
	public final String getValue() {
		return field.getText();
	}
	
	public final void setupCondBox(final FilterConditionBox box) {
		// Free text allows substring and exact-match tests, each in a positive and a negated form.
		box.setupConditions(FilterCondition.CONTAINS, FilterCondition.NOT_CONTAINS, FilterCondition.EQUALS, FilterCondition.NOT_EQUALS);
	}
	
	protected final void setEditorComponentEnabled(final boolean enabled) {
		field.setEnabled(enabled);
	}
}
