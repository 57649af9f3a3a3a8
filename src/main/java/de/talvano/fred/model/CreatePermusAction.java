/*
 * Undoable addition of a batch of permutations to an exam. Undo removes the same permutation
 * objects again, and each direction reports a single exam UPDATE event rather than one per
 * permutation. The list is kept by reference, not copied.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;

final class CreatePermusAction extends UndoAction {

	private Exam exam;
	private ArrayList<FredPermutation> newPermus;

	public CreatePermusAction(Exam exam, ArrayList<FredPermutation> newPermus) {
		this.exam = exam;
		this.newPermus = newPermus;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pool) {
		for (FredPermutation permutation : newPermus) {
			exam.addPermutation(permutation);
		}
		return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pool) {
		for (FredPermutation permutation : newPermus) {
			exam.removePermutation(permutation);
		}
		return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
	}
}
