/*
 * Holds the settings of a single choice question: the answer texts, the correct answers, the
 * neutral answers, an external id per answer and whether answers are coded. setAnswers must be
 * called before setCorrectAnswers, which rejects answers not already stored.
 * ensureMandatorySettings then checks that ids and answers match and that at least one correct
 * answer exists. getAnswerExternalIds and getAnswerWeights return one entry per answer in answer
 * order.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Intl;
import de.talvano.common.Language;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Settings for a single choice question.
 */
public final class SingleChoiceSettings extends ExamQuestionSettings {
    private List<String> answers = new ArrayList<String>();
    private HashMap<String, String> answerExternalIds = new HashMap<String, String>();
    private List<String> correctAnswers = new ArrayList<String>();
    /**
     * Answers that are given weight -2 in getAnswerWeights, whether or not they are correct.
     */
    private HashSet<String> neutralAnswers = new HashSet<String>();
    private ExamQuestionSettings.CodingScheme codingScheme = ExamQuestionSettings.CodingScheme.NOT_CODED;

    /**
     * Signalises that possible answers are coded (IDs for every answer).
     */
    public void setAnswersCoded() {
        codingScheme = ExamQuestionSettings.CodingScheme.CODED;
    }

    /**
     * Ids must be unique across answers. Passing an answer's current id again throws, because that
     * id is already among the values.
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
     * Lists, set and map are new containers, so later changes to the copy stay out of this
     * instance. The question's external id is copied only when it was set explicitly.
     */
    protected SingleChoiceSettings createCopy() {
        SingleChoiceSettings copy = new SingleChoiceSettings();
        if (hasExplicitExternalId()) {
            copy.externalId = this.externalId;
        }
        copy.text = text;
        copy.setPoints(getPoints());
        copy.answers = new ArrayList(answers);
        copy.neutralAnswers = new HashSet(neutralAnswers);
        copy.codingScheme = codingScheme;
        copy.correctAnswers = new ArrayList(correctAnswers);
        copy.answerExternalIds = new HashMap(answerExternalIds);
        return copy;
    }

    protected List<String> getAnswers() {
        return answers;
    }

    /**
     * At least one answer is required. Answers are appended to any already stored. Generated ids
     * are put straight into the map and do not go through the uniqueness check in setAnswerId. An
     * id set earlier for an answer is kept.
     */
    protected void setAnswers(String[] newAnswers) {
        if(newAnswers != null && newAnswers.length > 0) {
            ensureUniqueAnswers(newAnswers);
            answers.addAll(Arrays.asList(newAnswers));
            for(String answer : newAnswers) {
                if(!answerExternalIds.containsKey(answer)) {
                    answerExternalIds.put(answer, generateUniqueId());
                }
            }
        } else {
            throw new IllegalArgumentException("must have at least one answer");
        }
    }

    /**
     * Every answer is checked before any is added, so a rejected array leaves the correct answers
     * unchanged. A null array throws from the loop.
     */
    protected void setCorrectAnswers(String[] newCorrectAnswers) {
        for(String answer : newCorrectAnswers) {
            if(!answers.contains(answer)) {
                throw new IllegalArgumentException(answer + " must be in list of answers for this question");
            }
        }
        correctAnswers.addAll(Arrays.asList(newCorrectAnswers));
    }

    protected void ensureMandatorySettings() {
        super.ensureMandatorySettings();
        // The first check rejects ids given for texts that are not answers. The second rejects
        // answers without an id.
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
        // An empty list of correct answers is rejected as well, so a question must have at least
        // one correct answer.
        if(correctAnswers.isEmpty()
                || !answers.containsAll(correctAnswers)) {
            throw new NullPointerException("Correct anwers must all be included in the possible answers");
        }
    }

    protected HashMap<String, Map<Language, String>> createMetaAttributes() {
        HashMap<String, Map<Language, String>> metaAttributes = super.createMetaAttributes();
        if(codingScheme == CodingScheme.CODED) {
            putMetaChild(metaAttributes, "MC_ANSWERS_CODED", CodingScheme.CODED.getValue());
        }
        return metaAttributes;
    }

    /**
     * The result is parallel to answers. An answer without an id gives null.
     */
    protected List<String> getAnswerExternalIds() {
        List ids = new ArrayList();
        for (String answer : answers) {
            ids.add(answerExternalIds.get(answer));
        }
        return ids;
    }

    /**
     * Correct answers get 1 and others 0. The neutral test runs last, so a neutral answer gets -2
     * even when it is also correct. For [A, B, C] with B correct and C neutral, the result is [0,
     * 1, -2].
     */
    protected List<Integer> getAnswerWeights() {
        List weights = new ArrayList();
        for(String answer : answers) {
            Integer weight = 0;
            if(correctAnswers.contains(answer)) {
                weight = 1;
            }
            if(neutralAnswers.contains(answer)) {
                weight = -2;
            }
            weights.add(weight);
        }
        return weights;
    }
}
