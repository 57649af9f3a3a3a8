package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;

/**
 * Diese Klasse stellt einen Editor für eine bestehende {@link Vignette} dar. 
 * Er erbt aus {@link AbstractVignetteEditor} um Überschrift, Einleitung, 
 * Abschluss und eventuelles Bild automatisch mit angezeigt zu bekommen. 
 * Zusätzlich zeigt die Klasse eine Tabelle mit den Fragen an. Zu Beginn wird 
 * über {@link #init(Vignette)} eine {@link Vignette} übergeben. Danach lassen 
 * sich z.B. mit {@link #getSelectedQuestions()} die Liste der ausgewählten 
 * Fragen und mit {@link #getHeading()}, {@link #getIntro()} und 
 * {@link #getOutro()} die Texte abfragen.
 */
public class ComplexVignetteEditor extends AbstractVignetteEditor {
	/** Datenmodell. */
	private QuestionsTableModel model = new QuestionsTableModel();

	@Override
	final JComponent createToolbar() {
		return new JPanel(); // FIXME Toolbar
	}

	@Override
	final List<FredQuestion> currentlySelected() {
		// TODO 3 Was soll hier hingeschrieben werden?
		return null;
	}

	@Override
	final JComponent createQuestionsTable() {
		// getSelectedQuestions and selectQuestions use this table, so it must exist before they
		// are called.
		table = new JTable(model);
		return GuiUtils.createScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}

	@Override
	final void updateCurSel() {
		// TODO 3 Was soll hier hingeschrieben werden?
	}

	@Override
	boolean hasQuestionsTable() {
		return true;
	}

	/**
	 * Liefert eine Liste mit den Referenzen auf die ausgewählten Fragen in der 
	 * Tabelle.
	 */
	public final ArrayList<FredQuestion> getSelectedQuestions() {
		ArrayList<FredQuestion> res = new ArrayList<FredQuestion>();
		// The table here is built without a row sorter, so selected view rows are passed to the
		// model unchanged. With nothing selected, the result is an empty list.
		int[] selected = table.getSelectedRows();
		for (int s : selected) {
			res.add(model.question(s));
		}
		return res;
	}

	/**
	 * Initialisiert dieses Fenster mit den Daten der übergebenen {@link Vignette}.
	 */
	public final void init(final Vignette e) {
		FredQuestion heading;
		// A vignette without heading, intro or outro clears the matching field, so no text from a
		// previously loaded vignette remains.
		if ((heading = e.getHeading()) != null) {
			this.heading.setText(heading.getText());
		} else {
			this.heading.setText("");
		}

		FredQuestion intro;
		if ((intro = e.getIntro()) != null) {
			this.intro.setText(intro.getText());
		} else {
			this.intro.setText("");
		}

		FredQuestion outro;
		if ((outro = e.getOutro()) != null) {
			this.outro.setText(outro.getText());
		} else {
			this.outro.setText("");
		}

		imageEditor.fillFields(e.getImage());
		
		// The table model is filled from the same vignette after the text fields and the image.
		this.model.init(e);
	}

	/**
	 * Diese Methode wählt alle Fragen, die in der Liste enthalten sind, im Editor aus.
	 */
	public final void selectQuestions(final List<FredQuestion> list) {
		for (FredQuestion fq : list) {
			// addSelectionInterval adds to the current selection, so rows that were already
			// selected stay selected.
			int pos = model.indexOf(fq);
			table.getSelectionModel().addSelectionInterval(pos, pos);
		}
	}

	@Override
	public final String getHeading() {
		return heading.getText();
	}

	@Override
	protected final boolean hasQuestions() {
		// True as soon as the model holds at least one row.
		if (model.getRowCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public final String getIntro() {
		return intro.getText();
	}

	@Override
	public final String getOutro() {
		return outro.getText();
	}

	public final FredQuestion getImageQuestion(final FredPool thePool) {
		return imageEditor.createNewQuestion(thePool);
	}
}
