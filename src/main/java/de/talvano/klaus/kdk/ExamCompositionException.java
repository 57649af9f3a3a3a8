/*
 * Unchecked exception raised while composing an exam. Besides the technical message it carries a
 * separate printable message; the no-argument constructor leaves both null.
 */
package de.talvano.klaus.kdk;

import org.jetbrains.annotations.NonNls;

public final class ExamCompositionException extends RuntimeException {

    private String printableMessage;

    public ExamCompositionException(@NonNls String message, String printableMessage) {
        super(message);
        this.printableMessage = printableMessage;
    }

    public ExamCompositionException() {
    }

    public final String getPrintableMessage() {
        return printableMessage;
    }
}
