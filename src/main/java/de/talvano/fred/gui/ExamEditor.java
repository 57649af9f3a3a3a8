/*
 * Panel with one text field for naming a new exam, prefilled with a default name. createNewExam
 * builds an Exam from the current text, and clear restores the default.
 */
package de.talvano.fred.gui;

import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.Exam;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public final class ExamEditor {
   private FredTextField text;
   private JPanel content;

   public ExamEditor() {
      this.content = new JPanel(new BorderLayout());
      // The field starts with the same default text that clear restores and is 40 columns wide.
      this.text = new FredTextField("Neue Pr\u00fcfung", 40);
      this.content.add(this.text, "Center");
      this.content.setOpaque(false);
   }

   public final Exam createNewExam() {
      return new Exam(this.text.getText());
   }

   public final void clear() {
      this.text.setText("Neue Pr\u00fcfung");
   }

   public final JPanel getContent() {
      return this.content;
   }
}
