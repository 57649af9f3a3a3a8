/*
 * Action whose only effect is an error popup showing a PopupExecutionFailedException's full
 * message. The finished listener set in the constructor schedules GuiUtils.showErrorPopup on the
 * AWT event thread, while execute does nothing.
 */
package de.talvano.common.actions.infrastructure;

import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.actions.PopupExecutionFailedException;

import java.awt.EventQueue;

public final class ShowErrorPopup extends AbstractAction
	{


	public ShowErrorPopup(PopupExecutionFailedException e)
	{
	this(e.getFullMessage());

	}

	private ShowErrorPopup(final String message)
	{
	super();
	setFinishedListener(new FinishedListener()
	{
	@Override
	public final void actionFinished() {
		// invokeLater queues the popup on the event thread instead of showing it from whichever
		// thread finishes the action.
		EventQueue.invokeLater(new Runnable()
		{@Override
		public final void run() {
			GuiUtils.showErrorPopup(Intl.intl("generic.er.title"), message);
		}
		});
		}
	});
	}

	@Override
	public final void execute() throws ExecutionFailedException {
		}// Do on finished action

	@Override
	public final String getName() {
		return Intl.intl("errorpopup.ti");
		}

	@Override
	public final String succeededMessage() {
		return null;
		}

	@Override
	public final int progressDialogLevel() {
		return 3;
		}

	}
