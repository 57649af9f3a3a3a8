/*
 * Pool migration that multiplies all question points by 10, and the pool's pointsInterval by 10 as
 * well. It reaches questions through current vignettes and their old versions, each exam's
 * permuted vignettes, and each permutation's vignettes. The same question object can be reached
 * along several of these paths, so applyOnQuestion records every question it has handled in
 * alreadyApplied and skips repeats.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public final class PmPointsAsThousandth extends PoolMigration {
    /**
     * Questions already handled by this instance; the set is filled during apply and never
     * cleared.
     */
    private HashSet<FredQuestion> alreadyApplied = new HashSet<>();

    @Override
    public final String getId() {
        return "set_point_represenatation_as_thousandth";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2018, GregorianCalendar.AUGUST, 30, 15, 38).getTime();
    }

    @SuppressWarnings("unchecked")
    @Override
    public final void apply(FredPoolData pool) {
        // The interval grows by the same factor as the points, so it stays on the same scale as
        // the points; for example, 100 becomes 1000.
        pool.pointsInterval = pool.pointsInterval * 10;

        for (Vignette vignette : pool.vignettes) {
            for (int j = 0; j < vignette.countQuestions(); j++) {
                FredQuestion question = vignette.getQuestion(j);
                applyOnQuestion(question);
            }
            final HashMap<Integer, VignetteVersion> oldVignVersions = vignette.getOldVersions();
            for (Map.Entry<Integer, VignetteVersion> versionData : oldVignVersions.entrySet()) {
                VignetteVersion version = versionData.getValue();
                for (int k = 0; k < version.countQuestions(); k++) {
                    FredQuestion vignQuestion = version.getQuestion(k);
                    applyOnQuestion(vignQuestion);
                }
            }
        }

        // Exam and permutation paths may reach questions already scaled through pool.vignettes;
        // the alreadyApplied check keeps them from being multiplied again.
        for (Exam exam : pool.exams) {
            for (int permutInvariant = 0; permutInvariant < exam.countVignettes(); permutInvariant++) {
                applyOnPermutedVignette(exam.getVignette(permutInvariant));
            }
            for (int i = 0; i < exam.countPermutations(); i++) {
                FredPermutation permutation = exam.getPermutation(i);
                for (int k = 0; k < permutation.countVignettes(); k++) {
                    applyOnPermutedVignette(permutation.getVignette(k));
                }
            }
        }
    }

    private void applyOnPermutedVignette(PermutedVignette vnp) {
        for (int i = 0; i < vnp.countQuestions(); i++) {
            FredQuestion question = vnp.getQuestion(i);
            applyOnQuestion(question);
        }
    }

    /**
     * Example: a free-text question with 25 points becomes 250 on its first visit, and later
     * visits leave it at 250.
     */
    private void applyOnQuestion(FredQuestion question) {
        if (!alreadyApplied.contains(question)) {
            if (question.getType() == FredQuestionType.FREE) {
                FredFreetextQuestion ffq = (FredFreetextQuestion) question;
                int points = ffq.getPoints();
                points *= 10;
                ffq.setPointsAsThreeDecimal(points);
            }
            if (question.isMc()) {
                FredMcQuestion mcQuest = (FredMcQuestion) question;
                int points = mcQuest.getPoints();
                points *= 10;
                mcQuest.setPointsAsThreeDecimal(points);
            }
            // A question is marked even when its type matched neither branch, so it is not
            // examined again.
            alreadyApplied.add(question);
        }
    }
}
