/*
 * Removes a list of permutations from an exam and puts each back at its recorded index on undo,
 * with one exam UPDATE event per direction.
 */
package de.talvano.fred.model;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class RemovePermusAction extends UndoAction {
  
  private Exam exam;
  private List<FredPermutation> permu;

  private HashMap<FredPermutation, Integer> pos;

  public RemovePermusAction(Exam exam, List<FredPermutation> permu) {
    super();
    this.exam = exam;
    this.permu = permu;
    this.pos = new HashMap<FredPermutation, Integer>();
  }

  
  
  @Override
  public final Collection<FredEvent> doIt(FredPoolData pool) {
    for (int i = 0; i < permu.size(); i++) {
      FredPermutation p = permu.get(i);
      // The index is taken after earlier removals in this loop. For example, [A,B,C,D] minus B
      // records 1, then minus D records 2 in [A,C,D]. A permutation listed twice keeps only its
      // last index.
      pos.put(p, exam.findPermutation(p));
      exam.removePermutation(p);
    }
    return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
  }



  @Override
  public final Collection<FredEvent> undoIt(FredPoolData pool) {
    // Reverse order rebuilds the list step by step: D goes back at 2 giving [A,C,D], then B at 1
    // giving [A,B,C,D].
    for (int i = permu.size()-1; i >= 0; i--) {
      FredPermutation p = permu.get(i);
      exam.addPermutation(p, pos.get(p));
    }
    return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
  }

}
