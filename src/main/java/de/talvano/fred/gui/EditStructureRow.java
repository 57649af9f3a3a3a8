/*
 * Modal dialog for editing one structure row, which is a heading, a complex task's shared parts, a
 * multiple-choice question or a free-text question. All four editors are cards in one panel. setup
 * picks and fills the card for a row, and submitDialog checks that editor and sends the changes to
 * the pool. The editor key set in setup drives the card shown, the editor lookup and the submit
 * switch, so setup must run before submit.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.StructureRow;
import de.talvano.fred.model.Vignette;

import java.awt.CardLayout;

import javax.swing.JFrame;
import javax.swing.JPanel;

public final class EditStructureRow extends FredDialog {
   private McQuestionEditor mcEditor;
   private FreeQuestionEditor freeQuestionEditor;
   private ComplexVignetteEditor complexVignetteEditor;
   private HeadingQuestionEditor headingQuestionEditor;
   private RoundedWindow roundedWindow;
   private Vignette vignette;
   private FredQuestion question;
   private CardLayout cardLayout;
   private JPanel cardPanel;
   private FredPool openPool;
   /**
    * Holds "heading", "complex", "mc" or "fqe", used both as the card name and as the switch key.
    */
   private String editor;

   public EditStructureRow(JFrame parent, FredPool openPool) {
      super("Aufgabe bearbeiten", parent, true);
      this.openPool = openPool;
      this.init();
   }

   /**
    * All four editors are created here with the card panel, so one dialog instance can switch
    * between them without rebuilding.
    */
   protected final RoundedWindow getRoundedWindow() {
      this.cardLayout = new CardLayout();
      this.cardPanel = new JPanel(this.cardLayout);
      this.mcEditor = new McQuestionEditor(this.openPool, true);
      this.freeQuestionEditor = new FreeQuestionEditor(this.openPool);
      this.complexVignetteEditor = new ComplexVignetteComplexFieldsEditor();
      this.headingQuestionEditor = new HeadingQuestionEditor();
      this.cardPanel.add(this.mcEditor.getComponent(), "mc");
      this.cardPanel.add(this.freeQuestionEditor.getComponent(), "fqe");
      this.cardPanel.add(this.complexVignetteEditor.getComponent(), "complex");
      this.cardPanel.add(this.headingQuestionEditor.getComponent(), "heading");
      this.roundedWindow = new RoundedWindow("Aufgabe bearbeiten", this.cardPanel, null);
      return this.roundedWindow;
   }

   protected final void resetFields() {
   }

   /**
    * Checks run in a fixed order: a heading row comes first; a complex vignette uses the complex
    * editor when the row has no question, or when its question has no points and the vignette is
    * not a heading; otherwise the question's kind decides. Example: a complex vignette row whose
    * question has no points edits the shared fields.
    */
   public final void setup(StructureRow row) {
      this.vignette = row.getVignette().getVignette();
      this.question = row.getQuestion();
      String title = "Aufgabe bearbeiten";
      if (row.isHeading()) {
         this.editor = "heading";
         title = "\u00dcberschrift \u00e4ndern";
      } else if (this.vignette.isComplex() && (this.question == null || !this.question.hasPoints() && !this.vignette.isHeading())) {
         this.editor = "complex";
      } else if (this.question.isMc()) {
         this.editor = "mc";
      } else {
         this.editor = "fqe";
      }

      // Only the chosen editor is filled; each cast relies on the selection above matching the
      // question's class.
      switch(this.editor) {
      case "complex":
         this.complexVignetteEditor.init(this.vignette);
         break;
      case "mc":
         this.mcEditor.fillFields((FredMcQuestion)this.question);
         break;
      case "fqe":
         this.freeQuestionEditor.fillFields((FredFreetextQuestion)this.question);
         break;
      case "heading":
         this.headingQuestionEditor.fillFields((FredHeadingQuestion)this.question);
      }

      // The dialog frame and the inner window both get the title, which differs only for headings.
      this.roundedWindow.setTitle(title);
      this.setTitle(title);
      this.cardLayout.show(this.cardPanel, this.editor);
   }

   /**
    * Maps the key to its editor; an unset or unknown key throws IllegalStateException.
    */
   private FredEditor editor() {
      switch(this.editor) {
      case "complex":
         return this.complexVignetteEditor;
      case "mc":
         return this.mcEditor;
      case "fqe":
         return this.freeQuestionEditor;
      case "heading":
         return this.headingQuestionEditor;
      default:
         throw new IllegalStateException("No such Editor for: " + this.editor);
      }
   }

   protected final boolean submitDialog() {
      // If the editor reports a reason, it is shown in an error popup and nothing is written; the
      // method returns true in both cases.
      if (this.editor().reasonNotPlausible() != null) {
         GuiUtils.showErrorPopup("\u00c4nderung nicht m\u00f6glich", this.editor().reasonNotPlausible());
      } else {
         switch(this.editor) {
         case "complex":
            // Rebuilds the complex task's shared parts from the heading, intro, image-question and
            // outro fields.
            this.openPool.updateComplexVignette(this.vignette, null, null, this.complexVignetteEditor.heading.getText(), this.complexVignetteEditor.intro.getText(), this.complexVignetteEditor.getImageQuestion(this.openPool), this.complexVignetteEditor.outro.getText());
            break;
         case "mc":
            // The single-question and heading cases replace the old question in the vignette with
            // a new one built from the editor.
            this.openPool.updateQuestion(this.vignette, this.question, this.mcEditor.createNewQuestion());
            break;
         case "fqe":
            this.openPool.updateQuestion(this.vignette, this.question, this.freeQuestionEditor.createNewQuestion());
            break;
         case "heading":
            this.openPool.updateQuestion(this.vignette, this.question, this.headingQuestionEditor.createNewQuestion());
         }
      }

      return true;
   }
}
