/*
 * Specialises the blueprint dialog to create a new exam. It proposes a unique exam name from the
 * chosen blueprint and, on submit, builds an Exam from the matching vignettes that the blueprint
 * search found.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.Blueprint;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPool;

import javax.swing.JFrame;

/**
 * Dialog fuer die Blaupause. Erlaubt das Erstellen einer neuen Pruefung.
 * 
 */
public final class GenerateFromBlueprintDialog extends BluePrintDialog {
  /**
   * Textfelder fuer den Namen der Pruefung.
   * 
   */
  private FredTextField examNameField;

  /**
   * Standard Konstruktor. Fuellt Daten.
   * 
   * @param openPool
   * @param parent
   */
  public GenerateFromBlueprintDialog(final FredPool openPool, final JFrame parent) {
    super(openPool, parent);
  }

  @Override
  final boolean startSearchingVisible() {
    return true;
  }

  @Override
  final String heading() {
    return "Neue Prüfung aus Blaupause erstellen";
  }

  @Override
  final String nameLabel() {
    return "Name der Prüfung:";
  }

  @Override
  final void setNameFieldText(final Blueprint blueprint) {
    super.setNameFieldText(blueprint);
    String blueprintName = blueprint.getName();
    int cnt = 0;
    // Tries names until the pool has no exam with that name: for blueprint A, first Neue Prüfung
    // (A), then Neue Prüfung - 1 (A), then Neue Prüfung - 2 (A), and so on.
    String candidate = genCandidateExamname(blueprintName, cnt);
    while (openPool.findExamByName(candidate) != null)
      candidate = genCandidateExamname(blueprintName, ++cnt);
    examNameField.setText(candidate);
  }

  private static String genCandidateExamname(final String blueprintName, final int cnt) {
    if (cnt > 0)
      return "Neue Prüfung - " + cnt + " (" + blueprintName + ")";
    return "Neue Prüfung (" + blueprintName + ")";
  }

  @Override
  final FredTextField nameField() {
    return examNameField;
  }

  @Override
  final void initNameField() {
    // The exam field is created here, so nameField returns null until initNameField has run.
    super.initNameField();
    examNameField = new FredTextField("Neue Prüfung", 30);
  }

  @Override
  protected final boolean submitDialog() {
    boolean result;
    // Refuses to submit while the search has found no vignettes, showing an error and returning
    // false; otherwise the exam is created in the pool under the typed name.
    if (!(result = !blueprintFinder.getMatchingVignettes().isEmpty())) {
      GuiUtils.showErrorPopup("Sie haben noch keine Aufgaben gesucht.");
    } else {
      // Neue Pruefung!
      newExam = new Exam(examNameField.getText());
      openPool.createNewExam(newExam, blueprintFinder.getMatchingVignettes());
    }
    return result;
  }
}
