/*
 * Describes a single-line text metadata field that can be hidden. It picks a text-field editor and
 * a properties editor, and copies itself together with its hidden flag.
 */
package de.talvano.fred.model.metadata;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.gui.metadata.MetadataPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataStringPropertiesEditor;
import de.talvano.fred.gui.metadata.MetadataTextFieldEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;

import javax.swing.event.CaretListener;

@XStreamAlias("metaString")
public class MetadataSpecString extends MetadataSpec {

	public MetadataSpecString(String key, String value, boolean isValueEditable , boolean isActive, boolean isHidden) {
		super(key, value, isActive, isValueEditable, isHidden);
	}

	@Override
	public final MetadataType getType() {
		return MetadataType.STRING;
	}

	@Override
	public final MetadataValueEditor createValueEditor(MetadataValueEditorConfiguration config) {
		CaretListener listener;
		// A caret listener from the configuration selects the listener-driven text field. Without
		// one, editability comes from ignoreEditable or isValueEditable.
		if ((listener = config.createCaretListener()) != null)		
			return new MetadataTextFieldEditor(getDisplayName(), this, listener, config.showTakeBox());
		else
			return new MetadataTextFieldEditor(getDisplayName(), this, config.ignoreEditable() || isValueEditable(), config.showTakeBox());
	}

	@Override
	public final MetadataSpec getCopy() {
		// Unlike the numeric specs, the copy carries over the hidden flag.
		return new MetadataSpecString(getKey(), getDefaultValue(), isValueEditable(), isActive(), isHidden());
	}

	@Override
	public final MetadataPropertiesEditor createPropertiesEditor() {
		return new MetadataStringPropertiesEditor();
	}
}
