/*
 * Holds one column's saved layout, fixed at construction: its name, position, width and whether it
 * is shown. ColumnsConfig builds these from name#order#width#selected entries.
 */
package de.talvano.common.gui.table;

public final class ColumnConfig {
    private String name;
    private int colOrder;
    private int colWidth;
    private boolean colSelected;

    public ColumnConfig(String name, int colOrder, int colWidth, boolean colSelected) {
        this.name = name;
        this.colOrder = colOrder;
        this.colWidth = colWidth;
        this.colSelected = colSelected;
    }

    public final String getName() {
        return name;
    }

    public final int getColOrder() {
        return colOrder;
    }

    public final int getColWidth() {
        return colWidth;
    }

    public final boolean isColSelected() {
        return colSelected;
    }
}
