/*
 * Removes an exam from the pool as one undoable step and takes back the quality statistics it
 * added to its vignettes. doIt clears the exam as active exam if it was active, removes its
 * quality data from each vignette version and saves it, and saves the vignette's old difficulty
 * and discrimination values. It then drops the exam from pool.exams. undoIt puts back the exam,
 * its active state, the saved quality data and the saved metadata.
 */
package de.talvano.fred.model;

import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class RemoveExamAction extends UndoAction {
  private Exam exam;
  private boolean wasActive;
  
  /**
   * Quality data removed by doIt, keyed by vignette and the version number that held it, so undoIt
   * writes it back into that same version.
   */
  private HashMap<VersionOfVignette, HashMap<FredQuestion, FredQuestionQualityData>> originalQuality;
  private List<Vignette> changedVignettes;
  
  private HashMap<Vignette, QualityTupel> originalQualityMetadatas;

  public RemoveExamAction(Exam exam) {
    this.exam = exam;
    originalQuality = new HashMap<>();
    changedVignettes = new ArrayList<>();
    originalQualityMetadatas = new HashMap<>();
  }

  @Override
  public final Collection<FredEvent> doIt(FredPoolData pool) {
    Collection<FredEvent> ret = new ArrayList<>();
    changedVignettes = new ArrayList<>();
    if (exam.equals(pool.activeExam)) {
      pool.activeExam = null;
      wasActive = true;
      // Deactivation is reported as an ACTIVATED event for the exam; undoIt emits the same event
      // type when it reactivates it.
      ret.add(FredEvent.createExamEvent(EventType.ACTIVATED, exam));
    }
    
    for (int i = 0; i < exam.countVignettes(); i++) {
      PermutedVignette permV = exam.getVignette(i);
      Vignette v = permV.getVignette();
      changedVignettes.add(v);
      // null means no version of this vignette holds quality data for the exam, so data and
      // metadata stay untouched; the vignette is still listed as changed.
      Integer vignOldVersionNumber = permV.findVersionOfQualityData(exam.getUniqueId());
      if (vignOldVersionNumber != null) {
        VignetteVersion version = v.getVignetteVersion(vignOldVersionNumber);
        HashMap<FredQuestion, FredQuestionQualityData> qData = version.getQualityDataList(exam.getUniqueId());
        originalQuality.put(new VersionOfVignette(v, vignOldVersionNumber), qData);
        version.removeQualityData(exam.getUniqueId());
        // The old values are taken before updateQualityMetadata recomputes them without this
        // exam's data, because undoIt restores exactly these values.
        originalQualityMetadatas.put(v, new QualityTupel(v.getMetadata(BuiltinMetadata.DIFFICULTY.getKey()), v.getMetadata(BuiltinMetadata.DISCRIMINATION.getKey())));
        v.updateQualityMetadata();
      }
    }
    pool.exams.remove(exam);
    if (!changedVignettes.isEmpty()) {
      ret.add(FredEvent.createVignetteEvent(EventType.UPDATE, changedVignettes));
    }
    ret.add(FredEvent.createExamEvent(EventType.DELETE, exam));
    return ret;
  }

  @Override
  public final Collection<FredEvent> undoIt(FredPoolData pool) {
    Collection<FredEvent> ret = new ArrayList<>();
    pool.exams.add(exam);
    if (wasActive) {
      pool.activeExam = exam;
      ret.add(FredEvent.createExamEvent(EventType.ACTIVATED, exam));
    }
    for (Map.Entry<VersionOfVignette, HashMap<FredQuestion, FredQuestionQualityData>> e : originalQuality.entrySet()) {
      Vignette v = e.getKey().v;
      Integer version = e.getKey().version;
      VignetteVersion vv = v.getOldVersions().get(version);
      vv.setQualityData(exam.getUniqueId(), e.getValue());
    }
    for (Map.Entry<Vignette, QualityTupel> e : originalQualityMetadatas.entrySet()) {
      e.getKey().resetQualityMetadatas(e.getValue().difficulty, e.getValue().discrimination);
    }
    ret.add(FredEvent.createExamEvent(EventType.CREATE, exam));
    if (!changedVignettes.isEmpty()) {
      ret.add(FredEvent.createVignetteEvent(EventType.UPDATE, changedVignettes));
    }
    return ret;
  }

  
  final class QualityTupel {
    double difficulty;
    double discrimination;
    /**
     * Double.parseDouble throws on a null or non-numeric metadata value, so such a vignette makes
     * doIt fail at this point.
     */
    private QualityTupel(String difficulty, String discrimination) {
      super();
      this.difficulty = Double.parseDouble(difficulty);
      this.discrimination = Double.parseDouble(discrimination);
    }
    
  }
  
  
  final class VersionOfVignette {
    Vignette v;
    Integer version;
    private VersionOfVignette(Vignette v, Integer version) {
      super();
      this.v = v;
      this.version = version;
    }
    
    
  }

}
