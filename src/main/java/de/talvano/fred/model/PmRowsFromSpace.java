/*
 * Pool migration that converts the old space setting of each free-text question in the pool's
 * vignettes into a row count. It maps the space value to rows, then builds a new question from the
 * old one's text, sample solution, points and points restriction plus that row count. Finally it
 * copies the new question into the existing object with update.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;

@SuppressWarnings("UnusedDeclaration")
public final class PmRowsFromSpace extends PoolMigration {
    @Override
    public final String getId() {
        return "set_rows_from_old_space_enum_for_freetext_questions";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2015, GregorianCalendar.SEPTEMBER, 12, 16, 52).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        for (Vignette vignette : pool.vignettes) {
            for (int j = 0; j < vignette.countQuestions(); j++) {
                FredQuestion question = vignette.getQuestion(j);
                if (question.getType() == FredQuestionType.FREE) {
                    FredFreetextQuestion ffq = (FredFreetextQuestion) question;
                    FreeQuestSpace oldSpace = ffq.getOldSpace();
                    int rows;
                    // Switching on a null oldSpace would throw a NullPointerException, so every
                    // free-text question is expected to carry a space value.
                    switch (oldSpace) {
                        case NONE:
                            rows = 0;
                            break;
                        case SMALL:
                            rows = 3;
                            break;
                        case MEDIUM:
                            rows = 10;
                            break;
                        case LARGE:
                            rows = 22;
                            break;
                        // Any value other than the four listed falls back to 5 rows.
                        default:
                            rows = 5;
                    }
                    // The temporary question only carries the new values; it is never added to the
                    // vignette itself.
                    FredFreetextQuestion newQuest = new FredFreetextQuestion(
                            ffq.getText(),
                            ffq.getSampleSolution(),
                            ffq.getPoints(),
                            rows,
                            ffq.getPointsRestriction());
                    // The existing object is updated in place, so the vignette's question list
                    // itself is not modified.
                    ffq.update(newQuest);
                }
            }
        }
    }
}
