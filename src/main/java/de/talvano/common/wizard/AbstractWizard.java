/*
 * A Swing dialog that leads the user through a sequence of steps sharing one state object.
 * Subclasses supply the initial state, the first step, each next step and the button-enablement
 * rules. The base class keeps a history of visited steps so that Back can restore them. Next and
 * Finish first ask the current step for a reason not to proceed. The step then updates the state
 * and may return a background action, and after that finishes the wizard either advances or
 * submits.
 */
package de.talvano.common.wizard;

import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.ErrorListener;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.common.gui.dialogs.ActionDialog;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

import org.apache.log4j.Logger;

public abstract class AbstractWizard<T extends WizardState, S extends AbstractWizardStep<T>>
		extends ActionDialog {

	@SuppressWarnings("unused")
	private static final Logger LOGGER = Logger
			.getLogger(AbstractWizard.class);

	private JPanel content;

	protected JButton cancel;
	protected JButton back;
	protected JButton next;
	protected JButton finish;

	protected S currentStep;
	protected T state;
	/**
	 * History of left steps: doNextStep pushes the step being left and Back pops the last one, so
	 * an empty list means the first step is showing.
	 */
	private ArrayList<S> previousSteps = new ArrayList<S>();

	@Override
	public final boolean useScrollPane() {
		return false;
	}

	protected AbstractWizard(String title, Frame owner) {
		super(title, owner);

	}

	protected abstract T createInitialState();

	/**
	 * Called by doNextStep after the current step has been pushed onto the history; it must return
	 * the step to show next.
	 */
	protected abstract S gotoNextStep();

	/**
	 * Hook run after Back has already restored the previous step as currentStep and before it is
	 * entered again; it does nothing by default.
	 */
	protected void gotoPrevStep() {

	}

	protected abstract S gotoFirstStep();

	protected abstract boolean nextButtonEnabled();

	protected abstract boolean finishButtonEnabled();

	@Override
	protected JComponent createButtons() {
		ZensusPanel panel2 = new ZensusPanel(new LC().alignX("center")
				.pack("pref:push", ""));

		cancel = new JButton(Intl.intl("dia.bt.cancel"));
		cancel.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				cancelDialog();
			}

		});

		back = new JButton(Intl.intl("wizard.bt.back"));
		back.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// Back relies on being disabled while the history is empty, because remove(-1)
				// would throw.
				currentStep = previousSteps.remove(previousSteps.size() - 1);
				gotoPrevStep();
				enterCurrentStep();
			}

		});
		back.setEnabled(false);

		next = new JButton(Intl.intl("wizard.bt.next"));
		next.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				String implausible = currentStep.reasonNotProceed();
				if (implausible != null) {
					// This marker lets a step refuse to proceed silently, without an error dialog.
					if (!implausible
							.equals("DO NOT EXECUTE ACTION BUT DO NOT SHOW ERROR DIALOG EITHER")) {
						JOptionPane.showMessageDialog(AbstractWizard.this,
								implausible, Intl.intl("generic.er.title"),
								JOptionPane.ERROR_MESSAGE);
					}
				} else {
					// gotoNextStep here is the listener field, not the abstract method of the same
					// name.
					executeStepAction(gotoNextStep);
				}
			}

		});

		finish = new JButton(Intl.intl("generic.bt.finish"));
		finish.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				AbstractWizardStep<T> step = currentStep;
				String implausible = step.reasonNotProceed();
				// Unlike Next, any non-null reason is shown as an error here, including the silent
				// marker text.
				if (implausible != null) {
					JOptionPane.showMessageDialog(AbstractWizard.this,
							implausible, Intl.intl("generic.er.title"),
							JOptionPane.ERROR_MESSAGE);
				} else {
					executeStepAction(doSubmit);
				}
			}
		});

		// Empty growing labels on both sides keep the buttons centred.
		panel2.add(new JLabel(), new CC().growX().pushX());
		panel2.add(back, new CC().tag("back"));
		panel2.add(next, new CC().tag("next"));
		panel2.add(finish, new CC().tag("finished"));
		panel2.add(cancel, new CC().tag("cancel"));
		panel2.add(new JLabel(), new CC().growX().pushX());

		return panel2;
	}

	/**
	 * Lets the step react to its finished action, then advances via doNextStep.
	 */
	private FinishedListener gotoNextStep = new FinishedListener() {

		@Override
		public final void actionFinished() {
			currentStep.actionFinished();
			doNextStep();
		}
	};
	
	/**
	 * Lets the step react to its finished action, then calls the wizard's own doSubmit.
	 */
	private FinishedListener doSubmit = new FinishedListener() {

		@Override
		public final void actionFinished() {
			currentStep.actionFinished();
			AbstractWizard.this.doSubmit();
		}
	};

	/**
	 * If the step returns no action, the listener runs at once on the calling thread; after a
	 * background action it runs on the event thread.
	 */
	private void executeStepAction(final FinishedListener finished) {
		// The step writes its input into the shared state here; a null action means there is
		// nothing to run in the background.
		AbstractAction hintergrundAction = currentStep
				.updateStateAndConfigureActionOnNext();
		if (hintergrundAction != null) {
			hintergrundAction.setErrorListener(new ErrorListener() {
				@Override
				public void actionError(String message, Throwable error) {
					GuiUtils.showErrorPopup(message);
				}
			});
			hintergrundAction.setFinishedListener(new FinishedListener() {
				@Override
				public void actionFinished() {
					// Called on the runner thread; the step change and the submit are Swing work.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							finished.actionFinished();
						}
					});
				}
			});
			ActionRunner.executeAction(hintergrundAction);
		} else {
			finished.actionFinished();
		}
	}

	private void enterCurrentStep() {
		// All buttons stay disabled while the step is switched. Cancel comes back once the content
		// is rebuilt, and the others follow the rules in updateButtons.
		next.setEnabled(false);
		back.setEnabled(false);
		finish.setEnabled(false);
		cancel.setEnabled(false);

		// Each step gets the wizard's one state object before enter, so what earlier steps wrote
		// is visible to it.
		currentStep.setState(state);
		currentStep.enter();

		// update component
		updateContent(content);
		cancel.setEnabled(true);
		updateButtons();

		if (content instanceof ZensusPanel) {
			((ZensusPanel) content).setScrollableTracksViewportWidth(true);
		}
		enableHorizontalScrolling(false);
		enableVerticalScrolling(true);
		// Packing after the rebuild resizes the dialog to the new step's content.
		pack();

		// Deferred so that it runs after the pack: the dialog is fitted to the screen, centred,
		// and only then told the step it has been entered.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				GuiUtils
						.ensureFitsIntoMaximumDimension(AbstractWizard.this);
				GuiUtils.centerOnScreen(AbstractWizard.this);
				currentStep.entered();
			}
		});
	}

	/**
	 * Recomputes enablement from the subclass hooks and the history; it can be called again
	 * whenever those answers change.
	 */
	public final void updateButtons() {
		if (nextButtonEnabled()) {
			next.setEnabled(true);
		} else {
			next.setEnabled(false);
		}
		if (finishButtonEnabled()) {
			finish.setEnabled(true);
		} else {
			finish.setEnabled(false);
		}
		if (previousSteps.isEmpty() == false) {
			back.setEnabled(true);
		} else {
			back.setEnabled(false);
		}
	}

	@Override
	protected final String reasonNotPlausible() {
		return currentStep.reasonNotProceed();
	}

	/**
	 * The step is pushed before it is replaced, so Back can return to it.
	 */
	protected final void doNextStep() {
		previousSteps.add(currentStep);
		currentStep = gotoNextStep();
		enterCurrentStep();
	}

	@Override
	protected final JComponent createContent() {
		// Builds the panel that enterCurrentStep later refills; enterCurrentStep needs this
		// content to be non-null.
		currentStep = gotoFirstStep();
		content = createContentInternal();

		updateContent(content);
		return content;
	}

	protected JPanel createContentInternal() {
		return new ZensusPanel(new LC().pack(null, "pref").fill());
	}

	/**
	 * Rebuilds the panel from scratch. It adds a title row (empty without a step), the optional
	 * instructions wrapped in HTML so they can break lines, and then the step's component, which
	 * takes the remaining space.
	 */
	protected void updateContent(JPanel panel) {
		panel.removeAll();

		GuiUtils.addTitleRowToMig(panel, currentStep == null ? ""
				: currentStep.getTitle(), true);
		if (currentStep != null) {
			if (currentStep.getInstructions() != null) {
				String instructions = currentStep.getInstructions();
				panel.add(new JLabel("<html>" + instructions + "</html>"),
						new CC().wrap());
			}

			panel.add(currentStep.getComponent(), new CC().push().grow());
		}
		panel.invalidate();
	}

	@Override
	protected void init() {
		// The state is created before super.init; the history is then cleared and the first step
		// chosen again, so each run starts fresh.
		state = createInitialState();

		super.init();
		previousSteps.clear();
		currentStep = gotoFirstStep();
		enterCurrentStep();
	}

	@Override
	protected void initFields() {
		// Performs the same reset as init without calling super.init.
		state = createInitialState();
		previousSteps.clear();
		currentStep = gotoFirstStep();
		enterCurrentStep();
	}

}
