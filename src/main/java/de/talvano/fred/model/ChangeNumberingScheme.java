/*
 * Undoable change of an exam's numbering types for blocks, vignettes and questions. doIt records
 * the current three types before writing the new ones, and undoIt writes the recorded ones back.
 * Both directions report the exam as updated.
 */
package de.talvano.fred.model;

import java.util.Collection;

public final class ChangeNumberingScheme extends UndoAction {

    private Exam exam;

    // neue Werte
    private NumberingType blocks;
    private NumberingType vignettes;
    private NumberingType questions;

    // alte Werte, zum zurücksetzen.
    private NumberingType oldBlocks;
    private NumberingType oldVignettes;
    private NumberingType oldQuestions;

    public ChangeNumberingScheme(Exam exam, NumberingType blocks, NumberingType vignettes, NumberingType questions) {
        this.exam = exam;
        this.blocks = blocks;
        this.vignettes = vignettes;
        this.questions = questions;
    }

    @Override
    final Collection<FredEvent> doIt(FredPoolData pool) {
        final NumberingScheme numberingScheme = exam.getNumberingScheme();

        // Old values are read from the scheme when doIt runs, so doIt must run before undoIt;
        // until then they are null.
        oldBlocks = numberingScheme.getBlocks();
        oldVignettes = numberingScheme.getVignettes();
        oldQuestions = numberingScheme.getQuestions();

        // The scheme object is changed in place, so the exam sees the new types without being
        // replaced.
        numberingScheme.setBlocks(blocks);
        numberingScheme.setVignettes(vignettes);
        numberingScheme.setQuestions(questions);

        return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
    }

    @Override
    final Collection<FredEvent> undoIt(FredPoolData pool) {
        final NumberingScheme numberingScheme = exam.getNumberingScheme();

        numberingScheme.setBlocks(oldBlocks);
        numberingScheme.setVignettes(oldVignettes);
        numberingScheme.setQuestions(oldQuestions);

        return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
    }
}
