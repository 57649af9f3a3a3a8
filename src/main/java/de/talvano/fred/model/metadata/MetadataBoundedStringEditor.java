/*
 * Edits a bounded-string metadata value in a combo box filled with the spec's possible values. The
 * box is editable only when adding new values is allowed.
 */
package de.talvano.fred.model.metadata;

import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.gui.FilterConditionBox;
import de.talvano.fred.gui.metadata.MetadataValueEditor;

import java.awt.Component;
import java.awt.event.ItemListener;

import javax.swing.JComboBox;

public final class MetadataBoundedStringEditor extends MetadataValueEditor
{

	private MetadataSpecBoundedString spec;
	private boolean allowAdd;
	private JComboBox chooser;
	private ItemListener itemListener;

	public MetadataBoundedStringEditor(String displayname, MetadataSpecBoundedString spec, ItemListener itemListener, boolean allowAdd, boolean showTakeBox)
	{
		super(displayname, showTakeBox);
		this.itemListener = itemListener;
		this.spec = spec;
		this.allowAdd = allowAdd;
	}

	@Override
	public Component getEditorComponent()
	{
		// The combo box is built lazily here, so getValue, update, setEditorComponentEnabled and
		// commit need this method to have run first.
		if (chooser == null)
		{
			chooser = new JComboBox();
			chooser.setEditable(allowAdd);
		}
		updateChooser(spec.getDefaultValue());
		if (itemListener != null)
		{
			// Removing before adding keeps the listener registered only once when this method is
			// called repeatedly.
			chooser.removeItemListener(itemListener);
			chooser.addItemListener(itemListener);
		}
		return chooser;
	}

	private void updateChooser(String value)
	{
		chooser.removeAllItems();
		for (String choose : spec.getPossibleValues())
		{
			chooser.addItem(choose);
		}
		// With a null value, the selection stays as the refill left it.
		if (value != null)
			chooser.setSelectedItem(value);
	}

	@Override
	public String getValue()
	{
		// Needs a selected item, because toString is called on it directly.
		return chooser.getSelectedItem().toString();
	}

	@Override
	public void update(String value)
	{
		super.update(value);
		updateChooser(value);
	}

	@Override
	public void setupCondBox(FilterConditionBox box)
	{
		box.setupConditions(FilterCondition.EQUALS, FilterCondition.NOT_EQUALS, FilterCondition.CONTAINS, FilterCondition.NOT_CONTAINS);
	}

	@Override
	protected void setEditorComponentEnabled(boolean b)
	{
		chooser.setEnabled(b);
		
	}

	@Override
	public void commit()
	{
		chooser.requestFocus();
	}
	

}
