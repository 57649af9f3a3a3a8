/*
 * Export tool for PDF that supplies the display name, the PDF export type and the toolbar icon
 * prefix, passing the export options unchanged to AbstractExportTool.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredExportType;
import de.talvano.fred.model.FredPool;

final class ExportPdf extends AbstractExportTool
	{
	public ExportPdf(final FredPool openPool,final Boolean sampleSolution,final boolean onlyInUseMetadata)
		{
		super(openPool,sampleSolution,onlyInUseMetadata);
		}

	public final String getName()
		{
		return "PDF";
		}

	final FredExportType exportType()
		{
		return FredExportType.PDF;
		}

	final String getIconFilePrefix()
		{
		return "fred_toolbar_pdf";
		}	}
