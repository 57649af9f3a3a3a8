/*
 * Listener that, on any event, rebuilds the variant structure model and clears its source, so no
 * variant's structure is shown until one is selected again.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredListener;

/**
 * Anzeige aktualisieren
 * 
 */
final class PermutationStructureReloadListener implements FredListener {

    /** Panel */
    private ExamPermutationsPane pane;

    /**
     * @param pane
     */
    PermutationStructureReloadListener(ExamPermutationsPane pane) {

        super();
        this.pane = pane;
    }

    public final void actionPerformed(Object source) {

        // Modell aktualisieren
        this.pane.pstructModel.reinit();
        this.pane.pstructModel.setSource(null, null);
    }
}
