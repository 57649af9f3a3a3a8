/*
 * Export tool for OpenOffice documents that supplies the display name, the ODT export type and the
 * toolbar icon prefix, passing the export options unchanged to AbstractExportTool.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredExportType;
import de.talvano.fred.model.FredPool;

final class ExportOdtTool extends AbstractExportTool
	{
	public ExportOdtTool(final FredPool openPool,final Boolean sampleSolution,final boolean onlyInUseMetadata)
		{
		super(openPool,sampleSolution,onlyInUseMetadata);
		}

	public final String getName()
		{
		return "OpenOffice";
		}

	final FredExportType exportType()
		{
		return FredExportType.ODT;
		}

	final String getIconFilePrefix()
		{
		return "fred_toolbar_openoffice";
		}	}
