/*
 * Wraps an ExamEditor in a dialog titled "Neue Prüfung". Submitting builds an Exam from the
 * editor, hands it to the pool through createNewExam, and keeps it for getNewExam.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPool;

import javax.swing.JFrame;

public final class CreateExamDialog extends FredDialog {

	private ExamEditor editor = new ExamEditor();
	private Exam newExam;
	private FredPool openPool;
	
	public CreateExamDialog(final JFrame parent, final FredPool thePool) {
		super("Neue Prüfung", parent, true);
		this.openPool = thePool;
		init();
	}

	@Override
	protected final RoundedWindow getRoundedWindow() {
		return new RoundedWindow("Titel der neuen Prüfung", editor.getContent(), null);
	}

	@Override
	protected final void resetFields() {
		editor.clear();
	}

	@Override
	protected final boolean submitDialog() {
		// The editor's content is not checked here, so submitting always returns true.
		newExam = editor.createNewExam();
		openPool.createNewExam(newExam, null);
		return true;
	}

	/**
	 * Liefert nachdem der Dialog einmal beendet wurde die Referenz auf das 
	 * erzeugte {@link Exam}-Objekt.
	 */
	public final Exam getNewExam() {
		// Returns null until submitDialog has run at least once.
		return newExam;
	}
}
