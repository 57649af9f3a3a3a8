/*
 * Removes vignettes from pool.vignettes and re-inserts them at their old indices on undo.
 * removeVignettes and restoreVignettes do only the list changes; doIt and undoIt add the DELETE or
 * CREATE event.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class RemoveVignettesAction extends UndoAction {

  List<Vignette> vigns;
  
  private List<VignPosTupel> oldPosVigns;

  public RemoveVignettesAction(List<Vignette> vigns) {
    super();
    this.vigns = vigns;
  }

  @Override
  public Collection<FredEvent> doIt(FredPoolData pool) {
    removeVignettes(pool);

    return coll(FredEvent.createVignetteEvent(EventType.DELETE, vigns));
  }

  final void removeVignettes(FredPoolData pool) {
    oldPosVigns = new ArrayList<VignPosTupel>();
    for (Vignette v : vigns) {
      // The index is read just before this vignette's removal, so it refers to the list already
      // shortened by earlier removals in this loop.
      oldPosVigns.add(new VignPosTupel(v, pool.vignettes.indexOf(v)));
      pool.vignettes.remove(v);
    }
  }



  @Override
  public Collection<FredEvent> undoIt(FredPoolData pool) {
    restoreVignettes(pool);

    return coll(FredEvent.createVignetteEvent(EventType.CREATE, vigns));
  }

  final void restoreVignettes(FredPoolData pool) {
    // Re-inserting in reverse order makes each stored index valid again. For example, [A,B,C]
    // minus A (0) then C (1) leaves [B]. Adding C at 1 and then A at 0 gives [A,B,C].
    for (int i = oldPosVigns.size() - 1; i >= 0; i--) {
      VignPosTupel t = oldPosVigns.get(i);
      Vignette v = t.v;
      int pos = t.pos;
      pool.vignettes.add(pos, v);
    }
  }

  final class VignPosTupel {
    Vignette v;
    int pos;
    private VignPosTupel(Vignette v, int pos) {
      super();
      this.v = v;
      this.pos = pos;
    }
    

  }

}
