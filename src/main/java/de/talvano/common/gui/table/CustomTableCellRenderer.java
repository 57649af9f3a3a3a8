/*
 * Renders table cells as text, first converting the value to a string: through the ObjectPrinter
 * if one is set, otherwise numbers as three-digit formatted text aligned right (NaN and infinity
 * shown as a dash), dates through Stuff, and anything else through String.valueOf. The string then
 * goes to DefaultTableCellRenderer, and colors, font and alignment are applied afterwards. A
 * tooltip with the full text is set only when the text is wider than its column. The public
 * constructor leaves colors, font and printer null, so the table's own colors and the default font
 * apply.
 */
package de.talvano.common.gui.table;

import de.talvano.common.Stuff;
import de.talvano.common.actions.ObjectPrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.Date;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

// -----------------------------------------------------------------------------
public final class CustomTableCellRenderer extends DefaultTableCellRenderer {
  // ---------------------------------------------------------------------------
  private Color        fgColor, bgColor;
  private Font         font;
  private boolean      showTooltips;
  private ObjectPrinter   genericObjPrinter;
  // ---------------------------------------------------------------------------
  public CustomTableCellRenderer(boolean showToolTips) {    
    this(null, null, null, showToolTips);
  }
  // ---------------------------------------------------------------------------
  private CustomTableCellRenderer(Color fg, Color bg, Font font, boolean showToolTips) {
    this(null, null, null, showToolTips, null);
  }
  // ---------------------------------------------------------------------------
  private CustomTableCellRenderer(Color fg, Color bg, Font font, boolean showToolTips,
                                  ObjectPrinter genericObjPrinter) {
    fgColor = fg;
    bgColor = bg;
    this.font = font;
    this.showTooltips = showToolTips;
    this.genericObjPrinter = genericObjPrinter;
  }
  // ---------------------------------------------------------------------------
  public final Component getTableCellRendererComponent(JTable table,
      Object value, boolean selected, boolean hasFocus, int row, int col) {
    Component comp;
    String str;
    int alignment = SwingConstants.LEFT;
    TableColumnModel tcm;
    TableColumn column;

    // A configured printer takes precedence over every type check, null values included.
    if (genericObjPrinter != null) {
      str = genericObjPrinter.format(value);
    } else if (value == null) {
      str = null;
    } else if (value instanceof Number) {
      double val = ((Number) value).doubleValue();

      // Example: 1/0.0 yields Infinity and renders as the dash instead of formatted digits.
      if (!Double.isNaN(val) && !Double.isInfinite(val)) {
        str = Stuff.formatThreeDigits((val));
      } else {
        str = "–";
      }
      alignment = SwingConstants.RIGHT;
    } else if (value instanceof Date) {
      str = Stuff.formatDate(((Date) value));
    } else {
      str = String.valueOf(value);
    }

    // Passing the string instead of the value keeps the superclass from applying its own
    // formatting.
    comp = super.getTableCellRendererComponent(table, str, selected, hasFocus, row, col);

    if (font != null) {
      comp.setFont(font);
    }

    // Selected cells always use the table's selection colors, ignoring fgColor and bgColor.
    if (selected) {
      comp.setForeground(table.getSelectionForeground());

      comp.setBackground(table.getSelectionBackground());
    } else {
      comp.setForeground((fgColor != null) ? (fgColor) : (table.getForeground()));

      comp.setBackground((bgColor != null) ? (bgColor) : (table.getBackground()));
    }

    // The one renderer component is reused for every cell, so alignment is reset on each call;
    // otherwise a right-aligned number would leave following text cells right-aligned.
    this.setHorizontalAlignment(alignment);

    if (showTooltips && comp instanceof JComponent && str != null) {
      tcm = table.getColumnModel();

      if (tcm != null) {
        column = tcm.getColumn(col);

        // A preferred width larger than the column width means the text is cut off, so the full
        // text is shown as a tooltip.
        if (column == null || comp.getPreferredSize().getWidth() > column.getWidth()) {
          if (comp instanceof JComponent) {
            ((JComponent) comp).setToolTipText(str);
          }
        } else {
          if (comp instanceof JComponent) {
            ((JComponent) comp).setToolTipText(null);
          }
        }
      } else {
        ((JComponent) comp).setToolTipText(null);
      }
    } else {
      // The tooltip is cleared because the reused component would otherwise keep the text of a
      // previously rendered cell.
      if (comp instanceof JComponent) {
        ((JComponent) comp).setToolTipText(null);
      }
    }

    return comp;
  }
  // ---------------------------------------------------------------------------
}
// -----------------------------------------------------------------------------
