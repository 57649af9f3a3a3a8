/*
 * Edits an explanation question through a single multi-line text area that scrolls vertically and
 * never horizontally.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.model.FredExplanationQuestion;
import de.talvano.fred.model.FredQuestion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JScrollPane;

public final class ExplanationQuestionEditor extends FredQuestionEditor
	{
	private FredTextArea text = new FredTextArea(4,40);

	public ExplanationQuestionEditor()
		{
		super(new FlowLayout(FlowLayout.LEFT,5,5));

		final JScrollPane scroll = GuiUtils.createScrollPane(text,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		content.add(scroll,BorderLayout.CENTER);	}

	public final void clear()
		{
		// Resets to a prompt text rather than to empty, so createNewQuestion called right after
		// would use this prompt as the question text.
		text.setText("Bitte geben Sie hier die Erl\u00e4uterung ein");
		}

	final void fillFields(final FredQuestion q)
		{
		// The cast requires q to be a FredExplanationQuestion.
		final FredExplanationQuestion eq = (FredExplanationQuestion) q;
		text.setText(eq.getText());
		}

	public final FredQuestion createNewQuestion()
		{
		return new FredExplanationQuestion(text.getText());
		}	}
