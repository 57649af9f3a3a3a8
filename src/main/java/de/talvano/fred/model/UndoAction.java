package de.talvano.fred.model;

import java.util.Collection;
import java.util.LinkedList;

/**
 * Base for undoable commands: doIt applies a change to the pool and undoIt reverts it, both
 * returning the events to publish.
 */
abstract class UndoAction {
	abstract Collection<FredEvent> doIt(FredPoolData pool);
	abstract Collection<FredEvent> undoIt(FredPoolData pool);

  
  /**
   * Tries to merge the other command into this one. The already executed other command is the parameter.
   * 
   * @param action
   * @return true, if the merge was successful.
   */
  
  public boolean merge(UndoAction action) {
    // per default is not mergeable
    return false;
  }

  /**
   * Wraps one event in a modifiable list; a null event gives an empty list.
   */
  protected static Collection<FredEvent> coll(FredEvent e) {
    Collection<FredEvent> ret = new LinkedList<FredEvent>();
    if (e != null) {
      ret.add(e);
    }
    return ret;
  }

}
