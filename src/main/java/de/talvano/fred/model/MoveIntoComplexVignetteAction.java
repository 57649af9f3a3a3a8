/*
 * Merges several vignettes into one new complex vignette. Its questions are a heading followed by
 * the first question of each moved vignette, in list order. The inherited removal logic takes the
 * originals out of the pool, and the new vignette is appended. Events report the deletion before
 * the creation. Undo removes the stored complex vignette, restores the originals and reports the
 * events in the mirrored order.
 */
package de.talvano.fred.model;

import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class MoveIntoComplexVignetteAction extends RemoveVignettesAction {
    private Vignette complexVignette;

    public MoveIntoComplexVignetteAction(List<Vignette> vignettesToMove) {
        super(vignettesToMove);
    }

    @Override
    public final Collection<FredEvent> doIt(FredPoolData data) {
        ArrayList<FredQuestion> fqs = new ArrayList<FredQuestion>();
        fqs.add(new FredHeadingQuestion("Neue komplexe Aufgabe"));

        // wir haengen alle zusammen
        for (Vignette vg : vigns) {
            // Only question 0 of each vignette is taken, so any further questions of a moved
            // vignette are not carried into the merged one.
            fqs.add(vg.getQuestion(0));
        }

        removeVignettes(data);

        // brauchen aber trotzdem noch normale Metadaten
        Vignette vign = vigns.get(0);
        // Metadata starts from the built-in defaults. Each value-editable field then takes the
        // first moved vignette's value, so the other vignettes' metadata is dropped. vigns must
        // hold at least one vignette here.
        HashMap<String, String> md = BuiltinMetadata.defaultInitial();
        BuiltinMetadata.fixMissingValues(md);

        for (int i = 0; i < data.metadataspecs.size(); i++) {
            MetadataSpec spec = data.metadataspecs.get(i);
            if (spec.isValueEditable()) {
                String key = spec.getKey();
                md.put(key, vign.getMetadata(key));
            }
        }

        complexVignette = new Vignette(fqs, md, data.getActiveUser());
        data.vignettes.add(complexVignette);

        ArrayList<FredEvent> events = new ArrayList<FredEvent>();
        events.add(FredEvent.createVignetteEvent(EventType.DELETE, vigns));
        events.add(FredEvent.createVignetteEvent(EventType.CREATE, complexVignette));
        return events;
    }

    @Override
    public final Collection<FredEvent> undoIt(FredPoolData data) {
        data.vignettes.remove(complexVignette);

        restoreVignettes(data);

        ArrayList<FredEvent> events = new ArrayList<FredEvent>();
        events.add(FredEvent.createVignetteEvent(EventType.DELETE, complexVignette));
        events.add(FredEvent.createVignetteEvent(EventType.CREATE, vigns));
        return events;
    }
}
