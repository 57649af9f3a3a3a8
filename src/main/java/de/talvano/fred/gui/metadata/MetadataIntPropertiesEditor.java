/*
 * Edits the properties of an integer metadata entry: the default value, whether there is one, and
 * the allowed minimum and maximum, each in an integer spinner. The constructor wires the check box
 * to disable the default spinner. getEditorComponent lays the fields out in label and field rows,
 * update fills them from a MetadataSpecInt, and getValue builds a new spec from them.
 * reasonNotPlausible checks the range and returns a message, or null when the values fit.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.common.ExceptionCollector;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecInt;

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

public class MetadataIntPropertiesEditor extends MetadataPropertiesEditor {

	/**
	 * The no-argument SpinnerNumberModel starts at 0 with no bounds and a step of 1, holding
	 * Integer values, which the Integer casts below depend on.
	 */
	private JSpinner defaultValue = new JSpinner(new SpinnerNumberModel());
	
	private JSpinner min = new JSpinner(new SpinnerNumberModel());
	
	private JSpinner max = new JSpinner(new SpinnerNumberModel());

	private JCheckBox noDefaultValue;
	
	public MetadataIntPropertiesEditor() {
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
		
		// con1 places each row's label and leaves the last cell free, con2 fills that cell and
		// ends the row, and glue takes the spare height below the rows.
		GridBagConstraints con1 = new GridBagConstraints();
		con1.weightx = 1;
		con1.weighty = 1;
		con1.gridwidth = GridBagConstraints.RELATIVE;
		con1.insets = new Insets(3,5,1,5);
		
		GridBagConstraints con2 = new GridBagConstraints();
		con1.fill = GridBagConstraints.HORIZONTAL;
		con1.anchor = GridBagConstraints.WEST;
		
		con2.fill = GridBagConstraints.HORIZONTAL;
		con2.gridwidth = GridBagConstraints.REMAINDER;
		con2.weightx = 2;
		con2.weighty = 1;
		con2.insets = new Insets(3,2,1,5);
		
		GridBagConstraints glue = new GridBagConstraints();
		glue.gridwidth = GridBagConstraints.REMAINDER;
		glue.fill = GridBagConstraints.BOTH;
		glue.weighty = 10;
		
		// Each call sets max to 10, so a fresh editor shows a 0 to 10 range.
		max.setValue(10);
		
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
		String defaultVal = null;
		if (!noDefaultValue.isSelected()) {
			// The default is written as a decimal string, e.g. 5 becomes "5", or stays null when
			// the box is ticked.
			defaultVal = ((Integer) defaultValue.getValue()).toString();
		}
		return new MetadataSpecInt(getKey(), defaultVal, (Integer) min.getValue(), (Integer) max.getValue(), isEditable(), true);
	}

	final void setDefaultValue(String st) {
		this.defaultValue.setValue(Integer.parseInt(st));
	}
	
	public final String reasonNotPlausible() {
		int minV = (Integer) min.getValue();
		int maxV = (Integer) max.getValue();
		// With no default, val equals minV, so only min above max can fail; e.g. min 5 and max 3
		// give the ordering message, while min 1, max 10 and default 0 give the range message
		// naming 1 and 10.
		int val = minV;
		if (!noDefaultValue.isSelected()) {
			val = (Integer) defaultValue.getValue();
		}
		if (minV > maxV) {
			return "Minimum muss kleiner sein als Maximum";
		} else if (val < minV || val > maxV) {
			return "Der Standardwert muss zwischen " + minV + " und " + maxV + " liegen.";
		}
		return null;
	}
	
	public final void update(MetadataSpec spec) {
		super.update(spec);
		MetadataSpecInt specI = (MetadataSpecInt) spec;
		min.setValue(specI.getMin());
		max.setValue(specI.getMax());

		// A parsable default fills the spinner, clears the box and returns early; an unparsable
		// one, e.g. "x", is reported and falls through to the no-default state below.
		if (spec.needsValue()) {
			try {
				final Integer intvalue = Integer.parseInt(spec.getDefaultValue());
				this.defaultValue.setValue(intvalue);
				noDefaultValue.setSelected(false);
				return;
			} catch (final NumberFormatException e) {
				ExceptionCollector.errorOccured("Standardwert ist keine Zahl: " + spec.getDefaultValue(), e, false, null, MetadataIntPropertiesEditor.class);
			}		
		}
			
		// Reached when no default value is needed or it is not a number
		defaultValue.setEnabled(false);
		noDefaultValue.setSelected(true);
	}
	

	public final void clear() {
		super.clear();
		// Resets to the 1 to 10 range with a default of 1; autoboxing stores these as Integer,
		// which the casts expect.
		min.setValue(1);
		max.setValue(10);
		this.defaultValue.setValue(1);
	}
}
