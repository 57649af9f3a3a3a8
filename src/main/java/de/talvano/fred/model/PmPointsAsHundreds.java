/*
 * Pool migration that multiplies the points of each free-text and multiple-choice question in the
 * pool's current vignettes by 100 and stores the result through setPointsAsThreeDecimal. Unlike
 * the old-version migrations, it checks no threshold, so every such question it reaches is scaled.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;

public final class PmPointsAsHundreds extends PoolMigration {
    @Override
    public final String getId() {
        return "set_point_represenatation_as_hundreds";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2015, GregorianCalendar.OCTOBER, 28, 17, 32).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        for (Vignette vignette : pool.vignettes) {
            for (int j = 0; j < vignette.countQuestions(); j++) {
                FredQuestion question = vignette.getQuestion(j);
                // Only free-text and multiple-choice questions are changed; questions of other
                // types keep their points.
                if (question.getType() == FredQuestionType.FREE) {
                    FredFreetextQuestion ffq = (FredFreetextQuestion) question;
                    int points = ffq.getPoints();
                    // Example: 3 points are read as 3 and written back as 300.
                    points *= 100;
                    ffq.setPointsAsThreeDecimal(points);
                }
                if (question.isMc()) {
                    FredMcQuestion fmq = (FredMcQuestion) question;
                    int points = fmq.getPoints();
                    points *= 100;
                    fmq.setPointsAsThreeDecimal(points);
                }
            }
        }
    }
}
