/*
 * Builds the variants step of the exam editor: an upper table of the active exam's variants with
 * create, shuffle and delete tools, and a lower table with the structure of one variant and up and
 * down move tools. Selection listeners that receive this pane drive the toolbars and the lower
 * table, and pool listeners rebuild the lower table's column widths and column selector when an
 * exam is activated or loaded. activate() refreshes the variant rows and locks both toolbars while
 * the active exam is finalized. The static helpers take the pane as an argument, and
 * ShufflePermutations uses createReason for its enabled state.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.fred.gui.table.FredColSelector;
import de.talvano.fred.model.EventType;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPermutation;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.MetadataEvent;
import de.talvano.fred.model.PermuVignQuestTuple;
import de.talvano.fred.model.PermutedVignette;
import de.talvano.fred.model.StructureRow;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.swing.MigLayout;

/**
 * "Varianten" step: the active exam's variants above, the selected variant's structure below.
 */

public class ExamPermutationsPane implements ExamStepPane {

    /**
     * Built once in the constructor and returned unchanged by getComponent.
     */
    private JPanel content;

    FredPool openPool;
    ActiveExamPermuTableModel permuModel;
    JTable permuTable;
    FredToolbar<Object> permuToolbar;
    /**
     * The variant last selected alone in permuTable; the move tools act on it.
     */
    FredPermutation currentPermu;
    /**
     * Besides feeding pstructTable, this model supplies the preferred widths in updateColumnWidths
     * and the row lookup in actionFinished.
     */
    StructureTableModel pstructModel;
    JTable pstructTable;
    FredToolbar<Object> pstructToolbar;

    public ExamPermutationsPane(FredPool openPool) {
        this.openPool = openPool;

        // Variants. permuToolbar is only assigned further down, so no selection change may happen
        // before then.
        permuModel = new ActiveExamPermuTableModel(openPool);
        permuTable = new JTable(permuModel);
        permuTable.getSelectionModel().addListSelectionListener(new PermutationSelectionListener(this));
        JScrollPane permuSp = GuiUtils.createScrollPane(permuTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        ArrayList<FredTool<Object>> permuTools = new ArrayList<FredTool<Object>>();
        permuTools.add(new CreatePermutationTool(this));
        permuTools.add(new ShufflePermutations());
        permuTools.add(new DeletePermutationTool(this));
        permuToolbar = new FredToolbar<Object>(permuTools, new ArrayList<FredTool<Object>>());
        // Starts the toolbar in the state it has with nothing selected.
        permuToolbar.updateTools(new ArrayList<FredPermutation>());

        // Structure of the selected variant
        pstructModel = new StructureTableModel(openPool);
        openPool.addExamListener(new PermutationStructureReloadListener(this));
        pstructTable = new JTable(pstructModel);
        pstructTable.getSelectionModel().addListSelectionListener(new PermutationStructureSelectionListener(this));
        JScrollPane pstructSp = GuiUtils.createScrollPane(pstructTable, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JButton dots = new JButton("...");
        // The selector is keyed by this pane's class name and works on the structure table's
        // column model. It is captured by both listeners below, which call reInit after the widths
        // are reset.
        final FredColSelector selector = new FredColSelector<>(getClass().getName(), pstructModel,
                pstructTable.getColumnModel(), false);
        dots.addActionListener(selector);
        dots.setToolTipText("Tabellenmen\u00fc");
        pstructSp.setCorner(JScrollPane.UPPER_RIGHT_CORNER, dots);
        // Column widths and the column selector are rebuilt on ACTIVATED or LOAD. The column
        // layout is not written on SAVE: StructureTableModel keeps it under one key, which
        // ExamStructurePane writes.
        openPool.addExamListener(new FredListener() {

            @Override
            public void actionPerformed(Object e) {
                // Every object sent to exam listeners must be an ExamEvent; any other type makes
                // this cast throw a ClassCastException.
                ExamEvent ee = (ExamEvent) e;
                if (ee.getType() == EventType.ACTIVATED || ee.getType() == EventType.LOAD) {
                    updateColumnWidths();
                    selector.reInit();
                }
            }
        });
        // Metadata events react only to LOAD; ACTIVATED is handled by the exam listener above.
        openPool.addMetadataListener(new FredListener() {

            @Override
            public void actionPerformed(Object e) {
                MetadataEvent ee = (MetadataEvent) e;
                if (ee.getType() == EventType.LOAD) {
                    updateColumnWidths();
                    selector.reInit();
                }
            }
        });
        // One tool per direction: true builds the upward move and false the downward one.
        ArrayList<RowMove<Object>> moves = new ArrayList<RowMove<Object>>();
        moves.add(new MovePermutationRows(true));
        moves.add(new MovePermutationRows(false));
        pstructToolbar = new FredToolbar<Object>(new ArrayList<FredTool<Object>>(), moves);
        // Starts the move tools as they are with no structure rows selected. For an empty list,
        // reasonNotEnabled in MovePermutationRows returns a reason from noValueReason.
        pstructToolbar.updateTools(new ArrayList<StructureRow>());

        // fill lets the two windows take all the space, and zero insets keep the panel flush with
        // its surroundings.
        content = new JPanel(new MigLayout(new LC().fill().insets("0")));
        content.setOpaque(false);
        // The vertical push weights of 30 here and 70 below split extra height 30:70 between
        // variants and structure. For example, 100 spare pixels give 30 to this window and 70 to
        // the structure window. wrap puts the structure window on the next row.
        content.add(new RoundedWindow("Varianten", permuSp, permuToolbar.getComponent()).getContent(),
                new CC().grow().push(100f, 30f).wrap());
        content.add(new RoundedWindow("Struktur der Variante", pstructSp, pstructToolbar.getComponent()).getContent(),
                new CC().grow().push(100f, 70f));
    }

    /**
     * Rebuilding the rows clears the selection, so the structure table empties until a variant is
     * selected again.
     */
    public final void activate() {
        permuModel.fireTableDataChanged();
        // Reads the selection after the rebuild. It is normally empty at this point, so the tools
        // show their no-selection state.
        permuToolbar.updateTools(selectedPermutations(this));
        // A finalized exam disables both toolbars as a whole, whatever each tool would allow.
        final Exam a = openPool.getActiveExam();
        // With no active exam this stays false, and each tool falls back to its own reason, such
        // as the one from createReason.
        final boolean finalized = a != null && a.isFinalized();
        permuToolbar.setDisableOverride(finalized);
        pstructToolbar.setDisableOverride(finalized);
    }

    @Override
    public JComponent getComponent() {
        return content;
    }

    /**
     * Null when variants may be created, otherwise a message for the user.
     */
    static String createReason(ExamPermutationsPane pane) {
        // The null check has to come before isFinalized, which would otherwise be called on null.
        final Exam a = pane.openPool.getActiveExam();
        if (a == null) {
            return "Keine Pr\u00fcfung aktiv.";
        }
        if (a.isFinalized()) {
            return "Die Pr\u00fcfung ist festgeschrieben, daher k\u00f6nnen keine Varianten erzeugt werden.";
        }
        return null;
    }

    static List<FredPermutation> selectedPermutations(ExamPermutationsPane pane) {
        // permuTable has no row sorter, so view rows equal model rows and can go straight to
        // getPermutation. An empty selection yields an empty list.
        final int[] rows = pane.permuTable.getSelectedRows();
        final ArrayList<FredPermutation> list = new ArrayList<FredPermutation>();
        for (int row : rows) {
            list.add(pane.permuModel.getPermutation(row));
        }
        return list;
    }

    /**
     * Only columns whose identifier matches a model column name get new widths; findColumn returns
     * -1 for the rest, which keep their sizes. The minimum width is half the preferred width,
     * rounded down by integer division: 120 gives 60, and 75 gives 37.
     */
    private void updateColumnWidths() {
        final TableColumnModel cm = pstructTable.getColumnModel();
        final Enumeration<TableColumn> cols = cm.getColumns();
        while(cols.hasMoreElements()) {
            final TableColumn tc = cols.nextElement();
            final int modelCol = pstructModel.findColumn(tc.getIdentifier().toString());

            if(modelCol >= 0) {
                final int i = pstructModel.getPreferredWidth(modelCol);
                tc.setPreferredWidth(i);
                tc.setMinWidth(i / 2);
            }
        }
    }

    /**
     * Asks for the number of variants and what to shuffle, then adds the shuffled variants to the
     * active exam in one undoable step.
     */
    final class ShufflePermutations extends FredTool<Object> {

        @Override
        String getIconFilePrefix() {
            return "fred_toolbar_duplizieren";
        }

        @Override
        public String getTooltip() {
            return "Neue, verw\u00fcrfelte Varianten erzeugen";
        }

        @Override
        public void action(Object o) {
            final Exam exam = openPool.getActiveExam();
            final ShuffleSettingsDialog dialog = new ShuffleSettingsDialog(WindowsRegistry.getFrame());
            dialog.setExam(exam);
            dialog.setSubListener(new DialogSubmitListener() {

                @Override
                public void submitted() {
                    final ArrayList<FredPermutation> list = new ArrayList<FredPermutation>();
                    // Permutations are equal by name, so numbers already in use are skipped.
                    int n = exam.countPermutations();
                    // A count of zero creates no variant, but createNewPermutations is still
                    // called with an empty list.
                    for (int i = 0; i < dialog.getNumPermutations(); i++) {
                        String name;
                        do {
                            n++;
                            name = "Variante " + n;
                        } while (exam.findPermutation(new FredPermutation(name, null)) >= 0);
                        // The four shuffle flags are read from the dialog for each variant, with
                        // the same values every time.
                        list.add(exam.createNewShuffledPermutation(name, dialog.shuffleBlocks(),
                                dialog.shuffleVignettes(), dialog.shuffleQuestions(), dialog.shuffleAnswers()));
                    }
                    openPool.createNewPermutations(exam, list);
                }
            });
            dialog.setVisible(true);
        }

        /**
         * Shuffling is allowed under the same rules as creating variants: an active exam that is
         * not finalized.
         */
        @Override
        public String reasonNotEnabled(Object o) {
            return createReason(ExamPermutationsPane.this);
        }
    }

    /**
     * Moves the selected structure rows of currentPermu one step up or down. The pool is given the
     * variant, the active exam and the rows split into vignettes and question tuples.
     */
    final class MovePermutationRows extends RowMove<Object> {

        public MovePermutationRows(boolean up) {
            super(up);
        }

        @Override
        protected final void doUp(List<PermutedVignette> vc, List<PermuVignQuestTuple> qc) {
            openPool.reorderPermutationUp(currentPermu, openPool.getActiveExam(), vc, qc);
        }

        @Override
        protected final void doDown(List<PermutedVignette> vc, List<PermuVignQuestTuple> qc) {
            openPool.reorderPermutationDown(currentPermu, openPool.getActiveExam(), vc, qc);
        }

        /**
         * The exam event of the move cleared both tables. The variant is selected again, which
         * shows its structure, and then the moved rows at their new positions.
         */
        @Override
        protected final void actionFinished(List<StructureRow> moveTo) {
            final int p = openPool.getActiveExam().findPermutation(currentPermu);
            permuTable.getSelectionModel().setSelectionInterval(p, p);
            for (StructureRow row : moveTo) {
                // A row the model no longer finds (negative index) falls back to the first row, so
                // the selection is never set at a negative index.
                final int top = Math.max(pstructModel.findRow(row), 0);
                pstructTable.getSelectionModel().addSelectionInterval(top, top);
            }
        }

        @Override
        public String reasonNotEnabled(List<StructureRow> l) {
            // Only an empty selection disables the moves; any non-empty one is accepted here.
            if (l.isEmpty()) {
                return noValueReason(false);
            }
            return null;
        }
    }
}
