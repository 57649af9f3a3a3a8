/*
 * Builds the content of an update-download dialog and turns its confirmation into a DownloadUpdate
 * action. Both createContent and configureAction ask the subclass for downloadUpdateZipUrl and
 * branch on the MANUAL_DOWNLOAD: prefix. With the prefix, the dialog shows a manual-download
 * message and, if a target remains, a clickable label that opens it in a browser, and
 * configureAction yields null. Without it, configureAction yields a DownloadUpdate for that URL.
 * The package-visible listener fields are copied onto the action when it is configured, so they
 * must be assigned before configureAction runs.
 */
package de.talvano.common.gui.dialogs;

import de.talvano.common.FinishedListener;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.CancelListener;
import de.talvano.common.actions.ErrorListener;
import de.talvano.common.actions.infrastructure.DownloadUpdate;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.common.gui.components.LocalPropertyComponent;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public abstract class DownloadOnlineUpdateDialog extends ActionDialog {

    /**
     * Passed to the DownloadUpdate in configureAction; assigning a new value after that call does
     * not change an action already created.
     */
    FinishedListener onFinish;

    ErrorListener onError;

    CancelListener onCancel;

    DownloadOnlineUpdateDialog(String title, JFrame frame) {
        super(title, frame);
    }

    @Override
    protected final JComponent createContent() {
        ZensusPanel content = new ZensusPanel(new LC().wrapAfter(1));
        JButton whatsNew = new JButton(Intl.intl("checkupdatedia.bt.whats.new"));
        whatsNew.addActionListener(new ActionListener() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                showChangeLog();
            }
        });
        // Stays null unless the URL has the manual prefix and a non-empty remainder; null skips
        // adding the link row below.
        JLabel downloadSite = null;
        String key, url = downloadUpdateZipUrl();
        if (url.startsWith("MANUAL_DOWNLOAD:")) {
            // Strips the marker, e.g. "MANUAL_DOWNLOAD:abc" leaves "abc", which becomes the
            // browser target.
            url = url.substring("MANUAL_DOWNLOAD:".length());
            if (!Stuff.isEmptyString(url, true)) {
                String linkText = Intl.intl("checkupdatedia.in.new.version.download");
                // Copied to a final local because the anonymous mouse listener below captures it.
                final String downloadUrl = url;
                downloadSite = new JLabel(LocalPropertyComponent.html("<u>" + linkText + "</u>"));
                downloadSite.addMouseListener(new MouseAdapter() {

                    private final Cursor DEFAULT_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

                    private final Cursor CURSOR_HAND = new Cursor(Cursor.HAND_CURSOR);

                    @Override
                    public final void mouseExited(MouseEvent e) {
                        // MouseAdapter has no setCursor, so this is the dialog's own method and
                        // the cursor of the whole dialog changes, not only the label's.
                        setCursor(DEFAULT_CURSOR);
                    }

                    @Override
                    public final void mouseEntered(MouseEvent e) {
                        setCursor(CURSOR_HAND);
                    }

                    @Override
                    public final void mouseClicked(MouseEvent e) {
                        Stuff.tryToLaunchBrowser(downloadUrl);
                    }
                });
            }
            // The manual-download message is shown even when the remainder was empty and no link
            // was built.
            key = Intl.intl("checkupdatedia.in.new.version.nodownload");
        } else {
            key = Intl.intl("checkupdatedia.in.new.version");
        }
        // split(2) keeps the message and the whats-new button on one row with the button pushed
        // right; the link, if any, goes on the next row because the layout wraps after one cell.
        content.add(new JLabel(key), new CC().split(2));
        content.add(whatsNew, new CC().tag("right"));
        if (downloadSite != null) {
            content.add(downloadSite);
        }
        return content;
    }

    /**
	 * Show changelog (whats new).
	 */
    protected abstract void showChangeLog();

    /**
	 * @return URL from which to download the update.
	 */
    protected abstract String downloadUpdateZipUrl();

    @Override
    public final AbstractAction configureAction() {
        String downloadUrl;
        // A manual-download URL gives no action, since the download is left to the user through
        // the link.
        if ((downloadUrl = downloadUpdateZipUrl()).startsWith("MANUAL_DOWNLOAD:")) {
            return null;
        }
        DownloadUpdate act = new DownloadUpdate(downloadUrl);
        act.setFinishedListener(onFinish);
        act.setErrorListener(onError);
        act.setCanceledListener(onCancel);
        return act;
    }

    @Override
    protected final void cancelDialog() {
        // Unlike ActionDialog.cancelDialog this does not reset the okay flag; it hides the dialog
        // and notifies the dialog-canceled listener when one is set.
        setVisible(false);
        if (getDialogCanceledListener() != null) {
            getDialogCanceledListener().canceled();
        }
    }

    @Override
    public String getName() {
        return Intl.intl("checkupdatedia.ti.load.update");
    }

    @Override
    protected final void initFields() {
    }

    @Override
    protected final String reasonNotPlausible() {
        // Always plausible, so ActionDialog.submitDialog always sets okay to true for this dialog.
        return null;
    }

    @Override
    protected final String getCancelButtonText() {
        return Intl.intl("checkupdatedia.cancel");
    }
}
