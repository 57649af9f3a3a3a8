package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Undo-faehige Aktion, mit der man ein Exam duplizieren kann
 *
 */
final class DuplicateExamAction extends UndoAction {
    private Exam exam;

    private Exam newexam;

    // hier kann man einstellen, ob alle neu übernommenen Vignetten auf die neueste Version gebracht werden sollen
    private boolean elevateVignettesToCurrentVersions;

    /**
     * @param exam
     * @param updateToCurrent update Questions to current versions of vignette
     */
    public DuplicateExamAction(Exam exam, boolean updateToCurrent) {
        this.exam = exam;
        this.elevateVignettesToCurrentVersions = updateToCurrent;
    }

    @Override
    public final Collection<FredEvent> doIt(FredPoolData data) {
        Collection<FredEvent> ret = new ArrayList<>();

        // The name is worked out on every doIt, so a redo again picks a free name.
        String newName = genUniqueDuplicateName(exam.getName(), data);
        newexam = exam.createCopy(newName, elevateVignettesToCurrentVersions);
        data.exams.add(0, newexam);

        ret.add(FredEvent.createExamEvent(EventType.CREATE, newexam));

        return ret;
    }

    // erzeuge einen eindeutigen Namen für ein Duplikat von exam
    private String genUniqueDuplicateName(String origName, FredPoolData data) {

        int number = 1;
        // Tries "Name (Kopie 1)", "Name (Kopie 2)" and so on until no exam has that name. With
        // only "A (Kopie 2)" present, the copy of "A" becomes "A (Kopie 1)", so gaps are filled
        // first.
        while (data.findExamByName(genName(origName, number)) != null) {
            number++;
        }
        return genName(origName, number);
    }

    // erzeuge einen Duplikatsnamen
    private static String genName(String origName, int number) {
        StringBuilder ret = new StringBuilder();
        ret.append(origName);
        ret.append(" (Kopie ");
        ret.append(number);
        ret.append(")");
        return ret.toString();
    }

    @Override
    public final Collection<FredEvent> undoIt(FredPoolData data) {
        Collection<FredEvent> ret = new ArrayList<>();

        // Undo removes only the copy. The source exam is never touched by this action.
        data.exams.remove(newexam);
        ret.add(FredEvent.createExamEvent(EventType.DELETE, newexam));

        return ret;
    }

}
