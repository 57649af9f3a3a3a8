/*
 * Pool migration that walks every permuted vignette of every exam, reloading its questions from
 * the source vignette when its question list is null. It then drops null entries from that list.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;

public final class PmPermuVignsHaveOrderedQuestions extends PoolMigration {
    @Override
    public final String getId() {
        return "permuted_vignettes_all_have_ordered_questions";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2013, 12, 10, 21, 0).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        for (Exam exam : pool.exams) {
            for (PermutedVignette pv : exam.getVignListCopy()) {
                if (pv.questionListNull()) {
                    pv.reloadQuestionsFromSourceVignette();
                }
                // Runs whether or not a reload happened, so both restored and existing lists get
                // cleaned.
                pv.removeNullQuestions();
            }
        }
    }
}
