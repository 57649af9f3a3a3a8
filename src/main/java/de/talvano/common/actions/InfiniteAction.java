/*
 * Action that never finishes on its own: once per second it reports progress within the current
 * minute and the total elapsed time. execute can leave only by an exception, for example from the
 * checkCanceled call after each sleep.
 */
package de.talvano.common.actions;

import de.talvano.common.Stuff;

import org.apache.log4j.Logger;

public class InfiniteAction extends AbstractAction
	{
	private static final Logger LOG = Logger.getLogger(InfiniteAction.class);

	@Override
	public final void execute() throws ExecutionFailedException {
		int secondsOfCurrentMinute = 0;
		final double secondsPerMinute = 60;
		int minutes = 0;
		while (true)
			{
			// After second 59 the counter reaches 60, adds a minute and restarts at 0; e.g. 2
			// minutes and 5 seconds are formatted as 125 seconds.
			if (secondsOfCurrentMinute == secondsPerMinute)
				{
				minutes++;
				secondsOfCurrentMinute=0;
				}
			fireProgress(secondsOfCurrentMinute, secondsPerMinute, "Das läuft unendlich weiter",
						 "Bereits " + Stuff.formatSeconds(minutes * 60 + secondsOfCurrentMinute) + " nichts getan.");
			try
				{
				Thread.sleep(1000);
				}
			catch (InterruptedException e)
				{
				}

			secondsOfCurrentMinute++;
			checkCanceled();
			}
	}

	@Override
	public final boolean cancelable() {
		return true;
	}

	@Override
	public final String getName() {
		return "Infinite Action";
	}

	@Override
	public final int progressDialogLevel() {
		return 1;
	}

	}
