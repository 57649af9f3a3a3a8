package de.talvano.fred.model;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.util.Collection;
import java.util.List;

/**
 * 
 * Klasse, die die Aktion des Änderns einer Frage in einer bestehenden Vignette
 * beschreibt.
 * 
 *
 *
 */
final class UpdateQuestionAction extends AbstractChangeQuestionAction {

	/**
	 * 
	 * @param vignette
	 *            Die Ziel-Vignette
	 * @param pos
	 *            Die zu ändernde Frage
	 * @param newQuestion
	 *            Frage von passendem Typ, deren Text-Inhalte etc in die
	 *            bestehende Frage übernommen werden
	 */

	public UpdateQuestionAction(Vignette vignette, FredQuestion pos,
			FredQuestion newQuestion) {
		super(vignette);
		this.question = pos;
		this.newQuestion = newQuestion;
		// The question is kept as XML because doIt copies the new content into the same question
		// object, so a kept reference would change too.
		XStream xstream = new XStream(new DomDriver("UTF-8"));
		this.oldversion = xstream.toXML(pos);

	}

	private FredQuestion question, newQuestion;
	private String oldversion;

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pd) {
		List<FredQuestion> quest = vignette.getQuestListCopy();
		// The question is removed from the copy so its own text does not count as a duplicate when
		// the new text is made unique.
		quest.remove(question);
		newQuestion.ensureTextUnique(quest);
		question.update(newQuestion);
		return performUpdates(pd);

	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pd) {
		XStream xstream = new XStream(new DomDriver("UTF-8"));
		xstream.allowTypesByWildcard(new String[] { "de.talvano.**" });
		FredQuestion oldQuestion = (FredQuestion) xstream
				.fromXML(this.oldversion);
		this.question.update(oldQuestion);
		return performUpdates(pd);
	}

}
