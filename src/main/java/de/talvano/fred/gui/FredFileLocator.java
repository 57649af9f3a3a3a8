/*
 * Ties a generic file locator to application properties: the default file is read from the
 * property named by propertyKey, and each selected path is saved back under that key.
 */
package de.talvano.fred.gui;

import de.talvano.common.GenericFileLocator;
import de.talvano.common.OS;
import de.talvano.common.Stuff;
import de.talvano.fred.FredMain;

import java.io.File;

public class FredFileLocator extends GenericFileLocator{
	/**
	 * Package-visible so FredExamExportFileLocator can read it; it stays null with the
	 * three-argument constructor, in which case nothing is saved.
	 */
	String propertyKey;
	public FredFileLocator(int requestedFileType, String fileTypeDescription, String fileMask, String propertyKey) {
		super(requestedFileType,fileTypeDescription, fileMask, null, null);
		this.propertyKey = propertyKey;
	}
	public FredFileLocator(int requestedFileType, String fileTypeDescription, String fileMask) {
		super(requestedFileType,fileTypeDescription, fileMask, null, null);		
	}
	public FredFileLocator(int requestedFileType, String propertyKey) {
		super(requestedFileType);
		this.propertyKey = propertyKey;
	}
	@Override
	protected String getDefaultFile() {
		String ret = FredMain.getProperty(propertyKey);
		if(ret == null){
			// No stored property falls back to the generic default.
			ret = super.getDefaultFile();
		}
		return ret;
	}
	@Override
	protected final void handleFileSelected(final File f) {
		super.handleFileSelected(f);
		if(propertyKey == null){
			return;
		}
		// path is only saved when the superclass produced one for the chosen file.
		if(path != null){
			FredMain.saveProperty(propertyKey, path);
		}
	}
	public final void reInit(final String fileTypeDescription, final String fileMask, final String propertyKey) {
		// The check uses the old key: the new key is kept only if the file stored under the old
		// key is still valid; otherwise the key becomes null and saving stops.
		final String existingFile = FredMain.getProperty(this.propertyKey);
		if(existingFile != null && Stuff.fileValid(new File(existingFile))){
			this.propertyKey = propertyKey;	
		}
		else{
			this.propertyKey = null;
		}
		super.reInit(fileTypeDescription, fileMask);
	}
	@Override
	protected File defaultStartDir() {
		return OS.getUserHomeDir();
	}
}
