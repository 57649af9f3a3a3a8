/*
 * A metadata spec whose value is one of a list of allowed strings, serialized as "metaSelectOne".
 * The spec owns its list: the constructor, getCopy and readResolve each give it its own ArrayList.
 * add and remove change that list in place, and the list returned by getPossibleValues shows those
 * changes.
 */
package de.talvano.fred.model.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.gui.metadata.MetadataBoundedPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("metaSelectOne")
public class MetadataSpecBoundedString extends MetadataSpec
{
	@XStreamAlias("possibleValues")
	private List<String> possibleValues;

	public MetadataSpecBoundedString(String key, List<String> possibleValues, String defaultValue, boolean active, boolean valueEditable)
	{
		super(key, defaultValue, active, valueEditable, false);
		// A copy, so that a fixed-size or immutable JDK list (Arrays.asList, List.of) never reaches
		// the pool file, which XStream could not write.
		this.possibleValues = new ArrayList<String>(possibleValues);
	}

	public final MetadataValueEditor createValueEditor(MetadataValueEditorConfiguration config)
	{
		return new MetadataBoundedStringEditor(getDisplayName(), this, config.createItemListener(), config.allowAddForBoundedStrings(), config.showTakeBox());
	}

	public final MetadataSpec getCopy()
	{
		// The constructor copies the list again, so the copy and this spec never share a list.
		return new MetadataSpecBoundedString(this.getKey(), new ArrayList<String>(possibleValues), this.getDefaultValue(), this.isActive(), this.isValueEditable());
	}

	public final List<String> getPossibleValues()
	{
		return possibleValues;
	}

	public final MetadataType getType()
	{
		return MetadataType.BOUNDED_STRING;
	}
	
	@Override
	public final MetadataPropertiesEditor createPropertiesEditor()
	{
		return new MetadataBoundedPropertiesEditor(true);
	}

	// Editing the possible values

	public final boolean contains(String object)
	{
		return this.possibleValues.contains(object);
	}

	public final void add(String add)
	{
		this.possibleValues.add(add);
	}

	public final void remove(String remove)
	{
		// Only the first equal entry is removed; a value not in the list leaves it unchanged.
		this.possibleValues.remove(remove);
	}

	private Object readResolve()
	{
		// XStream calls this after reading, and a missing list becomes empty, so the editing
		// methods and the value editor always have a list to work on.
		if(possibleValues != null)
		{
			this.possibleValues = new ArrayList<String>(this.possibleValues);
		}
		else
		{
			this.possibleValues = new ArrayList<String>();
		}
		
		return this;
	}
	
	
}
