/*
 * Toolbar tool that removes the selected variants from the pool's active exam. The selection
 * arrives as the action argument and is cast to a list of FredPermutation.
 */
package de.talvano.fred.gui;

import java.util.List;

import de.talvano.fred.model.FredPermutation;

/**
 * Variante/n löschen
 * 
 */
final class DeletePermutationTool extends FredTool<Object> {

    /** Panel */
    private ExamPermutationsPane pane;

    /**
     * @param pane
     */
    DeletePermutationTool(ExamPermutationsPane pane) {

        super();
        this.pane = pane;
    }

    @Override
    public final String getTooltip() {

        return "Variante/n löschen";
    }

    @Override
    final String getIconFilePrefix() {

        return "fred_toolbar_loeschen";
    }

    /**
     * ausgewählte Varianten löschen
     */
    @Override
    public final void action(Object obj) {

        // Auswahl
        List<FredPermutation> selected = (List<FredPermutation>) obj;
        // Removal is delegated to openPool for whichever exam is active when the tool fires, not
        // an exam stored in the tool.
        this.pane.openPool.removePermutations(this.pane.openPool.getActiveExam(), selected);
    }

    @Override
    public final String reasonNotEnabled(Object values) {

        // Enabling depends only on the values passed in by the toolbar, through
        // noValueReason(true), and not on the exam's state.
        return this.noValueReason(true);
    }
}
