package de.talvano.common.actions;

import de.talvano.common.FinishedListener;
import de.talvano.common.Intl;
import de.talvano.common.ProgressSource;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.dialogs.ActionDialog;

import javax.swing.JComponent;

import org.apache.log4j.Logger;

/**
 * Superclass for all actions. Classes implementing this must implement the execute() method containing the action
 * itself, as well as the getName() and progressDialogLevel() methods.
 *
 * @see ActionRunner#executeAction(AbstractAction)
 *
 */
public abstract class AbstractAction implements ProgressSource {
    /**
     * Optional; when null, progress reports are dropped after the range is clamped and the
     * progress object is built.
     */
    private ProgressListener progressListener;

    private FinishedListener finishedListener;

    /**
     * Reference to a dialog that shows the action's status. May be null.
     */
    private ActionDialog actionDia;

    /**
     * Listener to be informed when an error occurs. May be null.
     */
    private ErrorListener errorListener;

    /**
     * Listener to be informed in case of a canceled action.
     */
    private CancelListener canceledListener;

    /**
     * A boolean indicating whether this action should stop execution.
     */
    private volatile boolean canceled;


    static {
        Logger.getLogger(AbstractAction.class);
    }


    /**
     * This method can be called to indicate the progress of the execution of this action to a progress listener.
     * This is the sub-progress variant, where 'done' gives the already done progress, 'sum' the sum of all progress,
     * 'statusMessage' a status message and 'detail' a detail message.
     *
     * @param done double
     * @param sum double
     * @param statusMessage String
     * @param detail String
     */
    @Override
    public final void fireProgress(double done, double sum, final String statusMessage, final String detail) {
        // Short form maps the fraction done/sum onto the full range 0 to 100.
        fireProgress(done, sum, 0, 100, statusMessage, detail);
    }

    @Override
    public final void fireProgress(double done, double sum, int from, int to, final String statusMessage, final String detail) {
        fireProgress(done, sum, (double) from, (double) to, statusMessage, detail);
    }

    private void fireProgress(double done, double sum, double from, double to, final String statusMessage,
            final String detail) {
        // Maps done/sum into the band from..to. For example, done=1, sum=4, from=20, to=60 gives
        // 20 + 40 * 0.25 = 30. With sum=0 the double division yields NaN or Infinity, which the
        // int cast turns into 0 or Integer.MAX_VALUE; the clamp then makes that 1 or 99.
        fireProgress((int) (from + (to - from) * done / sum), statusMessage, detail);
    }

    @Override
    public final void fireProgress(int done, int sum, int from, int to, final String statusMessage,
            final String detail) {
        // Widens to double first so that done/sum is not integer division. Otherwise 1/4 would
        // become 0.
        fireProgress((double) done, (double) sum, from, to, statusMessage, detail);
    }

    @Override
    public final void fireProgress(int aktuell, final String statusMessage, final String detail) {
        fireProgress(aktuell, statusMessage, detail, null);
    }

    /**
     * This method can be called to indicate the progress of the execution of this action to a progress listener.
     * The progress is limited to the range 1 to 99.
     *
     * @param aktuell int
     * @param statusMessage String
     * @param detail String
     * @param view JComponent
     */
    private void fireProgress(int aktuell, final String statusMessage, final String detail, JComponent view) {
        // Clamps to 1..99, so 0 becomes 1 and 150 becomes 99. Progress reported through this class
        // never reads as empty or complete. The runner reports completion itself after execute()
        // returns.
        aktuell = Math.min(aktuell, 99);
        aktuell = Math.max(aktuell, 1);

        final WindowsRegistry windowsRegistry = WindowsRegistry.createProgress(aktuell, statusMessage, detail, null);

        if (progressListener != null) {
            progressListener.progress(windowsRegistry);
        }
    }

    public final void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    /**
     * This method must contain the action to be executed.
     *
     * @exception ExecutionFailedException bei nicht erlaubten Ausnahmen
     * @throws CanceledException if the action has been canceled
     */
    public abstract void execute() throws ExecutionFailedException;

    /**
     * This method retrieves the name of this action.
     *
     * @return String
     */
    public abstract String getName();

    /**
     * Return the level of required progress display. With 0 the progress bar is shown only after the action has run
     * for three seconds, with 3 the visibility of the progress display is left untouched, and any other value shows
     * the progress display right away.
     *
     * @return the level of the progress display
     */
    public abstract int progressDialogLevel();

    /**
     * This method indicates whether the action may be canceled. Defaults to false.
     *
     * @return boolean
     *
     * @see #cancel
     * @see #checkCanceled
     */
    public boolean cancelable() {
        // Actions that want cancel() to work must override this and poll checkCanceled() inside
        // execute().
        return false;
    }

    /**
     * Requests this action to stop. Throws an {@link UnsupportedOperationException} if it is not cancelable.
     */
    public final void cancel() {
        // Refusing here keeps the flag from ever being set on an action that never checks it.
        if (!cancelable()) {
            throw new UnsupportedOperationException();
        }

        // Only sets the flag and does not interrupt anything. The action notices the request at
        // its next checkCanceled() call.
        canceled = true;
    }

    /**
     * This method is called before the action is executed.
     */
    public final void preExecute() {
        // The runner calls this right before execute(). A cancel() from an earlier run therefore
        // cannot abort the new one, but a cancel() made before execution starts is lost as well.
        canceled = false;
    }

    /**
     * Informs the cancel listener and the action dialog about the cancellation.
     *
     * @param statusMessage String
     */
    public final void fireCancelEvent(final String statusMessage) {
        // Both receivers are optional. The listener is informed before the dialog.
        if (canceledListener != null) {
            canceledListener.actionCanceled(statusMessage);
        }
        if (actionDia != null) {
            actionDia.fireActionCanceled(statusMessage);
        }
    }

    /**
     * Informs the error listener and the action dialog about an error.
     *
     * @param statusMessage String
     * @param e Throwable
     *
     * @see #setErrorListener
     * @see #setActionDia
     * @see ActionDialog#fireActionError
     */
    public final void fireErrorEvent(final String statusMessage, final Throwable e) {
        if (errorListener != null) {
            errorListener.actionError(statusMessage, e);
        }
        if (actionDia != null) {
            actionDia.fireActionError(statusMessage, e);
        }
    }

    /**
     * Fires an error event without message and exception.
     */
    public final void fireErrorEvent() {
        // Listeners and the dialog receive null for both the message and the throwable.
        fireErrorEvent(null, null);
    }

    /**
     * Override this to change the message shown after successful execution of this action.
     *
     * @return String
     */
    public String succeededMessage() {
        final String name = getName();
        // A null name gives a null message rather than a formatted text.
        return (name == null) ? null : Intl.intl("action.in.executed", name);
    }

    /**
     * Informs the finished listener and the action dialog about the end of the execution.
     */
    public final void fireFinishedEvent() {
        if (finishedListener != null) {
            finishedListener.actionFinished();
        }
        if (actionDia != null) {
            actionDia.fireActionFinished();
        }
    }

    public final void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public final void setCanceledListener(CancelListener canceledListener) {
        this.canceledListener = canceledListener;
    }

    public final void setFinishedListener(FinishedListener finishedListener) {
        this.finishedListener = finishedListener;
    }

    public final void setActionDia(ActionDialog actionDia) {
        this.actionDia = actionDia;
    }

    @Override
    public final void checkCanceled() throws CanceledException {
        // Throws only after cancel() has been called during the current run.
        if (canceled) {
            throw new CanceledException();
        }
    }

}
