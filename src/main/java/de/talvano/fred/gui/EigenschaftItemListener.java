/*
 * Item listener for the blueprint dialog's value editor that ends editing as soon as the selection
 * changes, then repaints the condition table to show the committed value.
 */
package de.talvano.fred.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

final class EigenschaftItemListener implements ItemListener {

	private BluePrintDialog.CheckCondModel.EigenschaftValueEditor editor;

	EigenschaftItemListener(BluePrintDialog.CheckCondModel.EigenschaftValueEditor editor) {
		this.editor = editor;
	}

	@Override
	public final void itemStateChanged(ItemEvent arg0) {
		editor.fireEditingStopped();
		editor.model.dialog.checkCondTable.repaint();
	}
}
