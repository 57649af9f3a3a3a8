/*
 * Base for undoable edits to a vignette's questions. After a subclass changes the vignette,
 * performUpdates reports the change and keeps the active exam's permuted copy in step.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;

abstract class AbstractChangeQuestionAction extends UndoAction {

	Vignette vignette;

	AbstractChangeQuestionAction(Vignette vignette) {
		this.vignette = vignette;
	}

	@NotNull
	final Collection<FredEvent> performUpdates(FredPoolData pool) {
		List<FredEvent> e = new ArrayList<FredEvent>();
		e.add(FredEvent.createVignetteEvent(EventType.UPDATE, vignette));

		// Only an active exam that is not finalized and holds this vignette is refreshed; in every
		// other case just the vignette event is returned.
		boolean vignetteActive = pool.activeExam != null && !pool.activeExam.isFinalized() && pool.activeExam.contains(vignette);
		if (vignetteActive) {
			pool.activeExam.updatePermutedVignette(vignette);
			e.add(FredEvent.createExamEvent(EventType.UPDATE, pool.activeExam));
		}
		return e;
	}
}
