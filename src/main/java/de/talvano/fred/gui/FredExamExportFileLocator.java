/*
 * Chooses the starting folder from the parent of the file last saved under propertyKey, falling
 * back to the user's home directory.
 */
package de.talvano.fred.gui;

import de.talvano.common.OS;
import de.talvano.fred.FredMain;

import java.io.File;

public final class FredExamExportFileLocator extends FredFileLocator {

public FredExamExportFileLocator(int type, String filterName, String fileMask, String propertyKey) {
	super(type, filterName, fileMask, propertyKey);

}

@Override
protected final String getDefaultFile() {
	return defaultFile;
}

@Override
protected final File defaultStartDir() {	
	final String fmFileName = FredMain.getProperty(propertyKey);
	if (fmFileName != null) {
		final File f = new File(fmFileName);
		if (f.getParentFile().exists()) {
			return f.getParentFile();
		}
	}
	return OS.getUserHomeDir();
}

}
