/*
 * Wraps a combo box of filter conditions, exposing only its component, item listeners and typed
 * access to the selection.
 */
package de.talvano.fred.gui;

import de.talvano.fred.filter.FilterCondition;

import java.awt.event.ItemListener;

import javax.swing.JComboBox;
import javax.swing.JComponent;

public final class FilterConditionBox
	{
	private JComboBox condition;
	public FilterConditionBox()
		{
		condition = new JComboBox();
		}
	public final JComponent getComponent()
		{
		return condition;
		}
	public final void addItemListener(final ItemListener l)
		{
		condition.addItemListener(l);
		}

	public final void setCondition(final FilterCondition cond)
		{
		condition.setSelectedItem(cond);
		}
	/**
	 * Replaces every existing entry with the given conditions in order; with none passed, the box
	 * is left empty.
	 */
	public final void setupConditions(final FilterCondition... conds)
		{
		condition.removeAllItems();
		for (final FilterCondition c : conds)
			condition.addItem(c);
		}

	/**
	 * Returns null when nothing is selected; the cast assumes only FilterCondition items were
	 * added.
	 */
	public final FilterCondition getSelectedItem()
		{
		return (FilterCondition) condition.getSelectedItem();
		}
	public final void setSelectedItem(final FilterCondition fc)
		{
		condition.setSelectedItem(fc);
		}

	}
