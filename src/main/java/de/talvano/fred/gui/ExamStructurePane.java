/*
 * Shows the active exam's structure as a table of vignette and question rows and offers a toolbar
 * to insert headings, choose numbering, delete, edit and move rows. Listeners on the pool keep the
 * table model in step: exam changes reset the model's source, vignette updates rebuild it, load
 * and activation events reapply column widths, and save events store the column configuration. A
 * custom selection model keeps a COMPLEX_V row and its question rows selected together. Each
 * selection change passes the selected rows to the toolbar, whose tools decide whether they are
 * enabled from a reason string (null means enabled). Callers use activate() to rebuild the model
 * and lock the toolbar for finalized exams.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.actions.ActionRunner;
import de.talvano.fred.FredMain;
import de.talvano.fred.gui.table.FredColSelector;
import de.talvano.fred.model.EventType;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.ExamEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.MetadataEvent;
import de.talvano.fred.model.NumberingScheme;
import de.talvano.fred.model.NumberingType;
import de.talvano.fred.model.PermuVignQuestTuple;
import de.talvano.fred.model.PermutedVignette;
import de.talvano.fred.model.StructureRow;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteEvent;
import de.talvano.fred.model.VignetteListener;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import javax.swing.DefaultListSelectionModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

/**
 * "Pr&uuml;fung" Panel
 */

public class ExamStructurePane implements ExamStepPane {

    JFrame mainFrame;
    /**
     * Wraps the scroll pane and toolbar; getComponent hands out its content, so it is valid only
     * once the constructor has finished.
     */
    private RoundedWindow content;

    FredPool openPool;
    StructureTableModel model;
    /**
     * Created on the first edit request and reused for later edits.
     */
    EditStructureRow editStructureRow;
    FredToolbar<List<StructureRow>> toolBar;
    JTable table;

    /**
     * The model must exist before the listeners that use it are registered; the toolbar is built
     * last, from tool instances that call back into this pane.
     */
    public ExamStructurePane(FredPool openPool, JFrame mainFrame) {
        this.mainFrame = mainFrame;
        this.openPool = openPool;
        model = new StructureTableModel(this.openPool);        
        openPool.addExamListener(new FredListener() {
            @Override
            public void actionPerformed(Object e) {
                // With no active exam, both the exam and the numbering scheme passed to the model
                // are null.
                final Exam activeExam = openPool.getActiveExam();
                NumberingScheme newNum = null;
                if (activeExam != null) {
                    newNum = activeExam.getNumberingScheme();
                }
                model.setSource(activeExam, newNum);
            }
        });
        table = new JTable(model);
        // The custom model is installed before the selection listener is added, because the
        // listener is attached to whatever getSelectionModel returns at that moment.
        StructureTableSelectionModel sm = new StructureTableSelectionModel();
        table.setSelectionModel(sm);
        table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public void valueChanged(ListSelectionEvent e) {
                // Every selection change rebuilds the row list and lets the toolbar re-evaluate
                // each tool against it.
                final List list = selectedStructureRows();
                toolBar.updateTools(list);
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Single clicks only select; a double click opens the editor, but only when the
                // same check used by the edit tool finds no blocking reason.
                if (e.getClickCount() <= 1) {
                    return;
                }
                final List list = selectedStructureRows();
                if (editBlockReason(list) == null) {
                    openEditRow(list);
                }
            }
        });
        openPool.addVignetteListener(new VignetteListener() {

            @Override
            public void actionPerformed(VignetteEvent e) {
                // Only UPDATE rebuilds the model; every other event type falls through to the
                // empty default and is ignored.
                switch (e.getType()) {
                    case UPDATE:
                        model.reinit();
                    default:
                }
            }

            @Override
            public int getTier() {
                return Tier.GUI;
            }
        });
        // Horizontal scrolling is switched off, so the columns share the visible width.
        JScrollPane sp = GuiUtils.createScrollPane(table, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        JButton dots = new JButton("...");
        // The column selector is keyed by this class's name and opens from the "..." button placed
        // in the scroll pane's upper right corner.
        final FredColSelector selector = new FredColSelector<>(getClass().getName(), model,
                table.getColumnModel(), false);
        dots.addActionListener(selector);
        dots.setToolTipText("Tabellenmen\u00fc");
        sp.setCorner(JScrollPane.UPPER_RIGHT_CORNER, dots);
        openPool.addExamListener(new FredListener() {

            @Override
            public void actionPerformed(Object e) {
                ExamEvent ee = (ExamEvent) e;
                // Activating or loading an exam reapplies the model's preferred widths and
                // refreshes the selector; saving writes the current column layout back through the
                // model.
                if (ee.getType() == EventType.ACTIVATED || ee.getType() == EventType.LOAD) {
                    updateColumnWidths();
                    selector.reInit();
                }
                if(ee.getType() == EventType.SAVE) {
                    model.saveColConfig(table.getColumnModel());
                }
            }
        });
        openPool.addMetadataListener(new FredListener() {

            @Override
            public void actionPerformed(Object e) {
                MetadataEvent ee = (MetadataEvent) e;
                // A metadata load refreshes widths and the selector in the same way as an exam
                // load.
                if (ee.getType() == EventType.LOAD) {
                    updateColumnWidths();
                    selector.reInit();
                }
            }
        });
        ArrayList<FredTool<List<StructureRow>>> tools = new ArrayList<FredTool<List<StructureRow>>>();
        ArrayList<RowMove<List<StructureRow>>> moves = new ArrayList<RowMove<List<StructureRow>>>();
        tools.add(new CreateHeading());
        tools.add(new SetNumbering());
        tools.add(new DeleteRows());        
        tools.add(new EditVignette());

        // The constructor flag is named up: true builds the upward move and false the downward
        // move.
        moves.add(new MoveExamRows(true));
        moves.add(new MoveExamRows(false));
        toolBar = new FredToolbar<List<StructureRow>>(tools, moves);
        // Starts the tools from an empty selection, the same state as when no row is selected.
        toolBar.updateTools(new LinkedList<StructureRow>());
        content = new RoundedWindow("Struktur", sp, toolBar.getComponent());
    }

    /**
     * False when no exam is active.
     */
    final boolean examIsFinalized() {
        boolean result = false;
        final Exam a = openPool.getActiveExam();
        if(a != null) {
            if(a.isFinalized()) {
                result = true;
            }
        }
        return result;
    }

    public final void activate() {
        model.reinit();
        // A finalized exam turns on the toolbar's disable override, whatever the current selection
        // is.
        toolBar.setDisableOverride(examIsFinalized());
    }

    @Override
    public JComponent getComponent() {
        return content.getContent();
    }

    /**
     * Asks whether the row that the model finds for this row's permuted vignette is selected; for
     * a question row this is the vignette row it belongs to. A negative index counts as not
     * selected.
     */
    private boolean isComplexRowSelected(StructureRow row) {
        final PermutedVignette v = row.getVignette();
        final int i = model.findRow(v);
        return table.getSelectionModel().isSelectedIndex(i);
    }

    /**
     * Collects the model's StructureRow for each selected table index, in ascending index order.
     */
    private List selectedStructureRows() {
        final int[] rows = table.getSelectedRows();
        final ArrayList<StructureRow> list = new ArrayList<StructureRow>();
        for (int row : rows) {
            list.add(model.getStructureRow(row));
        }
        return list;
    }

    /**
     * Returns null when the rows may be edited, otherwise the first blocking message, checked in
     * order: empty selection, more than one distinct vignette, outdated vignette, vignette no
     * longer in the pool (headings are exempt), finalized exam. A COMPLEX_V row selected with its
     * three question rows yields a set of size 1, so it stays editable.
     */
    private String editBlockReason(List l) {
        if (l.isEmpty()) {
            return "Keine Aufgabe gew\u00e4hlt.";
        }
        final HashSet<Vignette> set = new HashSet<Vignette>();

        for (Object o : l) {
            StructureRow structureRow = (StructureRow) o;
            set.add(structureRow.getVignette().getVignette());
        }
        String error = null;
        if(set.size() > 1) {
           error = "Aufgaben k\u00f6nnen nur einzeln ge\u00e4ndert werden";
        } else {
            if(((StructureRow) l.get(0)).getVignette().isOutDated()) {
                error = "Diese Aufgabe hat einen alten Stand. F\u00fcgen Sie sie neu aus dem Pool ein, dann wird" +
                        " sie wieder \u00e4nderbar.";
            } else {
                final Vignette vignette = ((StructureRow) l.get(0)).getVignette().getVignette();
                if(!vignette.isHeading()) {
                    if(openPool.findVignette(vignette) < 0) {
                        error = "Die Aufgabe ist nicht mehr im Pool enthalten. Daher ist sie nicht \u00e4nderbar.";
                    }
                }
                if(error == null && examIsFinalized()) {
                    error = "Die Pr\u00fcfung ist festgeschrieben, daher kann die Aufgabe nicht ge\u00e4ndert werden.";
                }
            }
        }
        return error;
    }

    /**
     * Uses only the first row, so callers must pass a non-empty list; both callers check
     * editBlockReason first, which rejects an empty one.
     */
    private void openEditRow(List l) {
        if (editStructureRow == null) {
            editStructureRow = new EditStructureRow(mainFrame, openPool);
        }
        final StructureRow structureRow = (StructureRow) l.get(0);
        editStructureRow.setup(structureRow);
        ActionRunner.execute(editStructureRow);
    }

    /**
     * Matches each view column to a model column by its identifier string and skips any it cannot
     * match. The minimum width is half the preferred one, so a preferred width of 120 gives a
     * minimum of 60.
     */
    private void updateColumnWidths() {
        final TableColumnModel cm = table.getColumnModel();
        final Enumeration<TableColumn> cols = cm.getColumns();
        while(cols.hasMoreElements()) {
            final TableColumn tc = cols.nextElement();
            final int modelCol = model.findColumn(tc.getIdentifier().toString());

            if(modelCol >= 0) {
                final int i = model.getPreferredWidth(modelCol);
                tc.setPreferredWidth(i);
                tc.setMinWidth(i / 2);
            }
        }
    }

    final class EditVignette extends FredTool<List<StructureRow>> {

        @Override
        String getIconFilePrefix() {
            return "fred_toolbar_edit";
        }

        @Override
        public String getTooltip() {
            return "Aufgabe \u00e4ndern";
        }

        @Override
        public void action(List<StructureRow> l) {
            openEditRow(l);
        }

        @Override
        public String reasonNotEnabled(List<StructureRow> l) {
            return editBlockReason(l);
        }
    }

    /**
     * Widens additions and replacements so that selecting a COMPLEX_V row also selects its
     * question rows, and refuses to deselect question rows while their vignette row stays
     * selected.
     */
    final class StructureTableSelectionModel extends DefaultListSelectionModel {

        @Override
        public void addSelectionInterval(int i, int i1) {
            i1 = expandIntervalForComplexVigns(i, i1);
            super.addSelectionInterval(i, i1);
        }

        @Override
        public void removeSelectionInterval(int i, int i1) {
            // Only the first index of the interval is checked: if it is a question row whose
            // vignette row is selected, the whole removal is ignored.
            final StructureRow row = model.getStructureRow(i);
            if (row.getType() == StructureRow.Type.QUESTION) {
                if (isComplexRowSelected(row)) {
                    return;
                }
            }
            super.removeSelectionInterval(i, i1);
        }

        @Override
        public void setSelectionInterval(int i, int i1) {
            // The lead is saved before widening, so it stays on the row the user picked instead of
            // moving to the widened end.
            final int lead = i1;
            i1 = expandIntervalForComplexVigns(i, i1);
            super.setSelectionInterval(i, i1);
            moveLeadSelectionIndex(lead);
        }

        /**
         * Scans start to the original end and stops at the first COMPLEX_V row whose questions
         * reach past the end, moving the end to that row's last question. Example: start 2, end 2,
         * row 2 is COMPLEX_V with 3 questions, so end becomes 5 and rows 2 to 5 are selected. Rows
         * added by the widening are not scanned themselves.
         */
        private int expandIntervalForComplexVigns(int start, int end) {
            int originalEnd = end;
            for (int i = start; i <= originalEnd; i++) {
                final StructureRow row = model.getStructureRow(i);
                if (row.getType() == StructureRow.Type.COMPLEX_V) {
                    final int num = row.getVignette().countQuestions();
                    if (originalEnd < i + num) {
                        end = i + num;
                        break;
                    }
                }
            }
            return end;
        }
    }

    /**
     * Works through its three combo boxes instead of its action; it also listens to exam events so
     * the boxes follow the active exam.
     */
    class SetNumbering extends FredTool<List<StructureRow>> implements FredListener {

        private JComboBox blocks;
        private JComboBox vignettes;
        private JComboBox questions;
        /**
         * True while the boxes are being set from the exam, so their listeners do not write the
         * scheme back.
         */
        private boolean filling;

        @Override
        public Component createComponent() {
            JPanel p = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
            p.setBorder(new RoundedBorder(null, FredMain.BACKGROUND, null, 3, 1));
            p.setOpaque(false);
            blocks = new JComboBox();
            blocks.setToolTipText("Nummerierung der Pr\u00fcfungsteile");
            addStd(blocks);
            p.add(blocks);
            vignettes = new JComboBox();
            vignettes.setToolTipText("Nummerierung der Aufgaben");
            vignettes.addItem(NumberingType.VIGNETTE_ARABIC);
            addStd(vignettes);
            vignettes.addItem(NumberingType.CONTINUE_UPPER_LEVEL);
            p.add(vignettes);
            questions = new JComboBox();
            questions.setToolTipText("Nummerierung der Fragen");
            addStd(questions);
            questions.addItem(NumberingType.CONTINUE_UPPER_LEVEL);
            p.add(questions);
            // Each exam event calls updateComboboxes, which reloads the selections from the new
            // active exam.
            openPool.addExamListener(this);
            updateComboboxes();
            // Caps the panel at its preferred size so the toolbar cannot stretch it.
            p.setMaximumSize(p.getPreferredSize());
            return p;
        }

        private void updateComboboxes() {
            final Exam a = openPool.getActiveExam();
            // The boxes are enabled only while an exam is active and not finalized.
            enableChooseNumberingComponents(a != null && !a.isFinalized());
            if (a != null) {
                final NumberingScheme n = a.getNumberingScheme();
                // Each box fires on selection; while they are filled from the exam they only redraw the
                // rows and write nothing back.
                filling = true;
                blocks.setSelectedItem(n.getBlocks());
                vignettes.setSelectedItem(n.getVignettes());
                questions.setSelectedItem(n.getQuestions());
                filling = false;
            }
        }

        private void enableChooseNumberingComponents(boolean enableChooseNumbering) {
            blocks.setEnabled(enableChooseNumbering);
            vignettes.setEnabled(enableChooseNumbering);
            questions.setEnabled(enableChooseNumbering);
        }

        private void addStd(JComboBox cb) {
            cb.addItem(NumberingType.ARABIC);
            cb.addItem(NumberingType.CAPITAL_LETTERS);
            cb.addItem(NumberingType.SMALL_LETTERS);
            cb.addItem(NumberingType.ROMAN);
            cb.addItem(NumberingType.NONE);
            cb.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (filling) {
                        model.reinit();
                        return;
                    }
                    // Any change writes the current items of all three boxes as the active exam's
                    // numbering scheme, then rebuilds the model so the rows show the new numbers.
                    openPool.setNumberingScheme(openPool.getActiveExam(),
                            (NumberingType) blocks.getSelectedItem(),
                            (NumberingType) vignettes.getSelectedItem(),
                            (NumberingType) questions.getSelectedItem());
                    model.reinit();
                }
            });
            // The prototype value fixes the box width regardless of the item texts.
            cb.setPrototypeDisplayValue("mmmm");
        }

        @Override
        public void action(List<StructureRow> l) {
            // do nothing
        }

        @Override
        public void actionPerformed(Object e) {
            updateComboboxes();
        }
    }

    final class DeleteRows extends FredTool<List<StructureRow>> {

        @Override
        public String getIconFilePrefix() {
            return "fred_toolbar_loeschen";
        }

        @Override
        public String getName() {
            return "Zeile/n löschen.";
        }

        @Override
        public String getTooltip() {
            return "Zeile/n aus der Pr\u00fcfung entfernen";
        }

        @Override
        public void action(List<StructureRow> l) {
            final ArrayList<PermutedVignette> lc = new ArrayList<PermutedVignette>();
            for (Object o : l) {
                final StructureRow row = (StructureRow) o;
                // Question rows are skipped and only their vignettes are removed; reasonNotEnabled
                // allows a question row only when its vignette row is selected too, so that
                // vignette is in the list.
                if (row.getType() != StructureRow.Type.QUESTION) {
                    lc.add(row.getVignette());
                }
            }
            openPool.removePermutedVignettesFromExam(lc, openPool.getActiveExam());
        }

        @Override
        public String reasonNotEnabled(List<StructureRow> l) {
            if (l.isEmpty()) {
                return noValueReason(false);
            }
            // Besides an empty selection, this blocks only a question row selected without its
            // vignette row.
            return complexSelectionReason(l);
        }
    }

    final class CreateHeading extends FredTool<List<StructureRow>> {

        @Override
        String getIconFilePrefix() {
            return "fred_toolbar_zwueberschrift";
        }

        @Override
        public String getTooltip() {
            return "Pr\u00fcfungsteil einf\u00fcgen";
        }

        @Override
        public void action(List<StructureRow> list) {
            // Stays null when nothing is selected; otherwise the heading goes after the vignette
            // of the last selected row.
            PermutedVignette afterThis = null;
            if (!list.isEmpty()) {
                final StructureRow structureRow = list.get(list.size() - 1);
                if (structureRow.getType().equals(StructureRow.Type.COMPLEX_V)) {
                    afterThis = structureRow.getVignette();
                } else if (structureRow.getType().equals(StructureRow.Type.SIMPLE_V)) {
                    afterThis = structureRow.getVignette();
                } else {
                    assert structureRow.getType().equals(StructureRow.Type.QUESTION) : structureRow.getType();
                    // For a question row, walks upward past the other question rows to the
                    // vignette row above them. Example: row 4 is COMPLEX_V and rows 5 and 6 are
                    // its questions; selecting row 6 checks rows 5 and then 4 and uses row 4's
                    // vignette.
                    int before = model.findRow(structureRow) - 1;
                    if (before >= 0) {
                        while (model.getStructureRow(before).getType().equals(StructureRow.Type.QUESTION)) {
                            before--;
                        }
                        afterThis = model.getStructureRow(before).getVignette();
                    }
                }
            }
            final CreateHeadingDialog createHeadingDialog =
                    new CreateHeadingDialog(mainFrame, openPool, openPool.getActiveExam(), afterThis);
            createHeadingDialog.setVisible(true);
            // The model is rebuilt before the new heading's row is looked up, so the lookup sees
            // the inserted row, which then joins the selection.
            model.reinit();
            final StructureRow row = model.find(createHeadingDialog.getNewVignette());
            LinkedList<StructureRow> selection = new LinkedList<StructureRow>();
            selection.add(row);
            selectRows(selection);
        }

        @Override
        public String reasonNotEnabled(List<StructureRow> l) {
            // Needs only an active exam; the current selection does not matter.
            String error = null;
            Exam a = openPool.getActiveExam();
            if (a == null) {
                error = "Keine Pr\u00fcfung aktiv.";
            }
            return error;
        }
    }

    /**
     * Adds to the existing selection without clearing it, and through the custom model, so a
     * COMPLEX_V row pulls its question rows in with it.
     */
    private void selectRows(List<StructureRow> selection) {
        for (StructureRow row : selection) {
            // A row the model does not find, reported as a negative index, is clamped to 0 and
            // selects the first row.
            final int top = Math.max(model.findRow(row), 0);
            table.getSelectionModel().addSelectionInterval(top, top);
        }
    }

    /**
     * Passes the moves to the pool for the active exam; once a move finishes, the model is rebuilt
     * and the moved rows are selected again.
     */
    final class MoveExamRows extends RowMove<List<StructureRow>> {

        public MoveExamRows(boolean up) {
            super(up);
        }

        @Override
        protected final void doUp(List<PermutedVignette> vc, List<PermuVignQuestTuple> qc) {
            openPool.reorderExamUp(openPool.getActiveExam(), vc, qc);
        }

        @Override
        protected final void doDown(List<PermutedVignette> vc, List<PermuVignQuestTuple> qc) {
            openPool.reorderExamDown(openPool.getActiveExam(), vc, qc);
        }

        @Override
        protected final void actionFinished(List<StructureRow> moveTo) {
            model.reinit();
            selectRows(moveTo);
        }

        @Override
        public String reasonNotEnabled(List<StructureRow> l) {
            // Uses the same enablement rule as DeleteRows.
            if (l.isEmpty()) {
                return noValueReason(false);
            }
            return complexSelectionReason(l);
        }
    }

    /**
     * Returns null for an empty list and whenever every selected question row has its vignette row
     * selected as well.
     */
    private String complexSelectionReason(List<StructureRow> l) {
        for (StructureRow o : l) {
            final StructureRow row = o;
            if (row.getType() == StructureRow.Type.QUESTION) {
                if (!isComplexRowSelected(row)) {
                    return "Ung\u00fcltige Auswahl";
                }
            }
        }
        return null;
    }
}
