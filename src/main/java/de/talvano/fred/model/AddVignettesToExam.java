/*
 * Undoable insertion of several vignettes into an exam, either appended or placed after a given
 * permuted vignette. For both doing and undoing, one combined event reports the vignettes and the
 * exam as updated.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

final class AddVignettesToExam extends UndoAction {

	private List<Vignette> vignettes;
	private Exam exam;
	private PermutedVignette after;

	/**
	 * Vignettes the exam already contains are dropped; if none remain,
	 * IllegalArgumentException is thrown.
	 */
	public AddVignettesToExam(List<Vignette> vignettes, Exam exam, PermutedVignette after) {
		// Works on a copy, so the caller's list is left untouched while vignettes already in the
		// exam are filtered out.
		List<Vignette> newList = new ArrayList<Vignette>(vignettes);
		for (Iterator<Vignette> i = newList.iterator(); i.hasNext(); ) {
			Vignette v = i.next();
			if (exam.findVignette(v) >= 0) {
				i.remove();
			}
		}
		if (newList.isEmpty()) {
			throw new IllegalArgumentException("no vignette to add");
		}
		this.vignettes = newList;
		this.exam = exam;
		this.after = after;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pd) {
		if (after != null) {
			for (Vignette v : vignettes) {
				// The position of after is looked up afresh for each vignette, and each vignette
				// goes just past it.
				int pos = exam.findVignette(after);
				exam.addVignette(v, pos + 1);
			}
		} else {
			for (Vignette v : vignettes) {
				exam.addVignette(v);
			}
		}
		return coll(FredEvent.createVignetteAndExamEvent(EventType.UPDATE, vignettes, EventType.UPDATE, exam));
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pd) {
		// Only vignettes this action added are listed, so undo removes nothing the exam held
		// before.
		for (Vignette v : vignettes) {
			exam.removeVignette(v);
		}
		return coll(FredEvent.createVignetteAndExamEvent(EventType.UPDATE, vignettes, EventType.UPDATE, exam));
	}
}
