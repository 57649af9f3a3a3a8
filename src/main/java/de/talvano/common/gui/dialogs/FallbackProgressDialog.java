/*
 * Modal, undecorated progress window for an AbstractAction, with a primary bar fed by the action's
 * progress listener, a second bar when progressDialogLevel is 2 and a cancel button when the
 * action is cancelable. While it exists, the main frame and every dialog in the given list show a
 * glass pane with a wait message. Hiding it with setVisible(false) removes those glass panes and
 * disposes the window. Progress arrives as WindowsRegistry objects and is applied to a bar on the
 * event dispatch thread through doProgress.
 */
package de.talvano.common.gui.dialogs;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ProgressListener;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.common.gui.components.ActionProgressDisplayer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.border.LineBorder;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * Fallback Dialog with primary and secondary progress bars.
 * 
 */
public final class FallbackProgressDialog extends JDialog implements ActionProgressDisplayer {

    /**
     * White, black-bordered panel holding the action name, bars and cancel button.
     */
    private ZensusPanel progressBarPanel;

    private JProgressBar primaryBar = new JProgressBar();

    /**
     * Only created when progressDialogLevel is 2; otherwise null.
     */
    private JProgressBar secondaryBar;

    /**
     * doProgress swaps in an extra component only while this panel is non-null.
     */
    private ZensusPanel additional;

    private Color progressFG;

    /**
     * Kept so setVisible(false) can clear the glass panes on the same dialogs the constructor
     * covered.
     */
    private List<JDialog> dialogs;

    public FallbackProgressDialog(AbstractAction act, List<JDialog> dialogs) {
        this(WindowsRegistry.getFrame(), act, dialogs);
    }

    private FallbackProgressDialog(JFrame frame, final AbstractAction act, List<JDialog> dialogs) {
        // true makes the dialog modal, so showing it blocks the calling code until it is hidden.
        super(frame, act.getName(), true);
        this.dialogs = dialogs;
        for (JDialog dia : dialogs) {
            Stuff.setGlassPaneEnabled(dia, "Bitte warten");
        }
        Stuff.setGlassPaneEnabled(frame, "Bitte warten");
        setUndecorated(true);
        // Lets the anonymous listeners reach this dialog's doProgress.
        final FallbackProgressDialog dia = this;
        progressBarPanel = new ZensusPanel(new LC().wrapAfter(1).width("500").fill(), new AC(), new AC().align("top"));
        progressBarPanel.setBackground(Color.WHITE);
        progressBarPanel.setOpaque(true);
        primaryBar.setValue(0);
        primaryBar.setString(Intl.intl("progress.generic.start"));
        primaryBar.setStringPainted(true);
        if (progressFG != null) {
            primaryBar.setForeground(progressFG);
        }
        // Routes the action's progress reports to the primary bar.
        act.setProgressListener(new ProgressListener() {

            @Override
            public final void progress(WindowsRegistry reg) {
                dia.doProgress(reg, primaryBar);
            }
        });
        JLabel actName = new JLabel(act.getName());
        actName.setFont(GuiUtils.FONT_BOLD);
        progressBarPanel.add(actName);
        progressBarPanel.add(primaryBar, new CC().growX().height("30"));
        // Level 2 asks for a second bar; other levels show only the primary one.
        if (act.progressDialogLevel() == 2) {
            secondaryBar = new JProgressBar();
            secondaryBar.setValue(0);
            secondaryBar.setString("");
            if (progressFG != null) {
                secondaryBar.setForeground(progressFG);
            }
            secondaryBar.setStringPainted(true);
            progressBarPanel.add(secondaryBar, new CC().growX().height("30"));
            // the secondary action is never set here
            AbstractAction secondaryAction = null;
            if (secondaryAction != null) {
            secondaryAction.setProgressListener(new ProgressListener() {

                @Override
                public final void progress(WindowsRegistry reg) {
                    dia.doProgress(reg, secondaryBar);
                }
            });
            }
        }
        if (act.cancelable()) {
            final JButton cancel = new JButton(Intl.intl("dia.bt.cancel"));
            cancel.addActionListener(new ActionListener() {

                @Override
                public final void actionPerformed(ActionEvent e) {
                    // The button disables itself after one click, so cancel is requested at most
                    // once from here.
                    act.cancel();
                    cancel.setEnabled(false);
                }
            });
            progressBarPanel.add(cancel, new CC().alignX("right"));
        }
        progressBarPanel.setBorder(new LineBorder(Color.BLACK, 1, false));
        setLayout(new MigLayout(new LC().align("center", "center").fill()));
        add(progressBarPanel);
        // Window-close requests are ignored; the dialog goes away only through setVisible(false).
        setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
        pack();
        GuiUtils.centerOnScreen(this);
    }

    private void doProgress(final WindowsRegistry reg, final JProgressBar bar) {
        // Swing components must be changed on the event dispatch thread, while progress may be
        // reported from the action's thread.
        EventQueue.invokeLater(new Runnable() {

            @Override
            public final void run() {
                int percent;
                // A percent of -1 makes the bar indeterminate and keeps its last value; 0 or more
                // is shown, e.g. 42 fills it to 42 percent; other negative values leave it
                // determinate and unchanged.
                bar.setIndeterminate((percent = reg.getPercent()) == -1);
                if (percent >= 0) {
                    bar.setValue(percent);
                }
                bar.setString(reg.getMessage());
                if (additional != null) {
                    JComponent additionalComponent = reg.getAdditionalComponent();
                    if (additionalComponent != null) {
                        // The previous extra component is replaced rather than stacked.
                        additional.removeAll();
                        additional.add(additionalComponent, BorderLayout.CENTER);
                        additional.validate();
                        additional.repaint();
                    }
                }
            }
        });
    }

    @Override
    public final void progress(WindowsRegistry reg) {
        doProgress(reg, primaryBar);
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
    public final void setBarVisible(boolean b) {
        // Do nothing
    }

    /**
	 * {@inheritDoc}
	 */
    @Override
    public final boolean isBarVisible() {
        // The bars cannot be hidden, so this always reports true.
        return true;
    }

    /**
	 * @param progressFG the progressFG to set
	 */
    public final void setProgressFG(Color progressFG) {
        // A colour set after construction reaches only the primary bar; an existing secondary bar
        // keeps its colour.
        this.progressFG = progressFG;
        if (progressFG != null) {
            primaryBar.setForeground(progressFG);
        }
    }

    @Override
    public final void setVisible(boolean visible) {
        // Showing only calls the inherited method; hiding also clears the glass panes on the
        // listed dialogs and the current main frame and disposes this window.
        super.setVisible(visible);
        if (!visible) {
            for (JDialog dia : dialogs) {
                Stuff.setGlassPaneEnabled(dia, null);
            }
            Stuff.setGlassPaneEnabled(WindowsRegistry.getFrame(), null);
            dispose();
        }
    }
}
