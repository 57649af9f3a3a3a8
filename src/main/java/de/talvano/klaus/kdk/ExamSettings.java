/*
 * Holds exam-wide settings (scoring choices, points step, logos, instruction texts, user
 * permissions, output names) and checks each question's points against the exam's points step.
 * Most fields are read through protected getters, and several getters return a fixed default when
 * their field is null. createCopy builds an independent instance. validateQuestionSettings is the
 * entry point for checking a question: it tests the point total, then the question's own interval
 * through validatePointsInterval. createTopBlockMetaAttributes turns the page-break list into a
 * meta attribute, and the nested enums pair each option with the int or string value stored for
 * it.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Language;
import de.talvano.common.PointsInterval;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;

public final class ExamSettings extends ExamElementSettings {
	private String bc128Id;
	private String generatorTool;
	/**
	 * Exam-wide points step; validateQuestionSettings compares question points, scaled to
	 * thousandths, against its int value, and validatePointsInterval uses it to pick which
	 * question intervals are allowed.
	 */
	private ExamPointsInterval examPointsInterval = ExamPointsInterval.ONE;
	private String customSingleChoiceScoringExpression;
	private String customMultipleChoiceScoringExpression;
	/**
	 * The two built-in scoring defaults apply until other values are set; createCopy carries them
	 * over unchanged.
	 */
	private BuiltInSingleChoiceScoring builtInSingleChoiceScoring = BuiltInSingleChoiceScoring.SCORING_SC_ALL_CORRECT;
	private BuiltInMultipleChoiceScoring builtInMultipleChoiceScoring = BuiltInMultipleChoiceScoring.SCORING_MC_ALL_OR_NOTHING;
	private File questionnaireLogo;
	private File answerSheetLogo;
	private boolean useExternalIdsInRawdata = true;
	private String licenceKey;
	private String filloutInstruction;
	private String answerSheetProlog;
	private String answerSheetEpilog;
	private String idNumberFilloutInstruction;
	private String titleForIdNumberFilloutInstruction;
	private int idNumberDigits = 5;
	private boolean printQuestionPoints = true;
	private boolean printQuestionNumbers = true;
	private File participantFile;
	private RenameImagesRule renameImagesRule;
	private VerifierShowRule verifierShowRule;
	private HandleFilledMarksRule handleFilledMarksRule;
	private QuestionnaireLook questionnaireLook;
	private boolean userCanChangeExam = true;
	private boolean userChangeGrading = true;
	private boolean userCanPrintQuestionnaires = true;
	private boolean userCanGenerateResults = true;
	private String answerSheetFilepattern;
	private String examSheetFileName;
	private String answerSheetFileName;
	private ExamSheetComposition examSheetComposition;
	private String pdfFontName;
	private boolean processMarksInChecklistMode = false;
	private String customMultipleScoringName;
	private String customSingleScoringName;
	private EncodeIntoRadioColor encodeIntoRadioColor;
	/**
	 * Starts as an empty list rather than null, so createTopBlockMetaAttributes can test isEmpty
	 * directly; createCopy gives each copy its own list.
	 */
	private List<Integer> pageBreakPositions = new ArrayList<Integer>();

	/**
	 * Copies each field declared in this class into a new instance. The external id is taken over
	 * only when hasExplicitExternalId reports one. File fields are rebuilt from their absolute
	 * paths, so the copy holds new File objects instead of sharing them. The page-break list is
	 * copied into a new ArrayList, so adding breaks to one instance does not change the other.
	 * Enum and String fields are assigned directly.
	 */
	protected final ExamSettings createCopy() {
		ExamSettings examSettings = new ExamSettings();
		if (hasExplicitExternalId()) {
			examSettings.externalId = this.externalId;
		}

		examSettings.bc128Id = this.bc128Id;

		examSettings.generatorTool = generatorTool;
		examSettings.examPointsInterval = this.examPointsInterval;
		examSettings.customSingleChoiceScoringExpression = this.customSingleChoiceScoringExpression;

		examSettings.customMultipleScoringName = customMultipleScoringName;
		examSettings.customSingleScoringName = customSingleScoringName;

		examSettings.customMultipleChoiceScoringExpression = this.customMultipleChoiceScoringExpression;
		examSettings.builtInSingleChoiceScoring = this.builtInSingleChoiceScoring;
		examSettings.builtInMultipleChoiceScoring = this.builtInMultipleChoiceScoring;
		examSettings.questionnaireLogo = this.questionnaireLogo != null ? new File(this.questionnaireLogo
			.getAbsolutePath()) : null;
		examSettings.answerSheetLogo = this.answerSheetLogo != null ? new File(this.answerSheetLogo.getAbsolutePath())
			: null;
		examSettings.useExternalIdsInRawdata = this.useExternalIdsInRawdata;
		examSettings.licenceKey = this.licenceKey;
		examSettings.filloutInstruction = this.filloutInstruction;
		examSettings.answerSheetProlog = this.answerSheetProlog;
		examSettings.answerSheetEpilog = this.answerSheetEpilog;
		examSettings.idNumberFilloutInstruction = this.idNumberFilloutInstruction;
		examSettings.titleForIdNumberFilloutInstruction = this.titleForIdNumberFilloutInstruction;
		examSettings.idNumberDigits = this.idNumberDigits;
		examSettings.printQuestionPoints = this.printQuestionPoints;
		examSettings.printQuestionNumbers = this.printQuestionNumbers;
		examSettings.participantFile = this.participantFile != null ? new File(this.participantFile.getAbsolutePath())
			: null;
		examSettings.renameImagesRule = this.renameImagesRule;
		examSettings.verifierShowRule = this.verifierShowRule;
		examSettings.handleFilledMarksRule = this.handleFilledMarksRule;
		examSettings.questionnaireLook = this.questionnaireLook;
		examSettings.userCanChangeExam = this.userCanChangeExam;
		examSettings.userChangeGrading = this.userChangeGrading;
		examSettings.userCanPrintQuestionnaires = this.userCanPrintQuestionnaires;
		examSettings.userCanGenerateResults = this.userCanGenerateResults;
		examSettings.answerSheetFilepattern = this.answerSheetFilepattern;
		examSettings.examSheetFileName = this.examSheetFileName;
		examSettings.answerSheetFileName = this.answerSheetFileName;
		examSettings.examSheetComposition = this.examSheetComposition;
		examSettings.pdfFontName = this.pdfFontName;
		examSettings.processMarksInChecklistMode = this.processMarksInChecklistMode;

		examSettings.encodeIntoRadioColor = this.encodeIntoRadioColor;
		examSettings.pageBreakPositions = new ArrayList<Integer>(pageBreakPositions);
		return examSettings;
	}

	protected final String getBc128Id() {
		return bc128Id;
	}

	@NonNls
	protected final String getGeneratorTool() {
		// Falls back to "KDK" when the name is null, empty or only whitespace, so the result is
		// never blank.
		return generatorTool != null && !generatorTool.trim().isEmpty() ? generatorTool : "KDK";
	}

	public final void setGeneratorTool(String generatorTool) {
		this.generatorTool = generatorTool;
	}

	protected final ExamPointsInterval getExamPointsInterval() {
		return examPointsInterval;
	}

	public final void setExamPointsInterval(ExamPointsInterval examPointsInterval) {
		this.examPointsInterval = examPointsInterval;
	}

	protected final String getCustomSingleChoiceScoringExpression() {
		return customSingleChoiceScoringExpression;
	}

	protected final String getCustomMultipleChoiceScoringExpression() {
		return customMultipleChoiceScoringExpression;
	}

	protected final BuiltInSingleChoiceScoring getBuiltInSingleChoiceScoring() {
		return builtInSingleChoiceScoring;
	}

	protected final BuiltInMultipleChoiceScoring getBuiltInMultipleChoiceScoring() {
		return builtInMultipleChoiceScoring;
	}

	protected final File getQuestionnaireLogo() {
		return questionnaireLogo;
	}

	protected final File getAnswerSheetLogo() {
		return answerSheetLogo;
	}

	protected final boolean isUseExternalIdsInRawdata() {
		return useExternalIdsInRawdata;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void setUseExternalIdsInRawdata(boolean useExternalIdsInRawdata) {
		this.useExternalIdsInRawdata = useExternalIdsInRawdata;
	}

	protected final String getLicenceKey() {
		return licenceKey;
	}

	protected final String getFilloutInstruction() {
		return filloutInstruction;
	}

	protected final String getAnswerSheetProlog() {
		return answerSheetProlog;
	}

	protected final String getAnswerSheetEpilog() {
		return answerSheetEpilog;
	}

	protected final String getIdNumberFilloutInstruction() {
		return idNumberFilloutInstruction;
	}

	protected final String getTitleForIdNumberFilloutInstruction() {
		return titleForIdNumberFilloutInstruction;
	}

	protected final int getIdNumberDigits() {
		return idNumberDigits;
	}

	protected final boolean isPrintQuestionPoints() {
		return printQuestionPoints;
	}

	protected final boolean isPrintQuestionNumbers() {
		return printQuestionNumbers;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void setPrintQuestionNumbers(boolean printQuestionNumbers) {
		this.printQuestionNumbers = printQuestionNumbers;
	}

	protected final File getParticipantFile() {
		return participantFile;
	}

	/**
	 * A null rule means unset, and NO_RENAME is returned in its place so callers never get null.
	 * The getters for the verifier rule, filled-mark handling, questionnaire look and sheet
	 * composition follow the same pattern, each with its own default.
	 */
	protected final RenameImagesRule getRenameImagesRule() {
		if (renameImagesRule != null) {
			return renameImagesRule;
		} else {
			return RenameImagesRule.NO_RENAME;
		}
	}

	protected final VerifierShowRule getVerifierShowRule() {
		if (verifierShowRule != null) {
			return verifierShowRule;
		} else {
			return VerifierShowRule.ONLY_SINGLE_SEL_MORE_THAN_ONE;
		}
	}

	protected final HandleFilledMarksRule getHandleFilledMarksRule() {
		if (handleFilledMarksRule != null) {
			return handleFilledMarksRule;
		} else {
			return HandleFilledMarksRule.HANDLE_FILLED_NEVER_COUNT;
		}
	}

	protected final QuestionnaireLook getQuestionnaireLook() {
		if (questionnaireLook != null) {
			return questionnaireLook;
		} else {
			return QuestionnaireLook.LOOK_INTEGRATED;
		}
	}

	protected final boolean isUserCanChangeExam() {
		return userCanChangeExam;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void setUserCanChangeExam(boolean userCanChangeExam) {
		this.userCanChangeExam = userCanChangeExam;
	}

	protected final boolean isUserChangeGrading() {
		return userChangeGrading;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void setUserChangeGrading(boolean userChangeGrading) {
		this.userChangeGrading = userChangeGrading;
	}

	protected final boolean isUserCanPrintQuestionnaires() {
		return userCanPrintQuestionnaires;
	}

	@SuppressWarnings("UnusedDeclaration")
	public final void setUserCanPrintQuestionnaires(boolean userCanPrintQuestionnaires) {
		this.userCanPrintQuestionnaires = userCanPrintQuestionnaires;
	}

	protected final boolean isUserCanGenerateResults() {
		return userCanGenerateResults;
	}

	protected final String getAnswerSheetFilepattern() {
		return answerSheetFilepattern;
	}

	protected final String getExamSheetFilename() {
		return examSheetFileName;
	}

	protected final String getAnswerSheetFileName() {
		return answerSheetFileName;
	}

	protected final ExamSheetComposition getExamSheetComposition() {
		if (examSheetComposition != null) {
			return examSheetComposition;
		} else {
			return ExamSheetComposition.ONE_PDF;
		}
	}

	protected final String getPdfFontName() {
		return pdfFontName;
	}

	protected final boolean isProcessMarksInChecklistMode() {
		return processMarksInChecklistMode;
	}

	/**
	 * Unlike the rule getters above, no default is substituted here, so this returns null while no
	 * colour has been set.
	 */
	public final EncodeIntoRadioColor getEncodeIntoRadioColor() {
		return encodeIntoRadioColor;
	}

	/**
	 * Each value is the step size in thousandths of a point, so QUARTER (250) means steps of 0.25
	 * points. validateQuestionSettings depends on this scale because it multiplies question points
	 * by 1000 before taking the remainder.
	 */
	public enum ExamPointsInterval {
		ONE(1000),
		HALF(500),
		QUARTER(250),
		EIGHTH(125),
		TENTH(100),
		HUNDREDTH(10);

		int value;

		ExamPointsInterval(int value) {
			this.value = value;
		}

		public final int getIntValue() {
			return value;
		}
	}

	/**
	 * The ints here (1 to 3) and those in BuiltInMultipleChoiceScoring (4 to 7) form one range
	 * with no overlap.
	 */
	public enum BuiltInSingleChoiceScoring {
		SCORING_SC_ALL_CORRECT(1),
		SCORING_SC_ANY_WRONG_ONE_MALUS(2), // wrong answer = -1 pkt
		SCORING_SC_ANY_WRONG_FULL_MALUS(3); // wrong answer = -max. pkt

		int value;

		BuiltInSingleChoiceScoring(int value) {
			this.value = value;
		}
	}

	public enum BuiltInMultipleChoiceScoring {
		SCORING_MC_ALL_OR_NOTHING(4),
		SCORING_MC_HALF_POINTS_IF_ONE_WRONG(5),
		SCORING_MC_HALF_POINTS_IF_HALF_CORRECT(6),
		SCORING_MC_ONE_POINT_EACH_CORRECT(7);

		int value;

		BuiltInMultipleChoiceScoring(int value) {
			this.value = value;
		}
	}

	public enum RenameImagesRule {
		NO_RENAME("false"),
		RENAME_IMAGE_FILES_TO_PERM_BC128_QID("perm_bc128_qid");

		String value;

		RenameImagesRule(@NonNls String value) {
			this.value = value;
		}
	}

	public enum VerifierShowRule {
		ONLY_SINGLE_SEL_MORE_THAN_ONE("onlySingleSel"),
		UNMARKED_AND_SINGLE_SEL("unmarkedAsWell"),
		WRONG_COUNT_MARKED("wrongCount"),
		NOT_ALL_CORRECT("notAllCorrect"),
		UNMARKED("unmarked"),
		NONE("none"); // immer keins anzeigen

		String value;

		VerifierShowRule(@NonNls String value) {
			this.value = value;
		}
	}

	public enum HandleFilledMarksRule {
		HANDLE_FILLED_NEVER_COUNT("alwaysCorr"),
		HANDLE_FILLED_SPECIAL_CASE_SINGLE_SEL("singSelSpecial"),
		HANDLE_FILLED_AS_MARK("alwaysMark");

		String value;

		HandleFilledMarksRule(@NonNls String value) {
			this.value = value;
		}
	}

	/**
	 * getOqfValue exposes the string form of each look; getQuestionnaireLook returns
	 * LOOK_INTEGRATED when none is set.
	 */
	public enum QuestionnaireLook {
		LOOK_INTEGRATED("integrated"),
		LOOK_SPLIT("split"),
		LOOK_MATRIX("matrix"),
		LOOK_MASTER_COPY("mastercopy");

		private String value;

		QuestionnaireLook(@NonNls String oqf) {
			this.value = oqf;
		}

		public final String getOqfValue() {
			return value;
		}
	}

	public enum ExamSheetComposition {
		ONE_PDF("one.pdf"),
		TWO_PDF("two.pdf"),
		SPLIT_PDF("split.pdf");

		private String value;

		ExamSheetComposition(@NonNls String oqfValue) {
			this.value = oqfValue;
		}

		public final String getOqfValue() {
			return value;
		}
	}

	/**
	 * A null interval is accepted without any check. If the question's interval value equals the
	 * exam's, it passes at once. Otherwise it must match one entry in the list chosen for the exam
	 * interval, and every list holds only steps that are whole multiples of the exam step. For
	 * example, HUNDREDTH (10) allows ONE, HALF, QUARTER and TENTH but not EIGHTH, since 125 is not
	 * a multiple of 10. TENTH (100) leaves out QUARTER for the same reason, because 250 is not a
	 * multiple of 100.
	 */
	private void validatePointsInterval(PointsInterval pointsInterval) {
		if (pointsInterval == null) {
			return;
		}
		if (pointsInterval.value != this.examPointsInterval.getIntValue()) {
			// Worked case: the exam is QUARTER (250) and the question value is 500. The values
			// differ, so the list ONE, HALF, QUARTER is used; HALF matches 500 and the method
			// returns. A question value of 100 matches no entry, and the loop falls through to the
			// exception.
			for (ExamPointsInterval allowedPointsInterval :
				(this.examPointsInterval == ExamPointsInterval.ONE) ?
					Collections.singletonList(ExamPointsInterval.ONE) :
					this.examPointsInterval == ExamPointsInterval.HALF ?
						Arrays.asList(ExamPointsInterval.ONE, ExamPointsInterval.HALF) :
						this.examPointsInterval == ExamPointsInterval.QUARTER ?
							Arrays.asList(ExamPointsInterval.ONE, ExamPointsInterval.HALF,
								ExamPointsInterval.QUARTER) :
							this.examPointsInterval == ExamPointsInterval.TENTH ?
								Arrays.asList(ExamPointsInterval.ONE, ExamPointsInterval.HALF,
									ExamPointsInterval.TENTH) :
								this.examPointsInterval == ExamPointsInterval.HUNDREDTH ?
									Arrays.asList(ExamPointsInterval.ONE, ExamPointsInterval.HALF,
										ExamPointsInterval.QUARTER, ExamPointsInterval.TENTH) :
									this.examPointsInterval == ExamPointsInterval.EIGHTH ?
										Arrays.asList(ExamPointsInterval.ONE, ExamPointsInterval.HALF,
											ExamPointsInterval.QUARTER) : null) {
				if (allowedPointsInterval.getIntValue() == pointsInterval.value) {
					return; // ok
				}
			}
			// error
			throw new IllegalArgumentException("points interval of this question: '" + pointsInterval + "' is not " +
				"allowed in exam points interval: " + this.examPointsInterval);
		}
	}

	protected final String getCustomMultipleScoringName() {
		return customMultipleScoringName;
	}

	protected final String getCustomSingleScoringName() {
		return customSingleScoringName;
	}

	/**
	 * Rejects negative points first, then requires the total to be a whole number of exam steps.
	 * Example: 2.5 points scales to 2500, which passes for HALF (2500 % 500 = 0) but fails for ONE
	 * (remainder 500). The question's own points interval is checked last.
	 */
	final void validateQuestionSettings(ExamQuestionSettings questionSettings) {
		double points = questionSettings.getPoints();
		if (points < 0) {
			throw new IllegalArgumentException("points must be >= 0, but not: " + points);
		}
		// Math.round removes small floating-point error in the product before the modulo test, so
		// a value meant as an exact multiple is not rejected for being slightly off.
		int pointsInt = (int) Math.round(points * 1000);
		if (pointsInt % this.examPointsInterval.getIntValue() != 0) {
			throw new IllegalArgumentException(points + " points not possible in this points interval: " +
				this.examPointsInterval);
		}
		validatePointsInterval(questionSettings.getPointsInterval());
	}

	/**
	 * Page breaks are the only source of entries here, so an empty break list yields an empty map.
	 */
	protected final HashMap<String, Map<Language, String>> createTopBlockMetaAttributes() {
		HashMap<String, Map<Language, String>> metaAttributes = new HashMap<String, Map<Language, String>>();
		if (!this.pageBreakPositions.isEmpty()) {
			// Example: breaks [3, 7] build "3,7,", and the trailing comma is then deleted to give
			// "3,7". The emptiness check above guarantees there is at least one comma to delete.
			StringBuilder stringBuilder = new StringBuilder();
			for (Integer pageBreak : pageBreakPositions) {
				stringBuilder.append(pageBreak).append(",");
			}
			// remove last char
			stringBuilder.deleteCharAt(stringBuilder.length() - 1);
			putMetaChild(metaAttributes, "METAKEY_PAPER_BREAKS", stringBuilder.toString());
		}
		return metaAttributes;
	}

	/**
	 * Pairs each option with a stored identifier, an RGB colour and a German display name; only
	 * the identifier has a getter in this enum.
	 */
	public enum EncodeIntoRadioColor {
		RED("RED", new Color(255, 0, 0), "Rot"),
		GREEN("GREEN", new Color(0, 255, 0), "Grün"),
		GREY("GREY", new Color(150, 150, 150), "Grau");

		@NonNls
		private final String dbId;
		private final Color color;
		private final String optionName;

		EncodeIntoRadioColor(@NonNls String dbId, Color color, String optionName) {
			this.dbId = dbId;
			this.color = color;
			this.optionName = optionName;
		}

		public final String getDbId() {
			return dbId;
		}
	}

}
