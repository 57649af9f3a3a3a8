package de.talvano.fred.gui;

import de.talvano.common.wizard.WizardState;

import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;

/**
 * A wizard step for the Fred application.
 * 
 */
public abstract class FredWizardStep<T extends WizardState> extends AbstractFredWizardStep<T> {
  @Override
  public final List<RoundedWindow> createRoundedWindows() {
    // Always exactly one window, titled with the step title and holding the step's content.
    List<RoundedWindow> windows = new LinkedList<RoundedWindow>();
    windows.add(new RoundedWindow(getTitle(), createContent(), null));
    return windows;
  }

  /**
   * Asks for the swing components to show in the step.
   * 
   * The step title is shown in the rounded window automatically.
   * 
   * @return Swing components.
   */
  protected abstract JComponent createContent();
}
