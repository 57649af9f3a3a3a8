/*
 * Base type of a metadata field definition: a key, an optional default value held as text, and
 * flags for active, editable and hidden, which XStream writes under short aliases. Subclasses
 * supply the type, the copies and the editors, and they may override how values are checked and
 * shown. Keys starting with "__" mark built-in specs; such keys are shown without that prefix and
 * rejected by validPrefix.
 */
package de.talvano.fred.model.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;

public abstract class MetadataSpec
{
	@XStreamAlias("key")
	private String key;
	@XStreamAlias("defaultValue")
	private String defaultValue;
	@XStreamAlias("active")
	private boolean active;
	@XStreamAlias("editable")
	private boolean valueEditable;
	@XStreamAlias("hidden")
	private boolean hidden;

	protected MetadataSpec(String key, String defaultValue, boolean active, boolean valueEditable, boolean hidden)
	{
		this.key = key;
		this.active = active;
		this.defaultValue = defaultValue;
		this.valueEditable = valueEditable;
		this.hidden = hidden;
	}

	public final boolean isValueEditable()
	{
		return valueEditable;
	}

	public final String getKey()
	{
		return key;
	}

	public abstract MetadataType getType();

	/**
	 * A spec needs a value exactly when it has a non-null default, which is the test
	 * BuiltinMetadata.fixMissingValues applies.
	 */
	public boolean needsValue()
	{
		return defaultValue != null ? true : false;
	}

	public final String getDefaultValue()
	{
		return defaultValue;
	}
	
	// Das wird so angezeigt im Eigenschaftseditor
	public String getDefaultValueDisplay()
	{
		return defaultValue;
	}

	public abstract MetadataValueEditor createValueEditor(MetadataValueEditorConfiguration config);

	public final String getDisplayName()
	{
		// E.g. "__Autor" is shown as "Autor", while a user key is shown unchanged.
		if (key.startsWith("__"))
		{
			return key.substring(2);
		}
		else
		{
			return key;
		}
	}

	public abstract MetadataSpec getCopy();

	public static boolean validPrefix(String key)
	{
		return !key.startsWith("__") ? true : false;
	}

	// In Equals wird nur der key verglichen!
	@Override
	public boolean equals(Object other)
	{
		if (this == other)
			return true;
		if (!(other instanceof MetadataSpec))
			return false;

		MetadataSpec that = (MetadataSpec) other;

		// Specs of different subclasses with the same key are equal, which lets lists find a spec
		// by key through contains and indexOf.
		if (!this.key.equals(that.key))
			return false;
		return true;
	}

	public final boolean isActive()
	{
		return active;
	}

	public abstract MetadataPropertiesEditor createPropertiesEditor();

	public final void setActive(Boolean active)
	{
		this.active = active;
	}
	
	@Override
	public String toString()
	{
		return this.getDisplayName();
	}
	
	public final boolean isHidden()
	{
		return this.hidden;
	}

	// Gibt das, was in getValue, evtl. geparst, zurück bei getValue wird eher 
	// das was gespeichert ist zurückgegeben!
	public String getValueForDisplay(String valueText)
	{
		return valueText;
	}

	public boolean isValidValue(String value)
	{
		return true;
	}
}
