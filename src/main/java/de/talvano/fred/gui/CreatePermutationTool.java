/*
 * Toolbar tool that opens the dialog for creating a new, unshuffled variant. Whether it is enabled
 * is decided by ExamPermutationsPane.createReason for the pane it was built with, and its action
 * ignores the object it is passed.
 */
package de.talvano.fred.gui;

import de.talvano.common.WindowsRegistry;

/**
 * Variante erzeugen
 * 
 */
final class CreatePermutationTool extends FredTool<Object> {

    /** Panel */
    private ExamPermutationsPane pane;

    /**
     * @param pane
     */
    CreatePermutationTool(ExamPermutationsPane pane) {

        super();
        this.pane = pane;
    }

    @Override
    public final String getTooltip() {

        return "Neue, unverwürfelte Variante erzeugen";
    }

    @Override
    final String getIconFilePrefix() {

        return "fred_toolbar_neu";
    }

    /**
     * anzeigen
     */
    @Override
    public final void action(Object obj) {

        // Dialog aufbauen und Daten übergeben
        CreatePermutationDialog dia = new CreatePermutationDialog(WindowsRegistry.getFrame(), this.pane.openPool);
        // The dialog gets the pane's openPool as read at click time, not at construction, so it
        // always works on the pool the pane currently holds.
        dia.setVisible(true);
    }

    @Override
    public final String reasonNotEnabled(Object values) {

        return ExamPermutationsPane.createReason(this.pane);
    }
}
