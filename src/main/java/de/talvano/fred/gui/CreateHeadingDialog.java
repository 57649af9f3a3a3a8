package de.talvano.fred.gui;

import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.PermutedVignette;
import de.talvano.fred.model.Vignette;

import java.util.HashMap;
import java.util.LinkedList;

import javax.swing.JFrame;

/**
 * Dialog zum Anlegen eines neuen Prüfungsteils, d.h. einer Vignette, die nur 
 * aus einer Überschrift besteht und in eine Prüfung eingefügt wird.
 */

public final class CreateHeadingDialog extends FredDialog {

	/** Der Editor, der die Textfelder der Vignette kontrolliert. */
	private HeadingQuestionEditor editor = new HeadingQuestionEditor();
	/** Die tatsächlich erzeugte Ersatzvignette. Der Grundgedanke ist natürlich, 
	 * dass man damit kurze Sachen einfügen kann, die vor allem zwischen Fragen 
	 * mal Platz benötigen... */
	private Vignette newVignette;
	/** Der (potenzielle) Referenzpool. */
	private FredPool openPool;
	/** Die Vignette, hinter der die neue Vignette eingefügt werden soll. */
	private PermutedVignette after;
	private Exam exam;
	
	public CreateHeadingDialog(final JFrame frame, final FredPool pool, final Exam exám, 
			final PermutedVignette next) {
		super("Neuer Prüfungsteil", frame, true);
		openPool = pool;
		exam = exám;
		after = next;
		init();
	}

	@Override
	protected final RoundedWindow getRoundedWindow() {
		return new RoundedWindow("Prüfungsteil", editor.getComponent(), null);
	}

	@Override
	protected final void resetFields() {
		editor.clear();

	}

	@Override
	protected final boolean submitDialog() {
		FredHeadingQuestion q = editor.createNewQuestion();
		// The new vignette consists of exactly one heading question and gets an empty property
		// map.
		LinkedList<FredQuestion> questions = new LinkedList<FredQuestion>();
		questions.add(q);
		newVignette = new Vignette(questions, new HashMap<String, String>(), 
				openPool.getUser());
		// The vignette goes into the exam as a non-pool element, placed relative to the vignette
		// given as after. Submitting always returns true.
		openPool.addNonPoolElement(this.exam, newVignette, after);
		return true;
	}

	public final Vignette getNewVignette() {
		// This is null until the dialog has been submitted once.
		return newVignette;
	}
}
