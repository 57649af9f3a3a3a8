/*
 * Shows one dialog at a time on a background thread that each instance starts in its constructor.
 * showDialog or showActionDialog put a dialog into the shared dialog field under LOCK and wake
 * that thread. The thread centers the dialog and makes it visible through the Swing event thread.
 * For an ActionDialog it then either runs the configured action or reports a cancellation.
 * Afterwards it clears the slot under LOCK, so isFree turns true again; a show call made while the
 * slot is taken throws IllegalStateException.
 */
package de.talvano.common.actions;

import de.talvano.common.GuiUtils;
import de.talvano.common.gui.AbstractDialog;
import de.talvano.common.gui.dialogs.ActionDialog;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

public class DialogRunner
	{
	private static final Logger LOG = Logger.getLogger(DialogRunner.class);
	private final Object LOCK = new Object();
	/**
	 * Static counter shared by all instances; each constructor takes its current value for the
	 * name, so names run DialogRunner0, DialogRunner1 and so on.
	 */
	private static int num = 0;
	private @NonNls
	String name;
	private AbstractDialog dialog;
	/**
	 * Set only by showActionDialog, where it is the same object as dialog; when non-null the
	 * worker evaluates okay() after showing.
	 */
	private ActionDialog actionDia;

	public DialogRunner()
		{
		name = "DialogRunner" + num++;
		final VisibilizeDialog task = new VisibilizeDialog();
		new Thread(new Runnable()
		{

		@Override
		public final void run() {
			while (true)
			{
			// zeigt diaogs zu requests an
			LOG.trace("Entering LOCK 1");
			synchronized (LOCK)
				{
				LOG.trace("Entered LOCK 1");
				// Waits in a loop so the worker proceeds only once a show call has stored a
				// dialog; a wakeup with dialog still null goes back to waiting.
				while (dialog == null)
					{
					try
						{
						LOG.trace("Waiting on LOCK 1");
						LOCK.wait();
						}
					catch (InterruptedException e)
						{}
					}
				}
			LOG.trace("Left LOCK 1");

			GuiUtils.centerOnScreen(dialog);

			LOG.debug("showing Dialog " + dialog.getName());
			try
				{
				// von der Eventqueue aus aufrufen
				SwingUtilities.invokeAndWait(task);
				// Reached only after invokeAndWait returns, that is after setVisible(true) has
				// come back on the event thread.
				if (actionDia != null)
					{
					if (actionDia.okay())
						{
						LOG.debug("dia okay, configuring action");
						AbstractAction a;
						// A null action from configureAction means nothing is executed, even
						// though the dialog was confirmed.
						if ((a = actionDia.configureAction()) != null)
							{
							a.setActionDia(actionDia);
							ActionRunner.executeAction(a);
							}
						}
					else
						{
						actionDia.fireActionCanceled("");
						LOG.debug("ActionDia canceled");
						}
					}
				}
			catch (InterruptedException e)
				{
				LOG.error("", e);
				}
			catch (InvocationTargetException e)
				{
				LOG.error("", e);
				}

			LOG.trace("Entering LOCK 2");
			// Also reached after a logged InterruptedException or InvocationTargetException, so a
			// failed show still frees the runner.
			synchronized (LOCK)
				{
				LOG.trace("Entered LOCK 2");
				dialog = null;
				actionDia = null;
				}
			LOG.trace("Left LOCK 2");
			}
		}
		}, getName()).start();
		}

	public final boolean isFree() {
		try
			{
			LOG.trace("Entering LOCK 3");
			synchronized (LOCK)
				{
				LOG.trace("Entered LOCK 3");

				return dialog == null;
				}
			}
		finally
			{
			LOG.trace("Left LOCK 3");
			}

		}

	/**
	 * Shows dialog asynchronically.
	 */
	public final void showDialog(AbstractDialog dialog) {
		LOG.trace("Entering LOCK 4");
		synchronized (LOCK)
			{
			LOG.trace("Entered LOCK 4");
			if (this.dialog != null)
				{
				throw new IllegalStateException();
				}
			this.dialog = dialog;
			actionDia = null;
			LOCK.notifyAll();
			}
		LOG.trace("Left LOCK 4");
		}

	/**
	 * Shows dialog and fires resulting action asynchronically
	 */
	public final void showActionDialog(ActionDialog dialog) {
		LOG.trace("Entering LOCK 5");
		synchronized (LOCK)
			{
			LOG.trace("Entered LOCK 5");
			if (this.dialog != null)
				{
				throw new IllegalStateException();
				}
			this.dialog = dialog;
			actionDia = dialog;
			LOCK.notifyAll();
			}
		LOG.trace("Left LOCK 5");
		}

	public final String getName() {
		return name;
	}

	final class VisibilizeDialog implements Runnable {

	@Override
	public final void run() {
		LOG.trace("Setting visible");
		dialog.setVisible(true);
		LOG.trace("After setting visible");
	}
	}
	}
