/*
 * The export formats, each with a file extension, a German description to show users and a
 * property key returned by getFredProperty. The values are fixed per constant and have no setters.
 */
package de.talvano.fred.model;

public enum FredExportType
	{
		PDF("pdf", "PDF-Dokument", "export.pdf"), DOC("doc", "Word-Dokument", "export.rtf"), ODT("odt",
			"OpenOffice-Dokument", "export.odt"), KLAUS("klaus", "Klaus-Dokument", "export.klaus");

		private String extension;
		private String description;
		private String property;

		FredExportType(final String extension, final String description, final String property)
			{
				this.extension = extension;
				this.description = description;
				this.property = property;
			}

		public final String getExtension()
			{
				return extension;
			}

		public final String getDescription()
			{
				return description;
			}

		public final String getFredProperty()
			{
				return property;
			}

	}
