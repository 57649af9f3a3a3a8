package de.talvano.fred.gui;

import de.talvano.fred.FredMain;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPool;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Panel des Wizards zum Verwalten, Entwerfen, Exportieren und Importieren der
 * Prüfung.
 */
public final class ExamPane {

    // Panel als Ganzes
    private JPanel content = new JPanel(new BorderLayout());

    // aktuelle Prüfung und Pool
    private FredPool openPool;

    // aktueller Schritt
    private ExamStep currentStep;

    // Mainframe des Programms
    private JFrame mainFrame;

    // Panel, um die verschiedenen Step-Panel aufzunehmen
    private JPanel inner;

    // Statusanzeige oben
    private ExamStatusPane examStatus;

    // Kartenlayout des inneren Panels
    private CardLayout layout;

    // Panels pro Step
    private HashMap<ExamStep, ExamStepPane> steps;

    /**
     * zusammenbauen. Sowohl Statusanzeige als auch die Panels der Schritte
     * werden angelegt.
     * 
     * @param openPool
     *            aktuelle Prüfpool
     * @param mainFrame
     *            Mainframe des Programms
     */
    public ExamPane(FredPool openPool, JFrame mainFrame) {

        // Gesamtpanel gestalten
        this.content.setBackground(FredMain.BACKGROUND);
        // The content panel paints the program background itself, while the inner panels stay
        // transparent.
        this.content.setOpaque(true);
        this.content.setBorder(BorderFactory.createEmptyBorder(17, 15, 15, 25));

        this.mainFrame = mainFrame;
        this.openPool = openPool;

        // Panel für aktuellen Arbeitsschritt
        this.layout = new CardLayout();
        this.inner = new JPanel(this.layout);
        this.inner.setOpaque(false);
        // The status pane must exist before selectStep runs, because selectStep calls
        // updateStatus.
        this.examStatus = new ExamStatusPane(this);
        this.content.add(this.examStatus.getContent(), BorderLayout.NORTH);
        this.content.add(this.inner, BorderLayout.CENTER);

        // Panels für die einzelnen Schritte anlegen
        this.steps = new HashMap<ExamStep, ExamStepPane>();
        // Every ExamStep value needs an entry here; a step without a pane makes the loop below
        // fail with a NullPointerException.
        this.steps.put(ExamStep.CHOOSE_EXAM, new ManageExamsPane(this, openPool));
        this.steps.put(ExamStep.STRUCTURE, new ExamStructurePane(this.openPool, mainFrame));
        this.steps.put(ExamStep.PERMUTATIONS, new ExamPermutationsPane(this.openPool));
        this.steps.put(ExamStep.PREVIEW, new ExamPreviewPane(this.openPool));
        this.steps.put(ExamStep.EXPORT, new ExamExportPane(this.openPool));

        // Panels dem Wizard hinzufügen
        for (ExamStep step : ExamStep.values()) {
            // The card name is step.name(), the same key that selectStep passes to layout.show.
            this.inner.add(this.steps.get(step).getComponent(), step.name());
        }

        // Start mit Schritt "Prüfung auswählen"
        this.selectStep(ExamStep.CHOOSE_EXAM);
    }

    /**
     * wählt einen Schritt aus
     * 
     * @param step
     *            ExamStep
     */
    public final void selectStep(ExamStep step) {

        // wechseln
        this.currentStep = step;

        // activate
        this.steps.get(this.currentStep).activate();

        // neue Karte wählen
        this.layout.show(this.inner, this.currentStep.name());

        // Menü aktualisieren
        this.examStatus.updateStatus();
    }

    /**
     * aktueller Schritt
     * 
     * @return current step
     */
    public final ExamStep getCurrentStep() {

        return this.currentStep;
    }

    /**
     * Prüfung in Wizard aktivieren
     * 
     * @param exam
     *            exam
     */
    public final void activate(Exam exam) {

        // neue Prüfung aktivieren
        this.openPool.setActive(exam);
    }

    /**
     * get main frame
     * 
     * @return main frame
     */
    public final JFrame getMainFrame() {

        return this.mainFrame;
    }

    /**
     * passenden Arbeitsschritt wählen
     * 
     */
    public final void activate() {

        // kein GO?
        Exam exam = this.openPool.getActiveExam();
        // With no active exam, the wizard always goes back to choosing an exam.
        if (exam == null) {
            this.selectStep(ExamStep.CHOOSE_EXAM);
        } else {
            // nach exam-Status entscheiden, welcher Schritt gewählt wird
            switch (exam.getState()) {

            // An exam in preparation opens the structure step. Exported and reimported exams go
            // back to the exam list.
            case PREPARE:
                this.selectStep(ExamStep.STRUCTURE);
                break;
            case EXPORTED:
            case REIMPORTED:
                this.selectStep(ExamStep.CHOOSE_EXAM);
                break;
            // Any other state throws, so new exam states must be mapped here.
            default:
                throw new IllegalStateException();
            }
        }
    }

    /**
     * get content for display on main frame
     * 
     * @return component
     */
    public final Component getContent() {

        return this.content;
    }
}
