/*
 * Changes a vignette filter's condition, metadata key, value and active flag as one undoable step,
 * and sends a filter UPDATE event both ways. doIt reads the filter's four current settings just
 * before writing the new ones, so undoIt only restores something after doIt has run, and each redo
 * captures the state again.
 */
package de.talvano.fred.model;

import de.talvano.fred.filter.FilterCondition;

import java.util.Collection;

/**
 * Aktion zum Ändern des Filters.
 * 
 * 
 *
 */
final class UpdateFilterAction extends UndoAction {

	/**
	 * 
	 * @param oldFilter
	 *            der bestehende Filter
	 * @param newCon
	 *            die neue Bedingung
	 * @param newAtt
	 *            das neue zu prüfende Metadatum
	 * @param newValue
	 *            der neue Wert
	 * @param newActive
	 *            ob der Filter aktiv sein soll
	 */
	public UpdateFilterAction(VignetteFilter oldFilter, FilterCondition newCon, String newAtt,
			String newValue, boolean newActive) {
		this.filter = oldFilter;
		this.cond = newCon;
		this.att = newAtt;
		this.val = newValue;
		this.active = newActive;
	}

	private VignetteFilter filter;
	private FilterCondition cond;
	private String att, val;
	private boolean active;
	private FilterCondition condOld;
	private String attOld, valOld;
	private Boolean activeOld;

	@Override
	final Collection<FredEvent> doIt(FredPoolData pd) {
		// The old state is read here rather than in the constructor, so it matches the filter as
		// it is when the action runs.
		this.condOld = this.filter.getCondition();
		this.attOld = this.filter.getMetadataKey();
		this.valOld = this.filter.getValue();
		this.activeOld = this.filter.isActive();
		this.filter.setCondition(this.cond);
		this.filter.setMetadataKey(this.att);
		this.filter.setValue(this.val);
		this.filter.setActive(this.active);
		return this.coll(FredEvent.createFilterEvent(EventType.UPDATE,
				this.filter));
	}

	@Override
	final Collection<FredEvent> undoIt(FredPoolData pd) {
		this.filter.setCondition(this.condOld);
		this.filter.setMetadataKey(this.attOld);
		this.filter.setValue(this.valOld);
		this.filter.setActive(this.activeOld);
		return this.coll(FredEvent.createFilterEvent(EventType.UPDATE,
				this.filter));
	}

	@Override
	public final boolean merge(UndoAction act) {
		if (!(act instanceof UpdateFilterAction))
			return false;
		UpdateFilterAction update = (UpdateFilterAction) act;
		if (!update.filter.equals(this.filter))
			return false;
		// The negation binds to update.active first, so the test is true exactly when the two
		// flags differ; for example, true against false gives false==false and rejects the merge.
		if(!update.active==this.active)
			return false;
		if (!update.att.equals(this.att))
			return false;
		if (update.cond != this.cond)
			return false;
			// Only the later value is taken over; the old state this action captured stays in
			// place.
			this.val = update.val;
			return true;
	}

}
