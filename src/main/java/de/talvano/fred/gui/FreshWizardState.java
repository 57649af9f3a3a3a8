package de.talvano.fred.gui;

import de.talvano.common.secure.Licence;
import de.talvano.common.wizard.WizardState;

/**
 * Wizard state for the fred install.
 * 
 */
public final class FreshWizardState implements WizardState {
  /**
   * Chosen choice.
   * 
   */
  FreshChoices choice;

  /**
   * The data directory.
   * 
   */
  String dataDir;

  /**
   * The licence for the user.
   * 
   */
  public Licence licence;

  /**
   * The institutional author for licence.
   * 
   */
  public String instiutionalAuthorName;

  /**
   * Licence string
   * 
   */
  public String licenceString;
}
