/*
 * Contract for one step's pane: activate() refreshes it and getComponent() supplies its view.
 */
package de.talvano.fred.gui;

import javax.swing.JComponent;

public interface ExamStepPane {

    public abstract void activate();

    public abstract JComponent getComponent();

}
