/*
 * Undoable creation of an exam at the front of the pool's exam list, optionally filling it with
 * the given vignettes in list order.
 */
package de.talvano.fred.model;

import java.util.Collection;
import java.util.List;

final class CreateExamAction extends UndoAction {

	private Exam ex;
	private List<Vignette> vignettes;

	public CreateExamAction(Exam ex, List<Vignette> vignettes) {
		this.ex = ex;
		this.vignettes = vignettes;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pool) {
		pool.exams.add(0, ex);
		// With no vignettes, only the exam CREATE event is sent; otherwise a combined event also
		// marks the vignettes as updated.
		if (vignettes == null || vignettes.isEmpty()) {
			return coll(FredEvent.createExamEvent(EventType.CREATE, ex));
		} else {
			for (Vignette v : vignettes) {
				ex.addVignette(v);
			}
			return coll(FredEvent.createVignetteAndExamEvent(EventType.UPDATE, vignettes, EventType.CREATE, ex));
		}
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pool) {
		pool.exams.remove(ex);
		return coll(FredEvent.createExamEvent(EventType.DELETE, ex));
	}
}
