/*
 * Base settings shared by exam elements: an external ID, a text, and helpers that build metadata
 * maps and debug strings. Every instance starts with a generated unique ID, and a flag records
 * whether the ID was later set explicitly. Subclasses extend createMetaAttributes and
 * createEndupMetaAttributes; the base version contributes only EXTERNALID. ensureMandatorySettings
 * checks that the ID and text are present.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.Intl;
import de.talvano.common.Language;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;

abstract class ExamElementSettings {

    // A string identifier must not contain any of those characters
    private static Pattern ID_DELIMITERS = Pattern.compile("[ ,\\[\\]#]");

    /**
     * Assigned at construction, so an ID exists even when setExternalId is never called.
     */
    protected String externalId = generateUniqueId();
    protected String text;
    private boolean explicitExternalIdSet = false;

    public void setText(String text) {
        if (text == null) {
            throw new IllegalArgumentException("Text must not be null.");
        }

        this.text = text;
    }

    protected final String getText() {
        return text;
    }

    /**
     * A null argument is replaced by a freshly generated ID, and that still marks the ID as
     * explicitly set.
     */
    public void setExternalId(String externalId) {
        if (externalId == null) {
            externalId = generateUniqueId();
        }

        if (externalId.contains(",")) {
            throw new IllegalArgumentException("External ID may not contain a comma.");
        }

        // The pattern also matches commas, so a comma fails the earlier check first and gets its
        // own message.
        if (ID_DELIMITERS.matcher(externalId).find()) {
            throw new IllegalArgumentException("external id may not contain delimiter characters");
        }

        this.externalId = externalId;

        explicitExternalIdSet = true;
    }

    protected final String getExternalId() {
        return externalId;
    }

    protected final boolean hasExplicitExternalId() {
        return explicitExternalIdSet;
    }

    /**
     * Static, so it is shared by all instances and keeps every ID handed out for the life of the
     * class.
     */
    private static HashSet<String> generatedIds = new HashSet<String>();

    /**
     * Draws random UUIDs until one has not been handed out before, then records it.
     */
    protected static String generateUniqueId() {
        String uid = null;
        while (uid == null || generatedIds.contains(uid)) {
            uid = UUID.randomUUID().toString();
        }
        generatedIds.add(uid);
        return uid;
    }

    /**
     * Wraps the value in a one-entry map under the canonical language and replaces any earlier
     * entry for the same key.
     */
    protected static void putMetaChild(HashMap<String, Map<Language, String>> map, @NonNls String key, String value) {
        HashMap<Language, String> langMap = new HashMap<Language, String>();
        langMap.put(Language.CANONICAL_LANGUAGE, value);
        map.put(key, langMap);
    }

    protected HashMap<String, Map<Language, String>> createMetaAttributes() {
        HashMap<String, Map<Language, String>> result = new HashMap<String, Map<Language, String>>();

        putMetaChild(result, "EXTERNALID", externalId);

        return result;
    }

    protected HashMap<String, Map<Language, String>> createEndupMetaAttributes() {
        return new HashMap<String, Map<Language, String>>();
    }

    /**
     * For example ["a","b"] gives "[a,b]": the trailing comma is deleted before the bracket is
     * closed. An empty list gives "" and null gives "NULL".
     */
    protected static String displayStringList(Collection<String> list) {
        if (list == null) {
            return "NULL";
        }

        StringBuilder sb = new StringBuilder();
        if (!list.isEmpty()) {
            sb.append("[");
            for (String item : list) {
                sb.append(item);
                sb.append(",");
            }
            sb.deleteCharAt(sb.length() - 1);
            sb.append("]");
        }

        return sb.toString();
    }

    /**
     * Writes one line per key, for example "k -> [a,b]\n". An empty map gives "".
     */
    protected final String displayMapOfStringList(Map<String, List<String>> map) {
        if (map == null) {
            return "NULL";
        }

        StringBuilder sb = new StringBuilder();
        if (!map.isEmpty()) {
            for (String key : map.keySet()) {
                sb.append(key);
                sb.append(" -> ");
                sb.append(displayStringList(map.get(key)));
                sb.append("\n");
            }
        }

        return sb.toString();
    }

    /**
     * For example {k=v} gives "[k -> v | ]"; the last separator is kept. Unlike the other helpers
     * this one has no null case.
     */
    protected static String displayMapOfStrings(Map<String, String> map) {
        StringBuilder sb = new StringBuilder();
        if (!map.isEmpty()) {
            sb.append("[");
            for (String key : map.keySet()) {
                sb.append(key);
                sb.append(" -> ");
                sb.append(map.get(key));
                sb.append(" | ");
            }
            sb.append("]");
        }

        return sb.toString();
    }

    /**
     * Throws on the first repeated entry, and the message lists all answers. Two null entries also
     * count as duplicates.
     */
    protected final void ensureUniqueAnswers(String[] answers) {
        HashSet<String> dupTest = new HashSet<String>();
        for (String mca : answers) {
            if (dupTest.contains(mca)) {
                throw new ExamCompositionException("Answers contains duplicates, but must contain unique entries. " + displayStringList(Arrays.asList(answers)),
                        Intl.intl("kdk.er.answers.duplicates", displayStringList(Arrays.asList(answers))));
            } else {
                dupTest.add(mca);
            }
        }
    }

    /**
     * For example name "x" and formula "a+b" give "SCORING:x#a+b".
     */
    protected static String buildScoringOqfValue(String name, String formula) {
        return "SCORING:" + name + "#" + formula;
    }

    /**
     * The text stays null until setText is called, so this check fails for elements that were
     * never given a text.
     */
    protected void ensureMandatorySettings() {
        if (externalId == null) {
            throw new NullPointerException("External ID must not be null");
        }

        if (text == null) {
            throw new NullPointerException("Text must not be null");
        }
    }
}
