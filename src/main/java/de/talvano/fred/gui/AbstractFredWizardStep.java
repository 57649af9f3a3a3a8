/*
 * Wizard step base whose component is a vertical stack of the rounded windows a subclass supplies,
 * with a 7-pixel gap after each window.
 */
package de.talvano.fred.gui;

import de.talvano.common.wizard.AbstractWizardStep;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.FredMain;

import java.awt.Component;
import java.util.List;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JPanel;

public abstract class AbstractFredWizardStep<T extends WizardState> extends AbstractWizardStep<T> {

	private JPanel panel;

	@Override
	public final Component getComponent() {
		// The panel is built on the first call and reused afterwards, so createRoundedWindows is
		// only consulted once.
		if (panel == null) {
			panel = new JPanel();
			panel.setBackground(FredMain.TITLE_BACKGROUND);
			panel.setOpaque(false);
			BoxLayout bl = new BoxLayout(panel, BoxLayout.Y_AXIS);
			panel.setLayout(bl);
			for (RoundedWindow rw : createRoundedWindows()) {
				panel.add(rw.getContent());
				panel.add(Box.createVerticalStrut(7));
			}
		}

		return panel;
	}

	public abstract List<RoundedWindow> createRoundedWindows();

}
