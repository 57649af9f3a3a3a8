/*
 * Pairs a permuted vignette with a list of questions. Both are stored as passed in and returned by
 * the getters without copying.
 */
package de.talvano.fred.model;

import java.util.List;

public final class PermuVignQuestTuple {
	private PermutedVignette vign;
	private List<FredQuestion> quest;

	public PermuVignQuestTuple(PermutedVignette vign, List<FredQuestion> quest) {
		this.vign = vign;
		this.quest = quest;
	}

	public final PermutedVignette getVign() {
		return vign;
	}

	public final List<FredQuestion> getQuest() {
		return quest;
	}
}
