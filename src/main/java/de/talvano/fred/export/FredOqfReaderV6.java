/*
 * Reads the older OQF format by wrapping each free-text or multiple-choice question in its own
 * vignette as soon as it starts. Later answer and meta elements fetch the question from the last
 * vignette in vigns, build a changed copy and put a new vignette in that last slot. Every later
 * callback therefore relies on the last vignette holding the question being built. Explanations
 * are ignored, and image handling is left to the base class.
 */
package de.talvano.fred.export;

import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.Vignette;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;

public final class FredOqfReaderV6 extends FredOqfReader {

	public FredOqfReaderV6(FredAuthor author) {
		// No pool is passed to the base class.
		super(author, null);
	}

	@Override
	protected final void endImage() {
		super.endImage();
	}
	
	@Override
	protected final void endImageData() {
		super.endImageData();
	}
	
	@Override
	protected final void startExplanation(Attributes attributes) {
		// not supported
	}
	
	@Override
	protected final void startFreetext(Attributes attributes) {
		final String frageText = attributes.getValue("TEXT");
		final Integer rows = itg(attributes, "ROWS");
		// Points are fixed at 1 unless a FREETEXTWEIGHT meta replaces them.
		final FredFreetextQuestion freeQ = new FredFreetextQuestion(frageText, "", 1, rows, new ArrayList<Integer>());
		this.vigns.add(createSingleQVignette(freeQ));
	}
	
	@Override
	protected final void startImage(Attributes attributes) {
		super.startImage(attributes);
	}
	
	@Override
	protected final void startMc(Attributes attributes) {
		final String frageText = attributes.getValue("TEXT");
		// Starts worth 1 point, single-select and not Kprim.
		final FredMcQuestion fredMcQuestion = new FredMcQuestion(frageText, new ArrayList<FredAnswer>(), 1, false, false);
		this.vigns.add(createSingleQVignette(fredMcQuestion));
	}

	@Override
	protected final void startAnswer(Attributes attributes) {
		final String text = attributes.getValue("TEXT");
		// Any positive WEIGHT marks the answer correct.
		final int weight = itg(attributes, "WEIGHT");
		final FredAnswer answer = new FredAnswer(text, weight > 0);
		final FredMcQuestion mcQ = getTopMc();
		// The answer is added to the existing list, which is handed on to the rebuilt question.
		final List<FredAnswer> newAnswers = mcQ.getAnswers();
		newAnswers.add(answer);
		final FredMcQuestion newMcQ = new FredMcQuestion(
				mcQ.getText(), 
				newAnswers, 
				mcQ.getPoints(), 
				mcQ.isMulti(), 
				mcQ.isKprim());
		final Vignette mcVignette = createSingleQVignette(newMcQ);
		setLast(mcVignette);
	}

	@Override
	protected final void startMeta(Attributes attributes) {
		String key = attributes.getValue("KEY");
		// A null KEY throws NullPointerException here.
		if (key.equals("IS_MULTISELECT")) {
			boolean isMulti = parseBoolean(attributes, "VALUE");
			// Only a true value changes the question; the rebuild also resets points to 1. A false
			// value changes nothing.
			if (isMulti) {
				FredMcQuestion mcQ = getTopMc();
				FredMcQuestion mcQNew = new FredMcQuestion(
						mcQ.getText(), 
						mcQ.getAnswers(), 
						1, 
						true, 
						mcQ.isKprim());
				Vignette mcVignetteNew = createSingleQVignette(mcQNew);
				// Replaces the last vignette directly, so an empty vigns list throws
				// IndexOutOfBoundsException.
				this.vigns.set(this.vigns.size()-1, mcVignetteNew);
			}
			return;
		}
		if (key.equals("FREETEXTWEIGHT")) {
			// The weight is taken raw with no scaling; a non-numeric value throws
			// NumberFormatException.
			final Integer points = Integer.valueOf(attributes.getValue("VALUE"));
			final FredFreetextQuestion freeQ = getTopFreeQ();
			setLast(createSingleQVignette(new FredFreetextQuestion(freeQ.getText(), freeQ.getSampleSolution(), points, freeQ.getRows(), freeQ.getPointsRestriction())));
			return ;
		}
		if (key.equals("METAKEY_FREETEXT_SAMPLE_SOLUTION")) {
			final String sample = attributes.getValue("VALUE");
			final FredFreetextQuestion freeQ = getTopFreeQ();
			setLast(createSingleQVignette(new FredFreetextQuestion(freeQ.getText(), sample, freeQ.getPoints(), freeQ.getRows(), freeQ.getPointsRestriction())));
		}
	}
	
	private void setLast(Vignette v) {
		// Appends when the list is empty and otherwise replaces the last vignette.
		if (this.vigns.isEmpty()) {
			this.vigns.add(v);
		} else {
			this.vigns.set(this.vigns.size()-1, v);
		}
	}
	
	private FredMcQuestion getTopMc() {
		// Reads the first question of the last vignette; a question of another type throws
		// ClassCastException, and an empty list throws IndexOutOfBoundsException.
		return (FredMcQuestion) this.vigns.get(this.vigns.size()-1).getQuestion(0);
	}
	
	private FredFreetextQuestion getTopFreeQ() {
		return (FredFreetextQuestion) this.vigns.get(this.vigns.size()-1).getQuestion(0);
	}
}
