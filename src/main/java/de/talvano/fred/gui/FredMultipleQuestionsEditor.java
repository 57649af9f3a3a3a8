package de.talvano.fred.gui;

import de.talvano.common.PointsInterval;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.fred.gui.components.ThreeDecimalPointsSpinner;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.layout.CC;

/**
 * Editor für die gemeinsame Punktzahl mehrerer gewählter Aufgaben.
 */
public final class FredMultipleQuestionsEditor {
	private ZensusPanel content;
	private ThreeDecimalPointsSpinner pointsSpinner;
	private boolean valueChanged;
	private FredPool openPool;
	private PointsInterval intervalOnFill;

	protected FredMultipleQuestionsEditor(FredPool openPool) {
		this.openPool = openPool;
		final FredMultipleQuestionsEditor editor = this;

		pointsSpinner = new ThreeDecimalPointsSpinner();
		editor.pointsSpinner.init(editor.openPool.getPointsInterval());
		editor.pointsSpinner.addChangeListener(new ChangeListener() {
	@Override
		public final void stateChanged(ChangeEvent e) {
				editor.valueChanged = true;
			}
		});

		editor.content = new ZensusPanel();
		editor.content.add(new JLabel("Punktzahl"));
		editor.content.add(editor.pointsSpinner.getComponent(), new CC().grow().minWidth("pref + 50"));
	}

	final void fillFields(List<Vignette> selectedVignettes) {
		// Punkteinterval
		intervalOnFill = openPool.getPointsInterval();
		pointsSpinner.init(intervalOnFill);
		pointsSpinner.setEnabled(true);

		// A single complex item among the selection disables the spinner.
		for (Vignette v : selectedVignettes) {
			if (v.isComplex()) {
				pointsSpinner.setEnabled(false);
				break;
			}
		}

		// Punkte setzen, -1 = uneinheitlich gesetzt
		boolean firstDone = false;
		// -1 means either mixed points or no question with points. If only headings and complex
		// items are selected, it stays -1 and the spinner shows 0.
		int commonPoints = -1;

		for (Vignette v : selectedVignettes) {
			if (v.isHeading() || v.isComplex()) // Für diese Aufgabentypen: keine Punkte
				continue;

			// Alle regulären Aufgabentypen haben immer nur eine Frage, die Punkte tragen kann. Daher ist der Indexzugriff [0] zulässig.
			final FredQuestion q = v.getQuestion(0);

			// Example: points 2000, 2000, 1500. The first sets 2000, the second matches, the third
			// differs, so the result is -1.
			if (commonPoints == q.getPoints())
				continue;
			else {
				if (firstDone) { // bereits gesetzt - uneinheitlich, raus
					commonPoints = -1;
					break;
				}
				commonPoints = q.getPoints();
				firstDone = true;
			}
		}

		if (commonPoints == -1)
			pointsSpinner.fillValue(0);
		else
			pointsSpinner.fillValue(commonPoints);

		// Reset last, because filling the spinner above fires change events that set the flag.
		valueChanged = false;
	}

	public final JPanel getComponent() {
		return content;
	}

	/**
	 * Für eine Panelbasierte Dialogklasse:
	 *
	 * @return Grund warum die Daten nicht übernommen werden können, null = OK
	 */
	public final String reasonNotPlausible() {
		if (!openPool.getPointsInterval().equals(intervalOnFill)) {
			return "Die Punktegenauigkeit hat sich ge\u00e4ndert. Neue Punktevergabe f\u00fcr die gew\u00e4hlten Aufgaben wird daher verworfen. Vergeben Sie die Punkte bitte neu.";
		}
		return null;
	}

	public final boolean pointsChanged() {
		return valueChanged;
	}

	/**
	 * @return Punkte mit drei Dezimalstellen als Ganzzahl
	 */
	public final int getPointsAsTwoInt() {
		// Three-decimal integer, e.g. 2.5 points is 2500.
		return pointsSpinner.getThreeDecimalPoints();
	}
}
