/*
 * Describes an integer metadata field whose valid values lie in an inclusive range from min to
 * max. It builds the value and properties editors, makes a copy, and checks a value string against
 * the range.
 */
package de.talvano.fred.model.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.gui.metadata.MetadataIntEditor;
import de.talvano.fred.gui.metadata.MetadataIntPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;

import javax.swing.event.ChangeListener;

@XStreamAlias("metaInt")
public class MetadataSpecInt extends MetadataSpec {
	
	@XStreamAlias("mint")
	private int min;
	
	@XStreamAlias("max")
	private int max;

	public MetadataSpecInt(String key, String value, int min, int max, boolean isValueEditable, boolean isActive) {
		super(key, value, isActive, isValueEditable, false);
		this.min = min;
		this.max = max;
	}
	
	public final int getMin() {
		return min;
	}

	public final int getMax() {
		return max;
	}

	@Override
	public final MetadataType getType() {
		return MetadataType.INT;
	}

	@Override
	public final MetadataValueEditor createValueEditor( final MetadataValueEditorConfiguration config ) {
		ChangeListener listener;
		// A non-null change listener from the configuration selects the listener-driven editor.
		// Otherwise editability is ignoreEditable or isValueEditable.
		if ((listener =config.createChangeListener()) != null)
			return new MetadataIntEditor(getDisplayName(), this, listener, config.showTakeBox());
		else
			return new MetadataIntEditor(getDisplayName(), this, config.ignoreEditable() || isValueEditable(), config.showTakeBox());
	}

	@Override
	public final MetadataSpec getCopy() {
		return new MetadataSpecInt(getKey(), getDefaultValue(), min, max, isValueEditable(), isActive());
	}

	@Override
	public final MetadataPropertiesEditor createPropertiesEditor() {
		return new MetadataIntPropertiesEditor();
	}
	
	@Override
	public final boolean isValidValue( String value ) {
		try {
			// Strings such as "3.5", or numbers beyond the int range, throw NumberFormatException
			// here and so are invalid.
			final int intValue = Integer.parseInt(value);
			// With min 1 and max 5, "5" gives true and "6" gives false.
			return min <= intValue && intValue <= max;
		}
		catch( NumberFormatException exc ) {
			return false;
		}
	}
}
