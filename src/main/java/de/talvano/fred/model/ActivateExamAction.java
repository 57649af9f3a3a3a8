/*
 * Undoable switch of the pool's active exam, which remembers the previous exam so that undo can
 * put it back.
 */
package de.talvano.fred.model;

import java.util.Collection;

final class ActivateExamAction extends UndoAction {

	private final Exam newExam;
	private Exam oldExam;

	public ActivateExamAction(Exam newExam) {
		this.newExam = newExam;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pd) {
		// This is captured on each doIt, so undo restores whatever was active at that moment,
		// which may be null.
		oldExam = pd.activeExam;
		pd.activeExam = newExam;
		return coll(FredEvent.createExamEvent(EventType.ACTIVATED, newExam));
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pd) {
		pd.activeExam = oldExam;
		return coll(FredEvent.createExamEvent(EventType.ACTIVATED, oldExam));
	}
}
