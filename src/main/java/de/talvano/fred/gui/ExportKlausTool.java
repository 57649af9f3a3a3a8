/*
 * Export tool for the Klaus format that either runs the inherited export path or, once a filename
 * is set, exports the pool's active exam directly with the stored exam settings and finished
 * listener.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredExportType;
import de.talvano.fred.model.FredPool;
import de.talvano.klaus.kdk.ExamSettings;

import java.awt.event.ActionListener;

import org.jetbrains.annotations.NonNls;

final class ExportKlausTool extends AbstractExportTool
	{
	private String filename;
	private ActionListener finishedListener;
	private ExamSettings settings;

	public ExportKlausTool(final FredPool openPool)
		{
		this(openPool,Boolean.FALSE,false);
		}

	public ExportKlausTool(final FredPool openPool,final Boolean sampleSolution,final boolean onlyInUseMetadata)
		{
		super(openPool,sampleSolution,false);
		}

	protected final void export()
		{
		// The setters must be called before export for the direct path; with no filename, export
		// falls back to AbstractExportTool.export.
		if (filename!=null)
			{openPool.doFredExport(openPool.getActiveExam(),FredExportType.KLAUS,
				!openPool.getActiveExam().isFinalized(),sampleSolution,finishedListener,filename,settings);}
		else
			super.export();
		}

	@NonNls
	public final String getName()
		{
		return "Klaus";
		}

	final FredExportType exportType()
		{
		return FredExportType.KLAUS;
		}

	/**
	 * Returns the listener given to setFinishedListener, or null if none was set.
	 */
	final ActionListener finisher()
		{
		return finishedListener;
		}

	@NonNls
	final String getIconFilePrefix()
		{
		return "fred_toolbar_klaus";
		}

	public final void setFilename(final String filename)
		{
		this.filename=filename;
		}

	public final void setFinishedListener(final ActionListener finishedListener)
		{
		this.finishedListener=finishedListener;
		}

	public final void setExamSettings(final ExamSettings settings)
		{
		this.settings=settings;
		}	}
