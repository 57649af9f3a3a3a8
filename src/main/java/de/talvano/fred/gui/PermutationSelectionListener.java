package de.talvano.fred.gui;

import java.util.List;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Selection Listener für Varianten-Tabelle
 * 
 */
final class PermutationSelectionListener implements ListSelectionListener {

    /** Parent */
    private ExamPermutationsPane pane;

    /**
     * @param pane
     */
    PermutationSelectionListener(ExamPermutationsPane pane) {

        super();
        this.pane = pane;
    }

    /**
     * The toolbar always gets the whole selection. The structure table is filled only when exactly
     * one variant is selected.
     */
    public final void valueChanged(ListSelectionEvent e) {

        // Ausgewählte sammeln
        List<?> permus = ExamPermutationsPane.selectedPermutations(this.pane);

        // wurde jetzt genau ein Objekt ausgewählt?
        if (permus.size() == 1) {

            // wirklich 1 Zeile ausgewählt?
            int selectedRow = this.pane.permuTable.getSelectedRow();
            // getSelectedRow returns -1 when nothing is selected, so this guards the model lookup.
            if (selectedRow >= 0) {
                // aktuelles Objekt, nür Bestätigung
                this.pane.currentPermu = this.pane.permuModel.getPermutation(selectedRow);

                // Toolbar
                this.pane.permuToolbar.updateTools(permus);

                // Struktur
                this.pane.pstructModel.setSource(this.pane.currentPermu, this.pane.openPool.getActiveExam()
                        .getNumberingScheme());
            }
        } else {
            // keine oder mehrere Varianten gewählt
            this.pane.permuToolbar.updateTools(permus);
            // Zero or several selected variants clear the structure table.
            this.pane.pstructModel.setSource(null, null);
        }
    }
}
