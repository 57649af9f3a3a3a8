/*
 * Shows and edits the details of the vignettes selected elsewhere by swapping one of five panels
 * in a card layout: a complex-vignette editor, a multi-selection editor, a multiple-choice editor,
 * a free-text editor or an empty panel. Each new selection comes in through updateFields, which
 * first writes the pending edits of the old selection back to the pool and then picks and fills
 * the card for the new one. The single-item editors report changes through editorDataChanged,
 * which saves at once and forwards the event to this window's own listeners. The toolbar built by
 * createComponent holds inner tool classes that act on a vignette-and-questions tuple taken from
 * the selection and on the name of the shown card. createComponent must run before any selection
 * reaches the window, because the toolbar refresh uses the toolbar without a null check.
 */
package de.talvano.fred.gui;

import de.talvano.common.GuiUtils;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.common.gui.ModelEditorListener;
import de.talvano.fred.gui.components.LargeTextInputDialog;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;
import de.talvano.fred.model.VignQuestTuple;
import de.talvano.fred.model.Vignette;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class QuestionsWindow implements ModelEditorListener {

    FredPool openPool;
    private CardLayout layout;
    private JPanel content;
    /**
     * Name of the card on screen. It starts as "empty" to match the constructor's first show and
     * is reset by updateFieldsWithCurrent. The tools and saveData branch on it, so each value must
     * equal a name passed to content.add.
     */
    private String currentCard = "empty";
    private CreateNewQuestionWizard creater;

    UpdateQuestionDialog updateDia;
    /**
     * Current selection. updateFields replaces it only after saving the previous one, and every
     * vignette in it becomes a key in currentlySelected.
     */
    private List<Vignette> vignettes = new LinkedList<Vignette>();
    /**
     * Assigned only in createComponent; updateToolBar uses it without a null check.
     */
    private FredToolbar<VignQuestTuple> toolBar;

    private McQuestionEditor mce;

    private FreeQuestionEditor fqe;

    ComplexVignetteEditor cEdit;

    private FredMultipleQuestionsEditor multiEdit;

    /**
     * Receives the events that editorDataChanged passes on.
     */
    private List<ModelEditorListener> listeners = new LinkedList<ModelEditorListener>();

    public QuestionsWindow(final JFrame mparent, final FredPool openPool) {
        layout = new CardLayout();
        content = new JPanel(layout);
        this.openPool = openPool;
        creater = new CreateNewQuestionWizard(mparent, openPool);
        updateDia = new UpdateQuestionDialog(mparent, openPool);

        cEdit = new ComplexVignetteEditor();
        multiEdit = new FredMultipleQuestionsEditor(this.openPool);
        mce = new McQuestionEditor(this.openPool, false);
        fqe = new FreeQuestionEditor(this.openPool);

        content.add(cEdit.getComponent(), "complex");
        // Changing the question selection in the complex table changes what currentlySelected
        // returns, so the toolbar is re-evaluated right away.
        cEdit.table.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
            @Override
            public final void valueChanged(final ListSelectionEvent e) {
                updateToolBar();
            }
        });

        cEdit.table.addMouseListener(new MouseAdapter() {
            @Override
            public final void mouseClicked(final MouseEvent e) {
                // Any click count above one, such as a double click, opens the edit dialog, but
                // only when the selection is one vignette with exactly one chosen question.
                if (e.getClickCount() > 1) {
                    final Map<Vignette, List<FredQuestion>> lists = currentlySelected();
                    if (lists.size() == 1) {
                        for (final Vignette vignette : lists.keySet()) {
                            final List<FredQuestion> list = lists.get(vignette);
                            if (list.size() == 1) {
                                // The submit listener is replaced on each double click so that it
                                // captures this click's vignette and question; the dialog is
                                // shared with QuestionProperties.
                                updateDia.setSubListener(new DialogSubmitListener() {
                                    @Override
                                    public final void submitted() {
                                        // Heading, intro, image question and outro are read from
                                        // the complex editor at submit time, so whatever those
                                        // fields hold then is written together with the replaced
                                        // question.
                                        openPool.updateComplexVignette(vignette, list.get(0),
                                                updateDia.getQuestion(), cEdit.heading.getText(),
                                                cEdit.intro.getText(), cEdit.getImageQuestion(openPool),
                                                cEdit.outro.getText());
                                    }
                                });
                                updateDia.showDialog(list.get(0));
                            }
                        }
                    }

                }
            }
        });

        // Only these three editors report back. The multi editor does not, so its point changes
        // reach the pool only when updateFields moves to another selection.
        mce.addDataChangedListener(this);
        fqe.addDataChangedListener(this);
        cEdit.addDataChangedListener(this);
        content.add(multiEdit.getComponent(), "multi");
        content.add(mce.getComponent(), "mc");
        content.add(fqe.getComponent(), "fqe");

        // Blank card shown for an empty selection, or for several vignettes none of which is a
        // simple question.
        final JPanel e = new JPanel();
        content.add(e, "empty");
        layout.show(content, "empty");

    }

    public final void addDataChangedListener(final ModelEditorListener modelEditorListener) {
        listeners.add(modelEditorListener);
    }

    /**
     * Enables the toolbar only for a selection that maps to exactly one vignette; with none or
     * several it sets the disable override instead. The loop runs at most once because the map
     * then has a single key.
     */
    private void updateToolBar() {
        final Map<Vignette, List<FredQuestion>> lists = currentlySelected();
        if (lists.size() == 1) {
            for (Vignette vignette : lists.keySet()) {
                toolBar.setDisableOverride(false);
                toolBar.updateTools(new VignQuestTuple(vignette, lists.get(vignette)));
            }
        } else {
            toolBar.setDisableOverride(true);
        }

    }

    /**
     * Maps each selected vignette to its chosen questions: a complex vignette takes the rows
     * selected in the complex editor's table, any other vignette takes its first question.
     * Example: one simple MC vignette gives a map of size one holding a one-element list. Every
     * complex vignette receives the same selection from cEdit, and an empty selection yields an
     * empty map.
     */
    private Map<Vignette, List<FredQuestion>> currentlySelected() {
        Map<Vignette, List<FredQuestion>> lists = new HashMap<Vignette, List<FredQuestion>>();
        if (!vignettes.isEmpty()) {
            for (final Vignette vignette : vignettes) {
                List<FredQuestion> selectedConts = new ArrayList<FredQuestion>();
                if (vignette.isComplex()) {
                    selectedConts = cEdit.getSelectedQuestions();
                } else {
                    selectedConts.add(vignette.getQuestion(0));
                }
                lists.put(vignette, selectedConts);
            }
        }

        return lists;
    }

    /**
     * Guard for saveData. It is false while a pool update runs, so a saveData call reached during
     * that update does not save a simple question a second time. It starts false, so the first
     * saveData of a simple vignette only sets it to true.
     */
    private boolean notify;

    private void saveData(final Vignette vignette) {
        // Nothing is saved while the panel is not on screen.
        if (!content.isShowing()) {
            return;
        }
        if (notify && !vignette.isComplex()) {
            notify = false;
            FredQuestion cont = null;
            final FredQuestion old = vignette.getQuestion(0);
            // A new question is built only when the card on screen matches the stored question's
            // type, so an editor holding fields of another type never overwrites it.
            switch (old.getType()) {
            case MC:
                if (currentCard.equals("mc")) {
                    cont = mce.createNewQuestion();
                }
                break;
            case FREE:
                if (currentCard.equals("fqe")) {
                    cont = fqe.createNewQuestion();
                }
                break;
            }
            if (cont != null) {
                // The old question is passed along as the one to replace.
                openPool.updateQuestion(vignette, old, cont);
            }
        } else if (currentCard.equals("complex")) {
            notify = false;
            if (cEdit.reasonNotPlausible() != null) {
                GuiUtils.showErrorPopup("Änderung nicht möglich", cEdit.reasonNotPlausible());
            } else {
                openPool.updateComplexVignette(vignette, null, null, cEdit.heading.getText(), cEdit.intro.getText(),
                        cEdit.getImageQuestion(openPool), cEdit.outro.getText());
            }
        }
        notify = true;
    }

    /**
     * Called with each new selection. Before replacing the list it saves the old one: a single
     * vignette goes through saveData, and several vignettes on the multi card get the edited
     * points. A validation failure only shows a popup; the new selection is still taken and those
     * edits are dropped.
     */
    public final void updateFields(final List<Vignette> vignettes2) {
        if (!vignettes.isEmpty()) {
            if (vignettes.size() == 1) {
                saveData(vignettes.get(0));
            } else if (currentCard.equals("multi")) {
                if (multiEdit.reasonNotPlausible() != null) {
                    GuiUtils.showErrorPopup(multiEdit.reasonNotPlausible());
                } else {
                    // Questions are rebuilt only when the points changed. Each becomes a new
                    // object with the old text and settings and the new points, and complex
                    // vignettes are skipped. Example: two simple MC vignettes and one free-text
                    // vignette give three updateQuestion calls.
                    if (multiEdit.pointsChanged()) {
                        for (final Vignette vignette : vignettes) {
                            if (!vignette.isComplex()) {
                                FredQuestion cont = null;
                                final FredQuestion old = vignette.getQuestion(0);
                                switch (old.getType()) {
                                case MC:
                                    // The MC question is copied before its text and answers are
                                    // read; the free-text branch reads straight from the old
                                    // question.
                                    final FredMcQuestion mQuest = (FredMcQuestion) old.copy();
                                    cont = new FredMcQuestion(mQuest.getText(), mQuest.getAnswers(),
                                            multiEdit.getPointsAsTwoInt(), mQuest.isMulti(), mQuest.isKprim());
                                    break;
                                case FREE:
                                    cont = new FredFreetextQuestion(old.getText(),
                                            ((FredFreetextQuestion) old).getSampleSolution(),
                                            multiEdit.getPointsAsTwoInt(), ((FredFreetextQuestion) old).getRows(),
                                            ((FredFreetextQuestion) old).getPointsRestriction());
                                    break;
                                }
                                if (cont != null) {
                                    openPool.updateQuestion(vignette, old, cont);
                                }
                            }
                        }
                    }
                }
            }
        }

        // Replaced only after the saves above, which read the old list and the editors still
        // showing it.
        vignettes = vignettes2;
        updateFieldsWithCurrent();
        updateToolBar();

    }

    /**
     * Picks the card from the selection and fills its editor from the model. No vignette shows the
     * empty card. One complex vignette shows complex, and one simple vignette shows mc or fqe by
     * question type. Several vignettes show multi if at least one is neither complex nor a
     * heading, otherwise empty. Example: two heading vignettes show the empty card.
     */
    public final void updateFieldsWithCurrent() {
        if (vignettes.isEmpty()) {
            currentCard = "empty";
        } else if (vignettes.size() == 1) {
            Vignette vignette = vignettes.get(0);
            if (vignette.isComplex()) {
                currentCard = "complex";
                cEdit.init(vignette);
                updateToolBar();
            } else {
                FredQuestion cont = vignette.getQuestion(0);
                if (cont.getType() == FredQuestionType.MC) {
                    currentCard = "mc";
                    mce.fillFields((FredMcQuestion) cont);
                } else {
                    currentCard = "fqe";
                    fqe.fillFields((FredFreetextQuestion) cont);
                }
            }
        } else {
            currentCard = "empty";
            for (final Vignette vignette : vignettes) {
                if (!vignette.isComplex() && !vignette.isHeading()) {
                    currentCard = "multi";
                    multiEdit.fillFields(vignettes);
                    break;
                }
            }
        }
        layout.show(content, currentCard);
    }

    /**
     * Drops the user's edits by refilling the shown editor from the model. With several vignettes
     * only the multi card is refilled, and an empty selection does nothing.
     */
    public final void cancelEdit() {
        if (!vignettes.isEmpty()) {
            if (vignettes.size() == 1) {
                Vignette vignette = vignettes.get(0);
                if (!vignette.isComplex()) {
                    FredQuestion cont = vignette.getQuestion(0);
                    if (cont.getType() != FredQuestionType.MC) {
                        fqe.fillFields((FredFreetextQuestion) cont);
                    } else {
                        mce.fillFields((FredMcQuestion) cont);
                    }
                } else {
                    cEdit.init(vignette);
                }
            } else {
                if (currentCard.equals("multi")) {
                    multiEdit.fillFields(vignettes);
                }
            }
        }
    }

    /**
     * Calls commit on both single-question editors, whichever card is shown.
     */
    public final void commitEditors() {
        mce.commit();
        fqe.commit();
    }

    /**
     * The left side gets five tools and the right side gets the two movers. updateTools(null)
     * evaluates every tool once with no tuple, so each reasonNotEnabled has to accept null while
     * currentCard is still "empty".
     */
    public final Component createComponent() {
        final List<FredTool> tools = new ArrayList<FredTool>();
        final List<FredTool> right = new ArrayList<FredTool>();

        tools.add(new NewQuestion());
        tools.add(new DuplicateQuestion());
        tools.add(new DelQuestion());
        tools.add(new QuestionProperties());
        tools.add(new EnlargeQuestionInput());

        right.add(new Mover(true));
        right.add(new Mover(false));

        toolBar = new FredToolbar(tools, right);
        toolBar.updateTools(null);

        return new RoundedWindow("Details", content, toolBar.getComponent()).getContent();
    }

    /**
     * Callback from the three single-item editors. With exactly one vignette selected it saves the
     * edit, refreshes the toolbar and passes the event on to every registered listener. With none
     * or several selected, the event is neither saved nor forwarded.
     */
    @Override
    public void editorDataChanged() {
        final Map<Vignette, List<FredQuestion>> lists = currentlySelected();
        if (lists.size() == 1) {
            for (Vignette vignette : lists.keySet()) {
                saveData(vignette);
                updateToolBar();
                for (final ModelEditorListener listener : listeners) {
                    listener.editorDataChanged();
                }
            }
        }

    }

    /**
     * Moves items up or down, with the direction fixed per instance by up. On the mc card it moves
     * answer rows inside the MC editor. On the complex card it moves the selected questions in the
     * pool and then reselects them so the selection follows.
     */
    final class Mover extends FredTool {

        private boolean up;

        public Mover(final boolean up) {
            this.up = up;

        }

        public final String getTooltip() {
            return "Bewegen";
        }

        public final String getIconFilePrefix() {
            if (up) {
                return "fred_toolbar_up";
            }
            return "fred_toolbar_down";
        }

        public final void action(final Object toolObject) {
            final VignQuestTuple quest = (VignQuestTuple) toolObject;
            if (currentCard.equals("mc")) {
                if (!up) {
                    mce.moveDownSelected();
                } else {
                    mce.moveUpSelected();
                }
            } else if (currentCard.equals("complex")) {
                List<FredQuestion> list = quest.getQuest();
                Vignette vig = quest.getVign();
                if (list != null) {
                    if (up) {
                        openPool.moveQuestionsUp(vig, list);
                    } else {
                        openPool.moveQuestionsDown(vig, list);
                    }
                    cEdit.selectQuestions(list);
                }
            }
        }

        /**
         * On the mc card it only needs a non-empty question list. On other cards it needs a
         * complex vignette with at least two questions, and currentlySelected must hold at least
         * one vignette.
         */
        public final String reasonNotEnabled(final Object toolObject) {
            final VignQuestTuple vignQuestTuple = (VignQuestTuple) toolObject;
            if (currentCard != null && currentCard.equals("mc")) {
                if (vignQuestTuple.getQuest().isEmpty()) {
                    return "Keine Fragen vorhanden,";
                }
                return null;
            } else {
                if (vignQuestTuple != null && vignQuestTuple.getVign() != null) {
                    if (!vignQuestTuple.getVign().isComplex()) {
                        return "Nicht erlaubt.";
                    }
                    if (vignQuestTuple.getVign().countQuestions() < 2) {
                        return noValueReason(false);
                    }
                    if (currentlySelected().size() <= 0) {
                        return noValueReason(false);
                    }
                } else {
                    return noValueReason(false);
                }
            }
            return null;
        }
    }

    final class EnlargeQuestionInput extends FredTool {
        public final String getName() {
            return "Großes Eingabefeld";
        }

        public final String getTooltip() {
            return "Großes Eingabefeld für den Fragetext anzeigen";
        }

        public final String getIconFilePrefix() {
            return "fred_toolbar_enlarge";
        }

        /**
         * Changes the text of the first selected question through the pool, as an undoable step,
         * then refills the editors from the model to show it.
         */
        public final void action(final Object toolObject) {
            final VignQuestTuple vignQuestTuple = (VignQuestTuple) toolObject;
            // reasonNotEnabled allows this tool only when exactly one question is chosen, so index
            // zero is that question.
            final FredQuestion question = vignQuestTuple.getQuest().get(0);
            if (question != null) {
                final LargeTextInputDialog dialog = new LargeTextInputDialog("Text der Aufgabe");
                dialog.setSubListener(new DialogSubmitListener() {
                    @Override
                    public final void submitted() {
                        // A copy is edited so the original stays intact as the question to be
                        // replaced.
                        final FredQuestion changed = question.copy();
                        changed.setText(dialog.getText());
                        openPool.updateQuestion(vignQuestTuple.getVign(), question, changed);
                        updateFieldsWithCurrent();
                    }
                });
                dialog.setContent(question.getText());
                dialog.setVisible(true);
            }
        }

        /**
         * Enabled only with a tuple holding exactly one question.
         */
        public final String reasonNotEnabled(final Object toolObject) {
            final VignQuestTuple vignQuestTuple = (VignQuestTuple) toolObject;
            if (vignQuestTuple == null) {
                return noValueReason(false);
            } else {
                if (vignQuestTuple.getQuest().size() != 1) {
                    return "Nicht möglich.";
                }
            }
            return null;
        }
    }

    final class QuestionProperties extends FredTool {
        public final String getName() {
            return "Frage ändern";
        }

        public final String getTooltip() {
            return "Frage ändern";
        }

        public final String getIconFilePrefix() {
            return "fred_toolbar_edit";
        }

        /**
         * Same flow as the double click on the complex table. For one vignette with one chosen
         * question it reuses the shared dialog, and on submit it replaces that question together
         * with the complex editor's current heading, intro, image question and outro.
         */
        public final void action(final Object toolObject) {
            final Map<Vignette, List<FredQuestion>> lists = currentlySelected();
            if (lists.size() == 1) {
                for (final Vignette vignette : lists.keySet()) {
                    final List<FredQuestion> list = lists.get(vignette);
                    if (list.size() == 1) {
                        updateDia.setSubListener(new DialogSubmitListener() {
                            @Override
                            public final void submitted() {
                                openPool.updateComplexVignette(vignette, list.get(0), updateDia.getQuestion(),
                                        cEdit.heading.getText(), cEdit.intro.getText(),
                                        cEdit.getImageQuestion(openPool), cEdit.outro.getText());
                            }
                        });
                        updateDia.showDialog(list.get(0));
                    }
                }
            }
        }

        /**
         * Disabled when no tuple is given, or when a vignette with exactly one question has that
         * question chosen. Otherwise it is enabled only for exactly one chosen question. Example:
         * three questions with one chosen is enabled; three with two chosen is not.
         */
        public final String reasonNotEnabled(final Object toolObject) {
            final VignQuestTuple vignQuestTuple = (VignQuestTuple) toolObject;
            if (vignQuestTuple == null) {
                return noValueReason(false);
            } else {
                if ((vignQuestTuple != null && vignQuestTuple.getVign() != null
                        && vignQuestTuple.getVign().countQuestions() == 1 && vignQuestTuple.getQuest().size() == 1)) {
                    return "Nicht möglich.";
                } else {
                    if (vignQuestTuple.getQuest().size() == 1) {
                        return null;
                    }
                }
            }
            return "Nicht möglich.";
        }
    }

    final class DelQuestion extends FredTool {
        public final String getName() {
            return "Löschen";
        }

        public final String getTooltip() {
            return "Auswahl löschen";
        }

        public final String getIconFilePrefix() {
            return "fred_toolbar_loeschen";
        }

        /**
         * On the mc card it deletes the selected answer row. Otherwise it removes the chosen
         * questions while at least one would remain, and removes the whole vignette if none would.
         * Example: a vignette of three with two chosen keeps one; with all three chosen, 3 - 3 = 0
         * and the vignette is removed.
         */
        public final void action(final Object toolObject) {
            final VignQuestTuple quest = (VignQuestTuple) toolObject;
            if (currentCard.equals("mc")) {
                mce.deleteSelectedRow();
            } else {
                List<FredQuestion> list = quest.getQuest();
                Vignette vig = quest.getVign();
                if (list != null) {
                    if (vig.countQuestions() - list.size() > 0) {
                        openPool.removeQuestions(vig, list);
                    } else {
                        List<Vignette> m = new ArrayList<Vignette>(1);
                        m.add(vig);

                        openPool.removeVignettes(m);
                    }

                }
            }
        }

        /**
         * Needs a tuple with a vignette. On the mc card a non-empty question list is enough; on
         * any other card the vignette must be complex.
         */
        public final String reasonNotEnabled(final Object toolObject) {
            final VignQuestTuple vignQuestTuple = (VignQuestTuple) toolObject;
            if (vignQuestTuple != null && vignQuestTuple.getVign() != null) {
                if (currentCard != null && currentCard.equals("mc")) {
                    if (vignQuestTuple.getQuest().isEmpty()) {
                        return noValueReason(false);
                    }
                    return null;
                }
                if (!vignQuestTuple.getVign().isComplex()) {
                    return "Nicht erlaubt.";
                }
            } else {
                return noValueReason(false);
            }
            return null;
        }
    }

    final class DuplicateQuestion extends FredTool {
        public final String getTooltip() {
            return "Auswahl duplizieren";
        }

        final String getIconFilePrefix() {
            return "fred_toolbar_duplizieren";
        }

        /**
         * Copies the last chosen question and adds the copy to the first vignette of the current
         * selection, passing the original as the third argument.
         */
        public final void action(final Object toolObject) {
            final VignQuestTuple quest = (VignQuestTuple) toolObject;
            final List<FredQuestion> list = quest.getQuest();
            final FredQuestion toAdd = list.get(list.size() - 1);
            FredQuestion cont = toAdd.copy();

            openPool.addQuestion(vignettes.get(0), cont, toAdd);
        }

        /**
         * Enabled only for a complex vignette with exactly one chosen question. A simple vignette,
         * no chosen question or several chosen questions disable it.
         */
        public final String reasonNotEnabled(final Object toolObject) {
            final VignQuestTuple vignQuestTuple = (VignQuestTuple) toolObject;
            if (vignQuestTuple != null) {
                if (vignQuestTuple.getVign() != null) {
                    if (!vignQuestTuple.getVign().isComplex()) {
                        return "Nicht erlaubt.";
                    } else {
                        List<FredQuestion> l;
                        if ((l = vignQuestTuple.getQuest()) != null && !l.isEmpty()) {
                            if (l.size() > 1) {
                                return "Mehr als eine Frage ausgewählt.";
                            }
                        } else {
                            return noValueReason(false);
                        }
                    }
                } else {
                    return noValueReason(false);
                }

            } else {
                return noValueReason(false);
            }
            return null;
        }
    }

    final class NewQuestion extends FredTool {
        public final String getName() {
            return "Neu";
        }

        /**
         * The tooltip follows the card, since on the mc card the tool adds an answer row.
         */
        public final String getTooltip() {
            if (currentCard.equals("mc")) {
                return "Neue Antwortoptionszeile hinzufügen";
            } else {
                return "Neu anlegen";
            }
        }

        public final String getIconFilePrefix() {
            return "fred_toolbar_neu";
        }

        /**
         * On the mc card it inserts an answer row. Otherwise it sets up the creation wizard with
         * the vignette and the last chosen question, or null when none is chosen, and runs the
         * wizard through ActionRunner.
         */
        public final void action(final Object toolObject) {
            final VignQuestTuple quest = (VignQuestTuple) toolObject;
            if (currentCard.equals("mc")) {
                mce.insertNewRow();
            } else {
                final List<FredQuestion> list = quest.getQuest();
                FredQuestion old = null;
                if (!list.isEmpty()) {
                    old = list.get(list.size() - 1);
                }
                creater.setup(quest.getVign(), old);
                ActionRunner.execute(creater);
            }
        }

        /**
         * Always enabled on the mc card; on other cards it needs a complex vignette.
         */
        public final String reasonNotEnabled(final Object toolObject) {
            final VignQuestTuple vignQuestTuple = (VignQuestTuple) toolObject;
            if (currentCard == null || !currentCard.equals("mc")) {
                if (vignQuestTuple == null || vignQuestTuple.getVign() == null) {
                    return noValueReason(false);
                } else {
                    if (!vignQuestTuple.getVign().isComplex()) {
                        return "Nicht erlaubt.";
                    }
                }
            }
            return null;
        }
    }

}
