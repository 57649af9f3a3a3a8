/*
 * Sets the pool-wide points interval as an undoable step. It stores the PointsInterval's int value
 * in pd.pointsInterval and keeps the previous int for undo.
 */
package de.talvano.fred.model;

import de.talvano.common.PointsInterval;

import java.util.Collection;

/**
 * 
 * UndoAction, um den Punkteschlüssel zu ändern.
 * 
 *
 */
final class UpdatePointsIntervalAction extends UndoAction {

	private Vignette currentlySelectedInPool;
	private PointsInterval newPointsInterval;
	private int oldPointsInterval;

	/**
	 * 
	 * @param sel
	 *            Die aktuell selektierte Vignette oder null
	 * @param newInterval
	 *            Der neue Schlüssel
	 */
	public UpdatePointsIntervalAction(Vignette sel,
			PointsInterval newInterval) {
		this.currentlySelectedInPool = sel;
		this.newPointsInterval = newInterval;

	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pd) {
		// The old value is read when the action runs, so undoIt is only meaningful after doIt.
		this.oldPointsInterval = pd.pointsInterval;
		pd.pointsInterval = this.newPointsInterval.value;
		// With a selected vignette, only that vignette gets an UPDATE event; otherwise a vignette
		// LOAD event is sent. This holds in both doIt and undoIt.
		if (this.currentlySelectedInPool != null) {
			return this.coll(FredEvent.createVignetteEvent(EventType.UPDATE,
					this.currentlySelectedInPool));
		}
		return this.coll(FredEvent.createVignetteEvent(EventType.LOAD));
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pd) {
		pd.pointsInterval = this.oldPointsInterval;
		if (this.currentlySelectedInPool != null) {
			return this.coll(FredEvent.createVignetteEvent(EventType.UPDATE,
					this.currentlySelectedInPool));
		}
		return this.coll(FredEvent.createVignetteEvent(EventType.LOAD));

	}

}
