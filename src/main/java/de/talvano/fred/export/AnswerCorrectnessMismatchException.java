/*
 * Checked exception that carries only a message and adds no fields or behavior.
 */
package de.talvano.fred.export;

public final class AnswerCorrectnessMismatchException extends Exception {
    public AnswerCorrectnessMismatchException(String msg) {
        super(msg);
    }
}
