/*
 * Selection listener for the blueprint dialog that, on every selection change, fetches the
 * currently selected questions and has the toolbar update its tools for them.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredQuestion;

import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

final class ToolSelectionListener implements ListSelectionListener {

	private BluePrintDialog dialog;

	ToolSelectionListener(BluePrintDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public final void valueChanged(ListSelectionEvent obj) {
		List<FredQuestion> selected = dialog.currentlySelectedQuestions();
		dialog.toolBar.updateTools(selected);
	}
}
