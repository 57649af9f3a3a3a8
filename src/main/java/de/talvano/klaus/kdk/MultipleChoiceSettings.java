/*
 * Holds the settings of a multiple choice question that may have any number of correct answers:
 * the answer texts, which of them are correct, an external id for each answer, whether answers are
 * coded and whether the question is laid out as a KPRIM yes/no list. setAnswers must run before
 * setCorrectAnswers, since correct answers are checked against the stored answer list.
 * ensureMandatorySettings checks that the lists and the id map agree. getAnswerExternalIds and
 * getAnswerWeights give lists in answer order, one entry per answer. createMetaAttributes turns
 * the two flags into meta entries.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Intl;
import de.talvano.common.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;

/**
 * Settings for a Multiple Choice Question of unlimited number of correct answers.
 */
public final class MultipleChoiceSettings extends ExamQuestionSettings {
    /**
     * Answer texts in display order; getAnswerExternalIds and getAnswerWeights are both indexed by
     * this list.
     */
    private List<String> answers = new ArrayList();
    /**
     * Maps each answer text to its external id; setAnswerId keeps the ids unique across all
     * answers.
     */
    private HashMap<String, String> answerExternalIds = new HashMap<String, String>();
    private List<String> correctAnswers = new ArrayList();
    private CodingScheme codingScheme = CodingScheme.NOT_CODED;
    private ChoicePresentation choicePresentation = ChoicePresentation.LAYOUT_DEFAULT;

    /**
     * Signalises that possible answers are coded (IDs for every answer).
     */
    public void setAnswersCoded() {
        codingScheme = CodingScheme.CODED;
    }

    /**
     * Use layout as a KPRIM question (instead of default layout).
     */
    public void setKPrim() {
        choicePresentation = ChoicePresentation.LAYOUT_AS_YES_NO_LIST;
    }

    /**
     * The copy gets new lists and a new map, so changing the copy's answers or ids leaves this
     * instance untouched; the strings themselves are shared. The question's external id is carried
     * over only when it was set explicitly.
     */
    protected MultipleChoiceSettings createCopy() {
        MultipleChoiceSettings copy = new MultipleChoiceSettings();
        if (hasExplicitExternalId()) {
            copy.externalId = this.externalId;
        }
        copy.text = text != null ? text : null;
        copy.setPoints(getPoints());
        copy.codingScheme = codingScheme;
        copy.answers = new ArrayList(answers);
        copy.choicePresentation = choicePresentation;
        copy.correctAnswers = new ArrayList(correctAnswers);
        copy.answerExternalIds = answerExternalIds != null ? new HashMap(answerExternalIds) : null;
        return copy;
    }

    protected List<String> getAnswers() {
        return answers;
    }

    /**
     * Answers are appended, so a second call adds to the answers already stored. The length check
     * and ensureUniqueAnswers both run before anything is stored. An answer that already got an id
     * through setAnswerId keeps it. Every other answer gets a generated id through setAnswerId, so
     * a generated id that equals one already present throws there.
     */
    protected void setAnswers(String[] newAnswers) {
        if(newAnswers == null || newAnswers.length < 2) throw new IllegalArgumentException("answers must be at least two");
        ensureUniqueAnswers(newAnswers);
        answers.addAll(Arrays.asList(newAnswers));
        for (String answer : newAnswers) {
            if(!answerExternalIds.containsKey(answer)) {
                setAnswerId(answer, generateUniqueId());
            }
        }
    }

    /**
     * A null array is ignored. Answers are added one at a time, so if the third of three is not a
     * known answer, the first two stay added when the exception is thrown.
     */
    protected void setCorrectAnswers(String[] newCorrectAnswers) {
        if(newCorrectAnswers != null) {
            for(String answer : newCorrectAnswers) {
               if(!answers.contains(answer)) throw new IllegalArgumentException(answer + " must be in the lists of answers");
               correctAnswers.add(answer);
            }
        }
    }

    /**
     * Ids must be unique across answers. Giving an answer a new id replaces its old mapping.
     * Passing the id it already has throws, because that id is already among the values.
     */
    public void setAnswerId(String answer, String externalId) {
        if (externalId == null) {
            throw new IllegalArgumentException(externalId + " must not be null");
        }
        if (answerExternalIds.values().contains(externalId)) {
            throw new IllegalArgumentException(externalId + " already in list of answer external ids");
        }
        answerExternalIds.put(answer, externalId);
    }

    /**
     * The first check throws if an id was given for a text that is not an answer, since
     * setAnswerId accepts any string. The second throws if some answer has no id. Once setAnswers
     * has run, the map is never empty, so both checks always apply.
     */
    protected void ensureMandatorySettings() {
        super.ensureMandatorySettings();
        if (!answers.containsAll(correctAnswers)) {
            throw new NullPointerException(correctAnswers + " all correct answers must be also answers");
        }
        if (!answerExternalIds.isEmpty()) {
            // as soon as one answer has an external id, all answers must have external id
            if (!answers.containsAll(answerExternalIds.keySet())) {
                throw new ExamCompositionException(
                        "External answers ids for " + displayStringList(answerExternalIds.keySet()) + " must be specified for every answer " + displayStringList(
                                answers),
                        Intl.intl("kdk.er.answers.external.ids.missing", displayStringList(answerExternalIds.keySet()), displayStringList(answers))
                );
            }
            if (!answerExternalIds.keySet().containsAll(answers)) {
                throw new ExamCompositionException(
                        "Only answers " + displayStringList(answers) + " can have an externalId " + displayStringList(answerExternalIds.keySet()),
                        Intl.intl("kdk.er.answers.external.ids.not.allowed", displayStringList(answers), displayStringList(answerExternalIds.keySet()))
                );
            }
        }
    }

    /**
     * A default layout or an uncoded scheme adds no entry; only the coded and yes/no list cases
     * add their keys.
     */
    protected HashMap<String, Map<Language, String>> createMetaAttributes() {
        HashMap<String, Map<Language, String>> metaAttributes = super.createMetaAttributes();
        if(codingScheme == CodingScheme.CODED) {
            putMetaChild(metaAttributes, "MC_ANSWERS_CODED", CodingScheme.CODED.getValue());
        }
        if(choicePresentation == ChoicePresentation.LAYOUT_AS_YES_NO_LIST) {
            putMetaChild(metaAttributes, ChoicePresentation.OQF_META_KEY, ChoicePresentation.LAYOUT_AS_YES_NO_LIST.getValue());
        }
        return metaAttributes;
    }

    /**
     * The result is parallel to answers. An answer without an id gives a null entry.
     */
    protected List<String> getAnswerExternalIds() {
        List ids = new ArrayList();
        for (String answer : answers) {
            ids.add(answerExternalIds.get(answer));
        }
        return ids;
    }


    /**
     * Each correct answer gets weight 1 and every other answer 0. For answers [A, B, C] with
     * correct [B] the result is [0, 1, 0].
     */
    protected List<Integer> getAnswerWeights() {
        List weights = new ArrayList();
        for(String answer : answers) {
            Integer weight = 0;
            if(correctAnswers.contains(answer)) {
                weight = 1;
            }
            weights.add(weight);
        }
        return weights;
    }

    /**
     * The value is the string written under OQF_META_KEY, "TRUE" for the yes/no list layout.
     */
    public enum ChoicePresentation {
        @NonNls LAYOUT_DEFAULT("FALSE"),
        @NonNls LAYOUT_AS_YES_NO_LIST("TRUE");

        private String value;
        @NonNls public static String OQF_META_KEY = "KPRIM";

        ChoicePresentation(@NonNls String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

}
