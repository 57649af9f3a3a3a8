/*
 * Modal dialog that creates one new variant (permutation) of the pool's active exam from the
 * values in a PermutationEditor and registers it with the pool.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredPermutation;
import de.talvano.fred.model.FredPool;

import java.util.ArrayList;

import javax.swing.JFrame;

public final class CreatePermutationDialog extends FredDialog {
   private PermutationEditor editor;
   private FredPool openPool;

   public CreatePermutationDialog(JFrame parent, FredPool openPool) {
      super("Neue Variante", parent, true);
      this.editor = new PermutationEditor();
      this.openPool = openPool;
      this.init();
   }

   protected final RoundedWindow getRoundedWindow() {
      return new RoundedWindow("Varianteneigenschaften", this.editor.getContent(), null);
   }

   protected final void resetFields() {
      this.editor.clear();
   }

   /**
    * The permutation is built for the exam that is active at submit time. It is wrapped in a
    * one-element list because the pool method takes a list. The method always returns true.
    */
   protected final boolean submitDialog() {
      Exam activeExam = this.openPool.getActiveExam();
      FredPermutation newOne = this.editor.createNewPermutation(activeExam);
      ArrayList permis;
      (permis = new ArrayList()).add(newOne);
      this.openPool.createNewPermutations(activeExam, permis);
      return true;
   }
}
