/*
 * Shows an update download dialog whose download URL and change log come from constructor
 * arguments rather than being looked up. The constructor stores the data and the finish, error and
 * cancel listeners, then calls init. showChangeLog turns the stored lines into an HTML bullet list
 * in an information popup. downloadUpdateZipUrl returns the stored URL unchanged.
 */
package de.talvano.common.gui.dialogs;

import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.CancelListener;
import de.talvano.common.actions.ErrorListener;

import java.util.List;

import javax.swing.JFrame;

public final class ParameterBasedDownloadOnlineUpdateDialog extends DownloadOnlineUpdateDialog {

    private String downloadUrl;
    private List<String> changeLogLines;

    public ParameterBasedDownloadOnlineUpdateDialog(String downloadUrl, List<String> changeLogLines, FinishedListener onFinish, ErrorListener onError, CancelListener onCancel, JFrame frame) {
        super(Intl.intl("checkupdatedia.ti.new.version"), frame);
        this.downloadUrl = downloadUrl;
        this.changeLogLines = changeLogLines;
        this.onFinish = onFinish;
        this.onError = onError;
        this.onCancel = onCancel;
        init();
    }

    @Override
    protected final void showChangeLog() {
        StringBuilder temp = new StringBuilder();
        temp.append("<html>");
        temp.append("<ul>");
        // Blank lines are dropped. A line starting with <b> is appended as is, outside any li
        // element, so it shows as a bold line rather than a bullet. For example, "<b>Fixes"
        // followed by "crash" gives <ul><b>Fixes<li>crash</li></ul>.
        for (String change : changeLogLines) {
            if (!Stuff.isEmptyString(change, true)) {
                if (change.startsWith("<b>")) {
                    temp.append(change);
                } else {
                    temp.append("<li>").append(change).append("</li>");
                }
            }
        }
        temp.append("</ul>");
        temp.append("</html>");

        GuiUtils.showInformationPopUp(Intl.intl("checkupdatedia.ti.changes"), temp.toString(), true, WindowsRegistry.getFrame());
    }

    protected final String downloadUpdateZipUrl() {
        return downloadUrl;
    }
}
