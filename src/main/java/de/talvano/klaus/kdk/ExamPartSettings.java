/*
 * Settings for one exam part: introduction and outtake texts, optional built-in or custom scoring
 * for single and multiple choice, and page-break positions. createMetaAttributes adds the part
 * type, the scoring schemes and the page breaks to the base metadata. createEndupMetaAttributes
 * repeats only the page breaks. createCopy duplicates the settings, and carries the external ID
 * over only when it was set explicitly.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Language;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ExamPartSettings extends ExamElementSettings {

    private String introduction;
    private String outtake;

    private String customSingleChoiceScoringExpression;
    private String customMultipleChoiceScoringExpression;
    private ExamSettings.BuiltInSingleChoiceScoring builtInSingleChoiceScoring;
    private ExamSettings.BuiltInMultipleChoiceScoring builtInMultipleChoiceScoring;
    private String customMultipleScoringName;
    private String customSingleScoringName;

    /**
     * Starts as an empty list, so it is never null unless replaced.
     */
    private List<Integer> pageBreakPositions = new ArrayList<Integer>();

    public final ExamPartSettings createCopy() {
        ExamPartSettings part = new ExamPartSettings();

        // Without an explicit ID the copy keeps its own newly generated one. Even when the ID is
        // copied, the copy's explicit flag stays false because the field is assigned directly.
        if (hasExplicitExternalId()) {
            part.externalId = externalId;
        }
        part.text = text;
        part.introduction = introduction;
        part.outtake = outtake;

        part.customMultipleChoiceScoringExpression = customMultipleChoiceScoringExpression;
        part.customSingleChoiceScoringExpression = customSingleChoiceScoringExpression;
        part.customMultipleScoringName = customMultipleScoringName;
        part.customSingleScoringName = customSingleScoringName;

        part.builtInSingleChoiceScoring = builtInSingleChoiceScoring;
        part.builtInMultipleChoiceScoring = builtInMultipleChoiceScoring;
        // A new list is made, so page breaks added later to either object do not reach the other.
        part.pageBreakPositions = new ArrayList<Integer>(this.pageBreakPositions);
        return part;
    }

    /**
     * A missing introduction is returned as "" rather than null; getOuttake does the same.
     */
    protected final String getIntroduction() {
        if (introduction == null) {
            return "";
        } else {
            return introduction;
        }
    }

    protected final String getOuttake() {
        if (outtake == null) {
            return "";
        } else {
            return outtake;
        }
    }

    @Override
    protected final HashMap<String, Map<Language, String>> createMetaAttributes() {
        // Starts from the base map, which already holds EXTERNALID.
        HashMap<String, Map<Language, String>> addMeta = super.createMetaAttributes();
        putMetaChild(addMeta, "METAKEY_KLAUS_TYPE", "exampart");

        // a custom scoring expression overrides the built-in scheme
        if (builtInMultipleChoiceScoring != null) {
            putMetaChild(addMeta, "SCORING_SCHEME_MC", String.valueOf(builtInMultipleChoiceScoring.value));
        }
        // Written after the built-in value, so this put replaces the same key. It takes the form
        // "SCORING:name#expression".
        if (customMultipleChoiceScoringExpression != null) {
            putMetaChild(addMeta, "SCORING_SCHEME_MC", buildScoringOqfValue(customMultipleScoringName, customMultipleChoiceScoringExpression));
        }

        if (builtInSingleChoiceScoring != null) {
            putMetaChild(addMeta, "SCORING_SCHEME_SC", String.valueOf(builtInSingleChoiceScoring.value));
        }
        if (customSingleChoiceScoringExpression != null) {
            putMetaChild(addMeta, "SCORING_SCHEME_SC", buildScoringOqfValue(customSingleScoringName, customSingleChoiceScoringExpression));
        }

        // Page breaks go into both the start metadata and the end metadata.
        addPageBreaks(addMeta);

        return addMeta;
    }

    @Override
    protected final HashMap<String, Map<Language, String>> createEndupMetaAttributes() {
        HashMap<String, Map<Language, String>> addMeta = new HashMap<String, Map<Language, String>>();
        addPageBreaks(addMeta);
        return addMeta;
    }

    /**
     * For example positions [3,7] give "3,7" under METAKEY_PAPER_BREAKS. An empty list adds no key
     * at all.
     */
    private void addPageBreaks(HashMap<String, Map<Language, String>> addMeta) {
        if (!pageBreakPositions.isEmpty()) {
            StringBuilder pageBreakBuilder = new StringBuilder();
            for (Integer breakPosition : pageBreakPositions) {
                pageBreakBuilder.append(breakPosition);
                pageBreakBuilder.append(",");
            }
            pageBreakBuilder.deleteCharAt(pageBreakBuilder.length() - 1);
            putMetaChild(addMeta, "METAKEY_PAPER_BREAKS", pageBreakBuilder.toString());
        }
    }

}
