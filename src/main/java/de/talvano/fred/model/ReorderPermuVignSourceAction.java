/*
 * Moves vignettes of a permutation source, and questions inside permuted vignettes, one step up or
 * down, depending on the up flag. doIt first copies every list it is about to change: the vignette
 * order of the source, and the question order of each vignette in qMovers. undoIt writes these
 * copies back instead of moving the items the other way. Both return one exam UPDATE event.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class ReorderPermuVignSourceAction extends UndoAction {

  private Exam exam;
  
  private boolean up;
  private PermuVignetteSource source;
  private List<PermutedVignette> origList;
  private List<PermutedVignette> vMovers;
  private List<List<FredQuestion>> origPermus;
  private List<PermuVignQuestTuple> qMovers;
  

  public ReorderPermuVignSourceAction(Exam exam, PermuVignetteSource source,
                                      List<PermutedVignette> vMovers,
                                      List<PermuVignQuestTuple> qMovers, boolean up) {
    super();
    this.exam = exam;
    this.source = source;
    this.vMovers = vMovers;
    this.qMovers = qMovers;
    this.up = up;
  }



  @Override
  public final Collection<FredEvent> doIt(FredPoolData pool) {
    if (!vMovers.isEmpty()) {
      // The copy is taken only when vignettes actually move, so origList stays null otherwise and
      // undoIt skips restoring the vignette order.
      origList = source.getVignListCopy();
      if (up) {
        source.moveUp(vMovers);
      } else {
        source.moveDown(vMovers);
      }
    }
    
    if (!qMovers.isEmpty()) {
      origPermus = new ArrayList<List<FredQuestion>>();
      for (PermuVignQuestTuple t : qMovers) {
        // One copy per tuple is appended in the order of qMovers. undoIt pairs them with qMovers
        // by position, so that list must be iterated the same way both times.
        origPermus.add(t.getVign().getQuestListCopy());
        if (up) {
          t.getVign().moveUp(t.getQuest());
        } else {
          t.getVign().moveDown(t.getQuest());
        }
      }
    }
    
    
    
    return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
  }



  @Override
  public final Collection<FredEvent> undoIt(FredPoolData pool) {
    if (origList != null) {
      source.setVignList(origList);
    }
    if (origPermus != null) {
      // i walks origPermus in step with qMovers, matching each saved question list to its tuple.
      int i =0;
      for (PermuVignQuestTuple t : qMovers) {
        t.getVign().setQuestList(origPermus.get(i++));
      }
    }
    return coll(FredEvent.createExamEvent(EventType.UPDATE, exam));
  }

}
