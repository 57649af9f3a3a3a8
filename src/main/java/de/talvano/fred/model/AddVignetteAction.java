/*
 * Undoable creation of a vignette in the pool. doIt writes the metadata copied at construction
 * back onto the vignette and adds any missing values to the matching bounded-string specs. It can
 * also create a new bounded-string spec for an extra key, and it then puts the vignette at the
 * front of the pool list. undoIt removes the vignette and any spec created here, emitting the
 * matching events.
 */
package de.talvano.fred.model;

import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;
import de.talvano.fred.model.metadata.MetadataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

final class AddVignetteAction extends UndoAction {

    private Vignette v;
    private HashMap<String, String> newBoundedValues;
    private HashMap<String, String> metaData;
    private String newMetaKey;
    private String newMetaValue;
    /**
     * Spec that doIt creates for newMetaKey; it stays null unless one was created, which tells
     * undoIt whether to remove it.
     */
    private MetadataSpecBoundedString mbsNew;

    public AddVignetteAction(Vignette v, String newMetaKey, String newMetaValue) {
        this.v = v;
        // Metadata is snapshotted when the action is built, so edits made to those keys before
        // doIt runs are overwritten.
        this.metaData = this.v.copyMetadata();
        this.newMetaKey = newMetaKey;
        this.newMetaValue = newMetaValue;
    }

    @Override
    public final Collection<FredEvent> doIt(FredPoolData pool) {
        List<FredEvent> e = new ArrayList<FredEvent>();
        boolean metadataChanged = false;
        for (String k : metaData.keySet()) {
            // This local v shadows the vignette field, which is why the vignette is written as
            // this.v below.
            final String v = metaData.get(k);
            for (MetadataSpec mds : pool.metadataspecs) {
                if (mds.getKey().equals(k) && mds.getType() == MetadataType.BOUNDED_STRING) {
                    MetadataSpecBoundedString mbs = (MetadataSpecBoundedString) mds;
                    if (!mbs.contains(v)) {
                        mbs.add(v);
                        metadataChanged = true;
                        if (newBoundedValues == null) {
                            newBoundedValues = new HashMap<String, String>();
                        }
                        newBoundedValues.put(k, v);
                    }
                }
            }
            this.v.setMetadata(k, v);
        }
        if (newMetaKey != null && newMetaValue != null) {
            // A new spec is created only for a key that no existing spec uses, and newMetaValue is
            // its only listed value.
            if (!pool.alreadyContainsMetaKey(newMetaKey)) {
                final ArrayList<String> values = new ArrayList<String>();
                values.add(newMetaValue);
                mbsNew = new MetadataSpecBoundedString(newMetaKey, values, newMetaValue, true, true);
                pool.metadataspecs.add(mbsNew);
                // Creating a spec emits a LOAD event instead, so the UPDATE event further down is
                // suppressed.
                metadataChanged = false;
                e.add(FredEvent.createMetadataEvent(EventType.LOAD));
                this.v.setMetadata(newMetaKey, newMetaValue);

            }
        }
        pool.vignettes.add(0, this.v);
        if (metadataChanged) {
            e.add(FredEvent.createMetadataEvent(EventType.UPDATE));
        }
        e.add(FredEvent.createVignetteEvent(EventType.CREATE, this.v));
        return e;
    }

    @Override
    public final Collection<FredEvent> undoIt(FredPoolData pool) {
        List<FredEvent> e = new ArrayList<FredEvent>();
        pool.vignettes.remove(v);
        if (mbsNew != null) {
            pool.metadataspecs.remove(mbsNew);
            e.add(FredEvent.createMetadataEvent(EventType.LOAD));
        }
        e.add(FredEvent.createVignetteEvent(EventType.DELETE, v));
        return e;
    }
}
