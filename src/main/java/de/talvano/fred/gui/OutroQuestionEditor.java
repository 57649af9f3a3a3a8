/*
 * Editor for the closing text of a questionnaire. It shows one wrapping text area and turns its
 * contents into a FredOutroQuestion, or fills the area from an existing one.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.model.FredOutroQuestion;
import de.talvano.fred.model.FredQuestion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

public final class OutroQuestionEditor extends FredQuestionEditor {
	
	private FredTextArea text;
	
	public OutroQuestionEditor() {
		super(new FlowLayout(FlowLayout.LEFT, 5, 5));
		
		text = new FredTextArea(4, 40);
		JScrollPane textScroll = GuiUtils.createScrollPane(text, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		// The scroll pane never scrolls sideways, so long lines wrap into the fixed 40-column
		// width.
		content.add(textScroll, BorderLayout.CENTER);
	}
	
	@Override
	public final void clear() {
		// The reset puts a German prompt into the field, not an empty string. If it is left
		// unchanged, it becomes the question text.
		text.setText("Bitte geben Sie hier den Schlusstext ein");
	}

	@Override
	final void fillFields(FredQuestion question) {
		// Only outro questions may be passed in. Any other type throws a ClassCastException.
		FredOutroQuestion outroQuestion = (FredOutroQuestion) question;
		text.setText(outroQuestion.getText());
	}

	@Override
	public final FredQuestion createNewQuestion() {
		return new FredOutroQuestion(text.getText());
	}
}
