package de.talvano.fred.model;

import java.util.Collection;

/**
 * 
 * Aktion zum Ändern des Namens einer Prüfung.
 * 
 *
 */
public final class UpdateExam extends UndoAction {

	private Exam exam;
	private String name;

	private String oldName;

	/**
	 * 
	 * @param exam
	 *            Die zu ändernde Prüfung (nicht null!)
	 * @param name
	 *            Der neue Prüfungsname (nicht null!)
	 */
	public UpdateExam(Exam exam, String name) {
		this.exam = exam;
		this.name = name;
	}

	/**
	 * The old name is read here, not in the constructor, so it is the name in effect when the
	 * action runs; undoIt relies on doIt having run first.
	 */
	@Override
	final Collection<FredEvent> doIt(FredPoolData pd) {
		this.oldName = this.exam.getName();
		this.exam.setName(this.name);
		return this
				.coll(FredEvent.createExamEvent(EventType.UPDATE, this.exam));
	}

	@Override
	final Collection<FredEvent> undoIt(FredPoolData pd) {
		this.exam.setName(this.oldName);
		return this
				.coll(FredEvent.createExamEvent(EventType.UPDATE, this.exam));

	}

}
