package de.talvano.fred.gui;

import de.talvano.common.gui.ModelEditorListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;

import java.awt.LayoutManager;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JPanel;

/**
 * Editor für Aufgaben
 *
 * @param <T> eigener Frage-Typ
 */
public abstract class FredQuestionEditor<T extends FredQuestion> implements FredEditor {
	protected JPanel content;
	/** Listeners über Änderungen der Daten */
	private List<ModelEditorListener> listeners = new LinkedList<>();

	protected FredQuestionEditor(LayoutManager layoutManager) {
		content = new JPanel(layoutManager);
	}

	/** Fertige Component wiedergeben */
	public final JPanel getComponent() {
		return content;
	}

	/**
	 * Editoren erzeugen
	 * @return map
	 */
	public static HashMap<FredQuestionType, FredQuestionEditor> createEditors(FredPool pool) {
		// One editor instance per type; the map is rebuilt on each call.
		final HashMap<FredQuestionType, FredQuestionEditor> q = new HashMap<>();

		for (FredQuestionType fqt : FredQuestionType.valuesWithEditors()) {
			FredQuestionEditor editor = null;

			switch (fqt) {
				case EXPLANATION:
					editor = new ExplanationQuestionEditor();
					break;
				case MC:
					editor = new McQuestionEditor(pool, true);
					break;
				case OUTRO:
					editor = new OutroQuestionEditor();
					break;
				case HEADING:
					editor = new HeadingQuestionEditor();
					break;
				case FREE:
					editor = new FreeQuestionEditor(pool);
					break;
				default:
					// Every type returned by valuesWithEditors needs a case here. Otherwise
					// creating the editors fails with IllegalArgumentException.
					throw new IllegalArgumentException("unknown FQT");
			}

			q.put(fqt, editor);
		}

		return q;
	}

	/**
	 * Aktuelle Daten abspeichern als modellinternes Objekt.
	 * @see #commit() 
	 */
	public abstract T createNewQuestion();

	/**
	 * Abgespeicherte Daten im Editor anzeigen.
	 * @param question
	 */
	abstract void fillFields(T question);

	/**
	 * Ist für diesen Editor ein zweistufiges commit notwendig:
	 * die Änderungen sollen erst zum Schluss nach der Prüfung angewendet werden.
	 * @see #clear()
	 */
	public void commit() {
		// überschreiben, falls gebraucht
	}

	/**
	 * Aktuelle Daten im Editor löschen.
	 * @see #commit()
	 */
	public abstract void clear();
	@Override
	public String reasonNotPlausible() {
		// null means plausible. Subclasses override it to block submission with a message.
		return null;
	}

	public final void addDataChangedListener(ModelEditorListener l) {
		// Listeners are called in registration order. Adding the same one twice makes it fire
		// twice, and there is no removal.
		listeners.add(l);
	}

	protected final void fireDataChanged() {
		// Checked once per fire, so subclasses can suppress notifications, e.g. while filling
		// fields.
		if (!listenersQuiet()) {
			for (ModelEditorListener l : listeners) {
				l.editorDataChanged();
			}
		}
	}

	/**
	 * Unterdrückt die Benachrichtigung der Listener bei Datenänderungen.
	 * @return true: Listener werden nicht benachrichtigt
	 */
	protected boolean listenersQuiet() {
		return false;
	}
}
