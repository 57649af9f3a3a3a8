/*
 * Edits a date metadata value with a spinner. Values come in as strings parsed with Long.parseLong
 * as milliseconds and go out through MetadataSpecDate.valueForPersistency. update takes the date
 * from the given value; failing that, from the spec default when the spec needsValue; otherwise it
 * uses the current time. The public constructors differ in whether a change listener is attached,
 * with the spinner enabled, or whether the enabled state is given.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.gui.FilterConditionBox;
import de.talvano.fred.model.metadata.MetadataSpecDate;

import java.awt.Component;
import java.util.Date;

import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeListener;

import org.apache.log4j.Logger;

/**
 * Editor zum Pflegen von Metadaten des Typs {@link MetadataSpecDate}.
 * Die interne Repräsentation des Wertes ist ein long-String (Millisekunden).
 */
public class MetadataDateEditor extends MetadataValueEditor {
    private static final Logger LOG = Logger.getLogger(MetadataDateEditor.class);

    private JSpinner spinner;

    private MetadataSpecDate spec;

    public MetadataDateEditor(String key, MetadataSpecDate spec, ChangeListener listener, boolean takeBox) {

        this(key, spec, true, listener, takeBox);
    }

    public MetadataDateEditor(String key, MetadataSpecDate spec, boolean enabled, boolean takeBox) {
        this(key, spec, enabled, null, takeBox);
    }

    private MetadataDateEditor(String key, MetadataSpecDate spec, boolean enabled, ChangeListener listener, boolean takeBox) {
        super(key, takeBox);
        this.spec = spec;
		spinner = new JSpinner(new SpinnerDateModel());
		spinner.setEnabled(enabled);
		if(listener != null) {
			spinner.addChangeListener(listener);
		}
    }

    @Override
    public Component getEditorComponent() {
    	// Each call resets the spinner to the spec's default, so a value set earlier through
    	// update is overwritten.
    	update(spec.getDefaultValue());
        return spinner;
    }

    @Override
    public void update(String value) {
        super.update(value);

        // NumberFormatException from parseLong is an IllegalArgumentException, so a string such as
        // "abc" ends in the catch block, and the spinner then shows the current time.
        try {
	        Date date;
	        if(value != null) {
	        	date = new Date(Long.parseLong(value));
	        } else {
		        if(spec.needsValue()) {
		        	date = new Date(Long.parseLong(spec.getDefaultValue()));
		        } else {
		        	date = new Date();
		        }
	        }
	        spinner.setValue(date);

        } catch (IllegalArgumentException iae) {
            LOG.error("", iae);
            spinner.setValue(new Date());
        }
    }

    @Override
    public String getValue() {
    	String val = MetadataSpecDate.valueForPersistency((Date) spinner.getValue());
        return val;
    }

    @Override
    public void setupCondBox(FilterConditionBox box) {
       // Date conditions are limited to after and before.
       box.setupConditions(FilterCondition.AFTER,
                           FilterCondition.BEFORE); 
    }

    @Override
    protected void setEditorComponentEnabled(boolean enabled) {
        spinner.setEnabled(enabled);
    }
}
