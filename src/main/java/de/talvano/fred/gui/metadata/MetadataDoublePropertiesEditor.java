/*
 * Edits the properties of a double metadata entry: the default value, whether there is one, and
 * the allowed minimum and maximum, each in an unbounded spinner with a step of 0.1. The
 * constructor wires the check box to disable the default spinner. getEditorComponent lays the
 * fields out in label and field rows, update fills them from a MetadataSpecDouble, and getValue
 * builds a new spec from them. reasonNotPlausible checks the range and returns a message, or null
 * when the values fit.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecDouble;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public final class MetadataDoublePropertiesEditor extends MetadataPropertiesEditor {

	/**
	 * Null bounds leave all three models unlimited; the range is checked in reasonNotPlausible
	 * instead.
	 */
	private JSpinner defaultValue = new JSpinner(new SpinnerNumberModel((double) 1, null, null, 0.1));
	
	private JSpinner min = new JSpinner(new SpinnerNumberModel((double) 1, null, null, 0.1));
	
	private JSpinner max = new JSpinner(new SpinnerNumberModel((double) 10, null, null, 0.1));

	private JCheckBox noDefaultValue;
	
	public MetadataDoublePropertiesEditor() {
		super();
		
		noDefaultValue = new JCheckBox("Ohne Standardwert");
		noDefaultValue.addActionListener(new ActionListener() {
			public final void actionPerformed(ActionEvent e) {
				defaultValue.setEnabled(!noDefaultValue.isSelected());
				
			}	
		});
	}
	
	@Override
	public final JComponent getEditorComponent() {

		JPanel pain = new JPanel(new BorderLayout(5,5));
		pain.add(getHeadComponent(), BorderLayout.NORTH);
		
		// con1 places a label and leaves the last cell of the row free (RELATIVE), and con2 fills
		// that last cell (REMAINDER), so each con1 and con2 pair forms one row.
		GridBagConstraints con1 = new GridBagConstraints();
		con1.weightx = 1;
		con1.weighty = 1;
		con1.gridwidth = GridBagConstraints.RELATIVE;
		con1.insets = new Insets(3,5,1,5);
		
		GridBagConstraints con2 = new GridBagConstraints();
		// These two settings belong to con1, the label constraint, even though con2 has just been
		// created.
		con1.fill = GridBagConstraints.HORIZONTAL;
		con1.anchor = GridBagConstraints.WEST;
		
		con2.fill = GridBagConstraints.HORIZONTAL;
		con2.gridwidth = GridBagConstraints.REMAINDER;
		con2.weightx = 2;
		con2.weighty = 1;
		con2.insets = new Insets(3,2,1,5);
		
		// The glue cell takes the spare height (weighty 10 against 1 for the rows), which pushes
		// the rows to the top.
		GridBagConstraints glue = new GridBagConstraints();
		glue.gridwidth = GridBagConstraints.REMAINDER;
		glue.fill = GridBagConstraints.BOTH;
		glue.weighty = 10;
		
		JPanel cent = new JPanel(new GridBagLayout());
		cent.add(new JLabel("Standardwert: ", JLabel.RIGHT), con1);
		cent.add(defaultValue, con2);
		// An empty label keeps the check box in the field column under the default spinner.
		cent.add(new JLabel(), con1);
		cent.add(noDefaultValue, con2);
		cent.add(new JLabel("Minimum: ", JLabel.RIGHT), con1);
		cent.add(min, con2);
		cent.add(new JLabel("Maximum: ", JLabel.RIGHT), con1);
		cent.add(max, con2);	
		cent.add(new JLabel(), glue);
		
		pain.add(cent, BorderLayout.CENTER);
		
		return pain;
		
		
	}

	@Override
	public final MetadataSpec getValue() {
		// A ticked box yields a null default; otherwise the spinner's number is used as text, e.g.
		// "2.5".
		String defaultVal = null;
		if (!noDefaultValue.isSelected()) {
			defaultVal = defaultValue.getValue().toString();
		}
		// Values are read through Number so that any numeric type held by the spinners is
		// accepted.
		return new MetadataSpecDouble(getKey(), defaultVal, ((Number) min.getValue()).doubleValue(), ((Number) max.getValue()).doubleValue(), isEditable(), true);
	}

	@Override
	final void setDefaultValue(String st) {
		this.defaultValue.setValue(Double.parseDouble(st));
	}
	
	public final String reasonNotPlausible() {
		double minV = ((Number) min.getValue()).doubleValue();
		double maxV = ((Number) max.getValue()).doubleValue();
		// With no default, val equals minV, so only a minimum above the maximum can fail.
		double val = minV;
		if (!noDefaultValue.isSelected()) {
			val = ((Number) defaultValue.getValue()).doubleValue();
		}
		// Example: min 1, max 10 and default 12 pass the first test and fail the second, giving
		// the message with the bounds 1.0 and 10.0.
		if (minV > maxV) {
			return "Minimum muss kleiner sein als Maximum";
		} else if (val < minV || val > maxV) {
			return "Der Standardwert muss zwischen " + minV + " und " + maxV + " liegen.";
		}
		return null;
	}
	
	public final void update(MetadataSpec spec) {
		super.update(spec);
		MetadataSpecDouble specD = (MetadataSpecDouble) spec;
		min.setValue(specD.getMin());
		max.setValue(specD.getMax());

		// A needed default is parsed from the spec's string; otherwise the box is ticked and the
		// spinner disabled, keeping its previous number.
		if (spec.needsValue()) {
			this.defaultValue.setValue(Double.parseDouble(spec.getDefaultValue()));
			noDefaultValue.setSelected(false);
		} else {
			defaultValue.setEnabled(false);
			noDefaultValue.setSelected(true);
		}
	}
	

	public final void clear() {
		super.clear();
		// Restores the same 1 to 10 range and default of 1 that the fields are built with.
		min.setValue((double) 1);
		max.setValue((double) 10);
		// Doubles keep the 0.1 step of the number model. getValue reads them through Number.
		this.defaultValue.setValue((double) 1);
	}
}
