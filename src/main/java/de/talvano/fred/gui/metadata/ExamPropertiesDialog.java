/*
 * Dialog that edits the name of one exam. setExam puts the exam's current name into the text field
 * and keeps the exam. On submit, the pool is asked to rename that exam to the entered text, and
 * the dialog always accepts.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.fred.gui.FredDialog;
import de.talvano.fred.gui.RoundedWindow;
import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPool;

import java.awt.Frame;

public final class ExamPropertiesDialog extends FredDialog {
	
	private FredTextField name = new FredTextField("Neue Prüfung", 30);

	private Exam exam;
	
	private FredPool openPool;

	public ExamPropertiesDialog(Frame dia, FredPool openPool) {
		super("Eigenschaften der Prüfung", dia);
		this.openPool = openPool;
		init();
	}

	@Override
	protected boolean submitDialog() {
		openPool.updateExam(exam, name.getText());
		return true;
	}

	@Override
	protected RoundedWindow getRoundedWindow() {
		return new RoundedWindow("Name der Prüfung:", name, null);
	}

	@Override
	protected void resetFields() {
	}
	
	/**
	 * Must be called before the dialog is submitted, because submitDialog passes the stored exam
	 * to the pool as is.
	 */
	public void setExam(Exam exam) {
		name.setText(exam.getName());
		this.exam = exam;
	}

}
