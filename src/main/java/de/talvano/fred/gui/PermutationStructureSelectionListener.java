/*
 * Listener on the structure table that maps the selected row indices to the model's structure rows
 * and passes them to the structure toolbar.
 */
package de.talvano.fred.gui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * neue Auswahl
 * 
 */
final class PermutationStructureSelectionListener implements ListSelectionListener {

    /** Parent */
    private ExamPermutationsPane pane;

    /**
     * @param pane
     */
    PermutationStructureSelectionListener(ExamPermutationsPane pane) {

        super();
        this.pane = pane;
    }

    public final void valueChanged(ListSelectionEvent e) {

        List<Object> selectedObjects = new ArrayList<Object>();

        // Zeilen sammeln
        int[] permsel = this.pane.pstructTable.getSelectedRows();
        // Indices are used directly as model rows, so rows 0 and 2 yield the model's rows 0 and 2.
        // An empty selection gives an empty list, which still refreshes the toolbar.
        for (int row : permsel) {
            selectedObjects.add(this.pane.pstructModel.getStructureRow(row));
        }

        // Auswahl weitergeben
        this.pane.pstructToolbar.updateTools(selectedObjects);
    }
}
