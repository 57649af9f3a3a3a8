/*
 * Edits one integer metadata value through a spinner bounded by the spec's minimum and maximum,
 * with a step of 1. The public constructors either attach a change listener to an editable spinner
 * or set editability with no listener. getEditorComponent loads the spec's default before
 * returning the spinner. update parses the given text and, when it is blank or not an integer,
 * falls back to the spec's default if a value is needed, or to the minimum otherwise; a default
 * that does not parse is reported through ExceptionCollector.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.common.ExceptionCollector;
import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.gui.FilterConditionBox;
import de.talvano.fred.model.metadata.MetadataSpecInt;

import java.awt.Component;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

public class MetadataIntEditor extends MetadataValueEditor {
	
	private static final Logger LOG = Logger.getLogger(MetadataIntEditor.class);
	
	private JSpinner spinner;
	
	private MetadataSpecInt spec;
	
	public MetadataIntEditor(final String key, final MetadataSpecInt spec, final ChangeListener listener, final boolean needsStandardValue) {
		this(key, spec, true, listener, needsStandardValue);
	}

public MetadataIntEditor(final String key, final MetadataSpecInt spec, final boolean editable, final boolean needsStandardValue) {
	this(key, spec, editable, null, needsStandardValue);
}

private MetadataIntEditor(final String key, final MetadataSpecInt spec, final boolean editable, final ChangeListener listener, final boolean needsStandardValue) {
		super(key, needsStandardValue);
		
		this.spec = spec;
		// The spinner starts at the minimum and moves in steps of 1 within the spec's bounds.
		spinner = new JSpinner(new SpinnerNumberModel(spec.getMin(), spec.getMin(), spec.getMax(), 1));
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
			// Blank input takes the parsed default when the spec needs a value, and the minimum
			// otherwise.
			if (st == null || st.trim().length() == 0) {
				if (spec.needsValue()) {
					updateToDefaultValue();
				} else {
					spinner.setValue(spec.getMin());
				}
			} else {	
				// Text such as "4.5" or "abc" throws NumberFormatException and lands in the catch,
				// which applies the same default-or-minimum rule as blank input.
				final int val = Integer.parseInt(st);
				spinner.setValue(val);
			}
		} catch (IllegalArgumentException e) {
			if (spec.needsValue()) {
				updateToDefaultValue();
			} else {
				spinner.setValue(spec.getMin());
			}
		}
	}
	
	/**
	 * Parses the spec's default; if that fails too, the problem is reported to ExceptionCollector
	 * and the minimum is used, so the spinner still receives a number.
	 */
	private void updateToDefaultValue() {
		try {
			// A null default also throws NumberFormatException here and takes the fallback.
			final Integer intvalue = Integer.parseInt(spec.getDefaultValue());
			spinner.setValue(intvalue);
		} catch (final NumberFormatException e) {
			ExceptionCollector.errorOccured("Standardwert ist keine Zahl: " + spec.getDefaultValue(), e, false, null, MetadataIntPropertiesEditor.class);
			spinner.setValue(spec.getMin());
		}		
	}

	public final String getValue() {
		// The spinner's current number as text, e.g. "7".
		return spinner.getValue().toString();
	}
	
	public final void setupCondBox(final FilterConditionBox box) {
		box.setupConditions(FilterCondition.LESS_OR_EQ, FilterCondition.MORE_OR_EQ);
	}
	
	protected final void setEditorComponentEnabled(final boolean enabled) {
		spinner.setEnabled(enabled);
	}
}
