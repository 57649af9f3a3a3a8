package de.talvano.common.gui.dialogs;

import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.CancelListener;
import de.talvano.common.actions.ErrorListener;
import de.talvano.common.gui.AbstractDialog;

import java.awt.Frame;
import java.util.HashSet;

/**
 * Dialog that configures an action which is executed after the dialog has been submitted.
 */
public abstract class ActionDialog extends AbstractDialog {

    /**
     * Listeners are kept in hash sets, so each fire method notifies them in no defined order.
     */
    private HashSet<ErrorListener> errorListeners = new HashSet<>();

    private HashSet<FinishedListener> finishedListeners = new HashSet<>();

    private HashSet<CancelListener> canceledListeners = new HashSet<>();

    private boolean okay;

    protected ActionDialog(String diaName) {
        super(diaName, WindowsRegistry.getFrame());
    }

    protected ActionDialog(String diaName, Frame frame) {
        super(diaName, frame);
    }

    /**
	 * Return a translations of the reasons of the fields are not plausible, or null if the fields contain reasonable information.
	 * 
	 * @return problem or null if everything is ok
	 */
    protected abstract String reasonNotPlausible();

    /**
	 * Implement this method to configure the action that is to be executed.
	 * 
	 * @return the action that is to be executed.
	 */
    public abstract AbstractAction configureAction();

    /**
	 * Initialize fields of the dialog.
	 */
    protected abstract void initFields();

    /**
     * Clears the result of any earlier submit before the subclass fills the fields, so okay()
     * stays false until the next successful submit.
     */
    @Override
    protected final void resetFields() {
        okay = false;
        initFields();
    }

    @Override
    protected final boolean submitDialog() {
        String reason;
        // The dialog counts as accepted only when the subclass reports no problem (null).
        if ((reason = reasonNotPlausible()) == null) {
            okay = true;
        } else {
            okay = false;
            // Returning exactly this text rejects the submit without a popup. Any other non-null
            // text is shown as an error.
            if (!reason.equals("DO NOT EXECUTE ACTION BUT DO NOT SHOW ERROR DIALOG EITHER")) {
                GuiUtils.showErrorPopup(reason);
            }
        }
        return okay;
    }

    public final boolean okay() {
        return okay;
    }

    /**
     * Cancelling always leaves okay() false, even after an earlier successful submit.
     */
    @Override
    protected void cancelDialog() {
        okay = false;
        setVisible(false);
    }

    /**
     * A listener equal to one already registered is not added again, so it is notified once per
     * fire.
     */
    public void addActionCanceledListener(CancelListener listener) {
        if (!canceledListeners.contains(listener)) {
            canceledListeners.add(listener);
        }
    }

    public void addActionErrorListener(ErrorListener listener) {
        errorListeners.add(listener);
    }

    public void addActionFinishedListener(FinishedListener listener) {
        finishedListeners.add(listener);
    }

    public final void fireActionError(String reason, Throwable ex) {
        for (ErrorListener cur : errorListeners) {
            cur.actionError(reason, ex);
        }
    }

    public final void fireActionFinished() {
        for (FinishedListener cur : finishedListeners) {
            cur.actionFinished();
        }
    }

    public final void fireActionCanceled(String reason) {
        for (CancelListener cur : canceledListeners) {
            cur.actionCanceled(reason);
        }
    }
}
