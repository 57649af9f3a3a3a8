/*
 * Edits one double metadata value through a spinner bounded by the spec's minimum and maximum,
 * with a step of 0.1. The two public constructors either attach a change listener to an editable
 * spinner or set editability with no listener, and both delegate to the private one.
 * getEditorComponent loads the spec's default before returning the spinner. update maps blank
 * input to the default or the minimum and parses anything else, and getValue returns the spinner's
 * number as a string.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.gui.FilterConditionBox;
import de.talvano.fred.model.metadata.MetadataSpecDouble;

import java.awt.Component;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class MetadataDoubleEditor extends MetadataValueEditor {

	private static final Logger LOG = Logger.getLogger(MetadataDoubleEditor.class);
	
	private JSpinner spinner;
	
	private MetadataSpecDouble spec;
	
	public MetadataDoubleEditor(final String key, final MetadataSpecDouble spec, final ChangeListener listener, final boolean needsStandardValue) {
		this(key, spec, true, listener, needsStandardValue);
	}

public MetadataDoubleEditor(final String key, final MetadataSpecDouble spec, final boolean editable, final boolean needsStandardValue) {
	this(key, spec, editable, null, needsStandardValue);
}

private MetadataDoubleEditor(final String key, final MetadataSpecDouble spec, final boolean editable, final ChangeListener listener, final boolean needsStandardValue) {
	super(key, needsStandardValue);
		this.spec = spec;
		// The spinner starts at the minimum, so an untouched editor reports spec.getMin().
		spinner = new JSpinner(new SpinnerNumberModel(spec.getMin(), spec.getMin(), spec.getMax(), 0.1));
		spinner.setEnabled(editable);
		
		if (listener != null) {
			spinner.addChangeListener(listener);
		}
	}
	
	public final Component getEditorComponent() {
		update(spec.getDefaultValue());
		return spinner;
	}
	
	/**
	 * Client Objekt setzen
	 */
	public final void update(final String st) {
		super.update(st);

		try {
			// Blank input, e.g. "  ", takes the spec's default when a value is needed and the
			// minimum otherwise; a needed value whose default is null also gets the minimum.
			if (st == null || st.trim().length() == 0) {
				if (spec.needsValue()) {
					final String def = spec.getDefaultValue();
					spinner.setValue(def == null ? spec.getMin() : Double.parseDouble(def));
				} else {
					spinner.setValue(spec.getMin());
				}
			} else {	
				final double val = Double.parseDouble(st);
				spinner.setValue(val);
			}
		} catch (IllegalArgumentException e) {
			// NumberFormatException is a subclass, and it is what parseDouble throws for text such
			// as "abc"; the error is logged and the spinner is reset to the minimum.
			LOG.error("", e);
			spinner.setValue(spec.getMin());
		}
	}
	
	public final String getValue() {
		return spinner.getValue().toString();
	}
	
	public final void setupCondBox(final FilterConditionBox box) {
		// Numbers are filtered by range, so only the at-most and at-least conditions are offered.
		box.setupConditions(FilterCondition.LESS_OR_EQ, FilterCondition.MORE_OR_EQ);
	}
	
	protected final void setEditorComponentEnabled(final boolean enabled) {
		spinner.setEnabled(enabled);
	}
}
