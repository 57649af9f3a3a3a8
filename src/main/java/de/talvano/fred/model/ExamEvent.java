package de.talvano.fred.model;

/**
 * Event, welches an {@link FredActionDoneListener}'n geschickt wird, wenn mit {@link Exam}'s etwas getan wurde.
 * 
 */
public final class ExamEvent {
    /**
     * The exam is null when the event is built with the type-only constructor.
     */
    private EventType type;
    private Exam exam;

    ExamEvent(EventType type) {
        this.type = type;
    }

    ExamEvent(EventType type, Exam exam) {
        this.type = type;
        this.exam = exam;
    }

    public final EventType getType() {
        return this.type;
    }

    /**
     * Returns null for events without an exam.
     */
    public final Exam getExam() {
        if (this.exam != null) {
            return this.exam;
        } else {
            return null;
        }
    }

}
