/*
 * Splits each given vignette into single-question vignettes. doIt removes the originals through
 * the parent action and puts one new vignette per complex question at the front of the pool list.
 * undoIt takes those new vignettes out again and restores the originals. doIt must run before
 * undoIt, because only doIt fills the list that undoIt reads.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class DecomplexVignetteAction extends RemoveVignettesAction {
    private List<Vignette> simpleVignettes;

    public DecomplexVignetteAction(List<Vignette> vignettes) {
        super(vignettes);
    }

    @Override
    public final Collection<FredEvent> doIt(FredPoolData data) {
        simpleVignettes = new ArrayList<>();
        super.removeVignettes(data);
        for (Vignette vignette : vigns) {

            // The metadata is copied once per original, and that same map is handed to every
            // vignette built from it.
            HashMap map = vignette.copyMetadata();

            for (int i = 0; i < vignette.countComplexQuestions(); i++) {
                FredQuestion complexQuestion = vignette.getComplexQuestion(i);
                List<FredQuestion> list = new ArrayList<>();
                list.add(complexQuestion);
                Vignette simpleVignette = new Vignette(list, map, vignette.getAuthor());
                // Inserting at index 0 reverses the order: questions A, B, C end up at the front
                // as C, B, A.
                data.vignettes.add(0, simpleVignette);
                simpleVignettes.add(simpleVignette);
            }
        }

        Collection<FredEvent> events = new ArrayList<>();

        // The deletion event comes before the creation event here; undoIt lists them the other way
        // round.
        events.add(FredEvent.createVignetteEvent(EventType.DELETE, vigns));
        events.add(FredEvent.createVignetteEvent(EventType.CREATE, simpleVignettes));

        return events;

    }

    @Override
    public final Collection<FredEvent> undoIt(FredPoolData data) {

        // The new vignettes are removed before the originals are restored through the parent
        // action.
        for (Vignette vignette : simpleVignettes) {
            data.vignettes.remove(vignette);
        }

        super.restoreVignettes(data);

        Collection<FredEvent> events = new ArrayList<>();

        events.add(FredEvent.createVignetteEvent(EventType.DELETE, simpleVignettes));
        events.add(FredEvent.createVignetteEvent(EventType.CREATE, vigns));

        return events;
    }

}
