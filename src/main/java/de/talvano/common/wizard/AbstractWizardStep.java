/*
 * One wizard page. The wizard hands it the shared state, calls enter, shows getComponent, and on
 * Next or Finish checks reasonNotProceed, then calls updateStateAndConfigureActionOnNext and
 * actionFinished.
 */
package de.talvano.common.wizard;

import de.talvano.common.actions.AbstractAction;

import java.awt.Component;

public abstract class AbstractWizardStep<T extends WizardState> {

	protected T state;

	public AbstractWizardStep() {

	}

	public abstract String getTitle();

	public void setState(T state) {
		this.state = state;
	}

	/**
	 * here you might reset the current set choices you made
	 */
	public void enter() {

	}

	public abstract Component getComponent();

	public void entered() {

	}

	public abstract String reasonNotProceed();

	public abstract AbstractAction updateStateAndConfigureActionOnNext();

	public void actionFinished() {

	}
	
	public String getInstructions() {
		return null;
	}

}
