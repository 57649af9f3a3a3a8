/*
 * Shows a read-only HTML report of item-analysis quality data for one vignette and lets the user
 * copy it to the clipboard. setVignette stores the vignette and averages difficulty and
 * discrimination over all quality records of the old versions, using the two collectors and
 * meanOfMean. It then appends one section per old version built by genSummaryForVersion,
 * genExamRow and genAnswerRowForValues. The information pane is the shared state: getRoundedWindow
 * creates it, setVignette writes it, and the clipboard transfer reads its text back.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.common.GuiUtils;
import de.talvano.common.Stuff;
import de.talvano.fred.FredMain;
import de.talvano.fred.gui.FredDialog;
import de.talvano.fred.gui.FredTool;
import de.talvano.fred.gui.FredToolbar;
import de.talvano.fred.gui.RoundedWindow;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionQualityData;
import de.talvano.fred.model.NoSuchExamException;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteVersion;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class QualityDialog
extends FredDialog {

	/**
	 * Used only to resolve exam ids to exams when building exam-history rows.
	 */
	private final FredPool pool;

	private javax.swing.JEditorPane informationPane;

	/**
	 * Set by setVignette; hasVersions, the collectors and the summary builders all read it, so
	 * they must run after it is set.
	 */
	private Vignette vignette;

	public QualityDialog(java.awt.Frame owner,
			FredPool poolArg)
	throws HeadlessException {
		super("Qualitätsdaten", owner);
		this.pool = poolArg;
		// Runs the overriding init, which sets the background before delegating to FredDialog's
		// init.
		init();
	}

	@Override
	protected final RoundedWindow getRoundedWindow() {

		// The pane is created here, and setVignette and the clipboard transfer both depend on it
		// existing.
		this.informationPane = GuiUtils.createHtmlEditorPane("");
		this.informationPane.setEditable(false);
		javax.swing.JComponent centerComponent = GuiUtils.createScrollPane(this.informationPane);

		java.util.List<FredTool> left = new java.util.ArrayList<FredTool>();
		java.util.List<FredTool> right = new java.util.ArrayList<FredTool>();

		// The only tool; the right side of the toolbar stays empty.
		left.add(new ClipBoardTool());

		RoundedWindow roundedWindow = new RoundedWindow("Qualitätshistorie", centerComponent, new FredToolbar(left, right).getComponent());

		return roundedWindow;
	}

	final class ClipBoardTool
	extends FredTool<Object> {

		@Override
		public final String getTooltip() {
			return "Die komplette Qualitätshistorie in die Zwischenablage kopieren und z.B. mit Word weiterverarbeiten.";
		}

		@Override
		public final String getName() {
			return "In Zwischenablage kopieren";
		}

		@Override
		public final void action(Object object) {
			// A new Transferable per click; it reads the pane text when the clipboard asks for the
			// data.
			TransferQualityDataHtml transferHtml = new TransferQualityDataHtml();
			// The owner callback is empty, so losing clipboard ownership has no effect.
			Toolkit.getDefaultToolkit().getSystemClipboard().setContents(transferHtml, new ClipboardOwner() {
				@Override
				public final void lostOwnership(Clipboard clipboard, Transferable contents) {

				}
			});
		}
	}

	@Override
	protected final boolean submitDialog() {
		// Nothing to save, so submitting always succeeds.
		return true;
	}

	@Override
	protected final void resetFields() {

	}

	@Override
	public final boolean useScrollPane() {
		return false;
	}

	@Override
	protected final void init() {

		getContentPane().setBackground(FredMain.BACKGROUND);

		super.init();
	}

	/**
	 * An effective version of 1 hides the version headings; 2 or more shows them.
	 */
	private boolean hasVersions() {
		if (vignette.getEffectiveVersion() > 1) {
			return true;
		}
		return false;
	}

	/**
	 * This is the mean value of the given mean values; NaN values are skipped.
	 */
	private static double meanOfMean(final java.util.List<Double> values) {
		double sum = 0;
		int count = 0;
		for (Double value : values) {
			if (value.isNaN() == false) {
				sum += value;
				count++;
			}
		}
		// An empty or all-NaN list gives NaN. Example: [0.4, NaN, 0.6] sums to 1.0 over count 2,
		// giving 0.5.
		if (count == 0) {
			return Double.NaN;
		} else {
			return sum / count;
		}
	}

	/**
	 * Template for walking the old versions: collect does the traversal, and subclasses choose
	 * which number to read from each quality record.
	 */
	abstract class QualityValuesCollector {

		abstract double fetchValue(final FredQuestionQualityData qualityData);

		/**
		 * Aggregates the values (here given) of all version from all questions from the vignette.
		 */
		final java.util.List<Double> collect() {
			java.util.List<Double> values = new java.util.ArrayList<Double>();
			// Version numbers run from the count of old versions down to 1.
			for (int i = vignette.getOldVersions().size(); i > 0; i--) {
				VignetteVersion oldVersion = vignette.getOldVersions().get(i);
				List<FredQuestion> questions = extractQuestionsWithQualityData(oldVersion);
				for (FredQuestion question : questions) {
					// Every record of a question is added, so a question used in three exams
					// contributes three values and the mean is weighted by exam count.
					java.util.Collection<FredQuestionQualityData> list = question.getAllQualityData();
					for (FredQuestionQualityData qualityData : list) {
						values.add(fetchValue(qualityData));
					}
				}
			}

			return values;
		}
	}

	final class DifficultyCollector
	extends QualityValuesCollector {

		@Override
		final double fetchValue(final FredQuestionQualityData qualityData) {
			return qualityData.getDifficulty();
		}
	}

	final class DiscriminationCollector
	extends QualityValuesCollector {

		@Override
		final double fetchValue(final FredQuestionQualityData qualityData) {
			return qualityData.getDiscrimination();
		}
	}

	public final void setVignette(final Vignette vignetteArg) {
		this.vignette = vignetteArg;

		// Difficulties and discriminations are gathered in separate passes, each walking all old
		// versions.
		java.util.List<Double> difficulties = new DifficultyCollector().collect();
		double meanDifficulty = meanOfMean(difficulties);

		String infoDifficulty = Stuff.formatTwoDigits(meanDifficulty);

		{
			// NaN means no value could be averaged; a readable text replaces the formatted number.
			if (Double.isNaN(meanDifficulty)) {
				infoDifficulty = "nicht berechenbar";
			}
		}

		java.util.List<Double> discriminations = new DiscriminationCollector().collect();
		double meanDiscrimination = meanOfMean(discriminations);

		String infoDiscrimination = Stuff.formatTwoDigits(meanDiscrimination);

		{
			if (Double.isNaN(meanDiscrimination)) {
				infoDiscrimination = "nicht berechenbar";
			}
		}

		StringBuilder sb = new StringBuilder();

		sb.append("<html>");

		// The current-version line appears only when there is more than one version.
		if (hasVersions()) {
			sb.append("<p>");
			sb.append("Aktuelle Version der Aufgabe: ").append(vignette.getEffectiveVersion());
		}

		sb.append("</p>");

		sb.append("<h1>");
		sb.append("Schwierigkeit: ").append(infoDifficulty);
		sb.append(" | ");
		sb.append("Trennschärfe: ").append(infoDiscrimination);
		sb.append("</h1>");

		// Newest old version first, the same order collect uses.
		for (int i = vignette.getOldVersions().size(); i > 0; i--) {
			String infoForVersion = genSummaryForVersion(i);
			sb.append(infoForVersion);
		}

		sb.append("</html>");

		this.informationPane.setText(sb.toString());

		// Scrolls back to the top left, then refits the dialog to the new report.
		GuiUtils.scrollAreaToTopLeft(informationPane);

		fixSizeAndPosition();
	}

	/**
	 * Builds the HTML block for one old version. It adds a separator and an optional version
	 * heading. Then, for each question with quality data, it adds an exam-history table and, for
	 * multiple-choice questions, a distractor table.
	 */
	private String genSummaryForVersion(final int vignetteVersionNumber) {

		final VignetteVersion vignetteVersion = vignette.getOldVersions().get(vignetteVersionNumber);

		StringBuilder sb = new StringBuilder();

		sb.append("<br/>");
		sb.append("<hr>");
		sb.append("<br/>");

		if (hasVersions()) {
			sb.append("<p>");
			sb.append("Qualitätsdaten zu Version ").append(vignetteVersionNumber).append(":");
			sb.append("</p>");
		}

		final List<FredQuestion> questionsWithQualityData = extractQuestionsWithQualityData(vignetteVersion);
		// Question numbering follows the filtered list, so skipped questions do not leave gaps.
		for (int i = 0; i < questionsWithQualityData.size(); i++) {
			final FredQuestion question = questionsWithQualityData.get(i);
			final int questionNumber = i;
			final int numberOfQuestions = questionsWithQualityData.size();
			StringBuilder questionHeader = new StringBuilder();
			// With several questions, each gets a numbered heading and its bold text truncated at
			// 100; a single question uses its truncated text as the heading.
			if (numberOfQuestions > 1) {
				questionHeader.append("<h2>");
				questionHeader.append("Frage ").append(questionNumber + 1);
				questionHeader.append("</h2>");
				questionHeader.append("<p>");
				questionHeader.append("<b>").append(Stuff.smartTruncate(question.getText(), 100)).append("</b>");
				questionHeader.append("</p>");

			} else {
				questionHeader.append("<h2>");
				questionHeader.append(Stuff.smartTruncate(question.getText(), 100));
				questionHeader.append("</h2>");
			}
			sb.append(questionHeader);

			sb.append("<h3>");
			sb.append("Prüfungsverlauf");
			sb.append("</h3>");

			sb.append("<table cellpadding=\"8\" border=\"1\">");

			sb.append("<tr>");
			sb.append("<th>").append("Datum").append("</th>");
			sb.append("<th>").append("Prüfung").append("</th>");
			sb.append("<th>").append("Schwierigkeit").append("</th>");
			sb.append("<th>").append("Trennschärfe").append("</th>");
			sb.append("</tr>");

			// One row per exam the question was used in, keyed by exam id.
			Set<Map.Entry<String, FredQuestionQualityData>> entrySet = question.getQualityDataEntries();

			for (Map.Entry<String, FredQuestionQualityData> entry : entrySet) {
				String examId = entry.getKey();
				FredQuestionQualityData qualDat = entry.getValue();
				String rowForExam = genExamRow(examId, qualDat);
				sb.append(rowForExam);
			}
			sb.append("</table>");

			if (question.isMc() == true) {
				// isMc decides the cast to FredMcQuestion.
				FredMcQuestion mcQuestion = (FredMcQuestion) question;

				sb.append("<h3>");
				sb.append("Distraktorenanalyse");
				sb.append("</h3>");

				sb.append("<table cellpadding=\"8\" border=\"1\">");
				sb.append("<tr>");

				sb.append("<th>").append("Antwortoption").append("</th>");
				sb.append("<th>").append("Korrektheit").append("</th>");

				// K-Prim tables add a choice column and drop the percentage column, which matches
				// the null percentage and non-null choice passed to genAnswerRowForValues below.
				if (mcQuestion.isKprim() == true) {
					sb.append("<th>").append("K-Prim-Wahl").append("</th>");
				}
				sb.append("<th>").append("Häufigkeit").append("</th>");
				if (mcQuestion.isKprim() == false) {
					sb.append("<th>").append("Häufigkeit %").append("</th>");
				}
				sb.append("</tr>");

				for (int a = 0; a < mcQuestion.countAnswers(); a++) {

					String answerRow = null;

					String genText = mcQuestion.getAnswer(a).getText();
					String correctVal = mcQuestion.getAnswer(a).isCorrect() == true ? "wahr" : "unwahr";

					if (mcQuestion.isKprim() == false) {
						// Counts and total are summed over every exam's record. Example: an answer
						// picked 3 times out of 12 answers in total gives 3 / 12 * 100 = 25,
						// passed to formatNoDigit with " %".
						int allAnswerShow = countIncidende(mcQuestion, a);
						double allAnswerShowPercent = countIncidende(mcQuestion, a);
						int allAnswersGiven = countAllAnswersIncidenceSum(mcQuestion);
						// With no answers recorded, the percentage is set to 0 instead of dividing
						// by zero.
						if (allAnswersGiven == 0) {
							allAnswerShowPercent = 0;
						} else {
							allAnswerShowPercent /= allAnswersGiven;
							allAnswerShowPercent *= 100d;
						}
						answerRow = genAnswerRowForValues(genText, correctVal, null, allAnswerShow, Stuff.formatNoDigit(allAnswerShowPercent) + " %");

					} else {

						StringBuilder sb2 = new StringBuilder();

						// K-Prim incidences: index 2*a counts "ja", 2*a+1 counts "nein"
						int index = a * 2;
						// Example: answer 1 reads index 2 for "ja" and index 3 for "nein".
						int allAnswerShowPercent = countIncidende(mcQuestion, index);

						sb2.append(genAnswerRowForValues(genText, correctVal, "ja", allAnswerShowPercent, null));

						index++;
						allAnswerShowPercent = countIncidende(mcQuestion, index);

						// The "nein" row leaves text and correctness empty, so it reads as a
						// continuation of the "ja" row.
						sb2.append(genAnswerRowForValues("", "", "nein", allAnswerShowPercent, null));

						answerRow = sb2.toString();
					}

					sb.append(answerRow);
				}
			}
			sb.append("</table>");
		}

		return sb.toString();
	}

	/**
	 * Builds one distractor row. A null kPrimVal or percentage omits that cell, so the cell count
	 * follows the header chosen for the question type.
	 */
	private static String genAnswerRowForValues(String genText, String correctVal, String kPrimVal, int allAnswerShow, String allAnswerShowPercent) {
		StringBuilder sb = new StringBuilder();

		sb.append("<tr>");
		sb.append("<td>").append(genText).append("</td>");
		sb.append("<td>").append(correctVal).append("</td>");

		if (kPrimVal != null) {
			sb.append("<td>").append(kPrimVal).append("</td>");
		}

		sb.append("<td>").append(allAnswerShow).append("</td>");

		if (allAnswerShowPercent != null) {
			sb.append("<td>").append(allAnswerShowPercent).append("</td>");
		}

		sb.append("</tr>");

		return sb.toString();
	}

	/**
	 * Calculates the sum of all answers of the distractors analysis.
	 */
	private static int countAllAnswersIncidenceSum(FredMcQuestion mcQuestion) {
		int sum = 0;
		java.util.Collection<FredQuestionQualityData> allQualityData = mcQuestion.getAllQualityData();
		for (FredQuestionQualityData qualityData : allQualityData) {
			// Adds each exam's incidence sum, so the total spans all exams and serves as the
			// percentage denominator.
			sum += qualityData.getIncidenceSum();
		}
		return sum;
	}

	/**
	 * Counts how often answerIndex has been selected in all exams.
	 */
	private static int countIncidende(FredMcQuestion mcQuestion,
			int answerIndex) {
		int sum = 0;
		java.util.Collection<FredQuestionQualityData> allQualityData = mcQuestion.getAllQualityData();
		for (FredQuestionQualityData qualityData : allQualityData) {
			// Adds the per-exam count for answerIndex, so the result spans all exams.
			sum += qualityData.getIncidence(answerIndex);
		}
		return sum;
	}

	/**
	 * Builds one exam-history row. An exam id the pool cannot resolve yields placeholder cells
	 * instead of aborting the whole report.
	 */
	private String genExamRow(String examId,
			FredQuestionQualityData qualDat) {
		StringBuilder sb = new StringBuilder();

		sb.append("<tr>");

		String date;
		String name;

		String difficulty;
		String distinction;

		try {
			final Exam exam = pool.findExamById(examId);

			date = Stuff.formatDate(exam.getFinalized());
			name = exam.getName();

			difficulty = Stuff.formatTwoDigits(qualDat.getDifficulty());
			distinction = Stuff.formatTwoDigits(qualDat.getDiscrimination());

		} catch (NoSuchExamException e) {
			date = "ungültig";
			name = "ungültig";

			difficulty = "/";
			distinction = "/";
		}

		sb.append("<td>").append(date).append("</td>");
		sb.append("<td>").append(name).append("</td>");

		sb.append("<td>").append(difficulty).append("</td>");
		sb.append("<td>").append(distinction).append("</td>");

		sb.append("</tr>");

		return sb.toString();
	}

	/**
	 * Keeps only questions that support quality data, in the version's order.
	 */
	private static List<FredQuestion> extractQuestionsWithQualityData(final VignetteVersion vv) {
		final List<FredQuestion> questions = new ArrayList<FredQuestion>();
		for (int i = 0; i < vv.countQuestions(); i++) {
			final FredQuestion question = vv.getQuestion(i);
			if (question.supportsQualityData() == true) {
				questions.add(question);
			}
		}
		return questions;
	}

	/**
	 * Transfers the HTML of the information pane to the clipboard.
	 */
	final class TransferQualityDataHtml
	implements Transferable {

		/**
		 * The HTML flavor offered for the transfer.
		 */
		private DataFlavor[] htmlFlavors;

		@Override
		public final DataFlavor[] getTransferDataFlavors() {

			// The flavor array is built on first request and reused afterwards.
			if (this.htmlFlavors == null) {

				DataFlavor fla = null;
				try {
					// A ClassNotFoundException while parsing the MIME type leaves a null entry,
					// which isDataFlavorSupported skips.
					fla = new DataFlavor("text/html; class=java.lang.String;document=all;charset=Unicode");
				} catch (ClassNotFoundException e) {
					fla = null;
				}

				this.htmlFlavors = new DataFlavor[] { fla };
			}

			return this.htmlFlavors;
		}

		@Override
		public final boolean isDataFlavorSupported(DataFlavor flavor) {
			for (DataFlavor offered : getTransferDataFlavors()) {
				if (offered != null && offered.equals(flavor)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public final Object getTransferData(DataFlavor flavor)
		throws UnsupportedFlavorException {

			// Returns the pane's HTML text as it is when the data is requested.
			return QualityDialog.this.informationPane.getText();
		}
	}

}
