/*
 * Undoable insertion of a question into a vignette, either appended or placed directly after a
 * given question, with the follow-up events coming from performUpdates.
 */
package de.talvano.fred.model;

import java.util.Collection;

final class AddQuestionAction extends AbstractChangeQuestionAction {

	private FredQuestion question;
	private FredQuestion after;

	public AddQuestionAction(Vignette vignette, FredQuestion fq, FredQuestion after) {
		super(vignette);
		this.question = fq;
		this.after = after;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pool) {
		if (after == null) {
			vignette.add(question);
		} else {
			// Example: if after sits at index 2, the new question goes to index 3.
			vignette.add(vignette.findQuestion(after) + 1, question);
		}
		return performUpdates(pool);
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pool) {
		vignette.remove(question);
		return performUpdates(pool);
	}
}
