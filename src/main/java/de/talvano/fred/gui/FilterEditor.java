/*
 * Builds the form for one vignette filter: an attribute combo of the pool's metadata specs, a
 * condition box, and a card panel holding one value editor per spec. Choosing an attribute shows
 * that spec's editor card and lets the editor fill the condition box. The form can create a new
 * filter, write its values into an existing one through the pool, load a filter for editing, and
 * report unusable input.
 */
package de.talvano.fred.gui;

import de.talvano.common.gui.ColumnCons;
import de.talvano.fred.filter.DateFilter;
import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.filter.NumberFilter;
import de.talvano.fred.filter.TextFilter;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.CardLayout;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.HashMap;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeListener;

public final class FilterEditor
	{
	private FredPool openPool;
	private JComboBox attribute;
	private FilterConditionBox cBox;
	private JPanel content;
	private CardLayout cardLay;
	private JPanel editorPane;
	/**
	 * Maps a spec key to its value editor; initAttributes keeps it in step with the attribute
	 * items and the editorPane cards.
	 */
	private HashMap<String,MetadataValueEditor> editors;
	
	public FilterEditor(final FredPool openPool)
		{
		content = new JPanel(new GridBagLayout());
		this.openPool=openPool;
		attribute = new JComboBox();
		cBox = new FilterConditionBox();

		content.add(new JLabel("Eigenschaft"),ColumnCons.firstColumn());
		content.add(attribute,ColumnCons.lastColumn());
	
		content.add(new JLabel("Bedingung"),ColumnCons.firstColumn());
		content.add(cBox.getComponent(),ColumnCons.lastColumn());

		content.add(new JLabel("Wert"),ColumnCons.firstColumn());
		cardLay = new CardLayout();
		editorPane = new JPanel(cardLay);
		editors = new HashMap<String,MetadataValueEditor>();
		
		content.add(editorPane,ColumnCons.lastColumn());
		attribute.addItemListener(new ItemListener()
			{
			public final void itemStateChanged(final ItemEvent e)
				{
				if (ignore)
					return;
				updateForSelectedItem();
				}
			});

		initAttributes();

		content.setOpaque(true);
		}

	/**
	 * Set while initAttributes rebuilds the combo, so the item events fired by removeAllItems and
	 * addItem do not run updateForSelectedItem against a half-built editor map.
	 */
	private boolean ignore = false;
	private void updateForSelectedItem()
		{
		if (attribute.getSelectedItem()!=null)
			{
			final MetadataSpec selectedAtt = (MetadataSpec) attribute.getSelectedItem();
			cardLay.show(editorPane,selectedAtt.getKey());
			// The editor for the chosen spec decides which conditions the condition box offers.
			editors.get(selectedAtt.getKey()).setupCondBox(cBox);
			}
		}

	public final JPanel getContent()
		{
		return content;
		}

	private void initAttributes()
		{
		ignore = true;
		
		attribute.removeAllItems();
		editorPane.removeAll();
		editors.clear();
		for (int i = 0; i< openPool.countMetadataSpecs();i++)
			{
			final MetadataSpec spec = openPool.getMetadataSpec(i);
			attribute.addItem(spec);
			final MetadataValueEditor edi = spec.createValueEditor(FILTER_VALUE_EDITOR);
			editorPane.add(edi.getEditorComponent(),spec.getKey());
			editors.put(spec.getKey(),edi);
			}

		ignore=false;
		
		// Prefers the built-in FTS spec as the default attribute when the pool has one.
		final MetadataSpec ftsSpec = openPool.findMetadataSpec(BuiltinMetadata.FTS.getKey());
		if (ftsSpec!=null)
			attribute.setSelectedItem(ftsSpec);
		
		// Called explicitly because the listener was muted while the first added item became
		// selected, and setSelectedItem fires no event when the FTS spec is missing or already
		// selected.
		updateForSelectedItem();
		}

	public final void clear()
		{
		initAttributes();
		}

	public final VignetteFilter createNewFilter()
		{
		final MetadataSpec spec = (MetadataSpec) attribute.getSelectedItem();
		final FilterCondition fc = cBox.getSelectedItem();
		final String key = spec.getKey();
		final MetadataValueEditor editor = editors.get(spec.getKey());
		final String value = editor.getValue();
		// Text-like types give a TextFilter, DATE a DateFilter, INT and DOUBLE a NumberFilter; any
		// other spec type throws IllegalStateException.
		switch (spec.getType())
			{
			case STRING: case TEXT: case BOUNDED_STRING:	return new TextFilter(key,fc,value);
				case DATE:	return new DateFilter(key,fc,value);
				case INT:case DOUBLE:	return new NumberFilter(key,fc,value);
				default:	throw new IllegalStateException("Attribute "+key+" is neither String, nor Date nor Number");
				}
		}

	public final VignetteFilter updateFilter(final VignetteFilter f)
		{
		final MetadataSpec atti = (MetadataSpec) attribute.getSelectedItem();
		// Changes f in place through the pool, keeping its current active flag, and returns the
		// same object.
		openPool.updateFilter(f,cBox.getSelectedItem(),atti.getKey(),editors.get(atti.getKey()).getValue(),
			f.isActive());
		return f;
		}

	final void fillFields(final VignetteFilter f)
		{
		final MetadataSpec spec = openPool.findMetadataSpec(f.getMetadataKey());
		// Selecting the attribute before the condition lets the listener refill the condition box
		// for this spec first; the combo is then disabled so the loaded filter's key cannot be
		// changed in the form.
		attribute.setSelectedItem(spec);
		attribute.setEnabled(false);
		cBox.setSelectedItem(f.getCondition());
		editors.get(spec.getKey()).update(f.getValue());
		}

	public final String reasonNotPlausible()
		{
		String message = null;
		final MetadataSpec spec = (MetadataSpec) attribute.getSelectedItem();
		final MetadataValueEditor edi = editors.get(spec.getKey());
		final String value = edi.getValue();
		// Returns null when the input is usable; an empty value is reported before the condition's
		// own plausibility check runs.
		if (value.length()==0)
			message= "Der Wert darf nicht leer sein.";
		else
			{
			final FilterCondition fc = cBox.getSelectedItem();
			if (!fc.valuePlausible(value))
				message= "Der Wert passt nicht zur Filterbedingung.";
			}
		return message;
		}
	
	/**
	 * Editor configuration for filter values: no change, caret or item listeners, long text in a
	 * small field, additions allowed for bounded strings, editable setting ignored and no take
	 * box.
	 */
	private static MetadataValueEditorConfiguration FILTER_VALUE_EDITOR = new MetadataValueEditorConfiguration()
		{
		public final ChangeListener createChangeListener()
			{
			return null;
			}
		public final CaretListener createCaretListener()
			{
			return null;
			}
		public final ItemListener createItemListener()
			{
			return null;
			}
		public final boolean longTextInSmallField()
			{
			return true;
			}
		public final boolean allowAddForBoundedStrings()
			{
			return true;
			}
		public final boolean ignoreEditable()
			{
			return true;
			}
		public final boolean showTakeBox()
			{
			return false;
			}	};
	
	}
