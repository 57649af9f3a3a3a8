/*
 * Undoable action that writes a batch of quality data sets into their vignette versions and
 * refreshes each vignette's mean difficulty and discrimination. doIt records the data and means in
 * place before the change, and undoIt writes those records back. Both return a vignette update
 * event for the vignettes touched. doIt must run before undoIt, since undoIt reads the lists doIt
 * fills.
 */
package de.talvano.fred.model;

import de.talvano.fred.export.QualityDataSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class FredSetQualityDataAction extends UndoAction {
    private List<QualityDataSet> newQualities;
    /**
     * Only holds earlier data for positions that already had some; undoIt writes back just these
     * entries.
     */
    private List<QualityDataSet> originalQualities;
    private List<Vignette> changedVignettes;
    /**
     * Means per vignette from before this action, one entry per vignette even when several sets
     * target it.
     */
    private HashMap<Vignette, QualityTupel> originalQualityMetadatas;

    public FredSetQualityDataAction(List<QualityDataSet> qualities) {
        this.newQualities = qualities;
    }

    @Override
    final Collection<FredEvent> doIt(FredPoolData poolData) {
        // The records are rebuilt on each run, so doing the action again after an undo stores
        // fresh prior values.
        originalQualities = new ArrayList<>();
        changedVignettes = new ArrayList<>();
        originalQualityMetadatas = new HashMap<>();
        for (QualityDataSet qd : newQualities) {
            Vignette v = qd.getVignette();
            VignetteVersion vv = qd.getVignetteVersion();
            // Sets without a vignette version are skipped and leave no record.
            if (vv == null) {
                continue;
            }
            FredQuestionQualityData originalQualityData = vv.getQualityData(qd.getExamId(), qd.getPlaceInVignetteVersion());
            if (originalQualityData != null) {
                originalQualities.add(new QualityDataSet(
                        qd.getExamId(), v, vv, qd.getPlaceInVignetteVersion(),
                        originalQualityData.getDifficulty(), originalQualityData.getDiscrimination(),
                        originalQualityData.getIncidences()));
            }
            // The means are saved before the new data is set, and the new data is set before the
            // means are updated, so the update includes it.
            originalQualityMetadatas.putIfAbsent(v, new QualityTupel(
                    v.recalculateMeanDifficulty(), v.recalculateMeanDiscrimination()
            ));
            vv.setQualityData(qd);
            v.updateQualityMetadata();

            // A vignette gets one entry per applied set, so it can appear several times in the
            // event.
            changedVignettes.add(v);
        }
        ArrayList<FredEvent> ev = new ArrayList<>();
        // No event is sent when every set was skipped.
        if (!changedVignettes.isEmpty()) {
            ev.add(FredEvent.createVignetteEvent(EventType.UPDATE, changedVignettes));
        }
        return ev;
    }

    @Override
    final Collection<FredEvent> undoIt(FredPoolData pooldata) {
        for (QualityDataSet qd : originalQualities) {
            VignetteVersion vv = qd.getVignetteVersion();
            vv.setQualityData(qd);
        }
        for (Map.Entry<Vignette, QualityTupel> e : originalQualityMetadatas.entrySet()) {
            double mi = e.getValue().difficulty;
            double mt = e.getValue().discrimination;
            e.getKey().resetQualityMetadatas(mi, mt);
        }
        ArrayList<FredEvent> ev = new ArrayList<>();
        ev.add(FredEvent.createVignetteEvent(EventType.UPDATE, changedVignettes));
        return ev;
    }

    /**
     * Plain pair of mean difficulty and mean discrimination, read directly by undoIt.
     */
    final class QualityTupel {
        double difficulty;
        double discrimination;

        private QualityTupel(double difficulty, double discrimination) {
            this.difficulty = difficulty;
            this.discrimination = discrimination;
        }
    }
}
