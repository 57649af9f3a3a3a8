/*
 * Replaces a blueprint's values with new ones and makes sure the resulting name is unique among
 * the pool's blueprints. doIt saves a copy of the current blueprint, possibly renames
 * newValuesBlueprint, then copies its values into the existing blueprint. undoIt copies the saved
 * values back. Both return a blueprint UPDATE event.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class UpdateBlueprintAction extends UndoAction {
	private Blueprint originalBluePrint;
	private Blueprint existingBlueprint;
	private Blueprint newValuesBlueprint;

	public UpdateBlueprintAction(Blueprint existingBlueprint, Blueprint newValuesBlueprint) {
	  this.existingBlueprint = existingBlueprint;
	  this.newValuesBlueprint = newValuesBlueprint;
	}
	
	@Override
	final Collection<FredEvent> doIt(FredPoolData pool) {
		originalBluePrint = existingBlueprint.createCopy();
		// The name is set on the copy explicitly so that undo restores the old name along with the
		// other values.
		originalBluePrint.setName(existingBlueprint.getName());
	  // Wenn der Display-Name anders ist, muss neu kollisionsgeprüft werden
    if (!originalBluePrint.getName().equals(newValuesBlueprint.getName())) {
      List<String> displayNames = new ArrayList<String>();
      for (Blueprint bp : pool.bluePrints) {
        displayNames.add(bp.getName());
      }
      // The smallest free suffix is chosen. For example, with names "A" and "A_0" taken, the new
      // name "A" becomes "A_1". Taken names include the blueprint's own current name.
      if (displayNames.contains(newValuesBlueprint.getName())) {
        int i = 0;
        while (displayNames.contains(newValuesBlueprint.getName() + "_" + i)) {
          i++;
        }
        // vergebe neuen Namen
        String newName = newValuesBlueprint.getName() + "_" + i;
        // This renames the caller's newValuesBlueprint object itself, not only the values copied
        // into existingBlueprint.
        newValuesBlueprint.setName(newName);
      }
    }

		existingBlueprint.update(newValuesBlueprint);
		return coll(FredEvent.createBlueprintEvent(EventType.UPDATE, existingBlueprint));
	}

	@Override
	final Collection<FredEvent> undoIt(FredPoolData pool) {
		existingBlueprint.update(originalBluePrint);
		return coll(FredEvent.createBlueprintEvent(EventType.UPDATE, existingBlueprint));
	}

}
