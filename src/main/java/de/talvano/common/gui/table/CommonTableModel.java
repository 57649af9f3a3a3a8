/*
 * Adapts a list of column descriptors (Col) to a Swing table model that shows only a chosen
 * subset, held in realCols in display order. Construction creates a ColumnsConfig from
 * getModelName() and, by default, calls initCols, which merges the saved column property with the
 * columns that cannot be deselected. Every cell, name, class, editability and width query maps the
 * view column index straight into realCols. setColSelection inserts or removes columns at runtime,
 * and saveColConfig writes the current order and widths back through saveColumConfigProperty.
 * Because the superclass constructor calls getModelName, getAllCols and loadColumnConfigProperty,
 * subclasses must have them working before their own fields are initialized.
 */
package de.talvano.common.gui.table;

import de.talvano.common.Intl;
import de.talvano.common.actions.StatusCollector;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

public abstract class CommonTableModel<T> extends AbstractTableModel {
  
	private static final Logger        LOG = Logger.getLogger(CommonTableModel.class);
	
	protected ColumnsConfig colConf;  
	
  private Col<?>[] realCols;
  private boolean editableOverride = true;
  // -------------------------------------------------------------------------
  public abstract Col<?>[] getAllCols();
  // -------------------------------------------------------------------------
  protected CommonTableModel() {
    this(true);
  }
  // -------------------------------------------------------------------------
  protected CommonTableModel(boolean initializeColumns) {
  	
  	// The config is created even when initializeColumns is false, so initCols can still run later.
  	colConf = new ColumnsConfig(getModelName());
  	
    if (initializeColumns) {
    	// With initializeColumns false, realCols stays null until initCols is called, so every
    	// table query before that throws.
    	this.initCols();
    }
  }
  // -------------------------------------------------------------------------
  @NonNls
	protected abstract String getModelName();
	// -------------------------------------------------------------------------
  protected final void initCols() {
  	
  	// confs holds the saved columns in their stored order, each with a stored width.
  	List<ColumnConfig> confs = colConf.genSelectedAsList(getAllCols(), loadColumnConfigProperty());
  	
  	// 1. alle mandatory hinzufügen	
		Set<Col<?>> mandatoryCols = new HashSet<Col<?>>();
		List<Col<?>> colsTmp = new ArrayList<Col<?>>();
		Col<?>[] allCols = getAllCols();
			
		// alle mandatorynes hinzufügen
		for (Col<?> col:allCols) {
			// Non-selectable columns must always be shown; any not covered by the saved list are
			// prepended in step 3.
			if (!col.isSelectable()) {
				mandatoryCols.add(col);
			}
		}
		
		// 2. jetzt die gespeicherten Spalten hinzufügen
		for (ColumnConfig colConf:confs) {			
			for (Col<?> col: allCols) {
				// Saved entries are matched to columns by name; the first column with that name
				// wins.
				if (Intl.equals(col.colName(), colConf.getName())) {
					// A name that appears twice in the saved list adds its column only once.
					if (!colsTmp.contains(col)) {
						
						// The saved width becomes the column's preferred width before the table is
						// built.
						col.setPreferredWith(colConf.getColWidth());
						
						colsTmp.add(col);
						// A mandatory column already placed by the saved order keeps that position
						// and is not prepended again.
						mandatoryCols.remove(col);
						break;
						
					}
				}
			}
		}
		// 3. jetzt die verbliebenen ergänzen
		for (Col<?> col:mandatoryCols) {
			// Each remaining mandatory column is inserted at index 0, so they end up in front;
			// their relative order follows the HashSet iteration. Example: all [A(mandatory),B,C],
			// saved [C,B] gives [A,C,B].
			colsTmp.add(0, col);
		}
	
		realCols = new Col[colsTmp.size()];
		
		for (int i=0; i<realCols.length; i++) {
			realCols[i] = colsTmp.get(i);	  	
		}
  }
	// -------------------------------------------------------------------------
	/**
	 * Sollte idealerweise etwas aus dem CONFIG bekommen.
	 */
	protected abstract String loadColumnConfigProperty();
	
	// -------------------------------------------------------------------------
  public int getColumnCount() {
    return realCols.length;
  }
  // -------------------------------------------------------------------------
  public Object getValueAt(int rowIndex, int columnIndex) {
    // Values come from the column descriptor by row; this model keeps no row data of its own.
    return realCols[columnIndex].getValue(rowIndex);
  }
  // -------------------------------------------------------------------------
  @SuppressWarnings("unchecked")
	public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
  	Object tmp = null;

  	String invalid = null;
  	
  	Col colTmp = realCols[columnIndex];
  	
  	if (invalid != null) {
  		StatusCollector.receiveError(invalid);
  		return;
  	}
  	
		tmp = realCols[columnIndex].getValue(rowIndex);

		// Writes and fires an update only when the value changes; equal values and null replaced
		// by null cause no event.
		if ((tmp == null && aValue != null) || (tmp != null && !tmp.equals(aValue))) {
			realCols[columnIndex].setValueO(aValue, rowIndex);
			this.fireTableCellUpdated(rowIndex, columnIndex);
		}
  }
  // -------------------------------------------------------------------------
  public String getColumnName(int column) {
    return realCols[column].colName();
  }
  // -------------------------------------------------------------------------
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    Col col = realCols[columnIndex];
    
    // A cell is editable only when editableOverride is true and the column allows editing for that
    // row.
    if (editableOverride && col.isEditable(rowIndex)) {
      return true;
    } else {
      return false;
    }
  }
  // -------------------------------------------------------------------------
  public Class<?> getColumnClass(int column) {
    return realCols[column].dataClass();
  }
  // -------------------------------------------------------------------------
  public final Comparator<?> getIndividualColumnComparator(int column) {
    return realCols[column].individualComparator();
  }
  // -------------------------------------------------------------------------
  public final int getPreferredWidth(int column) {
    return realCols[column].getPreferredWidth();
  }
  // -------------------------------------------------------------------------
  public final int getMaxWidth(int column) {
    return realCols[column].getMaxWidth();
  }
  // -------------------------------------------------------------------------
  @SuppressWarnings("unchecked")
	public final boolean setColSelection(Col<?> col, boolean select) {
  	
  	// The last visible column can't be hidden; false tells the caller nothing changed.
  	if (!select && realCols.length == 1) {
  		return false;
  	} else {
  		// The new column is placed after the shown columns that precede it in getAllCols(). With
  		// all [A,B,C] and shown [A,C], selecting B gives [A,B,C]. With all [A,B,C,D] and shown
  		// [A,D], selecting C gives [A,C,D]. A column not in getAllCols()
  		// goes to the front.
  		if (select && !isReal(col)) {
  			Col[] allCols1 = new Col[realCols.length + 1];
				int indexOfColInAll;
  			
  			// col muss an richtiger stelle eingefügt werden
  			if ((indexOfColInAll = findIndex(col, getAllCols())) < 0) {
  				// A column not in getAllCols() has no reference position, so it goes to the front.
  				allCols1[0] = col;
  				
  				System.arraycopy(realCols, 0, allCols1, 1, realCols.length);
  			} else if ((indexOfColInAll = countRealBefore(indexOfColInAll)) >= realCols.length) {
  				System.arraycopy(realCols, 0, allCols1, 0, realCols.length);
  				
  				allCols1[allCols1.length-1] = col;
				} else {
          // On index zu rechnen rechts unten realCols[index] kommt nicht mehr
          // hinzu, sondern das kommt dann real[index+1] ->
  				System.arraycopy(realCols, 0, allCols1, 0, indexOfColInAll);
  				allCols1[indexOfColInAll] = col;
  				// Shifts the shown columns from the insertion index one place right to make room
  				// for col.
  				System.arraycopy(realCols, indexOfColInAll, allCols1, indexOfColInAll+1, realCols.length-(indexOfColInAll));
				}
  			
  			realCols = allCols1;
  		} else if (!select && isReal(col)) {
  			CommonTableModel<?> ctm = this;
  			// isReal(col) holds here, so findIndex below returns a valid index and the array
  			// shrinks by exactly one.
  			Col[] cols = new Col[ctm.realCols.length-1];
  			int index;
  			
  			index = findIndex(col, ctm.realCols);
  			
  			System.arraycopy(ctm.realCols, 0, cols,0 , index);
  			// Copies the columns after index one place left, closing the gap.
  			System.arraycopy(ctm.realCols, index+1, cols, index , ctm.realCols.length-(index+1));
  			
  			ctm.realCols = cols;
  		}
  		// Fires a structure change and returns true even when col was already in the requested
  		// state.
  		this.fireTableStructureChanged();
  		return true;
		}
	}
  // -------------------------------------------------------------------------
	private int countRealBefore(int indexInAll) {
		Col<?>[] allCols = getAllCols();
		int count = 0;
		
		// Only columns strictly before indexInAll are counted, so col itself never adds to its own
		// position.
		for (int i=0; i<indexInAll; ++i) {
			if (isReal(allCols[i])) {
				count++;
			}
		}
		return count;
	}
	// -------------------------------------------------------------------------
	private static int findIndex(Col<?> col, Col<?>[] cols) {
		Col<?> act;
		
		for (int i=0; i<cols.length; ++i) {
			act = cols[i];
			
			// Comparison uses Col.equals, so identity only matters if Col leaves equals
			// unoverridden.
			if (act.equals(col)) {
				return i;
			}
		}
		return -1;
	}
	// -------------------------------------------------------------------------
	public final boolean[] getSelectedCols() {
		Col<?>[] allCols = getAllCols();
		
		boolean[] result = new boolean[allCols.length];
		
		for (int i=0; i<allCols.length; i++) {
			// The result runs parallel to getAllCols(), marking which ones are currently shown.
			result[i] = isReal(allCols[i]);
		}
		return result;
	}
	// -------------------------------------------------------------------------
	private boolean isReal(Col<?> col) {
		for (Col<?> act:realCols) {
			if (col.equals(act)) {
				return true;
			}
		}
		return false;
	}
	
	// -------------------------------------------------------------------------
	public final void saveColConfig(TableColumnModel colMod) {
		LinkedList<TableColumn> cDef = new LinkedList<TableColumn>();
		
		// The TableColumnModel gives the view order, including any columns the user dragged, so
		// that order is what gets saved.
		for (int i=0; i<colMod.getColumnCount();++i) {
			cDef.add(colMod.getColumn(i));
		}
		
		// The subclass decides where the serialized column list is stored; the next initCols reads
		// it back through loadColumnConfigProperty.
		saveColumConfigProperty(ColumnsConfig.getPropertiesValue(cDef));
		// Jetzt muss sicherheitshalber noch die Breite gesetzt werden
		setColWidths(cDef);
		
		StatusCollector.receiveInfo(Intl.intl("generic.in.colselection.saved"));
	}
	
	// -------------------------------------------------------------------------
	/**
	 * Sollte idealerweise irgend etwas in die CONF schreiben.
	 * @param value
	 */
	protected abstract void saveColumConfigProperty(String value);
	// -------------------------------------------------------------------------
	private void setColWidths(List<TableColumn> cols) {
			
		for (TableColumn tCol:cols) {
			for (Col<?> col:realCols) {
				// Table columns are matched to descriptors by their header text, so a header that
				// differs from colName() keeps its old width.
				if (Intl.equals(col.colName(), String.valueOf(tCol.getHeaderValue()))) {
					col.setPreferredWith(tCol.getWidth());
					break;
				}
			}
		}
	}
	// -------------------------------------------------------------------------
}
