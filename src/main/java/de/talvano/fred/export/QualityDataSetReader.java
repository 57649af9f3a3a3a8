/*
 * Reads a semicolon-separated quality data file line by line into QualityDataSet objects for one
 * exam of a pool, collecting rejection messages per line instead of aborting. init must supply
 * file and pool before execute runs; afterwards getQualityData, getExam and genReport expose the
 * outcome. An unknown exam id, a line for another exam or an I/O error ends the run with
 * ExecutionFailedException.
 */
package de.talvano.fred.export;

import de.talvano.common.Stuff;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.NoSuchExamException;
import de.talvano.fred.model.NotPlausibleValuesException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Reads Quality Data from a file.
 * 
 *
 */
public class QualityDataSetReader extends AbstractAction {

	private static Logger LOG = Logger.getLogger(QualityDataSetReader.class);
	/** the quality data */
	private List<QualityDataSet> qualityDatas;
	/**
	 * Messages for skipped lines, shown as the problem list in genReport.
	 */
	private List<String> notImportedReasons;
	/** the Exam for this Quality Data Set*/
	private Exam exam;
	private File inputFile;
	private FredPool pool;

	@Override
	public final void execute() throws ExecutionFailedException {
		// Both lists are recreated on each run, so they hold only the latest file; exam is not
		// reset here.
		notImportedReasons = new ArrayList<>();
		qualityDatas = new ArrayList<>();
		fireProgress(45, "Lade Qualitätsdatensatz", inputFile.getName());
		try (BufferedReader r = Stuff.createBufferedFileReader(inputFile)) {
			for (String line = r.readLine(); line != null; line = r.readLine()) {
				// Blank lines and lines whose first non-whitespace character is # are treated as
				// comments.
				if (Stuff.isEmptyString(line) || "#".equals(line.trim().substring(0,1))) {
					continue;
				}
				QualityDataSetLine readDataLine;
				try {
					readDataLine = new QualityDataSetLine(line);
				} catch (IllegalArgumentException e) {
					// Malformed lines, such as fewer than six fields or a non-integer incidence,
					// are recorded and skipped.
					notImportedReasons.add(e.getMessage());
					continue;
				}
				String cur_examId = readDataLine.getExamId();
				// The first accepted line fixes the exam, and each later line is checked against
				// its unique id.
				if (exam == null){
					try {
						exam = pool.findExamById(cur_examId);
					} catch (NoSuchExamException e) {
						throw new ExecutionFailedException("Einlesen fehlgeschlagen. Grund: " + e.getMessage());
					}
				}
				// check for unique Id:
				if (!exam.getUniqueId().equals(cur_examId)){
					throw new ExecutionFailedException("Datensatz gehört nicht zur gewählten Prüfung "
							+ "und kann daher nicht importiert werden.");
				}
				
				// try to process the line
				try {
					// The constructor finds vignette, version and question position and checks MC
					// correctness; its checked failures reject only this line.
					QualityDataSet dataSet = new QualityDataSet(readDataLine , exam , pool );
					qualityDatas.add(dataSet);
				} catch (AnswerCorrectnessMismatchException | NoSuchExamException 
						| NotPlausibleValuesException e) {
					notImportedReasons.add(e.getMessage());
				}				
			}
		} catch (IOException e) {
			// Logged with the cause and rethrown; entries gathered so far stay in qualityDatas.
			LOG.error("", e);
			throw new ExecutionFailedException("Qualitätsdatensatzdatei konnte nicht eingelesen werden.", e);
		}
	}

	@Override
	public final String getName() {
		return "Qualitätsdatensatz einlesen";
	}

	public final void init(File inputFile, FredPool pool) {
		this.inputFile = inputFile;
		this.pool = pool;
	}

	@Override
	public final int progressDialogLevel() {
		return 1;
	}
	
	/**
	 * 
	 * @return the qualityDatas
	 */
	public final List<QualityDataSet> getQualityData(){
		return qualityDatas;
	}
	
	/**
	 * Builds an HTML summary with the success count and, only when lines were rejected, their
	 * reasons inserted as raw text.
	 */
	public final String genReport() {

		StringBuffer html = new StringBuffer();
		html.append("<html>");
		
		html.append("<h2>");
		html.append("Aufgaben aktualisiert");
		html.append("</h2>");
		html.append("<p>");
		html.append("Die Qualitätsdaten von " + qualityDatas.size());
		// Singular or plural: 1 gives "1 Frage", 3 gives "3 Fragen".
		html.append(qualityDatas.size() == 1 ? " Frage " :" Fragen ");
		html.append("wurden erfolgreich aktualisiert.");
		html.append("</p>");

		if(!notImportedReasons.isEmpty()) {
			html.append("<hr>");
			html.append("<h2>");
			html.append("Problemfälle");
			html.append("</h2>");
			html.append("<p>");
			html.append("In " + notImportedReasons.size());
			html.append(notImportedReasons.size() == 1 ? " Fall " : " Fällen ");
			html.append("wurden die Qualitätsdaten nicht aktualisiert. Die Ursachen im Detail:");
			html.append("</p>");
			html.append("<ul>");
			
			for (String reason : notImportedReasons) {
				html.append("<li>");
				html.append(reason);
				html.append("</li>");
			}
			html.append("</ul>");
		}
		html.append("</html>");
		return html.toString();
	}

	/**
	 * @return the exam
	 */
	public final Exam getExam() {
		return exam;
	}
	
}
