/*
 * Describes a long-text metadata field that always starts with an empty default value and is never
 * hidden. Its value editor is either a text area or, if the configuration asks for it, a
 * single-line text field.
 */
package de.talvano.fred.model.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataTextAreaEditor;
import de.talvano.fred.gui.metadata.MetadataTextFieldEditor;
import de.talvano.fred.gui.metadata.MetadataTextPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;

@XStreamAlias("metaText")
public class MetadataSpecText extends MetadataSpec {

	public MetadataSpecText(String key, boolean isActive, boolean isValueEditable) {
		// The default value is always the empty string.
		super(key, "", isActive, isValueEditable, false);
	}

	@Override
	public final MetadataType getType() {
		return MetadataType.TEXT;
	}
	
	@Override
	public final MetadataValueEditor createValueEditor(MetadataValueEditorConfiguration config ) {
		// The single-line field is built with the configuration's caret listener. The text area
		// instead gets its editability from ignoreEditable or isValueEditable.
		if (config.longTextInSmallField())
			return new MetadataTextFieldEditor(getDisplayName(), this, config.createCaretListener(), config.showTakeBox());
		else 
			return new MetadataTextAreaEditor(getDisplayName(), this, config.ignoreEditable() || isValueEditable(), config.showTakeBox());		
	}
	
	@Override
	public final MetadataSpec getCopy() {
		// The copy takes only the key and flags, because the constructor resets the value to "".
		return new MetadataSpecText(getKey(), isActive(), isValueEditable());
	}

	@Override
	public final MetadataPropertiesEditor createPropertiesEditor() {
		return new MetadataTextPropertiesEditor();
	}
}
