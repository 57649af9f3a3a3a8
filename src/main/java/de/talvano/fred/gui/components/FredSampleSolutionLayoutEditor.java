/*
 * Edits the sample-solution layout: it uses the same keys as the sheet tab plus
 * INCLUDE_TEXT_SAMPLE_SOLUTION, reads with getSampleSolutionLayoutValue, and sends changed values
 * to the pool with the last flag set to false.
 */
package de.talvano.fred.gui.components;

import de.talvano.fred.model.FredLayoutKey;
import de.talvano.fred.model.FredPool;

import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

public final class FredSampleSolutionLayoutEditor extends FredLayoutEditor {

	public FredSampleSolutionLayoutEditor(FredPool openPool, ActionListener focusChangendListener) {
		super(openPool, focusChangendListener);
	}

	final List<FredLayoutKey> layoutKeys() {
		List<FredLayoutKey> l = new ArrayList<FredLayoutKey>();
		l.add(FredLayoutKey.HEADER);
		l.add(FredLayoutKey.TITLE);
		l.add(FredLayoutKey.INTRO);
		l.add(FredLayoutKey.OUTRO);
		l.add(FredLayoutKey.FOOTER);
		l.add(FredLayoutKey.PRE_VIGNETTE);
		l.add(FredLayoutKey.POST_VIGNETTE);
		l.add(FredLayoutKey.EACH_QUESTION_POINTS);
		l.add(FredLayoutKey.LINEBREAK_AFTER_NUMBERING);
		// The extra key sits after LINEBREAK_AFTER_NUMBERING, so it gets that row in the form.
		l.add(FredLayoutKey.INCLUDE_TEXT_SAMPLE_SOLUTION);
		l.add(FredLayoutKey.KEEP_QUESTIONS_TOGETHER);
		l.add(FredLayoutKey.CODED_ANSWERS);
		return l;
	}

	final String fetchValue(FredLayoutKey layoutKey) {
		return openExam.getSampleSolutionLayoutValue(layoutKey);
	}

	@Override
	final void storeValue(FredLayoutKey layoutKey, String value) {
		// With "f" stored and the checkbox cleared, value is also "f" and no update is sent; a
		// changed or missing stored value triggers one.
		String v = fetchValue(layoutKey);
		if (v == null || !v.equals(value)) {
			openPool.updateLayoutVariable(openExam, layoutKey, value, false/*not isSolution*/);
		}
	}
}
