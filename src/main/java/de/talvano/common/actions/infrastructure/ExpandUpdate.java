/*
 * Unpacks the update archive that DownloadUpdate recorded under the same preference key into the
 * directory given to init, reporting progress at 10 and 99 percent. init must be called before
 * execute. execute fails with ExecutionFailedException when no file is recorded or when unzipping
 * throws an IOException. On success it deletes the archive and clears the stored path.
 */
package de.talvano.common.actions.infrastructure;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.UpdateFile;
import de.talvano.common.UserPreferences;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;

public class ExpandUpdate extends AbstractAction
	{
	private static final Logger LOG = Logger.getLogger(ExpandUpdate.class);
	private File baseDir;


	public final void init(final File baseDir) {
		this.baseDir = baseDir;
		}

	@Override
	public final void execute() throws ExecutionFailedException {
		// The false argument matches the key DownloadUpdate writes, so both actions refer to the
		// same entry.
		File updateFile = UserPreferences.getUpdateFile(UpdateFile.getUpdateFileNameKey(false), false);
		if (updateFile == null)
			{
			throw new ExecutionFailedException(Intl.intl("checkupdatedia.er.auto.update.failed"));
			}
		fireProgress(10, getName(), updateFile.getName());
		try
			{
			Stuff.unzip(updateFile, baseDir);
			}
		catch (IOException e)
			{
			LOG.error(e);
			throw new ExecutionFailedException(Intl.intl("checkupdatedia.er.auto.update.failed"), e);
			}
		// the update is installed: drop the file and its entry, so the next start does not hand over again
		updateFile.delete();
		UserPreferences.setUpdateFilename(UpdateFile.getUpdateFileNameKey(false), null);
		fireProgress(99, getName(), baseDir.getPath());
		}

	@Override
	public final String getName() {
		return Intl.intl("checkupdatedia.ti.unpacking.update");
	}

	@Override
	public final int progressDialogLevel()
	{
	return 1;
	}

	}
