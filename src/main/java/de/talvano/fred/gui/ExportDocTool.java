/*
 * Export tool for Word documents that supplies only the display name, the DOC export type and the
 * toolbar icon prefix, passing the export options unchanged to AbstractExportTool.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredExportType;
import de.talvano.fred.model.FredPool;

final class ExportDocTool extends AbstractExportTool
	{
	public ExportDocTool(final FredPool openPool,final Boolean sampleSolution,final boolean onlyInUseMetadata)
		{
		super(openPool,sampleSolution,onlyInUseMetadata);
		}

	public final String getName()
		{
		return "Word";
		}

	final FredExportType exportType()
		{
		return FredExportType.DOC;
		}

	final String getIconFilePrefix()
		{
		return "fred_toolbar_word";
		}	}
