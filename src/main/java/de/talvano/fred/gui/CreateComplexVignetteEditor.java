package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.fred.model.FredExplanationQuestion;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredOutroQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Diese Klasse stellt die GUI für einen Editor dar, mit dem man neue 
 * {@link Vignette}-Objekte anlegen kann. Er greift nicht selbsttätig auf eine 
 * vorhandene {@link Vignette} zu, sondern erzeugt nur neue über 
 * {@link #createNewVignette(FredPool, HashMap)}. Da nicht sämtliche der 
 * Methoden, die in {@link AbstractVignetteEditor} nur deklariert sind, 
 * tatsächlich alle benötigt werden, gibt es darin eine Reihe von stubs, die 
 * diese Methoden überschreiben.
 */
public final class CreateComplexVignetteEditor extends AbstractVignetteEditor {
	/** Datenmodell der Tabelle. */
	private DryQuestionsTableModel model = new DryQuestionsTableModel();
	/** Dialogfenster mit der Anzeige aller Daten zu einer Frage.*/
	private UpdateQuestionDialog updateDia;
	/** Dialogfenster für die Auswahl einer neuen Frage. */
	private CreateNewQuestionWizard creater;
	/** Bezug auf den {@link FredPool}, in dem die gesamten Daten liegen. */
	private FredPool openPool;
	/** Diese Toolbar stellt die Knöpfe zur Bearbeitung der Tabelle. */
	private FredToolbar<List<FredQuestion>> toolBar;
	
	public CreateComplexVignetteEditor(final FredPool thePool) {
		openPool = thePool;
	}
	
	@Override
	final JComponent createToolbar() {
		ArrayList<FredTool<List<FredQuestion>>> editTools;
		editTools = new ArrayList<FredTool<List<FredQuestion>>>();
		ArrayList<FredTool<List<FredQuestion>>> dnd = new ArrayList<FredTool<List<FredQuestion>>>();
		editTools.add(new NewQuestion());
		editTools.add(new DuplicateQuestion());
		editTools.add(new DelQuestion());
		editTools.add(new QuestionProperties());
		dnd.add(new Mover(true));
		dnd.add(new Mover(false));

		// Aus diesen beiden Listen können wir nun einen neuen FredToolbar aufbauen.
		toolBar = new FredToolbar<List<FredQuestion>>(editTools, dnd);
		toolBar.updateTools(null);
		return toolBar.getComponent();	
	}
	
	/**
	 * Ruft sowohl die geerbte {@link #clear()}-Methode als auch parallel dazu 
	 * noch clear() im Datenmodell auf.
	 */
	public final void clear() {
		super.clear();
		model.clear();
	}
	
	@Override
	protected final String getOutro() {
		return outro.getText();
	}

	@Override
	protected final String getIntro() {
		return intro.getText();
	}

	@Override
	protected final String getHeading() {
		return heading.getText();
	}

	@Override
	protected final boolean hasQuestions() {
		if (model.getRowCount() > 0) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	final boolean hasQuestionsTable() {
		return true;
	}
	
	@Override
	final JComponent createQuestionsTable() {
		// The model is replaced here before the wizard and the table are built, so both share this
		// instance. The field initializer's model is discarded.
		updateDia = new UpdateQuestionDialog(WindowsRegistry.getFrame(), openPool);
		model = new DryQuestionsTableModel();
		creater = new CreateNewQuestionWizard(WindowsRegistry.getFrame(), model, openPool);
		table = new JTable(model);
		table.getSelectionModel().addListSelectionListener(
				new ListSelectionListener() {
			
			@Override
			public void valueChanged(final ListSelectionEvent arg0) {
				// Every selection change re-evaluates which toolbar tools are enabled for the
				// current selection.
				toolBar.updateTools(currentlySelected());
			}
		});
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(final MouseEvent e) {
				// A double click opens the edit dialog, the same action as the Details tool.
				if (e.getClickCount() > 1) {
					updateCurSel();
				}
			}
		});
		// With the row sorter, view rows differ from model rows, so row lookups go through
		// convertRowIndexToModel.
		table.setAutoCreateRowSorter(true);
		return GuiUtils.createScrollPane(table, 
				ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
	}
	
	@Override
	final void updateCurSel() {
		List<FredQuestion> cur = currentlySelected();
		// The dialog opens only for exactly one selected question. With no selection or several,
		// nothing happens.
		if (cur.size() == 1) {
			final FredQuestion fredQuestion = cur.get(0);
			// The listener is replaced on every call. It captures the question that was selected
			// when the dialog opened, so that question is the one replaced on submit.
			updateDia.setSubListener(new DialogSubmitListener() {
				
				@Override
				public void submitted() {
					FredQuestion upd = updateDia.getQuestion();
		// TODO Müssen hier die Referenzen der bestehenden Frage angepasst werden? 
		// Natürlich wenn ja, dann auch der Name der jeweiligen Variablen in 
		// QuestionsTableModel.
					model.updateQuestion(fredQuestion, upd);
				}
			});
			updateDia.showDialog(fredQuestion);
		}
	}

	@Override
	final List<FredQuestion> currentlySelected() {
		List<FredQuestion> qs = new ArrayList<FredQuestion>();
		for (int i : table.getSelectedRows()) {
			// Weil wir eine sortierte JTable haben, muss es dort eine 
			// Umrechnungstabelle geben. Das müssen wir also zunächst einmal 
			// bedenken und dafür sorgen, dass wir überall korrekt mit den werten
			// umgehen.
			qs.add(model.question(table.convertRowIndexToModel(i)));
		}
		return qs;
	}

	/**
	 * Erzeugt ein neues {@link Vignette}-Objekt. Diese Methode erwartet 
	 * keine Übergabe einer Liste von Referenzen, sondern nimmt alles direkt
	 * aus den Textfeldern, die hier definiert sind, und aus dem Datenmodell.
	 * @param thePool Der gesamte {@link FredPool}, für den die Vignette erzeugt 
	 * wird.
	 * @param theEigenschaften Dies sind die jeder Frage zuzuordnenden 
	 * Eigenschaften.
	 * @return Referenz auf das resultierende {@link Vignette}-Objekt.
	 */
	public final Vignette createNewVignette(final FredPool thePool, 
			final HashMap<String, String> theEigenschaften) {
		// TODO 3 Wir prüfen überhaupt nicht, ob sich Wizard-Frage-Editoren in 
		// dieser Sicht befinden oder nicht. Dementsprechend haben wir nun 
		// plötzlich Fragen in den Prüfungen, die niemand beantworten kann.
		ArrayList<FredQuestion> fragen = new ArrayList<FredQuestion>();
		// Blank or whitespace-only texts produce no question. Non-blank text is kept untrimmed.
		// Resulting order: heading, intro, outro, image, then the table questions in model order,
		// not sorted view order.
		if (heading.getText().trim().length() > 0) {
			FredQuestion aufgabenOeberschrift = 
				new FredHeadingQuestion(heading.getText());
			fragen.add(aufgabenOeberschrift);
		}
		if (intro.getText().trim().length() > 0) {
			FredExplanationQuestion aufgabenTextAnfang = 
				new FredExplanationQuestion(intro.getText());
			fragen.add(aufgabenTextAnfang);
		}
		if (outro.getText().trim().length() > 0) {
			FredOutroQuestion aufgabenTextAbschluss = 
				new FredOutroQuestion(outro.getText());
			fragen.add(aufgabenTextAbschluss);
		}
		if (imageEditor.hasImage()) {
			fragen.add(imageEditor.createNewQuestion(thePool));
		}
		
		// Example: a heading plus two table rows gives three questions, with the heading first.
		for (int i = 0; i < model.countQuestions(); i++) {
			fragen.add(model.question(i));
		}
		
		// A vignette is never created empty. With all fields blank, no image and no rows, it gets
		// a single heading "Leere Aufgabe".
		if (fragen.size() == 0) {
			fragen.add(new FredHeadingQuestion("Leere Aufgabe"));
		}
		
		return new Vignette(fragen, theEigenschaften, thePool.getUser());
	}
	
	/* Hier folgen die ganzen Tools für die Toolbar. */
	final class NewQuestion extends FredTool<List<FredQuestion>> {
		@Override
		public String getName() {
			return "Neu";
		}
		
		@Override
		public String getTooltip() {
			return "Neu anlegen";
		}
		
		@Override
		public String getIconFilePrefix() {
			return "fred_toolbar_neu";
		}
		
		@Override
		public void action(final List<FredQuestion> t) {
			// Hier müssen wir die letzte Auswahl nutzen. Perspektivisch 
			// entsprechend dann auch einfügen.
			FredQuestion followup = 
				(t != null && !t.isEmpty()) ? t.get(t.size() - 1) : null;
			// The last selected question is passed as the follow-up. It is null when nothing is
			// selected.
			creater.setup(null, followup);
			ActionRunner.execute(creater);
		}
		
		@Override
		public String reasonNotEnabled(final List<FredQuestion> t) {
			return null;
		}
	}
	
	final class Mover extends FredTool<List<FredQuestion>> {
		/** true, wenn wir nach oben wollen, ; false, wenn wir nach unten 
		 * wollen. */
		private boolean up;
		
		public Mover(final boolean move_up) {
			up = move_up;
		}
		
		@Override
		public String getTooltip() {
			return "Bewegen";
		}
		
		@Override
		public String getIconFilePrefix() {
			if (up) {
				return "fred_toolbar_up";
			} else {
				return "fred_toolbar_down";
			}
		}
		
		@Override
		public void action(final List<FredQuestion> t) {
			if (t != null) {
				// Moving needs at least two questions. With one question or none, the tool does
				// nothing.
				if (model.countQuestions() > 1) {
					if (up) {
						model.moveQuestionsUp(t);
					} else {
						model.moveQuestionsDown(t);
					}
// Jetzt schön auch die Elemente auswählen, um die es bei der ganzen Schiebung 
// ging.
					for (FredQuestion fredQuestion : t) {
						// The moved questions are reselected at the view rows of their new
						// model positions. addSelectionInterval adds to any existing selection.
						int pos = table.convertRowIndexToView(model.findQuestion(fredQuestion));
						table.getSelectionModel().addSelectionInterval(pos, pos);
					}
				}
			}
		}
		
		@Override
		public String reasonNotEnabled(final List<FredQuestion> t) {
			// noValueReason(true) is checked before the selection size is looked at.
			String reason = noValueReason(true);
			if (reason != null) {
				return reason;
			} else {
				if (t.size() == 0) {
					return noValueReason(false);
				} else {
					return null;
				}
			}
		}
	}

	final class DuplicateQuestion extends FredTool<List<FredQuestion>> {
		@Override
		public String getTooltip() {
			return "Frage duplizieren";
		}
		
		@Override
		String getIconFilePrefix() {
			return "fred_toolbar_duplizieren";
		}
		
		@Override
		public void action(final List<FredQuestion> t) {
			// reasonNotEnabled allows exactly one selected question, so the last element is that
			// question. The copy is passed to the model together with its original.
			int lastSelected = t.size() -1;
			FredQuestion q = t.get(lastSelected);
			FredQuestion copy = q.copy();
			model.addQuestion(copy, q);
		}
		
		@Override
		public String reasonNotEnabled(final List<FredQuestion> t) {
			if (t == null || t.isEmpty()) {
				return noValueReason(false);
			} else {
				// Duplicating is enabled only for a single selected question.
				if (t.size() > 1) {
					return "Mehr als eine Frage ausgewählt.";
				} else {
					return null;
				}
			}
		}
	}
	
	final class DelQuestion extends FredTool<List<FredQuestion>> {
		@Override
		public String getName() {
			return "Löschen";
		}

		@Override
		public String getTooltip() {
			return "Auswahl löschen";
		}
		
		@Override
		public String getIconFilePrefix() {
			return "fred_toolbar_loeschen";
		}
		
		@Override
		public void action(final List<FredQuestion> t) {
			if (t != null) {
				// All selected questions are removed in a single model call.
				model.removeQuestion(t);
			}
		}
		
		@Override
		public String reasonNotEnabled(final List<FredQuestion> t) {
			if (t == null || t.isEmpty()) {
				return noValueReason(false);
			} else {
				return null;
			}
		}
	}
	
	final class QuestionProperties extends FredTool<List<FredQuestion>> {
		@Override
		public String getName() {
			return "Details";
		}

		@Override
		public String getTooltip() {
			return "Details bearbeiten";
		}
		
		@Override
		public String getIconFilePrefix() {
			return "fred_toolbar_eigenschaft";
		}
		
		@Override
		public void action(final List<FredQuestion> t) {
			// This tool is enabled for any non-empty selection, but updateCurSel opens the dialog
			// only for exactly one question.
			updateCurSel();
		}
		
		@Override
		public String reasonNotEnabled(final List<FredQuestion> t) {
// Schauen, ob eine Zeile markiert ist. Wenn nicht, sagen, dass nichts zu tun 
// ist.
			if (t == null || t.size() == 0) {
				return noValueReason(false);				
			} else {
				return null;
			}
		}
	}

}
