/*
 * Wraps a FilterEditor built on the open pool in a dialog. Submitting only checks plausibility: it
 * shows the editor's reason in an error box and returns false, or returns true. The filter itself
 * is built separately, through createNewFilter.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.VignetteFilter;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Dialog zum Anlegen eines neuen {@link VignetteFilter}s.
 */
public final class CreateFilterDialog extends FredDialog {
    /** Der eigentliche Editor. */
    private FilterEditor editor;

    public CreateFilterDialog(final JFrame parent, final FredPool theOpenPool) {
        super("Neuer Filter", parent, true);
        editor = new FilterEditor(theOpenPool);
        init();
    }

    @Override
    protected final RoundedWindow getRoundedWindow() {
        return new RoundedWindow("Filtereigenschaften", editor.getContent(), null);
    }

    @Override
    protected final void resetFields() {
        editor.clear();
    }

    /**
     * Builds a filter from the editor's current fields on each call, without checking plausibility
     * itself.
     */
    public final VignetteFilter createNewFilter() {
        return editor.createNewFilter();
    }

    @Override
    protected final boolean submitDialog() {
        String reason;
        // A null reason means the input is acceptable. Any other value is shown to the user, and
        // the dialog is not submitted.
        if ((reason = editor.reasonNotPlausible()) != null) {
            JOptionPane.showMessageDialog(this, reason,
                    "Fehler", JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            return true;
        }
    }
}
