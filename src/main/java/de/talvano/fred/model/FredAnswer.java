package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * <p>
 * Eine Antwort zu einer Frage. Sie hat einen Text und kann richtig sein oder nicht. Sie ist unveraenderbar. Man kann sie nicht verschieben, sie ist namenlos und das korrekte/inkorrekte Verhalten
 * kann nicht veraendert werden.
 * </p>
 * 
 * <p>
 * Vergleiche von Antworten erfolgen mit equals. Es wird der Text verglichen und ob eine Antwort "korrekt" ist.
 * </p>
 * 
 */
@XStreamAlias("answer")
public class FredAnswer {

    /**
     * Text and correctness are written as XML attributes of the answer element.
     */
    @XStreamAsAttribute
    @XStreamAlias("text")
    private String text;

    @XStreamAsAttribute
    @XStreamAlias("correct")
    private boolean correct;

    public FredAnswer(String text, boolean correct) {
        this.text = text;
        this.correct = correct;
    }

    public final String getText() {
        return this.text;
    }

    public final boolean isCorrect() {
        return this.correct;
    }

    /**
     * equals ueberschreiben - es wird der Text verglichen und ob eine Antwort "korrekt" ist.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        // instanceof lets subclasses compare equal to a FredAnswer.
        if (obj instanceof FredAnswer == false) {
            return false;
        }

        FredAnswer other = (FredAnswer) obj;

        // The other answer's text must not be null here, otherwise this throws
        // NullPointerException.
        if (!other.text.equals(text)) {
            return false;
        }

        if (other.correct != correct) {
            return false;
        }

        return true;
    }

    /**
     * Uses the same two fields as equals: 31 * text hash plus 1 for correct, 0 otherwise.
     */
    @Override
    public int hashCode() {
        int result = text != null ? text.hashCode() : 0;
        result = 31 * result + (correct ? 1 : 0);
        return result;
    }

    /**
     * Returns a new instance that is equal to this one.
     */
    final FredAnswer copy() {
        return new FredAnswer(text, correct);
    }

}
