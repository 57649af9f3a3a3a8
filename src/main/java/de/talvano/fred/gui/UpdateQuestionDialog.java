/*
 * Edits an existing question in a dialog that holds one editor panel per question type, stacked in
 * a CardLayout keyed by the type's enum name. showDialog picks the card and editor for the
 * question's type, fills it, and shows the dialog. submitDialog and getQuestion both act on that
 * chosen editor, so they work only after showDialog has run.
 */
package de.talvano.fred.gui;

import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;

import java.awt.CardLayout;
import java.util.HashMap;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

public final class UpdateQuestionDialog extends FredDialog {

    private HashMap<FredQuestionType, FredQuestionEditor> editors;
    private CardLayout layout;
    private FredQuestion question;
    private JPanel content;
    private FredQuestionEditor currentEditor;
    private FredPool openPool;

    public UpdateQuestionDialog(JFrame owner, FredPool openPool) {
        super("Frage ändern", owner);
        this.openPool = openPool;
        // Must be assigned before init(), because getRoundedWindow reads this map.
        this.editors = FredQuestionEditor.createEditors(openPool);
        init();
    }

    @Override
    protected final RoundedWindow getRoundedWindow() {
        this.layout = new CardLayout();
        this.content = new JPanel(layout);

        // Cards are keyed by type.name(), the same key showDialog uses, so the two must stay in
        // sync.
        for (FredQuestionType type : FredQuestionType.valuesWithEditors()) {
            content.add(editors.get(type).getComponent(), type.name());
        }

        return new RoundedWindow("Frage ändern", content, null);
    }

    @Override
    protected final void resetFields() {

    }

    @Override
    protected final boolean submitDialog() {
        // The editor returns null when its input is acceptable; otherwise its message is shown and
        // returning false keeps the dialog open.
        String reason = currentEditor.reasonNotPlausible();
        if (reason != null) {
            JOptionPane.showMessageDialog(this, reason, "Fehler", JOptionPane.ERROR_MESSAGE);
            return false;
        } else {
            return true;
        }
    }

    public final FredQuestion getQuestion() {
        // Builds a fresh question from the editor's fields; the question passed to showDialog is
        // not modified here.
        return currentEditor.createNewQuestion();
    }

    public final void showDialog(FredQuestion question) {
        this.question = question;

        // The question's type must be one that got a card and editor in getRoundedWindow;
        // otherwise currentEditor is null.
        FredQuestionType type = question.getType();
        String name = type.name();
        layout.show(content, name);

        currentEditor = editors.get(type);

        // Fills the editor before the dialog becomes visible, so the user never sees stale values
        // from an earlier question.
        currentEditor.fillFields(question);

        setVisible(true);
    }

}
