/*
 * Describes a decimal metadata field whose valid values lie in an inclusive range from min to max.
 * It builds the editor for values and for properties, makes a copy, and checks whether a string is
 * a valid value. The two range fields are stored under short XStream aliases.
 */
package de.talvano.fred.model.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.gui.metadata.MetadataDoubleEditor;
import de.talvano.fred.gui.metadata.MetadataDoublePropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;

import javax.swing.event.ChangeListener;

@XStreamAlias("metaDouble")
public class MetadataSpecDouble extends MetadataSpec {

	@XStreamAlias("mind")
	private double min;
	
	@XStreamAlias("maxd")
	private double max;

	public MetadataSpecDouble(String key, String value, double min, double max, boolean isValueEditable, boolean isActive) {
		// The superclass takes the active flag before the editable flag, and this type always
		// passes false for hidden.
		super(key, value, isActive, isValueEditable, false);
		this.min = min;
		this.max = max;
	}

	public final double getMin() {
		return min;
	}

	public final double getMax() {
		return max;
	}

	@Override
	public final MetadataType getType() {
		return MetadataType.DOUBLE;
	}
	
	@Override
	public final MetadataValueEditor createValueEditor( final MetadataValueEditorConfiguration config) {
		ChangeListener listener;		
		// If the configuration supplies a change listener, the editor is built around it.
		// Otherwise editability is true when the configuration ignores the editable flag or when
		// the spec itself is editable.
		if ((listener = config.createChangeListener()) != null)
			return new MetadataDoubleEditor(getDisplayName(), this, listener, config.showTakeBox());
		else
			return new MetadataDoubleEditor(getDisplayName(), this, config.ignoreEditable() || isValueEditable(), config.showTakeBox());
	}
	
	@Override
	public final MetadataSpec getCopy() {
		// The copy keeps the default value, the range and both flags.
		return new MetadataSpecDouble(getKey(), getDefaultValue(), min, max, isValueEditable(), isActive());
	}
	
	@Override
	public final MetadataPropertiesEditor createPropertiesEditor() {		
		return new MetadataDoublePropertiesEditor();
	}

	@Override
	public final boolean isValidValue(String value) {
		try {
			final double doubleVal = Double.parseDouble(value);
			// With min 0 and max 10, "10.0" is accepted and "10.5" is rejected. "NaN" parses but
			// fails both comparisons, so it is rejected too.
			return min <= doubleVal && doubleVal <= max;
		}
		catch( NumberFormatException exc ) {
			return false;
		}
	}
}
