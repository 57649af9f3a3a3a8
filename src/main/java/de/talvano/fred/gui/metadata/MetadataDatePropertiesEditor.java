/*
 * Edits the properties of a date metadata entry: a spinner holds the default date and a check box
 * marks that there is none. getEditorComponent builds the panel, sets the spinner to the current
 * time and creates the check box, so it must run before getValue or update, which both read the
 * check box. update and setDefaultValue turn a stored string into a Date with
 * MetadataSpecDate.parseValue, and getValue turns the spinner's Date back into its millisecond
 * count as a decimal string.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecDate;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerDateModel;

public final class MetadataDatePropertiesEditor extends MetadataPropertiesEditor {

	/**
	 * A SpinnerDateModel built with no arguments starts at the current time and has no lower or
	 * upper bound.
	 */
	private JSpinner defaultValue = new JSpinner(new SpinnerDateModel());
	
	private JCheckBox noDefaultValue;
	
	@Override
	public final JComponent getEditorComponent() {

		JPanel pain = new JPanel(new BorderLayout(5,5));
		pain.add(getHeadComponent(), BorderLayout.NORTH);
		
		// Werte initialisieren
		defaultValue.setValue(new Date());
		
		noDefaultValue = new JCheckBox("Ohne Standardwert");
		// Greys out the date spinner while the box is ticked, so the spinner's enabled state
		// mirrors the flag that getValue reads.
		noDefaultValue.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				defaultValue.setEnabled(!noDefaultValue.isSelected());
				
			}	
		});
		
		JPanel cent = new JPanel(new FlowLayout(FlowLayout.LEFT));
		cent.add(new JLabel("Standardwert: "));
		cent.add(defaultValue);
		cent.add(noDefaultValue);
		
		pain.add(cent, BorderLayout.CENTER);
		
		return pain;
		
		
	}

	@Override
	public final MetadataSpec getValue() {
		Date def = (Date) defaultValue.getValue();
		
		// The default is stored as milliseconds since the epoch, e.g. a Date 1000 ms after the
		// epoch becomes "1000"; the string is built first and replaced by null when the box is
		// ticked.
		String st = new StringBuilder().append(def.getTime()).toString();
		if (noDefaultValue.isSelected()) {
			st = null;
		}
		// The third argument is the negation of the check box, matching the null default chosen
		// just above.
		return new MetadataSpecDate(getKey(), st, !noDefaultValue.isSelected(), isEditable(), true);
	}

	@Override
	final void setDefaultValue(String st) {
		// A missing or unparsable string falls back to the current time with the spinner disabled
		// and the box ticked, so the panel shows a placeholder date that getValue does not store.
		Date def = MetadataSpecDate.parseValue(st);
		if (def == null) {
			def = new Date();
			defaultValue.setEnabled(false);
			noDefaultValue.setSelected(true);
		}
		this.defaultValue.setValue(def);
	}
	
	public final String reasonNotPlausible() {
		return null;
	}
	
	public final void update(MetadataSpec spec) {
		super.update(spec);
		
		Date def = MetadataSpecDate.parseValue(spec.getDefaultValue());
		// The spinner is enabled and the box cleared only when the spec's default parses to a
		// Date; otherwise the spinner shows the current time as a placeholder.
		defaultValue.setEnabled(def != null);
		noDefaultValue.setSelected(def == null);
		if (def == null) {
			def = new Date();
			defaultValue.setEnabled(false);
			noDefaultValue.setSelected(true);
		}
		this.defaultValue.setValue(def);
	}
}
