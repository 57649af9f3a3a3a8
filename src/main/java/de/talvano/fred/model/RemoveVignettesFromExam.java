/*
 * Removes vignettes from an exam and re-adds them at their recorded indices on undo, with an exam
 * UPDATE event for each direction.
 */
package de.talvano.fred.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class RemoveVignettesFromExam extends UndoAction {
  private List<Vignette> vigns;
  private Exam exam;

  private HashMap<Vignette, Integer> pos;

  public RemoveVignettesFromExam(List<Vignette> vigns, Exam exam) {
    super();
    this.vigns = vigns;
    this.exam = exam;
  }

  @Override
  public final Collection<FredEvent> doIt(FredPoolData pool) {
    pos = new HashMap<Vignette, Integer>();
    for (int i = 0; i < vigns.size(); i++) {
      Vignette v = vigns.get(i);
      // The position comes from findVignette after the earlier removals in this loop, and a
      // vignette listed twice keeps only its last position.
      pos.put(v, exam.findVignette(v));
      exam.removeVignette(v);
    }
    return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
  }



  @Override
  public final Collection<FredEvent> undoIt(FredPoolData pool) {
    // Re-adding in reverse order undoes the removals last-first, so every stored position applies
    // to the same list state it was taken from.
    for (int i = vigns.size()-1; i >= 0; i--) {
      Vignette v = vigns.get(i);
      exam.addVignette(v, pos.get(v));
    }
    return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
  }

}
