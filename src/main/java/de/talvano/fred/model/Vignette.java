/*
 * Keeps a vignette as an ordered list of questions together with a string metadata map, an author
 * and a serial number, and stores snapshots of earlier question lists keyed by version number. The
 * constructor and readResolve set up the maps. The add, remove and move methods edit the live
 * list, and the move methods keep the heading, intro, outro and image fields at the front.
 * commitVersion, getEffectiveVersion and rollbackVersion share version and oldVersions: a snapshot
 * stored under N means the live list is version N+1. The inner fetchers average quality data held
 * in old versions, and datasets are matched through an id prefix built from the author id and the
 * serial.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.talvano.common.Intl;
import de.talvano.common.MimeTypes;
import de.talvano.common.Stuff;
import de.talvano.fred.export.QualityDataSetLine;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpecDate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * A vignette is basically a list of questions.
 */
@XStreamAlias("vignette")
public class Vignette {
    /**
     * Serialized as repeated elements directly under the vignette. getComplexQuestion and
     * findComplexQuestion assume that every non-MC/FREE field comes before the MC and FREE
     * questions.
     */
    @XStreamImplicit
    private List<FredQuestion> questions;

    @XStreamAlias("metadata")
    private HashMap<String, String> metadata;

    @XStreamAlias("author")
    private FredAuthor author;

    /**
     * Defaults to the construction time in milliseconds; together with the author id it forms the
     * prefix of quality dataset ids.
     */
    @XStreamAlias("serial")
    private long serial = System.currentTimeMillis();

    /**
     * Maps each committed version number to the frozen question list of that version.
     */
    private HashMap<Integer, VignetteVersion> oldVersions;

    /**
     * Boxed so that readResolve can detect data stored without a version; a new vignette starts at
     * 1.
     */
    private Integer version;

    // don't want more than one vignette with the same serial number per JVM runtime. the serial number above
    // isn't guaranteed to be unique.
    private static HashSet<Long> runtimeCreatedSerials = new HashSet<Long>();

    /**
     * Both questions and initialMetadata are iterated, so neither may be null; the author is
     * stored as given.
     */
    public Vignette(List<FredQuestion> questions, HashMap<String, String> initialMetadata, FredAuthor author) {
        // Waits 10 ms and reads the clock again until it gets a serial not yet used in this JVM;
        // wait needs the monitor, hence the synchronized block, and an interruption only ends the
        // current wait.
        while (runtimeCreatedSerials.contains(serial)) {
            try {
                synchronized (this) {
                    this.wait(10);
                }
            } catch (InterruptedException ex) {
            }
            serial = System.currentTimeMillis();
        }
        runtimeCreatedSerials.add(serial);

        this.author = author;
        version = 1;

        // Goes through add so that each quality-data question is made unique against the questions
        // already added.
        this.questions = new ArrayList<FredQuestion>(questions.size());
        for (FredQuestion question : questions) {
            add(question);
        }

        // initialize maps
        oldVersions = new HashMap<Integer, VignetteVersion>();
        metadata = new HashMap<String, String>();

        // fill in defaults
        HashMap<String, String> defaults = BuiltinMetadata.defaultInitial();
        // Defaults are written first so that entries from initialMetadata with the same key
        // overwrite them.
        for (String key : defaults.keySet()) {
            metadata.put(key, defaults.get(key));
        }

        // fill in newly entered ones
        for (String key : initialMetadata.keySet()) {
            metadata.put(key, initialMetadata.get(key));
        }
    }

    /**
     * Runs after XStream deserialization and fills in fields that the stored data lacks; serial is
     * kept as loaded and is not entered in runtimeCreatedSerials.
     */
    private Object readResolve() {
        if (metadata == null) {
            metadata = new HashMap<String, String>();
        }
        BuiltinMetadata.fixMissingValues(metadata);

        if (oldVersions == null) {
            oldVersions = new HashMap<Integer, VignetteVersion>();
        }

        if (version == null) {
            version = 1;
        }

        if (questions == null) {
            questions = new ArrayList<FredQuestion>();
        }
        return this;
    }

    /**
     * Takes the text of the heading, or else of the first question with points, and returns a
     * fixed placeholder when neither exists.
     */
    public final String getName() {
        FredQuestion nameQuestion = findNameQuestion(questions);
        if (nameQuestion != null) {
            return nameQuestion.getText();
        }
        return "Ohne Name";
    }

    public final int countQuestions() {
        return questions.size();
    }

    public final FredQuestion getQuestion(int index) {
        return questions.get(index);
    }

    public final void add(FredQuestion question) {
        add(questions.size(), question);
    }

    /**
     * ensureTextUnique sees the list before the question is inserted.
     */
    public final void add(int index, FredQuestion question) {
        // questions that carry quality data need a text that is unique within this vignette
        if (question.supportsQualityData()) {
            question.ensureTextUnique(questions);
        }
        questions.add(index, question);
    }

    /**
     * Matches by equals and throws when nothing was removed; removeQuestionAt does no such check.
     */
    public final void remove(FredQuestion question) {
        boolean contained = questions.remove(question);
        if (!contained) {
            throw new IllegalStateException("trying to remove non-containing question " + question);
        }
    }

    public final void removeQuestionAt(int index) {
        questions.remove(index);
    }

    public final int findQuestion(FredQuestion question) {
        return questions.indexOf(question);
    }

    /**
     * More than one question gives the localized complex label; otherwise the single question's
     * type name; an empty list throws from get(0).
     */
    public final String getType() {
        if (countQuestions() > 1) {
            return Intl.intl("vignette.complex");
        } else {
            return questions.get(0).getType().getName();
        }
    }

    /**
     * True also for a single question that is not MC or FREE, e.g. a lone heading; a single MC
     * question is not complex.
     */
    public final boolean isComplex() {
        return countQuestions() > 1 || countComplexFields() > 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        Vignette vignette = (Vignette) o;

        // Compares metadata, old versions, questions and version only, so author and serial do not
        // affect equality and a copied vignette can equal its source.
        if (metadata != null ? !metadata.equals(vignette.metadata) : vignette.metadata != null) return false;
        if (oldVersions != null ? !oldVersions.equals(vignette.oldVersions) : vignette.oldVersions != null)
            return false;
        if (questions != null ? !questions.equals(vignette.questions) : vignette.questions != null) return false;
        if (version != null ? !version.equals(vignette.version) : vignette.version != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal vignettes get equal hash codes.
        int result = questions != null ? questions.hashCode() : 0;
        result = 29 * 29 * result + (metadata != null ? metadata.hashCode() : 0);
        result = 29 * result + (oldVersions != null ? oldVersions.hashCode() : 0);
        result = 29 * result + (version != null ? version.hashCode() : 0);
        return result;
    }

    // --------------------
    // -- metadata stuff --
    // --------------------

    public final String getMetadata(String key) {
        // The FTS and author-name keys are computed from the name question and the author rather
        // than read from the map; for other keys, any value that Stuff.isEmptyString accepts comes
        // back as "".
        if (key.equals(BuiltinMetadata.FTS.getKey())) {
            return getName();
        } else if (key.equals(BuiltinMetadata.AUTHOR_NAME.getKey())) {
            return author.getDisplayName();
        } else {
            String value = metadata.get(key);
            return Stuff.isEmptyString(value) ? "" : value;
        }
    }

    final void setMetadata(String key, String value) {
        // An empty value removes the key, so the map never keeps entries that isEmptyString
        // accepts.
        if (Stuff.isEmptyString(value)) {
            metadata.remove(key);
        } else {
            metadata.put(key, value);
        }
    }

    final List<FredQuestion> getQuestListCopy() {
        // Shallow: a new list holding the same question objects.
        return new ArrayList<FredQuestion>(questions);
    }

    final void setQuestList(List<FredQuestion> questList) {
        // Keeps the given list itself, so later edits by the caller show up in this vignette.
        this.questions = questList;
    }

    private int[] findIndices(List<FredQuestion> movers) {
        if (movers.isEmpty()) {
            throw new IllegalArgumentException("Empty mover list");
        }
        return Stuff.findIndices(questions, movers);
    }

    /**
     * The fixed fields are taken out first, so mover indices refer to the remaining questions;
     * afterwards the fixed fields go back to the front in the order heading, intro, outro, image.
     */
    public final void moveUp(List<FredQuestion> movers) {
        ArrayList<FredQuestion> heading = extractComplexQuestions();
        Stuff.moveUp(questions, findIndices(movers));
        placeBackComplexQuestions(heading);

    }

    private void placeBackComplexQuestions(ArrayList<FredQuestion> heading) {
        // Inserts at positions 0, 1, ... so the extracted order is kept at the head of the list.
        int position = 0;
        for (FredQuestion question : heading) {
            questions.add(position++, question);
        }
    }

    private ArrayList<FredQuestion> extractComplexQuestions() {
        ArrayList<FredQuestion> heading = new ArrayList<FredQuestion>();
        // Only the first question of each fixed type is found, so a second heading stays in the
        // list and moves like any other question.
        FredQuestion headingField = getHeading();
        FredQuestion intro = getIntro();
        FredQuestion outro = getOutro();
        FredQuestion image = getImage();
        if (headingField != null) heading.add(headingField);
        if (intro != null) heading.add(intro);
        if (outro != null) heading.add(outro);
        if (image != null) heading.add(image);

        for (FredQuestion single : heading) {
            questions.remove(single);
        }
        return heading;
    }

    public final void moveDown(List<FredQuestion> movers) {
        ArrayList<FredQuestion> heading = extractComplexQuestions();
        Stuff.moveDown(questions, findIndices(movers));
        placeBackComplexQuestions(heading);
    }

    /**
     * Deep-copies each question; the result is a new Vignette with a fresh serial, version 1, no
     * old versions, the same author and the copied metadata laid over the defaults.
     */
    public final Vignette copy(boolean rename) {
        List<FredQuestion> copiedQuestions = new ArrayList<FredQuestion>();
        for (int index = 0; index < questions.size(); index++) {
            FredQuestion question = getQuestion(index);
            copiedQuestions.add(question.copy());
        }
        FredQuestion nameQuestion;
        // The rename is applied to the copied list, so the original is unchanged, while getName
        // still reads the original's name; with no name question nothing is renamed.
        if (rename && (nameQuestion = findNameQuestion(copiedQuestions)) != null) {
            nameQuestion.setText("Kopie von " + getName());
        }

        HashMap<String, String> metadataCopy = copyMetadata();
        Vignette copiedVignette = new Vignette(copiedQuestions, metadataCopy, author);
        return copiedVignette;
    }

    /**
     * Static so that copy can use it on a list not yet held by a vignette.
     */
    private static FredQuestion findNameQuestion(List<FredQuestion> questions) {
        // the heading names the vignette
        for (FredQuestion question : questions) {
            if (question.getType().equals(FredQuestionType.HEADING)) {
                return question;
            }
        }
        // otherwise the first question with points
        for (FredQuestion question : questions) {
            if (question.hasPoints()) {
                return question;
            }
        }

        // no name found
        return null;
    }

    /**
     * Returns replacements only on the path where the edited list matches the live list and the
     * live list equals the last snapshot; otherwise it returns null. Every call raises the usage
     * count and sets the last-usage date.
     */
    final HashMap<FredQuestion, FredQuestion> commitVersion(List<FredQuestion> editedQuestions) {
        HashMap<FredQuestion, FredQuestion> replacements = null;

        boolean initialWritten = (version == 1);
        List<FredQuestion> oldQuestions = questions;

        boolean noChange = false;
        // The lists match when they have the same size and each edited question is found in the
        // live list by equals.
        if (editedQuestions.size() == oldQuestions.size()) {
            noChange = true;
            for (FredQuestion editedQuestion : editedQuestions) {
                if (!oldQuestions.contains(editedQuestion)) {
                    noChange = false;
                    break;
                }
            }
        }

        // True when there is no previous version or the live list differs from the last snapshot;
        // only the questions are compared.
        boolean metadataChanged = !previousVersionEqualsCurrent();

        // store old questions?
        boolean creatingNewVersion = (initialWritten || (noChange && metadataChanged));

        if (creatingNewVersion) {
            // The snapshot keeps the live list object, and the live field is then replaced by
            // copies, so later edits cannot reach the snapshot. Example: version 1 is stored under
            // key 1 and version becomes 2.
            oldVersions.put(version, new VignetteVersion(questions));

            // create independent copies of questions for the new version
            List<FredQuestion> copiedQuestions = new ArrayList<FredQuestion>();
            for (FredQuestion question : questions) {
                copiedQuestions.add(question.copy());
            }
            questions = copiedQuestions;
            version++; // write the current questions in new version
        } else if (noChange) {
            // the edited questions are the ones already held; map each of them
            // to its matching question in the previous version
            VignetteVersion old = oldVersions.get(version - 1);
            replacements = new HashMap<FredQuestion, FredQuestion>();
            for (FredQuestion question : editedQuestions) {
                FredQuestion similar = old.getQuestionThatMatches(question);
                if (similar == null) {
                    throw new IllegalStateException("Die Frage " + question.getText() + " existiert gar nicht in der Version " + (version - 1) + " der Vignette " + getName());
                } else {
                    replacements.put(question, similar);
                }
            }
        }

        String usagesNumberString = getMetadata(BuiltinMetadata.NUM_USAGES.getKey());
        // A missing count counts as 0, so it becomes 1; a stored "4" becomes "5"; a non-numeric
        // value makes parseInt throw.
        if (Stuff.isEmptyString(usagesNumberString)) usagesNumberString = "0";
        int usages = Integer.parseInt(usagesNumberString);
        usages++;
        setMetadata(BuiltinMetadata.NUM_USAGES.getKey(), "" + usages);
        setMetadata(BuiltinMetadata.LAST_USAGE.getKey(), MetadataSpecDate.current());
        return replacements;
    }

    /**
     * If the live list still equals the last snapshot, it reports that snapshot's number. Example:
     * right after the first commit version is 2 and the copies equal snapshot 1, giving 1; after
     * an edit it gives 2.
     */
    public final int getEffectiveVersion() {
        boolean equalLastTime = previousVersionEqualsCurrent();
        return (equalLastTime ? version - 1 : version);
    }

    /**
     * Compares element by element in order using equals; at version 1 there is no snapshot, so the
     * result is false.
     */
    private boolean previousVersionEqualsCurrent() {
        boolean equalLastTime;
        if (version == 1) {
            equalLastTime = false;
        } else {
            VignetteVersion previous = oldVersions.get(version - 1);
            equalLastTime = true;
            if (previous.countQuestions() == questions.size()) {
                for (int index = 0; index < previous.countQuestions(); index++) {
                    if (!previous.getQuestion(index).equals(questions.get(index))) {
                        equalLastTime = false;
                        break;
                    }
                }
            } else {
                equalLastTime = false;
            }
        }
        return equalLastTime;
    }

    final void rollbackVersion() {
        // Needs version > 1; at version 1 there is no snapshot under 0 and countQuestions fails on
        // null.
        VignetteVersion oldVersion = oldVersions.get(version - 1);
        // Refills the same list object with the snapshot's own question objects, not copies.
        // Example: at version 3 snapshot 2 becomes live, version drops to 2 and key 2 is removed.
        questions.clear();
        for (int index = 0; index < oldVersion.countQuestions(); index++) {
            questions.add(oldVersion.getQuestion(index));
        }
        version--;
        oldVersions.remove(version);
    }

    public final FredAuthor getAuthor() {
        return author;
    }

    /**
     * A new map with the same entries; changing it does not touch this vignette.
     */
    public final HashMap<String, String> copyMetadata() {
        HashMap<String, String> copy = new HashMap<String, String>();
        for (String key : metadata.keySet()) {
            copy.put(key, metadata.get(key));
        }
        return copy;
    }

    public final boolean isHeading() {
        return (questions.size() == 1 && questions.get(0).getType() == FredQuestionType.HEADING);
    }

    /**
     * Each of these finders returns the first question of its type, or null.
     */
    public final FredQuestion getHeading() {
        for (FredQuestion question : questions) {
            if (question.getType() == FredQuestionType.HEADING) return question;
        }
        return null;
    }

    public final FredQuestion getIntro() {
        for (FredQuestion question : questions) {
            if (question.getType() == FredQuestionType.EXPLANATION) return question;
        }
        return null;
    }

    public final FredQuestion getOutro() {
        for (FredQuestion question : questions) {
            if (question.getType() == FredQuestionType.OUTRO) return question;
        }
        return null;
    }

    public final FredQuestion getImage() {
        for (FredQuestion question : questions) {
            if (question.getType() == FredQuestionType.IMAGE) return question;
        }
        return null;
    }

    /**
     * Only MC and FREE questions count; countComplexFields counts all the others.
     */
    public final int countComplexQuestions() {
        int count = 0;
        for (FredQuestion question : questions) {
            if (question.getType() == FredQuestionType.MC || question.getType() == FredQuestionType.FREE) count++;
        }
        return count;
    }

    private int countComplexFields() {
        return questions.size() - countComplexQuestions();
    }

    /**
     * Skips the leading fields. Example: with two fields in front, complex index 0 is list index
     * 2.
     */
    public final FredQuestion getComplexQuestion(int index) {
        return getQuestion(index + countComplexFields());
    }

    public final int findComplexQuestion(FredQuestion question) {
        // A question that is not held gives -1 minus the field count, which is always negative.
        return questions.indexOf(question) - countComplexFields();
    }

    public final void setToFirstPosition(FredQuestion question) {
        // Does nothing when the question is not held.
        if (questions.contains(question)) {
            questions.remove(question);
            questions.add(0, question);
        }
    }

    public final void retainMetadata(List<String> keysToRetain) {
        // Keys are collected first and removed afterwards, because removing while iterating the
        // key set would throw ConcurrentModificationException.
        List<String> removals = new ArrayList<String>();
        for (String key : metadata.keySet()) {
            if (!keysToRetain.contains(key)) {
                removals.add(key);
            }
        }
        for (String removal : removals) {
            metadata.remove(removal);
        }
    }

    public final Set<String> getMetadataKeys() {
        // Returns the live key-set view, so removals through it also change the metadata.
        return metadata.keySet();
    }

    /**
     * Sums the points of the questions that have points; no questions gives 0.
     */
    public final Integer countPoints() {
        int sum = 0;
        for (FredQuestion question : questions) {
            if (question.hasPoints()) {
                sum += question.getPoints();
            }
        }
        return sum;
    }

    /**
     * Builds "fileId.extension" for the current image and for each old version's image; the same
     * file can appear more than once, and the old versions are read in HashMap order.
     */
    public final List<String> getImageFilenamesOfAllVersions() {
        List<String> filenames = new ArrayList<String>();
        if (getImage() != null) {
            FredImageQuestion imageField = (FredImageQuestion) getImage();
            filenames.add(imageField.getFileId() + "." + MimeTypes.extensionForMime(imageField.getMimetype()));
        }
        for (VignetteVersion vigVersion : oldVersions.values()) {
            if (vigVersion.getImage() != null) {
                FredImageQuestion image = (FredImageQuestion) vigVersion.getImage();
                filenames.add(image.getFileId() + "." + MimeTypes.extensionForMime(image.getMimetype()));
            }
        }
        return filenames;
    }

    /**
     * Keeps the first heading and removes each later one through the iterator.
     */
    public final void ensureOnlyOneHeading() {
        boolean found = false;
        Iterator<FredQuestion> iterator = questions.iterator();
        while (iterator.hasNext()) {
            FredQuestion question = iterator.next();
            if (question.getType() == FredQuestionType.HEADING) {
                if (found) {
                    iterator.remove();
                } else {
                    found = true;
                }
            }
        }
    }

    /**
     * Adds up the answer counts of the MC questions only.
     */
    public final Integer countAnswers() {
        int sum = 0;
        for (FredQuestion question : questions) {
            if (question.getType() == FredQuestionType.MC) {
                FredMcQuestion mcQuestion = (FredMcQuestion) question;
                sum += mcQuestion.getAnswers().size();
            }
        }
        return sum;
    }

    /**
     * Returns the live map, not a copy.
     */
    public final HashMap<Integer, VignetteVersion> getOldVersions() {
        return oldVersions;
    }

    public final boolean matches(QualityDataSetLine dataSet) {
        String prefix = getAuthorSerialString();
        String id = dataSet.getQuestionUniqueId();
        return id.startsWith(prefix);
    }

    /**
     * Example: author id "a b#c" and serial 42 give "a_b_c_42".
     */
    public final String getAuthorSerialString() {
        return translateAuthorId() + "_" + serial;
    }

    private String translateAuthorId() {
        return ID_DELIMITERS.matcher(author.uniqueId).replaceAll("_");
    }

    public final int extractQuestionPosition(QualityDataSetLine dataSet) {
        String[] arr = extractVersionNumberAndQuestionPosition(dataSet);
        return Integer.parseInt(arr[1]);
    }

    /**
     * Throws for datasets whose id lacks the prefix; the prefix and one separator character are
     * skipped. Example: "a_b_c_42_3_7" gives version "3" and position "7"; "a_b_c_42_3" gives
     * version "3" and position "0"; with more than two parts the position is also "0".
     */
    private String[] extractVersionNumberAndQuestionPosition(QualityDataSetLine dataSet) {
        String[] arr = new String[2];
        if (!matches(dataSet)) {
            throw new IllegalArgumentException("Can only extract question index or version from matching dataset");
        }
        String prefix = getAuthorSerialString();
        String id = dataSet.getQuestionUniqueId();
        id = id.substring(prefix.length() + 1);
        // id is either "<version>" or "<version>_<position>"
        String[] numbers = id.split("_");
        if (numbers.length == 2) {
            arr[0] = numbers[0];
            arr[1] = numbers[1];
        } else {
            arr[0] = numbers[0];
            arr[1] = "0";
        }
        return arr;
    }

    public final VignetteVersion findVersion(QualityDataSetLine dataSet) {
        String[] arr = extractVersionNumberAndQuestionPosition(dataSet);
        // Gives null when no snapshot is stored under that number.
        return oldVersions.get(Integer.parseInt(arr[0]));
    }

    public final double recalculateMeanDifficulty() {
        return new MeanDifficultyFetcher().fetchQualityValue();
    }

    public final double recalculateMeanDiscrimination() {
        return new MeanDiscriminationFetcher().fetchQualityValue();
    }

    public final void updateQualityMetadata() {
        resetQualityMetadatas(recalculateMeanDifficulty(), recalculateMeanDiscrimination());
    }

    /**
     * A NaN average, from having no data, is stored as the text "NaN".
     */
    public final void resetQualityMetadatas(double difficulty, double discrimination) {
        setMetadata(BuiltinMetadata.DIFFICULTY.getKey(), String.valueOf(difficulty));
        setMetadata(BuiltinMetadata.DISCRIMINATION.getKey(), String.valueOf(discrimination));
    }

    /**
     * A non-static inner class, so it reads this vignette's oldVersions; NaN values are skipped.
     * Example: 0.4, NaN and 0.6 average to 0.5; with no usable value the result is NaN.
     */
    abstract class QualityFetcher {
        final double fetchQualityValue() {
            int found = 0;
            double average = 0;
            for (VignetteVersion version : oldVersions.values()) {
                for (Collection<FredQuestionQualityData> allQualityData : version.getAllQualityData().values()) {
                    for (FredQuestionQualityData dataset : allQualityData) {
                        double value = singleValue(dataset);
                        if (!Double.isNaN(value)) {
                            average += value;
                            found++;
                        }
                    }
                }
            }
            return found == 0 ? Double.NaN : average / found;
        }

        abstract double singleValue(FredQuestionQualityData data);
    }

    /**
     * Averages the difficulty of each quality dataset.
     */
    final class MeanDifficultyFetcher extends QualityFetcher {
        @Override
        final double singleValue(FredQuestionQualityData data) {
            return data.getDifficulty();
        }
    }

    /**
     * Averages the discrimination of each quality dataset.
     */
    final class MeanDiscriminationFetcher extends QualityFetcher {
        @Override
        final double singleValue(FredQuestionQualityData data) {
            return data.getDiscrimination();
        }
    }

    /**
     * Returns the first version in HashMap order whose snapshot holds the id, or null when none
     * does.
     */
    public final Integer findVersionOfQualityData(String uniqueId) {
        for (Map.Entry<Integer, VignetteVersion> entry : oldVersions.entrySet()) {
            if (entry.getValue().hasQualityData(uniqueId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Characters in the author id that are replaced by underscores
     */
    private final static Pattern ID_DELIMITERS = Pattern.compile("[ ,\\[\\]#]");

    public final VignetteVersion getVignetteVersion(Integer version) {
        return oldVersions.get(version);
    }

    /**
     * Reads the raw map, so the computed FTS and author-name keys are not seen; an absent key
     * gives false even when value is null.
     */
    public final boolean metaValueEquals(String key, String value) {
        String givenValue = metadata.get(key);
        return (givenValue != null && givenValue.equals(value));
    }
}
