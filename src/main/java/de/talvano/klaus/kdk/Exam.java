/*
 * Builds an exam step by step and packs it into a ZIP file. Every add or begin call copies the
 * caller's settings and registers the element's external id through registerElement. That call
 * enforces id uniqueness and placement rules, and records the structure that permutations need.
 * The element is then forwarded to the OqfExport with a rising place number. addPermutation closes
 * any open blocks and hands the recorded structure to a PermutationSettings for shuffling. After
 * the first permutation no element can be added. write closes the remaining blocks, collects
 * questionnaire metadata, writes the XML to a temp file and zips it with the participant file,
 * marker file, licence and logos.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Intl;
import de.talvano.common.Language;
import de.talvano.common.Stuff;
import de.talvano.common.oqf.OqfExport;
import de.talvano.common.oqf.OqfExportV14;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class Exam {
	private ExamSettings examSettings;
	/**
	 * Filled by addPermutation. Once it is non-empty, registerElement refuses new elements, and
	 * validParticipantsFile checks the permutation column against it.
	 */
	private Set<String> permutationNames = new HashSet<String>();				// for validation
	private OqfExport oqfExp;
	/**
	 * Checked in registerElement for every element kind, including generated ids such as
	 * "<part>_heading" or "<vignette>_image".
	 */
	private Set<String> usedIds = new HashSet<String>();						// every externalId in an exam must be unique

	private Set<String> isAutoNumbered = new HashSet<String>();					// ids of questions that are numbered automatically
	private List<String> examElements = new ArrayList<String>();				// ids of all elements except exam parts and vignettes
	/**
	 * Maps each exam part id to the ids of the vignettes and questions placed directly in it, in
	 * insertion order. An empty key set tells ensureExamStartsWithExamPart that no part was ever
	 * begun.
	 */
	private HashMap<String, List<String>> shuffleableElementsInExamParts = new HashMap<String, List<String>>();
	/**
	 * Maps each vignette id to the ids of the questions added while that vignette was open, in
	 * insertion order.
	 */
	private HashMap<String, List<String>> shuffelableElementsInVignettes = new HashMap<String, List<String>>();
	/**
	 * registerElement creates the empty list, and the add methods for choice questions fill it
	 * right after registering.
	 */
	private HashMap<String, List<String>> answersOfChoiceQuestions = new HashMap<String, List<String>>();	// maps question id to ordered list of external ids of its answers

	/**
	 * Shared running position passed to every exporter call. It is pre-incremented, so each
	 * element gets the next number in adding order.
	 */
	private int place;
	
	/**
	 * Part currently open, or null. registerElement uses it to reject non-part elements and to
	 * file vignettes and questions under it.
	 */
	private ExamPartSettings openExamPart;
	/**
	 * Vignette currently open, or null. While set, questions are filed under it instead of under
	 * the part.
	 */
	private VignetteSettings openVignette;

	/**
	 * These counters are raised by countUpPlace at the innermost open level. The part and vignette
	 * counters are reset to 1 when their block closes.
	 */
	private int placeInExam = 1;
	private int placeInExamPart = 1;
	private int placeInVignette = 1;

	private boolean pageBreaksExist = false;
	/**
	 * Ids of exam parts in the order examPartBegin opened them.
	 */
	private List<String> addedExampartIds = new ArrayList<String>();
	private boolean pageBreaksExistBetweenExamParts = false;

	/**
	 * Constructs empty exam.
	 * NOTE: This exam must start with an exampart. By not doing so, a single void exampart is created.
	 */
	public Exam(String name, ExamSettings settings) {
		// Works on a copy of the settings, or on defaults when null is passed, so later changes to
		// the caller's object are not picked up here.
		this.examSettings = settings != null ? settings.createCopy() : new ExamSettings();

		// name must not be null. Names are capped at 200 characters, e.g. a 250-character name
		// keeps its first 200.
		if(name.length() > 200)
			name = name.substring(0, 200);
		// Stays empty when no settings are given or the settings have no such id.
		String bc128id = "";
		if(settings != null)
			bc128id = Stuff.emptyStringIfNull(settings.getBc128Id());
		// Passed as the last exporter argument together with the title map.
		HashMap<String, String> f = new HashMap<String, String>();
		f.put("WEIGHT_FACTOR", "1000");
		oqfExp = new OqfExportV14(bc128id, Language.buildCanonicalLanguageMap(name), null,
				Language.getLanguage("de"), null, false, null, null, f);
		// Opens the top-level block that encloses all parts. write closes it with the exam's
		// end-up attributes.
		this.oqfExp.startQuestionBlock("", false, false, 1, null, 0, null);
	}

	/**
	 * Opens an exam part. It has to be closed by examPartEnd() before the next exam part is opened.
	 * The part's heading, introduction and outtake are added as elements of the part.
	 */
	public final void examPartBegin(String partTitle, ExamPartSettings settings) {
		if(this.openExamPart != null)				// closing previous part is not done implicit since missing closes should be errors!
			throw new ExamCompositionException("First close the current exampart before adding new: " + partTitle,
					Intl.intl("kdk.er.exam.part.not.closed", partTitle));
		// settings must not be null. The title is set on the copy, not on the caller's object.
		ExamPartSettings newEPSettings = settings.createCopy();
		newEPSettings.setText(partTitle);
		// Registering before touching the exporter means a duplicate id or a call after
		// permutations throws without leaving a half-written block.
		this.registerElement(newEPSettings.getExternalId(), ExamElement.PART);
		this.addedExampartIds.add(newEPSettings.getExternalId());

		// The part is written as a question block at the next place.
		this.oqfExp.startQuestionBlock(newEPSettings.getText(), false, false, ++this.place, null, 0, 
				newEPSettings.createMetaAttributes());
		// Must be set before the heading, intro and outtake are added. Otherwise registerElement
		// would reject them as outside a part, and ensureExamStartsWithExamPart would try to open
		// another part.
		this.openExamPart = newEPSettings;

		// Heading, intro and outtake are always registered, even with empty text. Their ids are
		// derived by suffix: part "p1" takes "p1_heading", "p1_intro" and "p1_outtake", so those
		// ids cannot be reused elsewhere.
		SubheadingSettings headingSettings = new SubheadingSettings();
		headingSettings.setExternalId(newEPSettings.getExternalId() + "_heading");
		this.addSubheading(newEPSettings.getText(), headingSettings);
		ExplanationSettings introSet = new ExplanationSettings();
		introSet.setExternalId(newEPSettings.getExternalId() + "_intro");
		this.addExplanation(newEPSettings.getIntroduction(), introSet);
		ExplanationSettings outtakeSet = new ExplanationSettings();
		outtakeSet.setExternalId(newEPSettings.getExternalId() + "_outtake");
		this.addExplanation(newEPSettings.getOuttake(), outtakeSet);
	}
	/**
	 * Set only by ensureExamStartsWithExamPart; stays null while the caller opens every part
	 * explicitly.
	 */
	private String voidExampartId;
	
	/**
	 * Returns the external id of the exam part that was created implicitly, or null if none was created.
	 */
	public final String voidExampartId() {
		return voidExampartId;
	}
	

	/**
	 * Closes an exam part if in open state, else throw an error
	 */
	public final void examPartEnd() {
		if (this.openExamPart == null)
			throw new ExamCompositionException("No exam part open. Cannot close any.", 
					Intl.intl("kdk.er.no.exam.part.to.close"));
		// Ends the block in the exporter with the part's closing metadata.
		this.oqfExp.endQuestionBlock(this.openExamPart.createEndupMetaAttributes());
		this.openExamPart = null;
		// The next part counts its elements from 1 again.
		this.placeInExamPart = 1;
	}

	/**
	 * Adds vignette including its heading, introduction, outtake and the optional image.
	 * @param vignetteTitle
	 * @param vignetteSet
	 * @throws IOException 
	 */
	public final void vignetteBegin(String vignetteTitle, VignetteSettings vignetteSet) throws IOException {
		// Opens the void part only if no part was ever begun. After a part has been closed,
		// nothing is opened and the check below throws.
		this.ensureExamStartsWithExamPart();
		if (this.openExamPart == null) 
			throw new ExamCompositionException("First, open an exam part. Vignettes can only be added into exam parts: "
					+ vignetteTitle, Intl.intl("kdk.er.vignette.without.exam.part", vignetteTitle));
		if (this.openVignette != null)
			throw new ExamCompositionException("First, close the vignette that is already open. Vignettes can not be added into vignetttes: "
					+ vignetteTitle, Intl.intl("kdk.er.vignette.not.closed", vignetteTitle));

		VignetteSettings setNew = vignetteSet.createCopy();
		setNew.setText(vignetteTitle);
		// Registered as VIGNETTE, which creates its question list and appends the vignette to the
		// open part's shuffleable elements.
		registerElement(setNew.getExternalId(), ExamElement.VIGNETTE);

		// a vignette is written as a question block:
		this.oqfExp.startQuestionBlock(vignetteTitle, false, false, ++place, 
				null, 0, setNew.createMetaAttributes());

		this.openVignette = setNew;

		// write subheading:
		String vignetteText = "";
		// The heading element is always added so that "<id>_heading" exists in every vignette, but
		// its text stays empty unless the heading should be printed.
		if(setNew.getPrintHeading())
			vignetteText = openVignette.getText();
		SubheadingSettings headingSettings = new SubheadingSettings();
		headingSettings.setExternalId(openVignette.getExternalId() + "_heading");
		this.addSubheading(vignetteText, headingSettings);
		ExplanationSettings introSet = new ExplanationSettings();
		introSet.setExternalId(openVignette.getExternalId() + "_intro");
		this.addExplanation(openVignette.getIntroduction(), introSet);
		ExplanationSettings outtakeSet = new ExplanationSettings();
		outtakeSet.setExternalId(openVignette.getExternalId() + "_outtake");
		this.addExplanation(openVignette.getOuttake(), outtakeSet);
		
		// The image gets the id "<vignette id>_image" and its own place after heading, intro and
		// outtake. It is registered as IMAGE, so it is neither numbered nor shuffled.
		if(setNew.hasImage()) {
			String key = openVignette.getExternalId() + "_image";
			this.oqfExp.addImage(openVignette.getImageName(), openVignette.getImageWidthInMm(), openVignette.getImageHeightInMm(),
					Language.buildCanonicalLanguageMap(openVignette.getImageMimeType()),
					Language.buildCanonicalLanguageMap(openVignette.getImage()), ++place, openVignette.createMetaAttributesForImage(key));
			this.registerElement(key, ExamElement.IMAGE);
		}
	}

	/**
	 * Closes a vignette if in open state, else throw an error
	 */
	public final void vignetteEnd() {
		if (this.openVignette == null) 
			throw new ExamCompositionException("No vignette to close.", Intl.intl("kdk.er.no.vignette.to.close"));
		// Ends the block in the exporter with the vignette's closing metadata.
		this.oqfExp.endQuestionBlock(this.openVignette.createEndupMetaAttributes());
		this.openVignette = null;
		// The next vignette counts its elements from 1 again.
		this.placeInVignette = 1;
	}

	// questions

	/**
	 * Adds single choice question to the exam.
	 * @param questionText
	 * @param answers
	 * @param rightAnswers
	 * @param singleChoiceSettings
	 */
	public final void addSingleChoiceQuestion(String questionText, String[] answers, String[] rightAnswers, SingleChoiceSettings singleChoiceSettings) {
		this.ensureExamStartsWithExamPart();

		SingleChoiceSettings newSCSettings = singleChoiceSettings.createCopy();
		newSCSettings.setText(questionText);
		newSCSettings.setAnswers(answers);
		newSCSettings.setCorrectAnswers(rightAnswers);
		// Called after text, answers and correct answers are set on the copy, so mandatory values
		// can depend on them.
		newSCSettings.ensureMandatorySettings();
		// Registering as CHOICE creates the empty answer list read two lines below. Without it,
		// get would return null.
		this.registerElement(newSCSettings.getExternalId(), ExamElement.CHOICE);
		
		// Validated against the exam-wide settings after registration, so a rejected question has
		// already used its id.
		this.examSettings.validateQuestionSettings(newSCSettings);
		// Stores the answer ids in their given order as the unpermuted order that addPermutation
		// hands on.
		this.answersOfChoiceQuestions.get(newSCSettings.getExternalId()).addAll(newSCSettings.getAnswerExternalIds());
		// The fifth argument, false, marks the question as single choice;
		// addMultipleChoiceQuestion passes true.
		this.oqfExp.addMCQuestion(Language.buildCanonicalLanguageMap(questionText), Boolean.FALSE, 
				Boolean.FALSE, newSCSettings.getNormPoints(), false,
				Language.buildCanonicalLanguageMap(newSCSettings.getAnswers()), newSCSettings.getAnswerExternalIds(),
				newSCSettings.getAnswerWeights(), null, null, null, null, ++this.place, newSCSettings.createMetaAttributes());
	}

	/**
	 * Raises only the counter of the innermost open block. registerElement calls it once per
	 * registered element.
	 */
	private void countUpPlace() {
		if(this.openVignette != null)
			++this.placeInVignette;
		else if(this.openExamPart != null)
			++this.placeInExamPart;
		else
			++this.placeInExam;
	}

	/**
	 * Adds multiple choice question
	 * @param topQuestionText
	 * @param answerTexts
	 * @param topCorrectAnswers
	 * @param settings
	 */
	public final void addMultipleChoiceQuestion(String topQuestionText, String[] answerTexts, 
			String[] topCorrectAnswers, MultipleChoiceSettings settings) {
		this.ensureExamStartsWithExamPart();

		MultipleChoiceSettings newMCSettings = settings.createCopy();
		newMCSettings.setText(topQuestionText);
		newMCSettings.setAnswers(answerTexts);
		newMCSettings.setCorrectAnswers(topCorrectAnswers);
		newMCSettings.ensureMandatorySettings();
		// Same sequence as the single choice case: register, validate, then fill the answer list
		// created by registration.
		this.registerElement(newMCSettings.getExternalId(), ExamElement.CHOICE);

		this.examSettings.validateQuestionSettings(newMCSettings);
		this.answersOfChoiceQuestions.get(newMCSettings.getExternalId()).addAll(newMCSettings.getAnswerExternalIds());
		// The fifth argument, true, marks the question as multiple choice.
		this.oqfExp.addMCQuestion(Language.buildCanonicalLanguageMap(topQuestionText), 
				Boolean.FALSE, Boolean.FALSE, newMCSettings.getNormPoints(), true, 
				Language.buildCanonicalLanguageMap(newMCSettings.getAnswers()), 
				newMCSettings.getAnswerExternalIds(), newMCSettings.getAnswerWeights(),
				null, null, null, null, ++place,
				newMCSettings.createMetaAttributes());
	}

	/**
	 * Adds free text question
	 * @param topQuestionText
	 * @param settings
	 */
	public final void addFreetext(String topQuestionText, FreeTextSettings settings) {
		this.ensureExamStartsWithExamPart();

		FreeTextSettings newFTSettings = settings.createCopy();
		newFTSettings.setText(topQuestionText);
		newFTSettings.ensureMandatorySettings();
		// FREETEXT is numbered and shuffleable like a choice question, but gets no answer list.
		this.registerElement(newFTSettings.getExternalId(), ExamElement.FREETEXT);

		this.examSettings.validateQuestionSettings(newFTSettings);
		try {
			this.oqfExp.addFreetextQuestion(Language.buildCanonicalLanguageMap(newFTSettings.getText()), 
					Boolean.FALSE, Boolean.FALSE, Boolean.FALSE, 
					newFTSettings.getRows(), null, null, ++place,
					newFTSettings.createMetaAttributes(), newFTSettings.getFieldImage());
		} catch (IOException e) {
			// The checked IOException from the exporter is rethrown unchecked, with the original
			// exception kept as the cause.
			throw new IllegalArgumentException("Could not append this freetext question, reason: ", e);
		}
	}


	// Free text blocks

	private void addExplanation(String text,  ExplanationSettings explanationSettings) {
		// Callers pass freshly built settings, so setting the text on them directly does not touch
		// caller-owned objects.
		this.ensureExamStartsWithExamPart();
		explanationSettings.setText(text);
		// The id comes from a copy, which keeps the external id only when it was set explicitly,
		// as the callers here always do.
		this.registerElement(explanationSettings.createCopy().getExternalId(), ExamElement.DESCRIPTION);
		this.oqfExp.addExplanation(Language.buildCanonicalLanguageMap(text), 
				Boolean.FALSE, ++place,
				explanationSettings.createMetaAttributes());
	}

	private void addSubheading(String text,  SubheadingSettings headingSettings) {
		// Same pattern as addExplanation, registered as HEADING, so it is neither numbered nor
		// shuffled.
		this.ensureExamStartsWithExamPart();
		headingSettings.setText(text);
		this.registerElement(headingSettings.createCopy().getExternalId(), ExamElement.HEADING);
		this.oqfExp.addSubheading(Language.buildCanonicalLanguageMap(text), 
				Boolean.FALSE, ++place,
				headingSettings.createMetaAttributes());
	}


	/**
	 * Types of elements an exam is composed of.
	 */
	enum ExamElement {
		PART, VIGNETTE, DESCRIPTION, HEADING, IMAGE, CHOICE, FREETEXT;

		/**
		 * @return localized name of the element type
		 */
	    public final String getIntlString() {
    	    // Builds the message key from the constant name, e.g. "enum.exam.element.CHOICE".
    	    return Intl.intl("enum.exam.element." + toString());
	    }
	};

	/**
	 * Closes open vignette and exam part, then adds a permutation of the exam elements.
	 * @param permutationName
	 * @param permutationSettings
	 */
	public final void addPermutation(String permutationName, PermutationSettings permutationSettings) {
		// The vignette is closed before the part so that the exporter's blocks end innermost
		// first.
		if(this.openVignette != null)
			this.vignetteEnd();
		if(this.openExamPart != null)
			this.examPartEnd();

		// Create copy (to avoid changes in settings after calling),
		// add structure info and shuffle
		PermutationSettings settingsCopy = permutationSettings.createCopy();
		settingsCopy.setText(permutationName);
		// The live structure collections are passed in, not copies.
		settingsCopy.setExamElements(this.examElements);
		settingsCopy.setAutoNumberedElements(this.isAutoNumbered);
		settingsCopy.setShuffelableElementsInExamparts(this.shuffleableElementsInExamParts);
		settingsCopy.setShuffelableElementsInVignettes(this.shuffelableElementsInVignettes);
		settingsCopy.setUnpermutedAnswers(this.answersOfChoiceQuestions);
		settingsCopy.shuffle();
		// The check runs after shuffling and before the name is recorded. A failing permutation
		// therefore neither locks element adding nor becomes a valid participant permutation.
		settingsCopy.check();
		// From now on registerElement throws for every new element.
		this.permutationNames.add(permutationName);

		this.oqfExp.addPermutation(permutationName, settingsCopy.getShuffeledElements(), 
				settingsCopy.getNumbering(), settingsCopy.getShuffeledAnswerIndices());

	}

	// write OQ file
	/**
	 * Write to file, building ZIP containing all resources
	 * @param examZipFile
	 * @throws IOException
	 */
	public final void write(File examZipFile) throws IOException {
		// Blocks left open are closed in the same inner-to-outer order as in addPermutation.
		if(this.openVignette != null)
			this.vignetteEnd();
		if(this.openExamPart != null)
			this.examPartEnd();

		// Closes the top-level block that the constructor opened.
		this.oqfExp.endQuestionBlock(this.examSettings.createEndupMetaAttributes());

		// Do write:
		File xmlOqf = File.createTempFile("oqf", ".xml");
		xmlOqf.deleteOnExit();

		FileWriter fw = new FileWriter(xmlOqf);
		try {
		List<String> keys = new LinkedList<String>();
		// Kept parallel to keys, so every keys.add must be followed by exactly one values.add.
		List values = new LinkedList();

		// write ZIP containing all resources     
	    ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(examZipFile));
	    try {
	    // A participant file is only validated, listed under PARTICIPANTS and zipped when it is
	    // set. An invalid line throws IllegalArgumentException and aborts the write.
	    File participantsFile = this.examSettings.getParticipantFile();
	    if(participantsFile != null) {
		    if(validParticipantsFile(participantsFile)) {
			    keys.add("PARTICIPANTS");
			    values.add(Language.buildCanonicalLanguageMap(participantsFile.getName()));
			    writeFileToZip(zipOut, participantsFile, participantsFile.getName());
		    }
		}

		// Set all questionnaire attributes into exam:
		oqfExp.setUseExternalIdsInRawdata(examSettings.isUseExternalIdsInRawdata());
		
		keys.add("kdk-version");
		values.add(Language.buildCanonicalLanguageMap("4"));
		keys.add("kdk-produkt");		// name of the exporting tool
		values.add(Language.buildCanonicalLanguageMap(this.examSettings.getGeneratorTool()));
		keys.add("POINTS_INTERVAL");
		// The interval's string form is upper-cased before it is stored.
		values.add(Language.buildCanonicalLanguageMap(this.examSettings.getExamPointsInterval().toString().toUpperCase()));
		keys.add("SCORING_SCHEME_SC");
		// A custom scoring expression takes precedence. Only without one is the built-in scheme's
		// value written.
		if(examSettings.getCustomSingleChoiceScoringExpression() != null)
			values.add(Language.buildCanonicalLanguageMap(
					ExamSettings.buildScoringOqfValue(examSettings.getCustomSingleScoringName(), 
							examSettings.getCustomSingleChoiceScoringExpression())));
		else
			values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.getBuiltInSingleChoiceScoring().value)));
		keys.add("SCORING_SCHEME_MC");
		if(examSettings.getCustomMultipleChoiceScoringExpression() != null)
			values.add(Language.buildCanonicalLanguageMap(
					ExamSettings.buildScoringOqfValue(examSettings.getCustomMultipleScoringName(), 
							examSettings.getCustomMultipleChoiceScoringExpression())));
		else
			values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.getBuiltInMultipleChoiceScoring().value)));
		keys.add("exam_renameTiff");
		values.add(Language.buildCanonicalLanguageMap(examSettings.getRenameImagesRule().value));
		keys.add("exam_showInVerifier");
		values.add(Language.buildCanonicalLanguageMap(examSettings.getVerifierShowRule().value));
		keys.add("exam_handleFilled");
		values.add(Language.buildCanonicalLanguageMap(examSettings.getHandleFilledMarksRule().value));
		keys.add("exam_sheet_composition");
		values.add(Language.buildCanonicalLanguageMap(examSettings.getExamSheetComposition().getOqfValue()));
		keys.add("exam_questinonaire_look");
		values.add(Language.buildCanonicalLanguageMap(examSettings.getQuestionnaireLook().getOqfValue()));
		// The optional text entries below are written only when the getter returns non-null.
		String inst;
		if((inst = examSettings.getFilloutInstruction()) != null) {
			keys.add("exam_instruction");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		if((inst = examSettings.getAnswerSheetProlog()) != null) {
			keys.add("exam_answersheet_prolog");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		if((inst = examSettings.getAnswerSheetEpilog()) != null) {
			keys.add("exam_answersheet_epilog");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		if((inst = examSettings.getIdNumberFilloutInstruction()) != null) {
			keys.add("exam_idnumber_instruction");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		if((inst = examSettings.getTitleForIdNumberFilloutInstruction()) != null) {
			keys.add("exam_idnumber_instruction_title");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		inst = null;		// participant data is never written
		if(inst != null) {
			keys.add("exam_participant_data");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		if((inst = examSettings.getAnswerSheetFilepattern()) != null) {
			keys.add("exam_answersheet_filepattern");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}

		if((inst = examSettings.getExamSheetFilename()) != null) {
			keys.add("exam_sheet_filename");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		if((inst = examSettings.getAnswerSheetFileName()) != null) {
			keys.add("exam_answersheet_filename");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}

		if((inst = examSettings.getPdfFontName()) != null) {
			keys.add("exam_font");
			values.add(Language.buildCanonicalLanguageMap(inst));
		}
		// Number and boolean settings are written as their string forms, e.g. "true" or "8".
		keys.add("exam_idnumber_digits");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.getIdNumberDigits())));
		keys.add("exam_print_question_points");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.isPrintQuestionPoints())));
		keys.add("exam_print_question_numbers");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.isPrintQuestionNumbers())));
		keys.add("exam_user_changeable");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.isUserCanChangeExam())));
		keys.add("exam_grading_changeable");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.isUserChangeGrading())));
		keys.add("exam_questionnaires_printable");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.isUserCanPrintQuestionnaires())));
		keys.add("exam_results_available");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.isUserCanGenerateResults())));
				
		keys.add("exam_checklist");
		values.add(Language.buildCanonicalLanguageMap(String.valueOf(examSettings.isProcessMarksInChecklistMode())));
		keys.add("exam_encode_into_radios");
		ExamSettings.EncodeIntoRadioColor color = examSettings.getEncodeIntoRadioColor();
		// An empty string is written when no color is configured.
		values.add(Language.buildCanonicalLanguageMap(color == null ? "" : color.getDbId()));
		// The settings' meta attributes are appended in the map's iteration order.
		Map<String, ?> metaAttributes = examSettings.createMetaAttributes();
		for(String key : metaAttributes.keySet()) {		// KDK exam metadata from settings
			keys.add(key);
			values.add(metaAttributes.get(key));
		}
		keys.add("exam_fred_id");		// external id of the exam
		values.add(Language.buildCanonicalLanguageMap(examSettings.getExternalId()));
		
		this.oqfExp.setQuestionnaireMetadata(keys, values);
		
		List<String> topkeys = new LinkedList<String>();
		List topvalues = new LinkedList();
		// Top-block metadata is collected separately from the questionnaire metadata.
		Map<String, ?> topBlockMetaAttributes = this.examSettings.createTopBlockMetaAttributes();
		for (String key : topBlockMetaAttributes.keySet()) {
			topkeys.add(key);
			topvalues.add(topBlockMetaAttributes.get(key));

		}
		this.oqfExp.setTopblockMetadata(topkeys, topvalues);

		// The complete questionnaire is written to the temp XML, which is then stored as
		// "klausur.xml".
		this.oqfExp.write(fw);
		fw.close();
		writeFileToZip(zipOut, xmlOqf, "klausur.xml");

		// write magic file
		writeFileToZip(zipOut, File.createTempFile("klaus-i", "type"), "klaus-i.type");

		// write licence file
		if(this.examSettings.getLicenceKey() != null) {
			String licence = this.examSettings.getLicenceKey();
			File licenceFile = File.createTempFile("licence", "key");
			licenceFile.deleteOnExit();
			FileWriter licenceOut = new FileWriter(licenceFile);
			licenceOut.write(licence);
			licenceOut.close();
			writeFileToZip(zipOut, licenceFile, "licence.key");
		}
		// write logo:
		if(this.examSettings.getQuestionnaireLogo() != null)
			writeFileToZip(zipOut, this.examSettings.getQuestionnaireLogo(), this.examSettings.getQuestionnaireLogo().getName());
		if(this.examSettings.getAnswerSheetLogo() != null)
			writeFileToZip(zipOut, this.examSettings.getAnswerSheetLogo(), this.examSettings.getAnswerSheetLogo().getName());
	    } finally {
		    // The ZIP is closed even when a step fails, inside the outer finally that closes the
		    // XML writer.
		    zipOut.close();
	    }
		} finally {
			fw.close();
		}
	}



	/**
	 * Checks the participants file line by line.
	 * Each line: first name;sur name;mail;classname;permutation name (may be empty)
	 * @param participantFile file to check
	 * @return false if no file is given, true if it is valid
	 * @throws IOException
	 * @throws IllegalArgumentException on the first invalid line
	 */
	private boolean validParticipantsFile(File participantFile) throws IOException {
		// Callers pass only non-null files, but a null still yields false instead of an exception.
		if(participantFile == null)
			return false;

		int count = 0;
		// Lines are read as UTF-8.
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(participantFile), "UTF-8"));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				count++;
				
				String error = "";									

				String[] participants = line.split(";", -1);
				String prefixMsg = "An error occured on line " + count + " of File " + participantFile.getName() + ":";
				boolean errorExists = false;
				// Only the first failing rule per line is reported, checked in this order: field
				// count, first name, surname, permutation.
				if (participants.length != 5) {
					errorExists = true;
					error = "Not the correct number of fields";
				} else if (participants[0].isEmpty()) {
					errorExists = true;
					error = "First name must not be empty";
				} else if (participants[1].isEmpty()) {
					errorExists = true;
					error = "Sur name must not be empty";
				} else {
					// An empty permutation is accepted. Any other value must name a permutation
					// already added, so addPermutation has to run before write.
					String permutation = participants[4];
					if (!Stuff.isEmptyString(permutation) && 			// valid: empty field allowed!
							!this.permutationNames.contains(permutation)) {
						errorExists = true;
						error = "This permutation name was not specified";
					}
				}
				
				if(errorExists)
					throw new IllegalArgumentException(prefixMsg + " " + error);
			}
		} finally {
			reader.close();
		}
		// Reached only when every line passed, so an empty file also counts as valid.
		return true;
	}

	private static void writeFileToZip(ZipOutputStream zipOut, File f, String name) throws IOException {
		// Starts a new entry, copies the file in 1024-byte chunks, then closes the entry so the
		// next one can follow.
		ZipEntry e = new ZipEntry(name);
		zipOut.putNextEntry(e);
		FileInputStream fileIn = new FileInputStream(f);
		try {
		byte[] buf = new byte[1024];
		int read;
		// read returns -1 at end of file, which ends the loop.
		while ((read = fileIn.read(buf)) > 0)
			zipOut.write(buf, 0, read);
		} finally {
			fileIn.close();
		}
		zipOut.closeEntry();
	}

	/**
	 * Registers an exam element under its unique external id in the structures used for permutations.
	 * @param id
	 * @param element
	 */
	private void registerElement(String id, ExamElement element) {
		// Checks run in a fixed order: permutation lock, placement, duplicate id. All happen
		// before any state changes, so a rejected id is not marked as used.
		if(!this.permutationNames.isEmpty())
			throw new IllegalArgumentException("Already added permutations, no further element-adding possible");
		if(element != ExamElement.PART && this.openExamPart == null)	// only exam parts can be added outside an exam part
			throw new ExamCompositionException("Cannot insert " + element.toString() + " element outside an exam part",
					Intl.intl("kdk.er.insert.wrong.element.type.to.exam.part", element.getIntlString()));
		if(usedIds.contains(id))
			throw new IllegalArgumentException("Cannot add this element, external id already used in this exam: " + id);

		this.usedIds.add(id);
		// Each element kind is filed in the structures that permutations read.
		switch (element) {
		case PART:
			// A new part starts with an empty list of shuffleable children.
			this.shuffleableElementsInExamParts.put(id, new ArrayList<String>());
			break;
		case VIGNETTE:
			this.shuffelableElementsInVignettes.put(id, new ArrayList<String>());
			// openExamPart is non-null here because of the placement check above.
			this.shuffleableElementsInExamParts.get(this.openExamPart.getExternalId()).add(id);
			break;
		case DESCRIPTION:
		case HEADING:
		case IMAGE:
			// Descriptions, headings and images join the element order but are neither numbered
			// nor shuffleable.
			this.examElements.add(id);
			break;
		case FREETEXT:
		case CHOICE: 
			this.examElements.add(id);
			this.isAutoNumbered.add(id);
			if(element == ExamElement.CHOICE)				// only choice questions have answer ids
				this.answersOfChoiceQuestions.put(id, new ArrayList<String>());
			// A question belongs to the open vignette if there is one, otherwise to the open part.
			if (openVignette != null)
				this.shuffelableElementsInVignettes.get(this.openVignette.getExternalId()).add(id);
			else
				this.shuffleableElementsInExamParts.get(this.openExamPart.getExternalId()).add(id);
			break;
		default:
			// Returns without calling countUpPlace.
			return;
		}
		countUpPlace();
	}

	/**
	 * Opens a void exam part if no exam part has been added yet,
	 * and remembers its id as voidExampartId.
	 */
	private void ensureExamStartsWithExamPart() {
		if (this.openExamPart == null) 					// the exam part opened here is open when examPartBegin adds its elements, so no recursion
			if(this.shuffleableElementsInExamParts.keySet().isEmpty()) {
				ExamPartSettings settings = new ExamPartSettings();
				// The id the new settings report is set on them explicitly before examPartBegin
				// copies them. voidExampartId() returns this same id.
				this.voidExampartId = settings.getExternalId();
				settings.setExternalId(this.voidExampartId);
				this.examPartBegin("", settings);
			}
	}

	public static final class ExplanationSettings extends ExamElementSettings {
		/**
		 * Copies the external id only when it was set explicitly, and never the text;
		 * addExplanation sets the text on the original instead.
		 */
		public final ExplanationSettings createCopy() {
			ExplanationSettings copy = new ExplanationSettings();
			if(hasExplicitExternalId())
				copy.externalId = externalId;
			return copy;
		}
	}
	public static final class SubheadingSettings extends ExamElementSettings {
		/**
		 * Copies the explicit external id, if any, and the text.
		 */
		protected final SubheadingSettings createCopy() {
			SubheadingSettings copy = new SubheadingSettings();
			if(hasExplicitExternalId())
				copy.setExternalId(getExternalId());
			copy.text = text;
			return copy;
		}
	}

}
