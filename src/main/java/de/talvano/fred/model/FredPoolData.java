/*
 * Root object of a pool file, holding authors, vignettes, exams, metadata specs, filters,
 * blueprints and counters, written by XStream with most lists stored inline. The constructor seeds
 * a new pool with the built-in metadata specs and the given author. readResolve repairs a loaded
 * pool by replacing absent lists and updating the built-in specs. The first known author is
 * treated as the active user.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("pool")
public class FredPoolData {
    @XStreamImplicit
    List<FredAuthor> knownAuthors = new ArrayList<>();

    @XStreamImplicit
    List<Vignette> vignettes = new ArrayList<>();

    @XStreamImplicit
    List<Exam> exams = new ArrayList<>();

    @XStreamAlias("active")
    Exam activeExam;

    @XStreamImplicit
    List<MetadataSpec> metadataspecs;

    @XStreamAlias("imageSeq")
    private int imageSeqValue;

    @XStreamImplicit
    List<VignetteFilter> filters = new ArrayList<>();

    @XStreamAlias("licenceString")
    String licenceString;

    @XStreamAlias("migrations")
    List<String> migrations = new ArrayList<>();

    @XStreamAlias("version")
    String version;

    @XStreamAlias("pointsInterval")
    int pointsInterval;

    @XStreamImplicit
    List<Blueprint> bluePrints = new ArrayList<>();

    public FredPoolData(FredAuthor user) {
        metadataspecs = new ArrayList<>();
        metadataspecs.addAll(BuiltinMetadata.getAll());
        knownAuthors.add(0, user);
    }

    /**
     * Runs after XStream reads the object; list fields whose elements were absent in the XML
     * arrive as null and are set to empty lists here.
     */
    private Object readResolve() {
        if (vignettes == null) {
            vignettes = new ArrayList<>();
        }
        if (exams == null) {
            exams = new ArrayList<>();
        }
        if (metadataspecs == null) {
            // A loaded pool without specs is given the same built-in set the constructor adds.
            metadataspecs = new ArrayList<>();
            metadataspecs.addAll(BuiltinMetadata.getAll());
        } else {
            BuiltinMetadata.updateExistingMetadatas(metadataspecs);
        }
        if (filters == null) {
            filters = new ArrayList<>();
        }
        if (migrations == null) {
            migrations = new ArrayList<>();
        }
        if (bluePrints == null) {
            bluePrints = new ArrayList<>();
        }
        return this;
    }

    public final int nextImageFileId() {
        // Post-increment returns the current value and then advances the counter, so a new pool
        // hands out 0, then 1, then 2; the counter is saved with the pool as imageSeq.
        return imageSeqValue++;
    }

    public final FredAuthor getActiveUser() {
        return knownAuthors.get(0);
    }

    public final boolean alreadyContainsMetaKey(String s) {
        for (MetadataSpec aMetadataspecs : metadataspecs) {
            // Keys are compared ignoring case, so "Level" counts as already present when "level"
            // exists.
            if (aMetadataspecs.getKey().equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    public final Exam findExamByName(String name) {
        for (Exam anExam : exams) {
            // Exact, case-sensitive match; returns the first exam with that name, or null when
            // none matches.
            if (anExam.getName().equals(name)) {
                return anExam;
            }
        }
        return null;
    }
}
