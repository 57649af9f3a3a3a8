package de.talvano.fred.export;

import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.NoSuchExamException;
import de.talvano.fred.model.NotPlausibleValuesException;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteVersion;
import de.talvano.klaus.AnswerCorrectness;

import java.util.List;

/**
 * Data structure wrapping Fred's quality data.
 * 
 *
 */
public final class QualityDataSet {

	/** number of persons answering each answer */
	private List<Integer> incidences;
	/** the difficulty of this question */
	private double difficulty;
	/** the discrimnation of this question */
	private double discrimination;
	/** the examId for this dataSet*/
	private String examId;

	/** the vignette version associated with current information. */
	private VignetteVersion vignetteVersion;
	/** vignette for this datum */
	private Vignette vignette;
	/** position of the question within the vignette version */
	private int placeInVignetteVersion;
	
	
	/**
	 * Constructs a QualityDataSet with a QualityDataSetLine as basis (filed data).
	 * 
	 * @param dataSetLine current QualityDataSetLine
	 * @param exam the exam the data belongs to
	 * @param pool the pool to look up the vignette in
	 * @throws AnswerCorrectnessMismatchException if the pool is not consistent with the datasets correctness ratings
	 * @throws NoSuchExamException if the dataset cannot be assigned to the pools vignettes
	 * @throws NotPlausibleValuesException the vignette version is not plausible relative to the dataset
	 */
	public QualityDataSet(QualityDataSetLine dataSetLine , Exam exam , FredPool pool) 
			throws AnswerCorrectnessMismatchException, NoSuchExamException, NotPlausibleValuesException {
		// mostly complicated consistency checks are needed in the constructor 
		difficulty = dataSetLine.getDifficulty();
		discrimination = dataSetLine.getDiscrimination();
		this.incidences = dataSetLine.getIncidenceList();
		this.examId = exam.getUniqueId();
		
		vignette = pool.findVignette(dataSetLine);
		if (vignette == null){
			throw new NoSuchExamException("Die Qualitätsdaten passen zu keiner Aufgabe in diesem Aufgabenpool.");
		}
		
		// find the question within the vignette:
		vignetteVersion = vignette.findVersion(dataSetLine);
		if (vignetteVersion == null){
			throw new NotPlausibleValuesException("Versionsnummer der Aufgabe passt nicht",
					"Die Qualitätsdaten dieser Aufgabe können keiner bestehenden Version zugeordnet werden: \n" +  vignette.getName());
		}
		placeInVignetteVersion = vignette.extractQuestionPosition(dataSetLine);
		ensureCorrectnessMatches(dataSetLine.getAnswerCorrectness());
	}
	
	/**
	 * Checks that the correctness values match the answers of the mc question in the pool.
	 * 
	 * @param correctness the correctness values read from the dataset
	 * @throws AnswerCorrectnessMismatchException if count or values do not match
	 */
	private void ensureCorrectnessMatches(List<AnswerCorrectness> correctness) throws AnswerCorrectnessMismatchException {
		FredQuestion question;
		question = vignetteVersion.getQuestion(placeInVignetteVersion);
		if (question.isMc()){
			int expectedCorrectRatings;
			FredMcQuestion mcQuestion = (FredMcQuestion) question;
			if (mcQuestion.isKprim()){
				expectedCorrectRatings = 2 * mcQuestion.countAnswers();
			} else {
				expectedCorrectRatings = mcQuestion.countAnswers();
			}
			if (expectedCorrectRatings != correctness.size()){
				throw new AnswerCorrectnessMismatchException("Die Zahl der Antwortoptionen stimmt nicht "
						+ "überein bei der Aufgabe \"" + question.getText() + "\".");
			}
			FredAnswer answer;
			for (int i = 0; i < mcQuestion.countAnswers(); i++) {
				answer = mcQuestion.getAnswer(i);
				if (mcQuestion.isKprim()){
					if (!(correctness.get(i * 2).matches(answer.isCorrect())
						&&	correctness.get(i * 2 + 1).matches(!answer.isCorrect()))){
						throw new AnswerCorrectnessMismatchException("Bei der Aufgabe \"" 
								+ question.getText() + "\" sind im Pool andere Antwortoptionen wahr bzw. unwahr.");
					}
				} else {
					if (!correctness.get(i).matches(answer.isCorrect())){
						throw new AnswerCorrectnessMismatchException("Bei der Aufgabe \"" 
								+ question.getText() + "\" sind im Pool andere Antwortoptionen wahr bzw. unwahr.");						
					}
				}
			}
			return;
		} else {
			// not a mc question
			return;
		}
	}
	
	/**
	 * Constructs a QualityDataSet as data structure for a vignette within an exam.
	 * 
	 * @param examId
	 * @param vignette 
	 * @param vignetteVersion
	 * @param placeInVignetteVersion position of question within vignetteVersion
	 * @param difficulty
	 * @param discrimination
	 * @param incidences
	 */
	public QualityDataSet(String examId, Vignette vignette, VignetteVersion vignetteVersion ,  int placeInVignetteVersion,
			double difficulty, double discrimination, List<Integer> incidences) {
		this.examId = examId;
		this.vignette = vignette;
		this.vignetteVersion = vignetteVersion;
		this.difficulty = difficulty;
		this.discrimination = discrimination;
		this.incidences = incidences;
		this.placeInVignetteVersion = placeInVignetteVersion;
	}
	
	/**
	 * @return the incidences
	 */
	public List<Integer> getIncidences() {
		return incidences;
	}
	/**
	 * @return the difficulty
	 */
	public double getDifficulty() {
		return difficulty;
	}
	/**
	 * @return the discrimination
	 */
	public double getDiscrimination() {
		return discrimination;
	}
	/**
	 * @return the vignetteVersion
	 */
	public VignetteVersion getVignetteVersion() {
		return vignetteVersion;
	}
	/**
	 * @return the placeInVignetteVersion
	 */
	public int getPlaceInVignetteVersion() {
		return placeInVignetteVersion;
	}
	/**
	 * @return the examId
	 */
	public String getExamId() {
		return examId;
	}
	/**
	 * @return the vignette
	 */
	public Vignette getVignette() {
		return vignette;
	}
	
	
}
