/*
 * Pool migration that scales points by 100 for the questions reached through exams: the vignette
 * behind each of an exam's permuted vignettes, and every stored old version of that vignette. A
 * question is scaled only when its current points are below the pool's pointsInterval, so values
 * that already look scaled are left alone. apply feeds each question to handleQuestion, which
 * makes that test and delegates the scaling to centuplePoints.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

@SuppressWarnings("UnusedDeclaration")
public final class PmPointsAsHundredsAlsoOldExams extends PoolMigration {

    @Override
    public final String getId() {
        return "set_correct_points_in_former_exams";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2017, GregorianCalendar.SEPTEMBER, 1, 11, 42).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        for (Exam exam : pool.exams) {
            for (int j = 0; j < exam.countVignettes(); j++) {
                Vignette vignette = exam.getVignette(j).getVignette();
                for (int k = 0; k < vignette.countQuestions(); k++) {
                    FredQuestion question = vignette.getQuestion(k);
                    handleQuestion(question, pool.pointsInterval);
                }
                // Old versions are visited in the map's key order, which does not matter here
                // because each question is handled on its own.
                HashMap<Integer, VignetteVersion> oldVignVersions = vignette.getOldVersions();
                for (Integer version : oldVignVersions.keySet()) {
                    VignetteVersion versionData = oldVignVersions.get(version);
                    for (int l = 0; l < versionData.countQuestions(); l++) {
                        FredQuestion vignQuestion = versionData.getQuestion(l);
                        handleQuestion(vignQuestion, pool.pointsInterval);
                    }
                }
            }
        }
    }

    /**
     * Threshold guard: if pointsInterval were 100, a question with 5 points would become 500,
     * while one with 250 would stay unchanged.
     */
    private void handleQuestion(FredQuestion question, int pointsInterval) {
        int points = question.getPoints();
        if (points < pointsInterval) {
            centuplePoints(question);
        }
    }

    /**
     * Reads the points again and writes points times 100, but only for free-text or
     * multiple-choice questions; other types pass through unchanged.
     */
    private static void centuplePoints(FredQuestion question) {
        int points = question.getPoints();
        int newPoints = points * 100;
        if (question.getType() == FredQuestionType.FREE) {
            FredFreetextQuestion ffq = (FredFreetextQuestion) question;
            ffq.setPointsAsThreeDecimal(newPoints);
        }
        if (question.isMc()) {
            FredMcQuestion mcq = (FredMcQuestion) question;
            mcq.setPointsAsThreeDecimal(newPoints);
        }
    }
}
