/*
 * Pool migration that, in complex vignettes, finds questions occurring more than once in the
 * question list and asks each one to make its text unique against the other questions. Membership
 * is tested with List.contains, so it follows FredQuestion's equals rather than plain identity.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public final class PmUniqueQuestionsInComplexVign extends PoolMigration {
    @Override
    public final String getId() {
        return "questions_in_complex_vigns_unique";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2017, GregorianCalendar.SEPTEMBER, 4, 12, 20).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        for (Vignette vignette : pool.vignettes) {
            List<FredQuestion> questions = vignette.getQuestListCopy();
            if (vignette.isComplex()) {
                List<FredQuestion> affectedQuestions = new ArrayList<>();
                for (int i = 0; i < questions.size(); i++) {
                    FredQuestion question = questions.get(i);
                    // Removing only the first equal element leaves any later copies, so contains
                    // is true exactly when the question occurs at least twice; every occurrence is
                    // added, so affectedQuestions may hold repeats.
                    List<FredQuestion> nextQuests = subListExcept(questions, question);
                    if (nextQuests.contains(question)) {
                        affectedQuestions.add(question);
                    }
                }

                if (!affectedQuestions.isEmpty()) {
                    for (FredQuestion affectedQuestion : affectedQuestions) {
                        if (questions.contains(affectedQuestion)) {
                            // The comparison list again omits only the first equal element, so a
                            // remaining duplicate is part of what the text is made unique against.
                            affectedQuestion.ensureTextUnique(subListExcept(questions, affectedQuestion));
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies the list and drops the first element equal to exceptElement; the caller's list is
     * left unchanged.
     */
    private static List<FredQuestion> subListExcept(List<FredQuestion> questions, FredQuestion exceptElement) {
        List<FredQuestion> nextQuests = new ArrayList<>(questions);
        nextQuests.remove(exceptElement);
        return nextQuests;
    }
}
