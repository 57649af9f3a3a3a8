/*
 * Converts a table's column layout to and from a property string and decides which columns to show
 * and in which order. Each entry is name#order#width#selected, entries are separated by |, and the
 * key is "colsel." followed by the model name. getPropertiesValue writes the string from table
 * columns. genSelectedAsList parses a saved string, reorders and filters the model's columns by
 * it, and falls back to the default selection. setColumnSizes applies the model's preferred,
 * minimum and maximum widths to a live table.
 */
package de.talvano.common.gui.table;

import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.JTable;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import org.apache.log4j.Logger;

public class ColumnsConfig {

    private static Logger LOG = Logger.getLogger(ColumnsConfig.class);

    private String propertiesKey;

    public ColumnsConfig(String logicModelName) {
        this.propertiesKey = "colsel." + logicModelName;
        // A key over 80 chars is only logged, and shown in expert mode. It is kept as is.
        if (this.propertiesKey.length() > 80) {
            LOG.error("Model name too long for user prefs: " + logicModelName);
            if (GuiUtils.isInExpertMode()) {
                GuiUtils.showErrorPopup("Model name too long for user prefs: " + logicModelName);
            }
        }
    }

    public final String getPropertiesKey() {
        return propertiesKey;
    }

    private ArrayList<ColumnConfig> parseFromProperties(String arr) {
        if (arr == null) {
            return null;
        }
        ArrayList<ColumnConfig> out = new ArrayList<ColumnConfig>();
        StringTokenizer tokenizer = new StringTokenizer(arr, "|");
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken();
            StringTokenizer fields = new StringTokenizer(token, "#");
            // Entries that do not have exactly four fields are skipped silently. A non-numeric
            // order or width is logged and that entry is skipped.
            if (fields.countTokens() != 4) {
                continue;
            }
            try {
                out.add(new ColumnConfig(fields.nextToken(), Integer.parseInt(fields.nextToken()), Integer.parseInt(fields.nextToken()), Boolean.parseBoolean(fields.nextToken())));
            } catch (NumberFormatException e) {
                LOG.error("Could not parse colum config:" + token, e);
            }
        }
        // Sorting by saved position makes genSelectedAsList place lower positions first.
        Collections.sort(out, new Comparator() {
            public final int compare(Object obj, Object obj1) {
                ColumnConfig first = (ColumnConfig) obj;
                ColumnConfig second = (ColumnConfig) obj1;
                return first.getColOrder() - second.getColOrder();
            }
        });
        return out;
    }

    /**
     * Position is the list index and selected is always written as true. A repeated header name
     * keeps only its first occurrence. For example, A at 80 px and B at 120 px give
     * "A#0#80#true|B#1#120#true|".
     */
    public static String getPropertiesValue(List<TableColumn> allCols) {
        HashSet<String> map = new HashSet<String>();
        StringBuilder out = new StringBuilder();
        int n = allCols.size();
        for (int i = 0; i < n; i++) {
            TableColumn col = allCols.get(i);
            String name = col.getHeaderValue().toString();
            if (!map.contains(name)) {
                out.append(name).append("#");
                out.append(i);
                out.append("#");
                out.append(col.getWidth());
                out.append("#");
                out.append(true);
                out.append("|");
                map.add(name);
            }
        }
        return out.toString();
    }

    public final ArrayList<ColumnConfig> genSelectedAsList(Col<?>[] cols, String arr) {
        ArrayList<String> sorted = new ArrayList<String>();
        boolean hasInput = false;
        ArrayList<ColumnConfig> intermediate;
        // A null string means nothing is saved. A string with no valid entries still counts as
        // input and yields an empty list here.
        if ((intermediate = parseFromProperties(arr)) != null) {
            hasInput = true;
            for (Col<?> tmp : cols) {
                sorted.add(tmp.colName());
            }
            ArrayList<String> sel = new ArrayList<String>();
            for (ColumnConfig config : intermediate) {
                // Saved names that the model no longer has are ignored.
                if (!sorted.contains(config.getName())) {
                    continue;
                }
                int pref;
                // Moves the saved column to its saved position. The name at that position moves to
                // just before the last slot, then the saved name is taken out and inserted at
                // pref. For example, [A,B,C] with B saved at 0: removing A gives [B,C], adding it
                // at 1 gives [B,A,C], removing B gives [A,C], and inserting B at 0 gives [B,A,C].
                if ((pref = config.getColOrder()) >= 0 && pref < sorted.size() && sorted.indexOf(config.getName()) != pref) {
                    String wasthere = sorted.remove(pref);
                    sorted.add(sorted.size() - 1, wasthere);
                    sorted.remove(config.getName());
                    sorted.add(pref, config.getName());
                }
                if (config.isColSelected()) {
                    sel.add(config.getName());
                }
            }
            // Only names saved as selected remain, in their rearranged order.
            sorted.retainAll(sel);
        }
        // If nothing was saved, or none of the selected names still exist, the result is every
        // column selected by default, in model order.
        if (!hasInput || sorted.isEmpty()) {
            for (Col<?> c : cols) {
                if (!c.isSelectedByDefault()) {
                    continue;
                }
                sorted.add(c.colName());
            }
        }
        ArrayList<ColumnConfig> out = new ArrayList<ColumnConfig>();
        ArrayList<String> tmp = new ArrayList<String>();
        // Duplicate names are dropped, keeping the first occurrence.
        for (String s : sorted) {
            if (!tmp.contains(s)) {
                tmp.add(s);
            }
        }
        // A name takes every saved entry that matches it, keeping the saved order and width.
        // Otherwise it gets a new entry from the model column, with its index as order, its
        // default width and its default selection.
        for (String identifier : tmp) {
            boolean found = false;
            if (intermediate != null) {
                for (ColumnConfig config : intermediate) {
                    if (Intl.equals(identifier, config.getName())) {
                        out.add(config);
                        found = true;
                    }
                }
            }
            if (!found) {
                for (int i = 0; i < cols.length; i++) {
                    Col<?> col;
                    if (!Intl.equals(identifier, (col = cols[i]).colName())) {
                        continue;
                    }
                    out.add(new ColumnConfig(col.colName(), i, col.getDefaultWidth(), col.isSelectedByDefault()));
                }
            }
        }
        return out;
    }

    public static void setColumnSizes(JTable table, CommonTableModel<?> logicModel) {
        final TableColumnModel tcm = table.getColumnModel();
        final Enumeration columnEnumeration = tcm.getColumns();
        while (columnEnumeration.hasMoreElements()) {
            TableColumn tc = (TableColumn) columnEnumeration.nextElement();
            int idx;
            // Table columns the model cannot find are logged and left unchanged.
            if ((idx = logicModel.findColumn(tc.getIdentifier().toString())) == -1) {
                LOG.error("could not find column for " + tc.getIdentifier());
                continue;
            }
            int preferredWidth = logicModel.getPreferredWidth(idx);
            tc.setPreferredWidth(preferredWidth);
            // The minimum is half the preferred width, so 100 gives 50. The maximum comes from the
            // model.
            tc.setMinWidth(preferredWidth / 2);
            tc.setMaxWidth(logicModel.getMaxWidth(idx));
            LOG.debug("Setting for column " + tc.getIdentifier() + " width:" + preferredWidth + " minWidth:" + preferredWidth / 2 + " maxWidth:" + logicModel.getMaxWidth(idx));
        }
    }

}
