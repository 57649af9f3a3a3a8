package de.talvano.common.actions.infrastructure;

import de.talvano.common.Intl;
import de.talvano.common.actions.AbstractAction;

import java.io.File;

import org.apache.log4j.Logger;

public class ExpandUpdate extends AbstractAction
	{
	@SuppressWarnings({"UnusedDeclaration"})
	private static final Logger LOG = Logger.getLogger(ExpandUpdate.class);
	private File baseDir;


	public final void init(final File baseDir) {
		this.baseDir = baseDir;
		}

	@Override
	public final void execute() {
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
