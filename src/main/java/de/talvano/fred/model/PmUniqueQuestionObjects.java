/*
 * Pool migration that removes repeated references to the same question object from complex
 * vignettes and from each of their old versions. findNextDupPosition returns the first index whose
 * object appears again later in the list. apply deletes that entry and searches a fresh copy
 * again, repeating until no duplicate remains, so the last occurrence of each object is kept.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("UnusedDeclaration")
public final class PmUniqueQuestionObjects extends PoolMigration {
    @Override
    public final String getId() {
        return "questions_objects_unique";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2017, GregorianCalendar.AUGUST, 24, 10, 27).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        for (Vignette vignette : pool.vignettes) {
            if (vignette.isComplex()) {
                int dupPos = findNextDupPosition(vignette.getQuestListCopy());

                // Example: the list [a, b, a, a] first loses index 0, giving [b, a, a], then index
                // 1, giving [b, a].
                while (dupPos >= 0) {
                    vignette.removeQuestionAt(dupPos);
                    dupPos = findNextDupPosition(vignette.getQuestListCopy());
                }

                // Non-complex vignettes are skipped entirely, including their old versions.
                HashMap<Integer, VignetteVersion> oldVignVersions = vignette.getOldVersions();
                for (Integer version : oldVignVersions.keySet()) {
                    VignetteVersion versionData = oldVignVersions.get(version);

                    dupPos = findNextDupPosition(versionData.getQuestListCopy());

                    while (dupPos >= 0) {
                        versionData.removeQuestionAt(dupPos);
                        dupPos = findNextDupPosition(versionData.getQuestListCopy());
                    }
                }
            }
        }
    }

    /**
     * Scans left to right and stops at the first entry that has a later twin; returns -1 when the
     * list has no duplicates.
     */
    private int findNextDupPosition(List<FredQuestion> listCopy) {

        for (int i = 0; i < listCopy.size(); i++) {
            FredQuestion question = listCopy.get(i);
            if (sameQuestionExistsBehind(question, listCopy, i)) {
                return i;
            }
        }
        return -1;
    }

    private static boolean sameQuestionExistsBehind(FredQuestion question, List<FredQuestion> listCopy, int i) {
        boolean found = false;
        for (int j = i + 1; j < listCopy.size(); j++) {
            FredQuestion testQuest = listCopy.get(j);
            // Compares by reference, so distinct objects with equal content are not treated as
            // duplicates.
            if (question == testQuest) {
                found = true;
                break;
            }
        }
        return found;
    }
}
