package de.talvano.fred.model;

import java.util.List;

/**
 * Klasse, die ein Tupel aus einer Vignette und ihren Fragen beschreibt.
 *
 */
public final class VignQuestTuple {

	/**
	 * 
	 * @param vign
	 *            Die Vignette zu den gegebenen Fragen
	 * @param quest
	 *            Fragenliste
	 */
	public VignQuestTuple(Vignette vign, List<FredQuestion> quest) {
		// Both references are stored as given. The list is not copied, so later changes to it show
		// through getQuest.
		this.vign = vign;
		this.quest = quest;
	}

	/**
	 * 
	 * @return Die Vignette
	 */
	public final Vignette getVign() {

		return this.vign;
	}

	private Vignette vign;

	/**
	 * 
	 * @return Die Fragen
	 */
	public final List<FredQuestion> getQuest() {
		return this.quest;
	}

	private List<FredQuestion> quest;
}
