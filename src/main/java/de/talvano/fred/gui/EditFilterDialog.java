/*
 * Modal dialog for editing an existing VignetteFilter: init(filter) loads the filter into a
 * FilterEditor, and updateFilter hands the same filter back to the editor to take the edited
 * values.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.VignetteFilter;

import javax.swing.JFrame;

public final class EditFilterDialog extends FredDialog {
   private FilterEditor editor;
   private VignetteFilter filter;

   public EditFilterDialog(JFrame parent, FredPool pool) {
      super("Filter bearbeiten", parent, true);
      this.editor = new FilterEditor(pool);
      this.init();
   }

   protected final RoundedWindow getRoundedWindow() {
      return new RoundedWindow("Filtereigenschaften", this.editor.getContent(), null);
   }

   protected final void resetFields() {
   }

   /**
    * The editor is cleared before it is filled, so no values from a previously shown filter
    * remain.
    */
   public final void init(VignetteFilter filter) {
      this.filter = filter;
      this.editor.clear();
      this.editor.fillFields(filter);
   }

   public final void updateFilter() {
      this.editor.updateFilter(this.filter);
   }

   /**
    * Submitting changes nothing by itself; the filter changes only when updateFilter is called.
    */
   protected final boolean submitDialog() {
      return true;
   }

   public final VignetteFilter getFilter() {
      return this.filter;
   }
}
