/*
 * Toolbar tool that exports the selection to a temporary file and opens that file in an external
 * viewer. Tooltip and enablement come from a wrapped ExportKlausTool. On each action, that tool
 * gets a new file name, restrictive exam settings and a finished listener before its own action
 * runs. The viewer is launched only from the listener, once the export reports completion.
 */
package de.talvano.fred.gui;

import de.talvano.common.Stuff;
import de.talvano.fred.model.FredPool;
import de.talvano.klaus.kdk.ExamSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class OpenKlausTool extends FredTool<Object> {
	private static final Logger LOG = Logger.getLogger(OpenKlausTool.class);
	
	private ExportKlausTool exportTool;
	
	public OpenKlausTool(FredPool fredPool) {
		exportTool = new ExportKlausTool(fredPool, true, false);
	}

	@Override
	public final String getTooltip() {
		return exportTool.getTooltip();
	}
	
	@Override
	final String getIconFilePrefix() {
		return "fred_toolbar_klaus";
	}

	@Override
	public final String reasonNotEnabled(Object selected) {
		return exportTool.reasonNotEnabled(selected);
	}
	
	@Override
	public final void action(Object selected) {
		try {
			// A new temp file is created on every call, so repeated actions never share an output
			// path.
			final String filename = File.createTempFile("fred_export", ".klaus").getAbsolutePath();
			exportTool.setFilename(filename);
			
			// All user changes, printing and external ids in raw data are switched off for this
			// export.
			ExamSettings settings = new ExamSettings();
			settings.setUserCanChangeExam(false);
			settings.setUserChangeGrading(false);
			settings.setUserCanPrintQuestionnaires(false);
			settings.setUseExternalIdsInRawdata(false);
			exportTool.setExamSettings(settings);
			
			// The listener captures this call's filename, so it opens the file that was just
			// written.
			exportTool.setFinishedListener(new ActionListener() {
				@Override
				public final void actionPerformed(ActionEvent e) {
					Stuff.tryLaunchExternalViewer(filename);
				}
			});
			
			exportTool.action(selected);
		} catch (IOException e) {
			LOG.error("", e);
		}
	}
}
