/*
 * Turns a vignette source into a flat list of table rows and shows it as a table with fixed
 * columns plus one column for each visible metadata field of the pool. setSource stores the source
 * and numbering scheme and, only when one of them changed, calls reinit, which rebuilds the rows,
 * recomputes the row numbers and notifies listeners. A complex vignette becomes a header row
 * followed by one indented row per question, and every other vignette becomes a single row. The
 * inner column classes read their cell values back through getRow and the shared numbers map, so
 * they always show the current row list.
 */
package de.talvano.fred.gui;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.gui.table.Col;
import de.talvano.fred.gui.table.FredTableModel;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;
import de.talvano.fred.model.NumberingScheme;
import de.talvano.fred.model.PermuVignetteSource;
import de.talvano.fred.model.PermutedVignette;
import de.talvano.fred.model.StructureRow;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class StructureTableModel extends FredTableModel<StructureRow> {

    /**
     * Supplies the metadata specs for the extra columns; without a pool, initCols is never called.
     */
    private FredPool pool;
    private PermuVignetteSource source;
    private NumberingScheme numberingScheme;
    /**
     * Rebuilt in place by buildModel, never replaced, so references handed out by getRowList stay
     * valid.
     */
    private List<StructureRow> rows = new ArrayList<>(100);
    /**
     * Maps each row to its display number; null when no numbering scheme is set or no source is
     * loaded.
     */
    private HashMap<StructureRow, String> numbers;

    public StructureTableModel() {
        this(null);
    }

    /**
     * The source is still null here, so buildModel leaves the rows empty; data appears only after
     * setSource.
     */
    public StructureTableModel(FredPool pool) {
        super(false);
        this.pool = pool;
        if (pool != null) {
            buildModel();
            initCols();
        }
    }

    @Override
    protected final String getModelName() {
        return "de.talvano.fred.gui.StructureTableModel";
    }

    private void buildModel() {
        rows.clear();
        // Drops numbers from the previous source, so an empty model or a missing scheme shows
        // blank numbers.
        if (numbers != null) numbers = null;

        if (source == null) return;

        for (int i = 0; i < source.countVignettes(); i++) {
            PermutedVignette vignette = source.getVignette(i);
            // A complex heading vignette falls through to the else branch and becomes one row,
            // typed by its first question. For example, a complex vignette with three questions
            // yields four rows: COMPLEX_V, then QUESTION with indices 0, 1 and 2.
            if (vignette.isComplex() && !vignette.isHeading()) {
                rows.add(new StructureRow(StructureRow.Type.COMPLEX_V, vignette, null));
                for (int i1 = 0; i1 < vignette.countQuestions(); i1++) {
                    rows.add(new StructureRow(StructureRow.Type.QUESTION, vignette, i1));
                }
            } else {
                FredQuestion question = vignette.getQuestion(0);
                if (question.getType().equals(FredQuestionType.HEADING)) {
                    rows.add(new StructureRow(StructureRow.Type.HEADING, vignette, 0));
                } else {
                    rows.add(new StructureRow(StructureRow.Type.SIMPLE_V, vignette, 0));
                }
            }
        }

        if (numberingScheme != null) {
            // Runs after all rows exist, because the scheme numbers the complete ordered list.
            numbers = numberingScheme.calculateNumbers(rows);
        }
    }

    public final int indexOf(StructureRow row) {
        return rows.indexOf(row);
    }

    @Override
    public final int getRowCount() {
        return rows.size();
    }

    public final void reinit() {
        buildModel();
        // Columns are rebuilt too, so metadata specs added to the pool since the last call get
        // their own columns.
        if (pool != null) initCols();
        fireTableDataChanged();
    }

    final StructureRow getStructureRow(int i) {
        return rows.get(i);
    }

    public final int findRow(StructureRow row) {
        return rows.indexOf(row);
    }

    /**
     * Both arguments are compared with equals, null-aware. When neither changed, nothing is
     * rebuilt and no table event is fired, so repeated calls with the same objects cost nothing.
     */
    public final void setSource(PermuVignetteSource source, NumberingScheme numberingScheme) {
        boolean changed = false;

        if (this.source == null) {
            if (source != null) changed = true;
        } else {
            if (!this.source.equals(source)) changed = true;
        }

        if (this.numberingScheme == null) {
            if (numberingScheme != null) changed = true;
        } else {
            if (!this.numberingScheme.equals(numberingScheme)) changed = true;
        }

        if (changed) {
            this.source = source;
            this.numberingScheme = numberingScheme;
            reinit();
        }
    }

    /**
     * Matches with the vignette's is method. A complex vignette's header row comes before its
     * question rows, so that header row is returned; null if none matches.
     */
    public final StructureRow find(Vignette vignette) {
        for (StructureRow row : rows) {
            if (row.getVignette().is(vignette)) return row;
        }

        return null;
    }

    /**
     * Uses equals on the permuted vignette rather than is, and returns the index of the first
     * match or -1.
     */
    public final int findRow(PermutedVignette vignette) {
        for (int i = 0; i < rows.size(); i++) {
            StructureRow row = rows.get(i);
            if (row.getVignette().equals(vignette)) return i;
        }

        return -1;
    }

    public final StructureRow getRow(int i) {
        return rows.get(i);
    }

    public final String getNumber(StructureRow row) {
        // Returns an empty string when no scheme is set, but may return null for a row the scheme
        // left out of its map.
        if (numbers == null) return "";
        return numbers.get(row);
    }

    /**
     * Returns the live list, so callers must not modify it.
     */
    public final List<StructureRow> getRowList() {
        return rows;
    }

    @Override
    public final Col<?>[] getAllCols() {
        ArrayList<Col> list = new ArrayList<>();
        list.add(new Numbering());
        list.add(new Name());
        list.add(new Points());
        list.add(new Art());

        if (pool != null) {
            for (int i = 0; i < pool.countMetadataSpecs(); i++) {
                MetadataSpec metadataSpec = pool.getMetadataSpec(i);
                if (metadataSpec.isHidden()) continue;
                if (metadataSpec.getType() == MetadataType.INT) {
                    list.add(new MetadataInt(metadataSpec));
                } else if (metadataSpec.getType() == MetadataType.DATE) {
                    list.add(new MetadataDate(metadataSpec));
                } else if (metadataSpec.getType() == MetadataType.DOUBLE) {
                    list.add(new MetadataDouble(metadataSpec));
                } else {
                    list.add(new Metadata(metadataSpec));
                }
            }
        }

        Col[] cols = new Col[list.size()];
        for (int i = 0; i < list.size(); i++) {
            cols[i] = list.get(i);
        }

        return cols;
    }

    final class Numbering extends Col {

        private Numbering() {
        }

        public final String colName() {
            return "Nr.";
        }

        protected final Class<String> dataClass() {
            return String.class;
        }

        protected final int getDefaultWidth() {
            return 60;
        }

        public final boolean isSelectable() {
            return false;
        }

        public final Object getValue(int i) {
            StructureRow row = StructureTableModel.this.getRow(i);
            if (numbers == null) return "";
            return numbers.get(row);
        }
    }

    final class Name extends Col {

        private Name() {
        }

        public final String colName() {
            return "Aufgabe";
        }

        protected final Class<String> dataClass() {
            return String.class;
        }

        protected final int getDefaultWidth() {
            return 300;
        }

        public final boolean isSelectable() {
            return false;
        }

        public final Object getValue(int i) {
            StructureRow row = StructureTableModel.this.getRow(i);
            FredQuestion question = row.getQuestion();

            // Question rows get three leading spaces so they appear indented under their complex
            // vignette's "--" row.
            switch (row.getType()) {
                case COMPLEX_V:
                    return "--";
                case QUESTION:
                    return "   " + question.getText();
                case SIMPLE_V:
                    return question.getText();
                case HEADING:
                    return question.getText();
                default:
                    throw new IllegalStateException("unknown type: " + row.getType());
            }
        }
    }

    final class Metadata extends Col {

        private MetadataSpec meta;

        private Metadata(MetadataSpec meta) {
            this.meta = meta;
        }

        public final String colName() {
            return meta.getDisplayName();
        }

        /**
         * Metadata columns are off by default and must be switched on by the user.
         */
        protected final boolean isSelectedByDefault() {
            return false;
        }

        protected final Class<String> dataClass() {
            return String.class;
        }

        private String stringValue(int row) {
            StructureRow structureRow = StructureTableModel.this.getRow(row);
            String metadata = structureRow.getVignette().getVignette().getMetadata(meta.getKey());
            // For a DATE spec the stored text is read as epoch milliseconds and formatted. A
            // missing or non-numeric value makes Long.parseLong throw, which yields an empty cell.
            if (meta.getType() == MetadataType.DATE) {
                try {
                    metadata = Stuff.formatDateTime(new Date(Long.parseLong(metadata)));
                } catch (NumberFormatException e) {
                    return "";
                }
            }
            return metadata;
        }

        public final Object getValue(int row) {
            return stringValue(row);
        }
    }

    final class MetadataDate extends Col {

        private MetadataSpec meta;

        private MetadataDate(MetadataSpec meta) {
            this.meta = meta;
        }

        public final String colName() {
            return meta.getDisplayName();
        }

        protected final boolean isSelectedByDefault() {
            return false;
        }

        protected final Class<DateTime> dataClass() {
            return DateTime.class;
        }

        /**
         * Long.parseLong also throws NumberFormatException for null, so a missing value and a
         * malformed value both leave l null.
         */
        private DateTime dateValue(int row) {
            StructureRow structureRow = StructureTableModel.this.getRow(row);
            Long l = null;
            try {
                l = Long.parseLong(structureRow.getVignette().getVignette().getMetadata(meta.getKey()));
            } catch (NumberFormatException e) {
                // ignore
            }
            return new DateTime(l);
        }

        public final Object getValue(int row) {
            return dateValue(row);
        }
    }

    final class MetadataInt extends Col {

        private MetadataSpec meta;

        private MetadataInt(MetadataSpec meta) {
            this.meta = meta;
        }

        public final String colName() {
            return meta.getDisplayName();
        }

        protected final boolean isSelectedByDefault() {
            return false;
        }

        protected final Class<Integer> dataClass() {
            return Integer.class;
        }

        private Integer intValue(int row) {
            StructureRow structureRow = StructureTableModel.this.getRow(row);
            try {
                // Integer.parseInt throws NumberFormatException for null too, so missing and
                // malformed values both show as 0.
                return Integer.parseInt(structureRow.getVignette().getVignette().getMetadata(meta.getKey()));
            } catch (NumberFormatException e) {
                return 0;
            }
        }

        public final Object getValue(int row) {
            return intValue(row);
        }
    }

    final class MetadataDouble extends Col {

        private MetadataSpec meta;

        private MetadataDouble(MetadataSpec meta) {
            this.meta = meta;
        }

        public final String colName() {
            return meta.getDisplayName();
        }

        protected final boolean isSelectedByDefault() {
            return false;
        }

        protected final Class<Double> dataClass() {
            return Double.class;
        }

        private Double doubleValue(int row) {
            StructureRow structureRow = StructureTableModel.this.getRow(row);
            try {
                String metadata = structureRow.getVignette().getVignette().getMetadata(meta.getKey());
                // Needed because Double.parseDouble throws NullPointerException, not
                // NumberFormatException, on null. Missing and malformed values both become NaN.
                if (metadata == null) return Double.NaN;
                return Double.parseDouble(metadata);
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        public final Object getValue(int row) {
            return doubleValue(row);
        }
    }

    final class Art extends Col {

        private Art() {
        }

        public final String colName() {
            return Intl.intl("vignettestable.ct.type");
        }

        protected final Class<String> dataClass() {
            return String.class;
        }

        protected final int getMaxWidth() {
            return 200;
        }

        public final boolean isSelectable() {
            return false;
        }

        public final Object getValue(int i) {
            StructureRow row = StructureTableModel.this.getRow(i);
            FredQuestion question = row.getQuestion();

            // Header and heading rows show only their row type. Question and simple rows add the
            // question type: FREE and MC keep the row type, for example "QUESTION, <name>", while
            // the other four types are labelled as an "Aufgabenteil".
            switch (row.getType()) {
                case COMPLEX_V:
                case HEADING:
                    return row.getType().toString();
                case QUESTION:
                case SIMPLE_V:
                    switch (question.getType()) {
                        case FREE:
                        case MC:
                            return row.getType().toString() + ", " + question.getType().getName();
                        case EXPLANATION:
                        case OUTRO:
                        case HEADING:
                        case IMAGE:
                            return "Aufgabenteil, " + question.getType().getName();
                        default:
                            throw new IllegalArgumentException("unknown FredQuestion type");
                    }
                default:
                    return "";
            }
        }
    }

    final class Points extends Col {

        private Points() {
        }

        public final String colName() {
            return "Punktzahl";
        }

        protected final int getMaxWidth() {
            return 100;
        }

        protected final int getDefaultWidth() {
            return 70;
        }

        protected final Class<Double> dataClass() {
            return Double.class;
        }

        public final Object getValue(int i) {
            // Points are stored in thousandths, so a stored 2500 displays as 2.5.
            return (StructureTableModel.this.getRow(i).getVignette().getVignette().countPoints()).doubleValue() / 1000.0;
        }
    }
}
