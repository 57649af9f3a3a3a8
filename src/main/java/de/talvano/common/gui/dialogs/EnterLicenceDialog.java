/*
 * Dialog where the user enters either a full licence key or a shorter activation code, told apart
 * only by the trimmed length. Text longer than 20 characters is checked with reasonNoValidLicence
 * and then submitted the inherited way, so configureAction returns the save action built by
 * createSaveAction. Text of 1 to 20 characters is sent to a licensing server by the nested
 * FetchLicenceKey action; its response replaces the text area contents and is checked in
 * handleKeyFetched before submitting. createSaveAction is called from this constructor, before a
 * subclass constructor body runs, so it must not rely on fields that body sets.
 */
package de.talvano.common.gui.dialogs;

import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.NetUtils;
import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.actions.PopupExecutionFailedException;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.common.gui.components.ScrollableTextArea;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public abstract class EnterLicenceDialog extends ActionDialog {

    /**
     * Minimum size of the scroller around the licence agreement text.
     */
    private static Dimension TEXTAREA_BLA_SIZE = new Dimension(250, 120);

    private static Dimension TEXTAREA_KEY_SIZE = new Dimension(250, 70);

    /**
     * Created in createContent; doSubmit, reasonNotPlausible, initFields and the save-finished
     * listener all read it, so content must be built before they run.
     */
    protected JTextArea licenceKeyArea;

    /**
     * Created on the first activation-code submit and reused afterwards, keeping the one finished
     * listener registered at that time.
     */
    protected FetchLicenceKey fetchLicenceKey;

    /**
     * Built once in the constructor and returned by every configureAction call.
     */
    private AbstractAction saveAction;

    protected EnterLicenceDialog() {
        super(Intl.intl("licdia.wt.register.product"));
        init();
        saveAction = createSaveAction();
        saveAction.setFinishedListener(handleSaveActionFinished());
    }

    protected FinishedListener handleSaveActionFinished() {
        return new FinishedListener() {

            @Override
            public final void actionFinished() {
                // The success popup appears only if the text area still holds non-blank text when
                // the save action finishes.
                if (!licenceKeyArea.getText().trim().isEmpty()) {
                    GuiUtils.showInformationPopUp(Intl.intl("licdia.wt.registration.successful"), Intl.intl("licdia.in.registration.successful"), true, WindowsRegistry.getFrame());
                }
            }
        };
    }

    @Override
    protected final void cancelDialog() {
        // Hides the dialog and notifies the dialog-canceled listener when one is set.
        setVisible(false);
        if (getDialogCanceledListener() != null) {
            getDialogCanceledListener().canceled();
        }
    }

    /**
	 * @return save action.
	 */
    protected abstract AbstractAction createSaveAction();

    /**
	 * @return a block with ("bla") before enter the activation code.
	 */
    protected abstract String licenceBla();

    /**
	 * @return additional parameters appended to the licence request URL.
	 */
    protected abstract Vector<String[]> additionalUrlParams();

    @Override
    public final boolean useScrollPane() {
        return false;
    }

    @Override
    public JComponent createContent() {
        ZensusPanel content = new ZensusPanel(new LC().fill().wrapAfter(1).minWidth("610"));
        String licenceBla = licenceBla();
        ScrollableTextArea sta;
        JScrollPane blaScroller = null;
        // The agreement heading and text are only added when licenceBla returns a non-empty
        // string.
        if (!Stuff.isEmptyString(licenceBla)) {
            blaScroller = (sta = new ScrollableTextArea(licenceBla, false)).getScroller();
            blaScroller.setMinimumSize(TEXTAREA_BLA_SIZE);
        }
        final ScrollableTextArea sta2 = new ScrollableTextArea("", true);
        licenceKeyArea = sta2.getTextArea();
        KeyStroke ENTER = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
        InputMap iMap = licenceKeyArea.getInputMap(JComponent.WHEN_FOCUSED);
        ActionMap aMap = licenceKeyArea.getActionMap();
        // Keeps the text area's default Enter action, which in a JTextArea inserts a line break,
        // so it can still run for text that is not a submit candidate.
        final Action currentAction = aMap.get(iMap.get(ENTER));
        String LICKEY_ENTERKEY = "licKeyEnter";
        aMap.put(LICKEY_ENTERKEY, new javax.swing.AbstractAction() {

            @Override
            public final void actionPerformed(ActionEvent e) {
                String txt = licenceKeyArea.getText();
                int len;
                // Enter submits only when the untrimmed text has 5 to 25 characters; e.g. 3
                // characters get the default Enter, a 16-character code submits. doSubmit measures
                // the trimmed length instead.
                if (txt == null || (len = txt.length()) < 5 || len > 25) {
                    if (currentAction != null) {
                        currentAction.actionPerformed(e);
                    }
                } else {
                    doSubmit();
                }
            }
        });
        // Rebinding Enter in the focused input map routes the key through the action above.
        iMap.put(ENTER, LICKEY_ENTERKEY);
        JScrollPane scroller = sta2.getScroller();
        scroller.setMinimumSize(TEXTAREA_KEY_SIZE);
        JLabel licenceKey = new JLabel(Intl.intl("licdia.licence.key") + "/" + Intl.intl("licdia.activation.code")), licence = new JLabel(Intl.intl("licdia.licence.agreement"));
        licence.setFont(GuiUtils.FONT_BOLD);
        content.add(new JLabel(Intl.intl("licdia.you.need.a.valid.licence.key")), new CC().split(2));
        content.add(GuiUtils.createHelpButton(Intl.intl("generic.help"), Intl.intl("licdia.he")), new CC().tag("right"));
        content.add(licenceKey);
        content.add(scroller, new CC().grow().push());
        if (blaScroller != null) {
            content.add(licence);
            content.add(blaScroller, new CC().grow().push());
        }
        return content;
    }

    @Override
    public final void doSubmit() {
        // reasonNotPlausible runs first, so blank text reports the missing key before the length
        // split below.
        String result = reasonNotPlausible(), licKey = licenceKeyArea.getText().trim();
        int len = licKey.length();
        // Only text longer than 20 characters is validated locally; a non-empty reason is shown as
        // is, and an empty one becomes the generic invalid-key message.
        if (result == null && len > 20 && (result = reasonNoValidLicence(licKey)) != null && result.isEmpty()) {
            result = Intl.intl("licence.er.invalid.key");
        }
        if (result != null) {
            GuiUtils.showErrorPopup(result);
        } else if (len <= 20) {
            if (!licKey.isEmpty()) {
                final EnterLicenceDialog dia = this;
                if (dia.fetchLicenceKey == null) {
                    dia.fetchLicenceKey = new FetchLicenceKey();
                    dia.fetchLicenceKey.setFinishedListener(new FinishedListener() {

                        @Override
                        public final void actionFinished() {
                            // The fetched licence replaces the code in the text area before it is
                            // checked, so a failing check leaves the fetched text visible.
                            dia.licenceKeyArea.setText(dia.fetchLicenceKey.getLicenceString());
                            dia.handleKeyFetched(dia.fetchLicenceKey.getLicenceString());
                        }
                    });
                }
                dia.fetchLicenceKey.setActivationKey(licKey);
                // A user preference, when set, overrides the built-in activation URL.
                String licenceUrl = UserPreferences.getProperty("licence.activation.url");
                dia.fetchLicenceKey.setLicenceUrl(licenceUrl == null ? "https://www.licensing.example/lizenzen/cgi_supplement.php" : licenceUrl);
                dia.fetchLicenceKey.setUrlParams(dia.additionalUrlParams());
                ActionRunner.executeAction(dia.fetchLicenceKey);
            }
        } else {
            // Text longer than 20 characters that passed validation submits through the inherited
            // path.
            super.doSubmit();
        }
    }

    /**
	 * Implement to check if a licence key is valid.
	 * 
	 * @param key key.
	 * @return text explaining why the licence is not valid, or empty string to use the default text, or null if the licence is
	 *         valid.
	 */
    protected abstract String reasonNoValidLicence(String key);

    @Override
    protected String reasonNotPlausible() {
        if (licenceKeyArea.getText().trim().isEmpty()) {
            return Intl.intl("licdia.er.licence.key.missing");
        }
        return null;
    }

    /**
	 * Implement this method is if you want to check the licence key after it is fetched.
	 * 
	 * @param fetchedKey
	 */
    protected void handleKeyFetched(String fetchedKey) {
        String result;
        // null means valid and an empty string selects the default message; e.g. "" shows
        // licence.er.invalid.key and the dialog is not submitted.
        if ((result = reasonNoValidLicence(fetchedKey)) != null) {
            if (result.isEmpty()) {
                result = Intl.intl("licence.er.invalid.key");
            }
            GuiUtils.showErrorPopup(result);
            return;
        }
        // Calls the inherited doSubmit, not this class's override, so the length split is not
        // applied again to the fetched text.
        super.doSubmit();
    }

    protected final void invalidateLicenceString() {
        licenceKeyArea.setText("");
    }

    @Override
    public final AbstractAction configureAction() {
        return saveAction;
    }

    @Override
    protected final void initFields() {
        // Runs on every resetFields, so each reset clears the entered key.
        licenceKeyArea.setText("");
    }

    /**
     * Action that sends an activation code plus extra parameters to a licensing URL and keeps the
     * response text as the licence string. execute expects the activation key, the URL and the
     * parameter list to be set through the setters first.
     */
    public static final class FetchLicenceKey extends AbstractAction {

        private String licKey;

        private String actKey;

        private String licenceUrl;

        private Vector<String[]> urlParams;

        /**
		 * @param actKey the actKey to set
		 */
        public final void setActivationKey(String actKey) {
            this.actKey = actKey;
        }

        /**
		 * @param urlParams the urlParams to set
		 */
        public final void setUrlParams(Vector<String[]> urlParams) {
            this.urlParams = urlParams;
        }

        /**
		 * @param licenceUrl the licenceUrl to set
		 */
        public final void setLicenceUrl(String licenceUrl) {
            this.licenceUrl = licenceUrl;
        }

        @Override
        public final void execute() throws ExecutionFailedException {
            try {
                fireProgress(60.0, 100.0, Intl.intl("licdiaonlineact.wt"), Intl.intl("licdiaonlineact.in"));
                StringBuilder url = new StringBuilder();
                url.append(licenceUrl);
                // The query starts with plain=true and the encoded code; each extra parameter is a
                // two-element array of name and value, e.g. {"os","win 10"} appends &os=win+10.
                url.append("?plain=true");
                url.append("&code=");
                url.append(URLEncoder.encode(actKey, "UTF-8"));
                for (String[] curParam : urlParams) {
                    url.append("&");
                    url.append(URLEncoder.encode(curParam[0], "UTF-8"));
                    url.append("=");
                    url.append(URLEncoder.encode(curParam[1], "UTF-8"));
                }
                URL fetchURL = new URL(url.toString());
                HttpURLConnection conn = (HttpURLConnection) NetUtils.openConnection(fetchURL, false);
                // The response is decoded with the platform default charset, and every line gets a
                // trailing newline, so the stored licence ends with a line break.
                BufferedReader read = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line = read.readLine();
                StringBuilder result = new StringBuilder();
                while (line != null) {
                    result.append(line);
                    result.append("\n");
                    line = read.readLine();
                }
                String lic = result.toString();
                // A response starting with ERROR is a server error; the first six characters are
                // dropped, e.g. "ERROR:bad code" shows "bad code" in a popup.
                if (lic.startsWith("ERROR")) {
                    throw new PopupExecutionFailedException(lic.substring(5 + 1));
                }
                // Set only on success, so after a failure getLicenceString keeps the previous
                // value or null.
                licKey = lic;
            } catch (UnsupportedEncodingException exc) {
                // Each failure is wrapped as a popup exception whose localized message carries the
                // cause's text.
                throw new PopupExecutionFailedException(Intl.intl("licdiaonline.er.encoding", exc.getMessage()), exc);
            } catch (MalformedURLException exc) {
                throw new PopupExecutionFailedException(Intl.intl("licdiaonline.er.url", exc.getMessage()), exc);
            } catch (IOException exc) {
                throw new PopupExecutionFailedException(Intl.intl("licdiaonline.er.network", exc.getMessage()), exc);
            }
        }

        @Override
        public final String getName() {
            return Intl.intl("licdiaonline.ti");
        }

        @Override
        public final int progressDialogLevel() {
            // Level 1 means FallbackProgressDialog shows only its primary bar for this action.
            return 1;
        }

        /**
		 * @return the licKey
		 */
        public final String getLicenceString() {
            return licKey;
        }
    }
}
