package de.talvano.common.actions;

import de.talvano.common.WindowsRegistry;

/**
 * Interface to monitor progress on actions.
 */
public interface ProgressListener
	{
	void progress(WindowsRegistry locks);
	}
