package de.talvano.fred.gui;

import de.talvano.common.wizard.AbstractWizard;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.FredPool;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Defines a wizard which fits into the system.
 * 
 */
public abstract class FredWizard<T extends WizardState> extends AbstractWizard<T, AbstractFredWizardStep<T>> {
	protected FredPool pool;

	/**
	 * Standard constructor.
	 * 
	 * @param parent
	 *            The parent frame (may be null).
	 * @param wizardName
	 *            Passed to the base wizard.
	 * @param pool
	 */
	protected FredWizard(JFrame parent, String wizardName, FredPool pool) {
		// The pool is assigned before init so that anything init triggers can already use it.
		super(wizardName, parent);
		this.pool = pool;
		init();
	}

	/**
	 * Replaces the content pane's component with the one of the current step.
	 * 
	 * @see #createContentInternal()
	 */
	@Override
	protected final void updateContent(JPanel contentPane) {
		contentPane.removeAll();
		// currentStep must be set. Only its component stays in the content pane.
		contentPane.add(currentStep.getComponent(), BorderLayout.CENTER);
	}

	@Override
	protected final JPanel createContentInternal() {
		JPanel content = new JPanel(new BorderLayout());
		content.setBackground(FredMain.BACKGROUND);
		content.setOpaque(true);
		content.setBorder(BorderFactory.createEmptyBorder(12, 12, 8, 12));
		return content;
	}

	/**
	 * Default wizard buttons in Fred style.
	 * 
	 */
	@Override
	protected final JComponent createButtons() {
		JComponent content = FredDialog.fredifyButtons(super.createButtons());
		// The buttons are made non-opaque after fredifyButtons so the background behind them shows
		// through.
		finish.setOpaque(false);
		cancel.setOpaque(false);
		next.setOpaque(false);
		back.setOpaque(false);
		return content;
	}

	@Override
	protected final void init() {
		Container contentPane = getContentPane();
		// The background is set before the base init builds the rest of the window.
		contentPane.setBackground(FredMain.BACKGROUND);

		super.init();
	}

}
