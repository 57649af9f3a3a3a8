/*
 * Builds the export step of the exam wizard as a vertical panel with two boxes. The finalize box
 * has a status label and a toolbar with Finalize and, when the feature check passes, SendViaMail.
 * The export box has four export tools. The pane registers itself as exam listener on the pool,
 * and relevant events as well as activate() refresh both toolbars and the label through
 * updateTools. SendViaMail asks for a recipient, copies the exam's non-heading vignettes into the
 * shared ExportVignettesViaEmail and runs it, then shows a summary for that one recipient in
 * actionFinished.
 */
package de.talvano.fred.gui;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.Feature;
import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.mail.EmailSendSummary;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.ExportVignettesViaEmail;
import de.talvano.fred.model.EventType;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Panel für das Festschreiben und Exportieren der Prüfung.
 */
public class ExamExportPane implements ExamStepPane, FredListener<ExamEvent> {

    /**
     * Refreshes when any exam is activated, or when the event's exam equals the active one. Events
     * for other exams are ignored. The null check stops an event without an exam from reaching
     * equals.
     */
    public void actionPerformed(ExamEvent event) {

        Exam affectedExam = event.getExam();

        // wenn neue Prüfung aktiviert oder veränderte Prüfung
        // aktiv
        if (event.getType().equals(EventType.ACTIVATED)
                || (affectedExam != null && affectedExam.equals(this.openPool.getActiveExam()))) {
            // Toolbar aktualisieren
            this.updateTools();
        }
    }

    /**
     * Tool that mails the active exam. It stays enabled only while an exam is active and
     * finalized, and it registers itself as finished listener of the shared mailer so it can
     * report the outcome.
     */
    private class SendViaMail extends FredTool<Object> implements FinishedListener {

        /**
         * Recipient of the current send, kept so that actionFinished can name it in the summary.
         * Each action call overwrites it.
         */
        private String to;

        /**
         * (non-Javadoc)
         * 
         * @see de.talvano.fred.gui.FredTool#getName()
         */
        @Override
        public final String getName() {

            return "Per E-Mail senden";
        }

        /**
         * (non-Javadoc)
         * 
         * @see de.talvano.fred.gui.FredTool#getTooltip()
         */
        @Override
        public final String getTooltip() {

            return "Prüfung per E-Mail versenden";
        }

        /**
         * (non-Javadoc)
         * 
         * @see de.talvano.fred.gui.FredTool#reasonNotEnabled(java.lang.Object)
         */
        @Override
        public final String reasonNotEnabled(Object values) {

            // kein GO?
            Exam exam = ExamExportPane.this.openPool.getActiveExam();
            if (exam == null) {
                return "Keine Prüfung gewählt.";
            } else if (!exam.isFinalized()) {
                return "Die Prüfung ist noch nicht festgeschrieben.";
            } else {
                return null;
            }
        }

        /**
         * (non-Javadoc)
         * 
         * @see de.talvano.fred.gui.FredTool#action(java.lang.Object)
         */
        @Override
        public final void action(Object values) {

            // Adresse erfragen
            this.to = FredMain.getProperty("exam.mail.to");
            // A missing stored address becomes an empty default for the input dialog.
            if (this.to == null) {
                this.to = "";
            }

            this.to = JOptionPane.showInputDialog("E-Mail-Adresse des Empfängers", this.to);
            // Null means the user cancelled the dialog, so nothing is saved or sent.
            if (this.to == null) {
                return;
            }

            // Only an address that passes Stuff.validEmailAddress is stored and used. An invalid
            // one shows a message and ends the action without saving.
            if (!Stuff.validEmailAddress(this.to)) {

                JOptionPane.showMessageDialog(WindowsRegistry.getFrame(), this.to + " ist keine gültige E-Mail-Adresse");

            } else {

                // in Einstellung sichern
                FredMain.saveProperty("exam.mail.to", this.to);

                // GO
                Exam exam = ExamExportPane.this.openPool.getActiveExam();

                // Mailer aufbauen und starten
                // Heading vignettes are left out, and the exam's vignettes are sent as copies.
                List<Vignette> cc = new ArrayList<Vignette>();
                // For an exam of four vignettes whose first one is a heading, indices 0 to 3 are
                // visited, each is copied, and three copies end up in cc.
                for (int i = 0; i < exam.countVignettes(); i++) {
                    Vignette vignette = exam.getVignette(i).copyVignette();
                    if (!vignette.isHeading())
                        cc.add(vignette);
                }
                // The mailer is created on the first send. Later sends reuse the same instance and
                // call init again with the new recipient, copies and exam name.
                if (ExamExportPane.this.sendMail == null) {
                    ExamExportPane.this.sendMail = new ExportVignettesViaEmail();
                }
                try {
                    // If init throws IOException, the error is reported and the mailer gets no
                    // listener and is not started.
                    ExamExportPane.this.sendMail.init(this.to, cc, exam.getName());
                } catch (IOException e) {
                    ExceptionCollector.errorOccured("Konnte den E-Mail-Versand nicht starten", e, true, null, this
                            .getClass());
                    return;
                }

                // listeners starten
                ExamExportPane.this.sendMail.setFinishedListener(this);
                // The listener is attached before the mailer is handed to ActionRunner, so
                // actionFinished can receive the finish notice.
                ActionRunner.executeAction(ExamExportPane.this.sendMail);
            }
        }

        /**
         * (non-Javadoc)
         * 
         * @see de.talvano.common.FinishedListener#actionFinished()
         */
        public void actionFinished() {

            // Zusammenfassung anzeigen

            Vector<String> sendTo = new Vector<String>();
            Vector<String> notSendTo = new Vector<String>();
            Vector<String> errors = new Vector<String>();

            // A stored send exception puts the single recipient under not-sent, with the exception
            // text as the error. Otherwise the recipient is listed as sent, so each list holds at
            // most one entry.
            if (ExamExportPane.this.sendMail.getSendException() != null) {

                notSendTo.add(SendViaMail.this.to);
                errors.add(ExamExportPane.this.sendMail.getSendException().toString());

            } else {

                sendTo.add(SendViaMail.this.to);
            }

            // The summary gets the three lists for sent, not-sent and errors, and is run through
            // ActionRunner.
            ActionRunner.execute(new EmailSendSummary("Prüfung per E-Mail versenden", sendTo, notSendTo, errors));
        }
    }

    /**
     * Pool whose active exam drives every tool here and the status label. It is package-visible
     * and read by the inner tool classes.
     */
    FredPool openPool;

    private JPanel content;

    private FredToolbar<?> postToolbar;

    private FredToolbar<?> finalizeToolbar;

    private JLabel infoField;

    /**
     * Shared mail exporter, null until the first send. SendViaMail reads it again in
     * actionFinished to check for a send exception.
     */
    private ExportVignettesViaEmail sendMail;

    /**
     * Panel initialisieren
     * 
     * @param openPool
     *            aktuelle Pool
     */
    public ExamExportPane(FredPool openPool) {

        this.openPool = openPool;

        this.content = new JPanel();
        this.content.setOpaque(false);
        this.content.setLayout(new BoxLayout(this.content, BoxLayout.Y_AXIS));

        // Panel für das Festschreiben

        // Infofeld aufbauen
        {
            infoField = new JLabel();

            JPanel infoPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
            infoPanel.add(this.infoField);
            // Caps the info row at 25 pixels high so the vertical BoxLayout does not stretch it.
            // The large width lets it fill the row.
            infoPanel.setMaximumSize(new Dimension(10000, 25));
            // The label text is set at build time from the active exam, before any event arrives.
            this.updateInfoField();

            // toolbar aufbauen
            List<FredTool<?>> tools = new ArrayList<FredTool<?>>();
            List<?> sel = new ArrayList<Object>();
            tools.add(this.new Finalize());
            // SendViaMail is added only when the feature check passes, so this toolbar holds one
            // or two tools.
            if (FredMain.checkFeature(Feature.FRED_SEND_EXAM_VIA_EMAIL)) {
                tools.add(this.new SendViaMail());
            }

            // The selection list stays empty. Finalize and SendViaMail ignore their values and
            // check the pool's active exam instead.
            this.finalizeToolbar = new FredToolbar(tools, sel);
            // Initial enabling pass. Later passes happen in updateTools.
            this.finalizeToolbar.updateTools(null);

            this.content.add(new RoundedWindow("Festschreiben", infoPanel, this.finalizeToolbar.getComponent()).getContent());
            this.content.add(Box.createVerticalStrut(5));
        }

        {
            // noch nichts
            JPanel empty = new JPanel();
            // A zero-sized placeholder fills the content slot of the export window, which shows
            // only its toolbar.
            Dimension d = new Dimension(0, 0);
            empty.setPreferredSize(d);
            empty.setMaximumSize(d);

            // toolbar aufbauen
            List<FredTool<?>> tools = new ArrayList<FredTool<?>>();
            List<?> sel = new ArrayList<Object>();

            // The export tools get the pool itself rather than this pane. Their enabled state is
            // refreshed together with the others in updateTools.
            tools.add(new ExportKlausTool(this.openPool));
            tools.add(new ExportPdf(this.openPool, false, false));
            tools.add(new ExportOdtTool(this.openPool, false, false));
            tools.add(new ExportDocTool(this.openPool, false, false));

            this.postToolbar = new FredToolbar(tools, sel);
            this.postToolbar.updateTools(null);

            this.content.add(new RoundedWindow("Exportieren", empty, this.postToolbar.getComponent()).getContent());

            // Vertical glue takes the spare height, so both windows stay at the top of the panel.
            this.content.add(Box.createVerticalGlue());
        }

        // listen to changes
        this.openPool.addExamListener(this);
    }

    /**
     * neue Prüfung aktiviert
     */
    public final void activate() {

        // Refreshes the toolbars and the label for the exam that is active when this step is
        // shown.
        this.updateTools();
    }

    /**
     * Button-Zustände aktualisieren
     */
    private void updateTools() {

        // Both toolbars re-evaluate their tools with null values, then the label is rewritten. All
        // three read the active exam at call time.
        this.postToolbar.updateTools(null);
        this.finalizeToolbar.updateTools(null);
        this.updateInfoField();
    }

    private void updateInfoField() {

        Exam exam = this.openPool.getActiveExam();

        // Three cases: no active exam; a finalized exam, which shows its finalization date and
        // time; or an exam not yet finalized, where the label notes that export is not possible.
        if (exam == null) {
            this.infoField.setText("Keine Prüfung aktiv.");
        } else if (exam.isFinalized()) {
            this.infoField.setText("Festgeschrieben am: " + Stuff.formatDate(exam.getFinalized()) + " "
                    + Stuff.formatTime(exam.getFinalized()));
        } else {
            this.infoField.setText("Prüfung noch nicht festgeschrieben, Export nicht möglich.");
        }
    }

    public final JComponent getComponent() {

        return this.content;
    }

    /**
     * Tool that finalizes the active exam. The finalized state it produces is what SendViaMail
     * requires before it enables itself.
     */
    private final class Finalize extends FredTool<Object> {

        @Override
        public final String getName() {

            return "Jetzt festschreiben";
        }

        @Override
        public final String getTooltip() {

            return "Ende der Prüfungsbearbeitung markieren und den Stand für den Export festschreiben";
        }

        /**
         * nur wenn GO gewählt und noch nicht festgeschrieben
         */
        @Override
        public final String reasonNotEnabled(Object values) {

            // kein GO?
            Exam exam = ExamExportPane.this.openPool.getActiveExam();
            if (exam == null) {
                return "Keine Prüfung gewählt.";
            } else if (exam.isFinalized()) {
                return "Die Prüfung ist bereits festgeschrieben.";
            } else {
                return null;
            }
        }

        /**
         * festschreiben und sperren
         */
        @Override
        public final void action(Object values) {

            // festschreiben
            if (GuiUtils
                    .askForConfirmation(
                            "Prüfung festschreiben",
                            "Durch das Festschreiben kann die aktuelle Prüfung nicht mehr verändert werden. Möchten Sie fortfahren?")) {
                // Declining the confirmation leaves the exam unchanged. On confirmation, the pool
                // finalizes the exam that is active at that moment.
                ExamExportPane.this.openPool.finalizeExam(ExamExportPane.this.openPool.getActiveExam());
            }
        }
    }
}
