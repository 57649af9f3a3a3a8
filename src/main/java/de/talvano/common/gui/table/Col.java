/*
 * Describes one column of a table model. Subclasses give its name, value per row and data class,
 * and optionally a setter and per-row editability. The base class supplies defaults for width,
 * selection, renderer and editor. Two columns are equal when their names match ignoring case, and
 * hashCode uses the name lower-cased in the current locale. DateTime wraps a nullable timestamp so
 * it can be compared and printed in a cell. NumberCellEditor edits numeric cells using locale
 * formatting.
 */
package de.talvano.common.gui.table;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;

import java.awt.Component;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.util.Comparator;
import java.util.Date;

import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public abstract class Col<T> {
    /**
     * This renderer is shared by every column whose data class is not Boolean. Boolean columns get
     * null from getCellRenderer, which leaves the choice to the table.
     */
    private static final CustomTableCellRenderer DEFAULT_CELL_RENDERER = new CustomTableCellRenderer(true);
    /**
     * One editor instance is shared by all Double and Float columns.
     */
    private static final NumberCellEditor NUMBER_EDITOR = new NumberCellEditor(2);

    /**
     * Zero or less means unset, so getPreferredWidth falls back to getDefaultWidth.
     */
    private int preferredWidth = 0;
    private static final Logger LOG = Logger.getLogger(Col.class);

    public abstract T getValue(int row);

    public abstract String colName();

    /**
     * The cast is unchecked because of erasure. A value of the wrong type only fails once a
     * subclass's typed setValue receives it.
     */
    public final void setValueO(final Object value, final int row) {
        setValue((T) value,row);
    }

    /**
     * Editable columns must override this, because the default rejects every write.
     */
    protected void setValue(T value, int row){
        throw new UnsupportedOperationException();
    }

    /**
     * Determines if the entire col is editable. When this is not the case, please implement
     * {@link #isEditable(int)} for individual rows.
     *
     * @return true when all rows are editable, false otherwise.
     */
    public boolean isEditable() {
        return false;
    }

    /**
     * Specifies if this particular cell is editable. Required when {@link #isEditable()} is not true for
     * all rows.
     *
     * @param row the row to check for
     * @return true iff the cell is editable
     */
    protected boolean isEditable(int row) {
        return isEditable();
    }

    /**
     * Return the data class for this col. This is used in order to
     * pick the appropriate cell renderer and editor.
     *
     * @return the class of the values in this col
     */
    protected abstract Class<T> dataClass();

    protected int getDefaultWidth() {
        return 100;
    }

    /**
     * For example, after setPreferredWith(150) this returns 150. With 0 it returns
     * getDefaultWidth, which is 100 unless overridden.
     */
    protected final int getPreferredWidth() {
        if (preferredWidth > 0) {
            return preferredWidth;
        }
        return getDefaultWidth();
    }

    protected boolean isSelectedByDefault() {
        return true;
    }

    protected int getMaxWidth() {
        return 500;
    }

    /**
     * Null means the column supplies no comparator of its own.
     */
    public Comparator<T> individualComparator() {
        return null;
    }

    public TableCellRenderer getCellRenderer() {
        if (dataClass().equals(Boolean.class)) {
            return null;
        }
        return DEFAULT_CELL_RENDERER;
    }

    public TableCellEditor getCellEditor() {
        if (dataClass().equals(Double.class) || dataClass().equals(Float.class)) {
            return NUMBER_EDITOR;
        }
        return null;
    }

    /**
     * @return true when the col is offered in the column selection menu
     */
    public boolean isSelectable() {
        return true;
    }

    /**
     * This hashes the lower-cased name so that names differing only in case, which equals treats
     * as the same column, fall into the same bucket.
     */
    public int hashCode() {
        return colName().toLowerCase(Intl.getCurrentLocale()).hashCode();
    }

    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Col)) {
            return false;
        }
        Col checkAgainst = (Col) obj;
        return Intl.equalsIgnoreCase(colName(), checkAgainst.colName());
    }

    public final void setPreferredWith(int preferredWidth) {
        this.preferredWidth = preferredWidth;
    }

    /**
     * A null timestamp leaves date null. Such a value prints as an empty string and sorts before
     * every dated value.
     */
    public static class DateTime implements Comparable {
        private Date date;

        public DateTime(Long timestamp) {
            if (timestamp != null) {
                this.date = new Date(timestamp);
            }
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DateTime dateTime = (DateTime) o;

            if (date != null ? !date.equals(dateTime.date) : dateTime.date != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result;
            result = (date != null ? date.hashCode() : 0);
            return result;
        }

        @Override
        public String toString() {
            if (date == null) {
                return "";
            }
            return Stuff.formatDateTime(date);
        }

        /**
         * If exactly one side has no date, the dated side is greater. If both lack one, they are
         * equal. Otherwise the dates decide, so null, 5, 9 is the ascending order. A non-DateTime
         * argument fails the cast.
         */
        public int compareTo(@NotNull Object o) {
            DateTime other = (DateTime) o;
            if ((date == null) != (other.date == null)) {
                if (date != null) {
                    return 1;
                }
                return -1;
            } else if (date == null) {
                return 0;
            } else {
                return date.compareTo(other.date);
            }
        }
    }

    public static final class NumberCellEditor extends DefaultCellEditor {
        private DefaultFormatterFactory formatterFactory;

        /**
         * The display format shows at most 2 fraction digits and forces no integer digit, so 0.5
         * shows as .5.
         */
        public NumberCellEditor(int precision) {
            super(new JFormattedTextField());
            NumberFormat fmt = NumberFormat.getInstance(Intl.getCurrentLocale());
            fmt.setMaximumFractionDigits(2);
            fmt.setMinimumIntegerDigits(0);
            formatterFactory = new DefaultFormatterFactory(new NumberFormatter(fmt));
        }

        public final Component getTableCellEditorComponent(final JTable table, final Object value,
                                                           final boolean isSelected, final int row, final int column) {
            JFormattedTextField editor = (JFormattedTextField) super.getTableCellEditorComponent(table, value, isSelected,
                    row, column);
            // Only Number values get the number formatter and right alignment. Other values keep
            // the plain text field setup.
            if (value instanceof Number) {
                editor.setFormatterFactory(formatterFactory);
                editor.setHorizontalAlignment(SwingConstants.RIGHT);
                editor.setValue(value);
            }
            return editor;
        }

        /**
         * getCellEditorValue throws when the text does not parse. Returning false in that case
         * keeps the editor open instead of committing a bad value.
         */
        public final boolean stopCellEditing() {
            try {
                getCellEditorValue();
                return super.stopCellEditing();
            } catch (RuntimeException e) {
                return false;
            }
        }

        /**
         * Blank input gives null, which clears the cell. The text is parsed in the current locale
         * and must be consumed entirely. For example, "12,5" in a German locale gives 12.5, while
         * "12abc" stops at index 2 and throws. If nothing parses, the index stays 0 on a non-empty
         * string and the exception is thrown, so num is never null when doubleValue is called.
         */
        public final Object getCellEditorValue() {
            String s = (String) super.getCellEditorValue();
            if (Stuff.isEmptyString(s, true)) {
                return null;
            }
            try {
                ParsePosition parsePosition = new ParsePosition(0);
                NumberFormat instance = NumberFormat.getInstance(Intl.getCurrentLocale());
                Number num = instance.parse(s, parsePosition);
                if (parsePosition.getIndex() != s.length()) {
                    throw new ParseException("parsing incomplete", parsePosition.getIndex());
                }
                return num.doubleValue();
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
        }
    }

}
