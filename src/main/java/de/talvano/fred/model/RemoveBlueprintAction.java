/*
 * Undoable action that removes a blueprint from the pool's blueprints and, on undo, adds it back.
 * Each step returns a single blueprint event, of type DELETE or CREATE respectively.
 */
package de.talvano.fred.model;

import java.util.Collection;

final class RemoveBlueprintAction extends UndoAction {
   private Blueprint blueprint;
   
   public RemoveBlueprintAction(Blueprint blueprint) {
      super();
      this.blueprint = blueprint;
   }

   @Override
   public final Collection<FredEvent> doIt(FredPoolData pool) {
      // The blueprint reference is kept in the action, so undoIt can re-add the same object later.
      pool.bluePrints.remove(blueprint);
      return coll(FredEvent.createBlueprintEvent(EventType.DELETE, blueprint));
   }

   @Override
   public final Collection<FredEvent> undoIt(FredPoolData pool) {
      pool.bluePrints.add(blueprint);
      return coll(FredEvent.createBlueprintEvent(EventType.CREATE, blueprint));
   }
}
