package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Finalizing stamps a date, commits the version of each exam vignette and moves all permutation
 * entries onto the committed questions. Undo reverses this with the saved question maps.
 */
public final class FinalizeExam extends UndoAction {
    private Exam exam;

    // Aufgabe -> (alte Frage -> neue Frage)
    private HashMap<Vignette, HashMap<FredQuestion, FredQuestion>> savedMaps;

    public FinalizeExam(Exam exam) {
        this.exam = exam;
        this.savedMaps = new HashMap<>();
    }

    @Override
    final Collection<FredEvent> doIt(FredPoolData data) {
        // Each doIt sets a new date, so a redo gets a new timestamp.
        exam.setFinalized(new Date());

        for (int i = 0; i < exam.countVignettes(); ++i) {
            PermutedVignette pv = exam.getVignette(i);

            // The version is read before and after the commit to tell whether commitVersion
            // produced a new version.
            int oldVersion = pv.getVersion();

            // Comitte die Version.
            HashMap<FredQuestion, FredQuestion> map = pv.commitVersion();

            if (pv.getVersion() != oldVersion) {
                // dann muessen aber die anderen PVs, die diese Impl. teilen ebenfalls versioniert werden

                for (PermutedVignette p : collectPvsFromPermutations(pv.getVignette())) {
                    // Permutation entries sharing this vignette get the same version number as the
                    // exam entry.
                    p.setVersion(pv.getVersion());
                }
            }

            // remappe die Frageliste auf die neuen Fragen
            if (map != null) {
                // The exam entry is added last on purpose. Each new list is built from that
                // entry's own current questions, so every entry keeps its own order.
                List<PermutedVignette> neupvs = collectPvsFromPermutations(pv.getVignette());

                // diese Liste haelt alle PermutedVignetten, welche diese Impl. teilen (die, die aus den Permutationen und die, die aus dem Exam selbst kommen)
                neupvs.add(pv);

                // fuege die Frageliste aus map hinzu
                for (PermutedVignette p : neupvs) {

                    List<FredQuestion> questions = new ArrayList<>();
                    // Every entry, permutations included, keeps its own question order.
                    for (int i2 = 0; i2 < p.countQuestions(); i2++) {
                        questions.add(map.get(p.getQuestion(i2)));
                    }
                    p.setQuestList(questions);

                }
            }

            // fuege eine Mapping von vignette auf diese Fragen-Zuordnungs-Map hinzu
            savedMaps.put(pv.getVignette(), map);
        }

        Collection<FredEvent> ret = new ArrayList<>();
        ret.add(FredEvent.createExamEvent(EventType.UPDATE, exam));

        // lade den Filter neu
        ret.add(FredEvent.createFilterEvent(EventType.LOAD, null));

        return ret;
    }

    // Durchsuche alle Permutationen nach PermutedVignetten, welche auf dieselbe Vignettenimplamentation wie vignette zeigen und packe diese in eine Liste...
    private List<PermutedVignette> collectPvsFromPermutations(Vignette vignette) {
        List<PermutedVignette> ret = new ArrayList<>();

        // Scans every permutation of this exam, not only the first match.
        for (int i = 0; i < exam.countPermutations(); i++) {
            FredPermutation perm = exam.getPermutation(i);

            for (int i2 = 0; i2 < perm.countVignettes(); i2++) {
                PermutedVignette pv = perm.getVignette(i2);

                // Vignetten vergleichen ueber die Instanz
                if (pv.getVignette().equals(vignette)) {
                    ret.add(pv);
                }

            }
        }

        return ret;
    }

    @Override
    final Collection<FredEvent> undoIt(FredPoolData data) {

        // Null clears the finalized state, see Exam.isFinalized.
        exam.setFinalized(null);

        for (int i = 0; i < exam.countVignettes(); ++i) {
            Vignette vignette = exam.getVignette(i).getVignette();

            // ohne gespeicherte Zuordnung wird nur die Version der Vignette zurueckgesetzt
            HashMap<FredQuestion, FredQuestion> map = savedMaps.get(vignette);
            if (map == null) {
                vignette.rollbackVersion();
                continue;
            }

            // stelle die alte Fragenliste so hin, wie diese zu den Fragen in der zur gespeicherten Version entsprechenden Vignettenimpl. passen
            exam.getVignette(i).remapQuestions(savedMaps.get(vignette));

            // gehe durch alle Permutationen und rueckgaengig: mappe alle Fragen wie gespeichert
            for (PermutedVignette pv : collectPvsFromPermutations(vignette)) {
                pv.remapQuestions(savedMaps.get(pv.getVignette()));
            }
        }

        Collection<FredEvent> ret = new ArrayList<>();
        ret.add(FredEvent.createExamEvent(EventType.UPDATE, exam));
        ret.add(FredEvent.createFilterEvent(EventType.LOAD, null));

        return ret;
    }
}
