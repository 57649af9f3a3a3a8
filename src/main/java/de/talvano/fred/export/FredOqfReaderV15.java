/*
 * Turns the SAX events of an OQF questionnaire into Vignette objects that are appended to the
 * inherited vigns list. Each start callback builds curQuestion. Meta callbacks then replace
 * curQuestion with a rebuilt copy that carries the extra setting, and each end callback hands it
 * to addQuestion. While a block is marked as a vignette, its questions collect in
 * currentKlausVignette until endQuestionBlock; otherwise each question gets its own vignette.
 * Image data arrives as Base64 text through characters() and is decoded into a temp file keyed by
 * file id, which imageFile later returns.
 */
package de.talvano.fred.export;

import de.talvano.common.Base64;
import de.talvano.common.MimeTypes;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredExplanationQuestion;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredImageQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredOutroQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FredOqfReaderV15 extends FredOqfReader {

	private static final Logger LOG = Logger.getLogger(FredOqfReaderV15.class);

	private FredQuestion curQuestion;

	/**
	 * Divisor for frageWeight; the default of 1000 makes the multiplier 1000 / 1000 = 1, so OQF
	 * weights pass through unscaled.
	 */
	private int pointsWeightFactor = 1000;
	
	/**
	 * Non-null only between a METAKEY_KLAUS_TYPE meta with VALUE "vignette" and the end of that
	 * block; while it is set, addQuestion and startExplanation add to it instead of to vigns.
	 */
	private Vignette currentKlausVignette;

	/**
	 * Set between startImageData and endImageData; while it is non-null, characters() sends all
	 * text here instead of to the base class.
	 */
	private Base64.OutputStream base64Out;

	/**
	 * Maps each image question's file id to the temp file holding its decoded bytes, for lookup
	 * through imageFile.
	 */
	private Map<Integer, File> imageFiles = new HashMap<Integer, File>();

	/**
	 * Holds the block NAME only until the block's METAKEY_KLAUS_TYPE meta, which uses it for the
	 * heading and then clears it.
	 */
	private String currentBlockName;

	FredOqfReaderV15(FredAuthor author, FredPool pool) {
		super(author, pool);
	}

	@Override
	protected final void startQuestionnaire(Attributes attributes) {
		// WEIGHT_FACTOR is optional; a present but non-numeric value throws NumberFormatException
		// from parseInt.
		if (attributes.getValue("WEIGHT_FACTOR") != null) {
			this.pointsWeightFactor = Integer.parseInt(attributes.getValue("WEIGHT_FACTOR"));
		}
	}
	
	@Override
	protected final void startQuestionBlock(Attributes attributes) {
		this.currentBlockName = attributes.getValue("NAME"); 
	}
	
	@Override
	protected final void endQuestionBlock() {
		// The collected vignette enters vigns only when its block ends, so all questions of the
		// block land in one vignette, after any single-question vignettes added earlier.
		if (currentKlausVignette != null) {
			vigns.add(currentKlausVignette);
			currentKlausVignette = null;
		}
	}
	
	@Override
	protected final void startExplanation(Attributes attributes) {
		// Explanations outside a vignette block are dropped.
		if (this.currentKlausVignette != null) {
			final String explanationText = attributes.getValue("NAME");
			if (this.currentKlausVignette != null) {
				// Becomes an explanation question while getIntro() returns null, and an outro
				// question otherwise.
				if (this.currentKlausVignette.getIntro() == null) {
					FredExplanationQuestion fredQ = new FredExplanationQuestion(explanationText);
					currentKlausVignette.add(fredQ);
				} else {
					FredOutroQuestion fredOq = new FredOutroQuestion(explanationText);
					currentKlausVignette.add(fredOq);
				}
			}
		}
	}
		
	@Override
	protected final void startFreetext(Attributes attributes) {
		// Points start at -1 and are set later by a FREETEXTWEIGHT meta.
		this.curQuestion = new FredFreetextQuestion(attributes.getValue("TEXT"), "", -1, itg(attributes, "ROWS"), new ArrayList<Integer>());
	}
	
	@Override
	protected final void endFreetext() {
		addQuestion();
	}
	
	@Override
	protected final void startMc(Attributes attributes) {
		// The weight is scaled through frageWeight; the multi-select and Kprim flags start false
		// until IS_MULTISELECT or KPRIM meta elements rebuild the question.
		this.curQuestion = new FredMcQuestion(
				attributes.getValue("TEXT"), 
				new LinkedList<FredAnswer>(), 
				this.frageWeight(itg(attributes, "WEIGHT")), 
				false,
				false);
		super.startMc(attributes);
	}

	@Override
	protected final void startAnswer(Attributes attributes) {
		// An answer counts as correct only when WEIGHT is exactly 1.
		final FredAnswer answer = new FredAnswer(attributes.getValue("TEXT"), itg(attributes, "WEIGHT") == 1);
		((FredMcQuestion)this.curQuestion).getAnswers().add(answer);
	}
	
	@Override
	protected final void endMc() {
		addQuestion();
	}
	
	@Override
	protected final void startMeta(Attributes attributes) {
		final FredMcQuestion mcReplacement;
		// A string switch on a null KEY throws NullPointerException; keys not listed here are
		// ignored.
		switch (attributes.getValue("KEY")) {
		// do type stuff
		case "METAKEY_KLAUS_TYPE":
			// Any VALUE other than "vignette" opens no vignette, but the block name is still
			// cleared below.
			if (attributes.getValue("VALUE").equals("vignette")) {
				currentKlausVignette = new Vignette(new LinkedList<FredQuestion>(), new HashMap<String, String>(), author);
				// we add a heading now, cause the current klaus block name could be used directly
				currentKlausVignette.add(new FredHeadingQuestion(currentBlockName));
			}
			this.currentBlockName = null;
			break;
		// do free text stuff
		case "FREETEXTWEIGHT":
			// Assumes the open question is a free-text question; any other type throws
			// ClassCastException.
			final FredFreetextQuestion fredFreeQuestion = (FredFreetextQuestion) this.curQuestion;
			fredFreeQuestion.setPointsAsThreeDecimal(this.frageWeight(itg(attributes, "VALUE")));
			break;
		case "METAKEY_FREETEXT_SAMPLE_SOLUTION":
			// Rebuilt to carry the sample solution; text, points and rows are copied, while the
			// points-restriction list starts out as a new empty list.
			this.curQuestion = new FredFreetextQuestion(this.curQuestion.getText(), attributes.getValue("VALUE"), this.curQuestion.getPoints(), ((FredFreetextQuestion)this.curQuestion).getRows(), new ArrayList<Integer>());
			break;
		case "IS_MULTISELECT":
			// Each rebuild copies the answers and the other flag, so IS_MULTISELECT and KPRIM may
			// arrive in either order.
			this.curQuestion = new FredMcQuestion(this.curQuestion.getText(), ((FredMcQuestion)this.curQuestion).getAnswers(), this.curQuestion.getPoints(), parseBoolean(attributes, "VALUE"), ((FredMcQuestion)this.curQuestion).isKprim());
			break;
		case "KPRIM":
			 mcReplacement = new FredMcQuestion(this.curQuestion.getText(), ((FredMcQuestion)this.curQuestion).getAnswers(), this.curQuestion.getPoints(), ((FredMcQuestion)this.curQuestion).isMulti(), parseBoolean(attributes, "VALUE"));
			 this.curQuestion = mcReplacement;
			break;
		}
	}
	
	@Override
	protected final void startImage(Attributes attributes) {
		// The MIME type stays empty until startImageData supplies it; the file id comes from the
		// pool.
		this.curQuestion = new FredImageQuestion("", itg(attributes, "WIDTH"), itg(attributes, "HEIGHT"), this.pool.nextImageFileId());
	}
	
	@Override
	protected final void endImage() {
		addQuestion();
	}
	
	@Override
	protected final void startImageData(Attributes attributes) {
		// Image data without an open image question is ignored, and its text then reaches the base
		// class.
		if (curQuestion != null) {
			try {
				final String mimeType = attributes.getValue("MIMETYPE");
				// Rebuilt with the MIME type, keeping size and file id.
				curQuestion = new FredImageQuestion(
						mimeType, 
						((FredImageQuestion)curQuestion).getWidthMm(), 
						((FredImageQuestion)curQuestion).getHeightMm(), 
						((FredImageQuestion)curQuestion).getFileId());
				// The map entry is stored before the stream opens, so on an IOException the id may
				// map to an empty file while base64Out stays null.
				File imageFile = FredMain.createTmpFile("image_", MimeTypes.extensionForMime(mimeType), true);
				imageFiles.put(((FredImageQuestion)curQuestion).getFileId(), imageFile);
				FileOutputStream imageFileOut = new FileOutputStream(imageFile);
				this.base64Out = new Base64.OutputStream(imageFileOut, 0);
			} catch (IOException e) {
				LOG.error("creating tmp file", e);
			}
			
		}
	}
	
	@Override
	protected final void endImageData() {
		if (this.base64Out != null) {
			try {
				// Closing the Base64 stream flushes the last decoded bytes into the temp file.
				this.base64Out.close();
			} catch (IOException e) {
				LOG.error("closing stream", e);
			}
		}
		this.base64Out = null;
	}
	
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		if (this.base64Out != null) {
			for(int i = start; i < start+length; i++) {
				// Each char is narrowed to its low 8 bits, which keeps Base64 text, since it is
				// ASCII only.
				final byte b = (byte) ch[i];
				try {
					this.base64Out.write(b);
				} catch (IOException e) {
					// On a write failure the stream is closed and cleared, so later text goes to
					// the base class, and the error aborts parsing as a SAXException.
					try {
						this.base64Out.close();
					} catch (IOException closeEx) {
						LOG.error("closing stream", closeEx);
					}
					this.base64Out = null;
					throw new SAXException(e);
				}
			}
			
		} else {
			super.characters(ch, start, length);			
		}
	}
	
	@Override
	public final File imageFile(Integer fileId) {
		return imageFiles.get(fileId);
	}
	
	private void addQuestion() {
		// Inside a vignette block the question joins the open vignette; otherwise it is wrapped
		// alone and appended at once.
		if (this.currentKlausVignette != null) {
			currentKlausVignette.add(this.curQuestion);
		} else {
			this.vigns.add(createSingleQVignette(this.curQuestion));
		}
		this.curQuestion = null;
	}
	
	/**
	 * Multiplies by 1000 / pointsWeightFactor in integer division, then caps at 100000. With
	 * weight 5, a factor of 1000 gives 5 and a factor of 100 gives 50; with a factor of 300 the
	 * multiplier is 3, so the result is 15.
	 */
	private int frageWeight(int oqfCalcedWeight) {
		// scale the OQF weight by the questionnaire's weight factor, capped
		final int proposedWeight = oqfCalcedWeight * (1000 / this.pointsWeightFactor);
		return Math.min(proposedWeight, 100000);
	}
}
