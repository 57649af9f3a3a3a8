/*
 * Holds the question type and question kept as state by a wizard.
 */
package de.talvano.fred.gui;

import de.talvano.common.wizard.WizardState;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;

public final class NewQuestionState implements WizardState  {
	
	FredQuestionType type;
	FredQuestion question;
}
