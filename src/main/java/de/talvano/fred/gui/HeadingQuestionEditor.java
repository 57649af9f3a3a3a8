package de.talvano.fred.gui;

import de.talvano.fred.gui.components.FredTextField;
import de.talvano.fred.model.FredHeadingQuestion;

import java.awt.BorderLayout;
import java.awt.FlowLayout;

/**
 * Der Editor fuer sogenannte Ueberschriftsfragen, bei die Nutzer keine Antwort
 * geben kann. Setzt perse lediglich GUI-technisch ein paar Elemente leserfreundlich
 * um.
 * 
 */
public final class HeadingQuestionEditor extends
                FredQuestionEditor<FredHeadingQuestion> {

        /**
         * Hier kommt der Aufgabentext rein.
         * 
         */
        private FredTextField text;

        /**
         * Standard Konstruktor. Baut GUI auf.
         * 
         */
        public HeadingQuestionEditor() {
                super(new FlowLayout(FlowLayout.LEFT, 5, 5));

                // The prompt is real field text, not a hint. clear restores it, and
                // createNewQuestion returns it unless the user edits it.
                text = new FredTextField("Bitte geben Sie hier die Überschrift ein", 40);

                content.add(text, BorderLayout.CENTER);
        }

        @Override
        public final void clear() {
                // Nur Text
                text.setText("Bitte geben Sie hier die Überschrift ein");
        }

        @Override
        public final FredHeadingQuestion createNewQuestion() {
                // The heading is taken exactly as typed, including the prompt text if it was left
                // unchanged.
                return new FredHeadingQuestion(text.getText());
        }

        @Override
        final void fillFields(final FredHeadingQuestion q) {
                // The question's text replaces whatever the field held, including the prompt.
                text.setText(q.getText());
        }

}
