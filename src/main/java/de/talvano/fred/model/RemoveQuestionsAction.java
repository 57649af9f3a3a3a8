/*
 * Removes the given questions from a vignette and restores the vignette's full question list on
 * undo. Both directions finish through performUpdates.
 */
package de.talvano.fred.model;

import java.util.Collection;
import java.util.List;

final class RemoveQuestionsAction extends AbstractChangeQuestionAction {

  private List<FredQuestion> ql;

  private List<FredQuestion> oldQuestions;

  public RemoveQuestionsAction(Vignette vignette, List<FredQuestion> ql) {
    super(vignette);
    this.ql = ql;
  }

  @Override
  public final Collection<FredEvent> doIt(FredPoolData pool) {
    // The whole list is copied before any removal, so undo restores both the removed questions and
    // their original order, not just the missing entries.
    this.oldQuestions = vignette.getQuestListCopy();
    for (FredQuestion q : ql) {
      vignette.remove(q);
    }
    return performUpdates(pool);
  }



  @Override
  public final Collection<FredEvent> undoIt(FredPoolData pool) {
    vignette.setQuestList(oldQuestions);
    return performUpdates(pool);
  }

}
