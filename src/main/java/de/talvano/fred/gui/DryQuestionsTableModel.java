/*
 * Table model over an ordered in-memory list of questions, showing each question's type name and
 * text as two string columns. Insertions keep question texts unique within the list, moves act on
 * the row indices of the given questions, and every change fires a full table refresh.
 */
package de.talvano.fred.gui;

import de.talvano.common.Stuff;
import de.talvano.fred.model.FredQuestion;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public final class DryQuestionsTableModel extends AbstractTableModel {
   private ArrayList<FredQuestion> data = new ArrayList();

   public final int getRowCount() {
      return this.data.size();
   }

   public final int getColumnCount() {
      return 2;
   }

   public final String getColumnName(int column) {
      switch(column) {
      case 0:
         return "Art";
      case 1:
         return "Name";
      default:
         throw new IllegalArgumentException();
      }
   }

   public final Class<?> getColumnClass(int column) {
      return String.class;
   }

   /**
    * Column 0 holds the name of the question's type and column 1 its text; any other column throws
    * IllegalArgumentException.
    */
   public final Object getValueAt(int row, int column) {
      switch(column) {
      case 0:
         return this.data.get(row).getType().getName();
      case 1:
         return this.data.get(row).getText();
      default:
         throw new IllegalArgumentException();
      }
   }

   public final int findQuestion(FredQuestion mcQuestion) {
      return this.data.indexOf(mcQuestion);
   }

   /**
    * Inserts right after the given question, or at the top when after is null; a question not in
    * the list gives indexOf -1 and therefore place 0. Example: with [A, B] and after = A, place is
    * 1, giving [A, new, B].
    */
   public final void addQuestion(FredQuestion newQuestion, FredQuestion after) {
      int place = 0;
      if (after != null) {
         place = this.data.indexOf(after) + 1;
      }

      // Uniqueness is checked before insertion, so the new question is compared only with the
      // others.
      newQuestion.ensureTextUnique(this.data);
      this.data.add(place, newQuestion);
      this.fireTableDataChanged();
   }

   public final void removeQuestion(List<FredQuestion> toRemove) {
      this.data.removeAll(toRemove);
      this.fireTableDataChanged();
   }

   public final void moveQuestionsUp(List<FredQuestion> toMove) {
      int[] indexOfMovers = this.findIndices(toMove);
      Stuff.moveUp(this.data, indexOfMovers);
      this.fireTableDataChanged();
   }

   /**
    * An empty selection is rejected before any index lookup.
    */
   private int[] findIndices(List<FredQuestion> toMove) {
      if (toMove.isEmpty()) {
         throw new IllegalArgumentException("Empty mover list");
      } else {
         int[] indexOfMovers = Stuff.findIndices(this.data, toMove);
         return indexOfMovers;
      }
   }

   public final void moveQuestionsDown(List<FredQuestion> toMove) {
      int[] indexOfMovers = this.findIndices(toMove);
      Stuff.moveDown(this.data, indexOfMovers);
      this.fireTableDataChanged();
   }

   /**
    * Keeps the row position: the old question is removed, the replacement is made unique against
    * the remaining questions, and it is inserted at the old index. If mcQuestion is absent, pos is
    * -1 and ArrayList.add throws IndexOutOfBoundsException.
    */
   public final void updateQuestion(FredQuestion mcQuestion, FredQuestion updated) {
      int pos = this.data.indexOf(mcQuestion);
      this.data.remove(mcQuestion);
      updated.ensureTextUnique(this.data);
      this.data.add(pos, updated);
      this.fireTableDataChanged();
   }

   public final FredQuestion question(int row) {
      return this.data.get(row);
   }

   public final int countQuestions() {
      return this.data.size();
   }

   public final void clear() {
      this.data.clear();
      this.fireTableDataChanged();
   }
}
