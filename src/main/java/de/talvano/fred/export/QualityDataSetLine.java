package de.talvano.fred.export;

import de.talvano.common.Stuff;
import de.talvano.klaus.AnswerCorrectness;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a Line for a set of Quality Data.
 * 
 *
 */
public final class QualityDataSetLine {
	
	/** the id of the exam */
	private String examId;
	/** the id of the question */
	private String questionUniqueId;
	/** question difficulty */
	private String difficulty;
	/** question discrimination */
	private String discrimination;
	/** pipe-separated incidences of the answers */
	private String incidence;
	/** pipe-separated correctness values of the answers */
	private String correctAnswers;
	
	
	/**
	 * Constructs a QualityDataSetLine from a read in data line.
	 * 
	 * @param line a String containing the line
	 * @throws IllegalArgumentException in case of an invalid input line
	 */
	public QualityDataSetLine(String line) {
		if(Stuff.isEmptyString(line)){
			throw new IllegalArgumentException("Ungültige Zeile: " + line);
		}
		String[] values = line.split(";",-1);
		if(values.length < 6) {
			throw new IllegalArgumentException("Ungültige Zeile: " + line);
		}
		this.examId = values[0];
        this.questionUniqueId = values[1];
        this.difficulty = values[2];
        this.discrimination = values[3];
        this.incidence = values[4];
        this.correctAnswers = values[5];
		try {
			getIncidenceList();
		} catch (NumberFormatException ex) {
			throw new IllegalArgumentException("Ungültige Zeile: " + line, ex);
		}
	}


	/**
	 * @return the examId
	 */
	public String getExamId() {
		return examId;
	}


	/**
	 * @return the questionUniqueId
	 */
	public String getQuestionUniqueId() {
		return questionUniqueId;
	}

	/** 
	 * 
	 * @return the parsed difficulty value or Double.NaN in case of an inplausible value.
	 */
	public double getDifficulty(){
		try {
			return Double.parseDouble(difficulty);
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}
	
	public double getDiscrimination(){
		try {
			if ("-".equals(discrimination)) {
				return Double.NaN;
			}
			return Double.parseDouble(discrimination);
		} catch (NumberFormatException ex) {
			return Double.NaN;
		}
	}
	
	/**
	 * @return the incidenceList
	 */
	public List<Integer> getIncidenceList() {
		List<Integer> incidences = new ArrayList<>();
		if(Stuff.isEmptyString(this.incidence)) {
			return incidences;
		}
		for (String i : this.incidence.split("\\|")) {
			incidences.add(Integer.parseInt(i));
		}
		return incidences;
	}


	/**
	 * 
	 * @return a List with the Answer Correctness values.
	 */
	public List<AnswerCorrectness> getAnswerCorrectness(){
		List<AnswerCorrectness> correctness = new ArrayList<>(); 
		for(String correctness_string : correctAnswers.split("\\|")){
			correctness.add(AnswerCorrectness.parseCorrectness( correctness_string ));
		}
		return correctness;
	}
}
