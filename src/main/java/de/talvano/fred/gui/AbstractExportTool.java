/*
 * Exports the pool's active exam to a file in the export type a subclass names. The tri-state
 * preview flag sets the mode: null for a sample-solution export, true for a preview and false for
 * the final export. That flag shapes the tooltip, decides when the tool is enabled and decides
 * whether the project is saved first. action runs export through the ActionRunner with progress
 * level 3. export asks for a target file and hands the exam to the pool's export, and the finisher
 * opens an external viewer afterwards.
 */
package de.talvano.fred.gui;

import de.talvano.common.GenericFileLocator;
import de.talvano.common.Stuff;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredExportType;
import de.talvano.fred.model.FredPool;
import de.talvano.klaus.kdk.ExamSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

abstract class AbstractExportTool extends FredTool<Object> {
	
	/**
	 * Null means sample solution, true means preview and false means final export; for example,
	 * false with description D gives the tooltip "Als D exportieren".
	 */
	private Boolean preview;
	boolean sampleSolution;
	
	FredPool openPool;

	protected AbstractExportTool(FredPool pool, Boolean preview, boolean solution) {
		this.preview = preview;
		sampleSolution = solution;
		this.openPool = pool;
	}

	abstract FredExportType exportType();
	
	@Override
	public final String getTooltip() {
		String pre;
		if (preview == null)
			pre = "Musterlösung als ";
		else if (preview)
			pre = "Voransicht als ";
		else
			pre = "Als ";
		String base = pre + exportType().getDescription();
		return base + " exportieren";
	}
	
	@Override
	public final String reasonNotEnabled(Object ignore) {
		if (openPool.getActiveExam() == null)
			return "Keine Prüfung aktiv";
		// A sample-solution export is allowed for any active exam, whether or not it is finalized.
		if (preview == null)
			return null;
		boolean finalized = openPool.getActiveExam().isFinalized();
		// A preview is only offered for an unfinalized exam, and the final export only for a
		// finalized one.
		if (preview && finalized)
			return "Die Prüfung ist bereits festgeschrieben";
		if (!preview && !finalized)
			return "Die Prüfung ist noch nicht festgeschrieben";
		return null;
	}
	
	@Override
	public final void action(Object ignore) {
		// Only the final export saves the project before exporting.
		if (preview != null && !preview)
			FredMain.performSave();
		ActionRunner.executeAction(new AbstractAction() {
			@Override
			public final void execute() throws ExecutionFailedException {
				AbstractExportTool.this.export();
			}
			
			@Override
			public final String getName() {
				return "Exportiere";
			}
			
			@Override
			public final int progressDialogLevel() {
				return 3;
			}
		});
	}
	
	protected void export() {
		final FredPool openPool2 = openPool;
		final Exam
				exam = openPool.getActiveExam();
		final FredExportType type = exportType();
		// The preview flag passed to the pool comes from the exam's finalization state, not from
		// the preview field.
		final boolean previewBool = !openPool.getActiveExam().isFinalized();
		final boolean sampleSolution2 = sampleSolution;
		final ActionListener finisher = finisher();
		// The suggested file name is the normalized exam name plus the type's extension; extension
		// pdf gives "<name>.pdf".
		FredExamExportFileLocator fel = new FredExamExportFileLocator(
				GenericFileLocator.FileLocatorType.SAVE_FILE, type.getExtension(), Stuff
						.normalizeFilename(exam.getName())
						+ "." + type.getExtension(), type.getFredProperty());
		fel.selectNewFile();
		String filename = fel.getFilename();
		ExamSettings settings = new ExamSettings();
		settings.setUseExternalIdsInRawdata(false);
		openPool2.doFredExport(exam, type, previewBool, sampleSolution2, finisher, filename, settings);
	}

	ActionListener finisher() {
		return new ActionListener() {
			@Override
			public final void actionPerformed(ActionEvent arg0) {
				// The viewer gets the path stored under the export type's property.
				Stuff.tryLaunchExternalViewer(FredMain
						.getProperty(exportType().getFredProperty()));					
			}
		};
	}

}
