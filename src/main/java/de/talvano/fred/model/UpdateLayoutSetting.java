package de.talvano.fred.model;

import java.util.Collection;

/**
 * 
 * @brief Aktion zum Speichern der Bogen-Parameter
 * 
 * 
 *
 */
public final class UpdateLayoutSetting extends UndoAction {

	private Exam e;
	private FredLayoutKey key;
	private String newValue;
	private String oldValue;
	private boolean isPreview;

	/**
	 * 
	 * @param e
	 *            Die Prüfung
	 * @param key
	 *            Der zu bearbeitende Key
	 * @param newValue
	 *            Der neue Wert des Keys
	 * @param isPreview
	 *            true, wenn Parameter für den Prüfungsbogen (ohne Lösungen)
	 *            betroffen, false bei Prüfungsbögen mit Lösungen
	 */
	public UpdateLayoutSetting(Exam e, FredLayoutKey key, String newValue,
			boolean isPreview) {
		this.e = e;
		this.key = key;
		this.newValue = newValue;
		this.isPreview = isPreview;
	}

	@Override
	final Collection<FredEvent> doIt(FredPoolData pd) {
		// isPreview picks which layout is read and written. The old value comes from the same
		// layout, so undo restores it there and leaves the other layout untouched.
		if (this.isPreview) {
			this.oldValue = this.e.getBogenLayoutValue(this.key);
			this.e.setBogenLayoutValue(this.key, this.newValue);
		} else {
			this.oldValue = this.e.getSampleSolutionLayoutValue(this.key);
			this.e.setSampleSolutionValue(this.key, this.newValue);
		}
		return this.coll(FredEvent.createExamEvent(EventType.UPDATE, this.e));
	}

	@Override
	final Collection<FredEvent> undoIt(FredPoolData pd) {
		if (this.isPreview)
			this.e.setBogenLayoutValue(this.key, this.oldValue);
		else
			this.e.setSampleSolutionValue(this.key, this.oldValue);
		return this.coll(FredEvent.createExamEvent(EventType.UPDATE, this.e));

	}

}
