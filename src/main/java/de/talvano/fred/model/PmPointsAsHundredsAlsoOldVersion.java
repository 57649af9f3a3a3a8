/*
 * Pool migration that scales points by 100 in the stored old versions of every vignette in the
 * pool. For each free-text or multiple-choice question in each version, it multiplies points below
 * 100 and leaves other values as they are. A version that already holds scaled values is therefore
 * not scaled twice.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

@SuppressWarnings("UnusedDeclaration")
public final class PmPointsAsHundredsAlsoOldVersion extends PoolMigration {

    @Override
    public final String getId() {
        return "set_point_represenatation_as_hundreds_for_old_versions";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2015, GregorianCalendar.NOVEMBER, 31, 20, 10).getTime();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void apply(FredPoolData pool) {
        for (Vignette vignette : pool.vignettes) {
            HashMap<Integer, VignetteVersion> oldVersions = vignette.getOldVersions();
            for (Integer i: oldVersions.keySet()) {
                VignetteVersion version = oldVersions.get(i);
                for (int j = 0; j < version.countQuestions(); j++) {
                    FredQuestion question = version.getQuestion(j);
                    if (question.getType() == FredQuestionType.FREE) {
                        FredFreetextQuestion ffq = (FredFreetextQuestion) question;
                        int points = ffq.getPoints();
                        // Guard against double scaling: 7 points become 700, while 700 fails the
                        // test and stays 700. A value of exactly 100 is treated as already scaled.
                        if (points < 100) {
                            points *= 100;
                            ffq.setPointsAsThreeDecimal(points);
                        }
                    }
                    // The same guard is repeated for multiple-choice questions, with the same
                    // factor and bound as the free-text branch.
                    if (question.isMc()) {
                        FredMcQuestion mcQuest = (FredMcQuestion) question;
                        int points = mcQuest.getPoints();
                        if (points < 100) {
                            points *= 100;
                            mcQuest.setPointsAsThreeDecimal(points);
                        }
                    }
                }
            }
        }
    }
}
