/*
 * Decides the order in which an exam is laid out: the order of exam parts, of elements inside each
 * part and each vignette, and of answers inside each question, plus the numbering shown next to
 * each element. The caller first sets the shuffelable maps, the unpermuted answers and the element
 * names. shuffle() then fills every order that was not set explicitly, randomizing it when the
 * matching flag is on. check() compares orders set explicitly with the shuffelable sets and
 * rewrites numbering keys. getShuffeledElements flattens the orders into one element sequence,
 * adding heading, intro, image and outtake elements by name suffix. getNumbering and
 * getShuffeledAnswerIndices are derived from that sequence and from the answer orders.
 */
package de.talvano.klaus.kdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class PermutationSettings extends ExamElementSettings {
    /**
     * These are the requested randomizations. Only shuffling inside exam parts is on by default.
     */
    private boolean shuffleExamParts = false;
    private boolean shuffleInExamparts = true;
    private boolean shuffleInVignettes = false;
    private boolean shuffleAnswers = false;
    /**
     * Record what the last shuffle() actually randomized. check() validates partsOrder whenever
     * it is set.
     */
    private boolean shuffledExamParts;
    private boolean shuffledInsideExamParts;
    private boolean shuffledInsideVignettes;
    private boolean shuffledAnswers;
    /**
     * Names of all elements of the exam. They are used to test whether suffixed helper elements
     * such as "P1_heading" exist, and to validate numbering keys.
     */
    private List<String> examElements;
    /**
     * Original answer order per question. Its indices are the reference for
     * getShuffeledAnswerIndices.
     */
    private HashMap<String, List<String>> unpermutedAnswers = new HashMap<String, List<String>>();
    private HashMap<String, List<String>> shuffelableElementsInExamparts;
    private HashMap<String, List<String>> shuffelableElementsInVignettes;
    private List<String> partsOrder;
    private HashMap<String, List<String>> elementsOrderInExamparts;
    private HashMap<String, List<String>> elementsOrderInVignettes;
    private HashMap<String, List<String>> answersOrderInQuestions;
    private Map<String, String> numbering;
    /**
     * Elements that get an automatic "n." number when no explicit numbering map is set.
     */
    private Set<String> autoNumberedElements = new HashSet<String>();

    public void setPartsOrder(List<String> partsOrder) {
        this.partsOrder = partsOrder;
    }

    public void setElementsOrderInExamparts(HashMap<String, List<String>> elementsOrderInExamparts) {
        this.elementsOrderInExamparts = elementsOrderInExamparts;
    }

    public void setElementsOrderInVignettes(HashMap<String, List<String>> elementsOrderInVignettes) {
        this.elementsOrderInVignettes = elementsOrderInVignettes;
    }

    public void setAnswersOrderInQuestions(HashMap<String, List<String>> answersOrderInQuestions) {
        this.answersOrderInQuestions = answersOrderInQuestions;
    }

    /**
     * The map is kept by reference, and check() rewrites its keys in place, so the caller's map
     * changes.
     */
    public void setNumbering(Map<String, String> numbering) {
        this.numbering = numbering;
    }

    protected void setUnpermutedAnswers(HashMap<String, List<String>> unpermutedAnswers) {
        this.unpermutedAnswers = unpermutedAnswers;
    }

    protected void setShuffelableElementsInExamparts(HashMap<String, List<String>> shuffelableElementsInExamparts) {
        this.shuffelableElementsInExamparts = shuffelableElementsInExamparts;
    }

    protected void setShuffelableElementsInVignettes(HashMap<String, List<String>> shuffelableElementsInVignettes) {
        this.shuffelableElementsInVignettes = shuffelableElementsInVignettes;
    }

    protected void setExamElements(List<String> examElements) {
        this.examElements = examElements;
    }

    protected void setAutoNumberedElements(Set<String> autoNumberedElements) {
        this.autoNumberedElements = autoNumberedElements;
    }

    /**
     * Copies the text, the flags, the explicit orders and the numbering. It does not copy the
     * shuffelable maps, the element names, the unpermuted answers, the auto-numbered set or the
     * shuffled markers. The copy therefore starts with those empty or null.
     */
    protected PermutationSettings createCopy() {
        PermutationSettings copy = new PermutationSettings();
        copy.text = text;
        copy.shuffleExamParts = shuffleExamParts;
        copy.shuffleInExamparts = shuffleInExamparts;
        copy.shuffleInVignettes = shuffleInVignettes;
        copy.shuffleAnswers = shuffleAnswers;
        copy.partsOrder = partsOrder != null ? new ArrayList(partsOrder) : null;
        copy.elementsOrderInExamparts = elementsOrderInExamparts != null ? copyStringListHashMap(elementsOrderInExamparts) : null;
        copy.elementsOrderInVignettes = elementsOrderInVignettes != null ? copyStringListHashMap(elementsOrderInVignettes) : null;
        copy.answersOrderInQuestions = answersOrderInQuestions != null ? copyStringListHashMap(answersOrderInQuestions) : null;
        copy.numbering = numbering != null ? new HashMap(numbering) : null;
        return copy;
    }

    /**
     * Copies one level deep: the map and each list are new, but the strings are shared. A null
     * list value would make the ArrayList constructor throw.
     */
    private static HashMap<String, List<String>> copyStringListHashMap(HashMap<String, List<String>> original) {
        HashMap<String, List<String>> copy = new HashMap<String, List<String>>();
        for(String key : original.keySet()) {
            List copyList = new ArrayList(original.get(key));
            copy.put(key, copyList);
        }
        return copy;
    }


    /**
     * Requires partsOrder, elementsOrderInExamparts and elementsOrderInVignettes to be set, by
     * shuffle() or by the setters. For example, with partsOrder [P1], P1 mapping to [Q1, V1], V1 a
     * vignette mapping to [Q2, Q3], and examElements holding P1_heading and V1_intro, the result
     * is [P1_heading, Q1, V1_intro, Q2, Q3].
     */
    protected String[] getShuffeledElements() {
        List elementsList = new ArrayList();
        for(String part : partsOrder) {
            placeExampart(part, elementsList);
        }
        return (String[])elementsList.toArray(new String[elementsList.size()]);
    }

    /**
     * The result is parallel to getShuffeledElements. Without an explicit map, the counter
     * advances only on auto-numbered elements, so for [P1_heading, Q1, Q2] with Q1 and Q2
     * auto-numbered it gives ["", "1.", "2."]. With a map, elements not in it get "".
     */
    protected String[] getNumbering() {
        List numbering_ = new ArrayList();
        String[] elements = getShuffeledElements();
        if(numbering == null) {
            int counter = 1;
            for(String element : elements) {
                if(autoNumberedElements.contains(element)) {
                    numbering_.add(counter+".");
                    counter++;
                } else {
                    numbering_.add("");
                }
            }
        } else {
            for(String element : elements) {
                // check() has already moved keys that name a part or vignette to that name plus
                // "_heading", so such a number shows at the heading element.
                if(numbering.containsKey(element)) {
                    numbering_.add(numbering.get(element));
                } else {
                    numbering_.add("");
                }
            }
        }
        return (String[])numbering_.toArray(new String[numbering_.size()]);
    }

    /**
     * For each question, lists the original index of each answer in its permuted order. Original
     * [a, b, c] in order [c, a, b] gives [2, 0, 1]. An answer missing from the original list gives
     * -1.
     */
    protected Map<String, List<Integer>> getShuffeledAnswerIndices() {
        if(answersOrderInQuestions == null) {
            return null;
        }
        HashMap<String, List<Integer>> answerIndices = new HashMap<String, List<Integer>>();
        for(String key : unpermutedAnswers.keySet()) {
            // This lookup needs a list for every question key in unpermutedAnswers; check()
            // verifies the keys match when an answer order is set.
            List answersForQuestion = answersOrderInQuestions.get(key);
            List<String> originalAnswers = unpermutedAnswers.get(key);
            List<Integer> permutedIndices = new ArrayList<Integer>();
            for(String answer : (List<String>)answersForQuestion) {
                int originalPosition = originalAnswers.indexOf(answer);
                permutedIndices.add(originalPosition);
            }
            answerIndices.put(key, permutedIndices);
        }
        return answerIndices;
    }

    /**
     * Only orders that are still null get filled, so orders given through the setters are kept and
     * never reshuffled. The markers are reset first, so they describe only this call.
     */
    protected void shuffle() {
        shuffledExamParts = false;
        shuffledInsideExamParts = false;
        shuffledInsideVignettes = false;
        shuffledAnswers = false;
        if(partsOrder == null) {
            // Without shuffling, parts come in the key iteration order of the HashMap, not in any
            // insertion order.
            partsOrder = new ArrayList(shuffelableElementsInExamparts.keySet());
            if(shuffleExamParts) {
                Collections.shuffle(partsOrder);
                shuffledExamParts = true;
            }
        }
        if(elementsOrderInExamparts == null) {
            // The new map at first shares its lists with the shuffelable map. Each list is
            // replaced by a shuffled copy, so the source lists keep their order. Replacing the
            // value of an existing key does not change the map's structure, so doing it while
            // iterating the key set is allowed.
            elementsOrderInExamparts = new HashMap(shuffelableElementsInExamparts);
            if(shuffleInExamparts) {
                for(String key : elementsOrderInExamparts.keySet()) {
                    List a = new ArrayList(elementsOrderInExamparts.get(key));
                    Collections.shuffle(a);
                    elementsOrderInExamparts.put(key, a);
                }
                shuffledInsideExamParts = true;
            }
        }
        if(elementsOrderInVignettes == null) {
            elementsOrderInVignettes = new HashMap(shuffelableElementsInVignettes);
            if(shuffleInVignettes) {
                for(String key : elementsOrderInVignettes.keySet()) {
                    List a = new ArrayList(elementsOrderInVignettes.get(key));
                    Collections.shuffle(a);
                    elementsOrderInVignettes.put(key, a);
                }
                shuffledInsideVignettes = true;
            }
        }
        if(answersOrderInQuestions == null) {
            answersOrderInQuestions = new HashMap(unpermutedAnswers);
            if(shuffleAnswers) {
                for(String key : answersOrderInQuestions.keySet()) {
                    List a = new ArrayList(answersOrderInQuestions.get(key));
                    Collections.shuffle(a);
                    answersOrderInQuestions.put(key, a);
                }
                shuffledAnswers = true;
            }
        }
    }

    /**
     * Helper elements are found only by the name of the part plus a fixed suffix. An element that
     * is a key of the vignette orders is expanded in place. Any other element is added as it is.
     */
    private void placeExampart(String part, List rawElements) {
        if(examElements.contains(part+"_heading")) {
            rawElements.add(part+"_heading");
        }
        if(examElements.contains(part+"_intro")) {
            rawElements.add(part+"_intro");
        }
        for(String elem : elementsOrderInExamparts.get(part)) {
            if(elementsOrderInVignettes.containsKey(elem)) {
                placeVignette(elem, rawElements);
            } else {
                rawElements.add(elem);
            }
        }
        if(examElements.contains(part+"_outtake")) {
            rawElements.add(part+"_outtake");
        }
    }

    /**
     * Elements inside a vignette are added directly, so a vignette nested in a vignette is not
     * expanded.
     */
    private void placeVignette(String vignette, List rawElements) {
        if(examElements.contains(vignette+"_heading")) {
            rawElements.add(vignette+"_heading");
        }
        if(examElements.contains(vignette+"_intro")) {
            rawElements.add(vignette+"_intro");
        }
        if(examElements.contains(vignette+"_image")) {
            rawElements.add(vignette+"_image");
        }
        for(String elem : elementsOrderInVignettes.get(vignette)) {
            rawElements.add(elem);
        }
        if(examElements.contains(vignette+"_outtake")) {
            rawElements.add(vignette+"_outtake");
        }
    }

    /**
     * Compares the keys and the lists as sets: order and repeats are ignored, so [a, a, b] and [b,
     * a] count as equal.
     */
    private static boolean allKeysAndValuesInBoth(HashMap<String, List<String>> listA, HashMap<String, List<String>> listB) {
        Set keysA = listA.keySet();
        Set keysB = listB.keySet();
        if(!keysA.containsAll(keysB) || !keysB.containsAll(keysA)) {
            return false;
        }
        for(String key : listA.keySet()) {
            List answersA = listA.get(key);
            List answersB = listB.get(key);
            if(!(answersA.containsAll(answersB) && answersB.containsAll(answersA))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders that are null are skipped, except the element order of exam parts, which is read
     * directly and so must already be set.
     */
    protected void check() {
        Set superSetKeys = shuffelableElementsInExamparts.keySet();
        if(partsOrder != null) {
            if(!(superSetKeys.containsAll(partsOrder) && partsOrder.containsAll(superSetKeys))) {
                throw new IllegalArgumentException("All examparts\n "+displayStringList(superSetKeys)+" must be included in:\n "+displayStringList(partsOrder));
            }
        }

        // Subset plus equal size means the key sets are equal.
        if(!superSetKeys.containsAll(elementsOrderInExamparts.keySet()) || superSetKeys.size() != elementsOrderInExamparts.keySet().size()) {
            throw new IllegalArgumentException("All examparts\n "+displayStringList(superSetKeys)+" must be included in the HashMap for elements order in examparts:\n "+displayStringList(elementsOrderInExamparts.keySet()));
        } else {
            if(elementsOrderInExamparts != null && !allKeysAndValuesInBoth(shuffelableElementsInExamparts, elementsOrderInExamparts)) {
                throw new IllegalArgumentException("All elements of the exam parts\n "+displayMapOfStringList(shuffelableElementsInExamparts)+" must be incluced in:\n "+displayMapOfStringList(elementsOrderInExamparts));
            }
            if(elementsOrderInVignettes != null && !allKeysAndValuesInBoth(shuffelableElementsInVignettes, elementsOrderInVignettes)) {
                throw new IllegalArgumentException("All elements of the vignette\n "+displayMapOfStringList(shuffelableElementsInVignettes)+" must be incluced in:\n "+displayMapOfStringList(elementsOrderInVignettes));
            }
            if(answersOrderInQuestions != null && !allKeysAndValuesInBoth(unpermutedAnswers, answersOrderInQuestions)) {
                throw new IllegalArgumentException("All answers\n "+displayMapOfStringList(unpermutedAnswers)+" must be incluced in:\n "+displayMapOfStringList(answersOrderInQuestions));
            }

            // A numbering key that names an exam part or a vignette is moved to that name plus
            // "_heading", so {P1: "A"} becomes {P1_heading: "A"}. Keys are only collected while
            // iterating and removed afterwards, because removing during iteration of the key set
            // would throw a ConcurrentModificationException.
            if(numbering != null) {
                HashMap modifiedNumbering = new HashMap();
                ArrayList keysToRemove = new ArrayList();
                for(String elem : numbering.keySet()) {
                    if((elementsOrderInExamparts != null) && elementsOrderInExamparts.keySet().contains(elem)) {
                        modifiedNumbering.put(elem+"_heading", numbering.get(elem));
                        keysToRemove.add(elem);
                    }
                    if((elementsOrderInVignettes != null) && elementsOrderInVignettes.keySet().contains(elem)) {
                        modifiedNumbering.put(elem+"_heading", numbering.get(elem));
                        keysToRemove.add(elem);
                    }
                }
                numbering.putAll(modifiedNumbering);
                for(String key : (ArrayList<String>)keysToRemove) {
                    numbering.remove(key);
                }
            }
            // Removing every known element from a copy leaves only the unknown keys, which are
            // listed in the message.
            if((numbering != null) && !examElements.containsAll(numbering.keySet())) {
                Map copyOfNumbering = new HashMap(numbering);
                for(String objectName : examElements) {
                    copyOfNumbering.remove(objectName);
                }
                throw new IllegalArgumentException("Numbering uses the following unknown elements: "+displayMapOfStrings(copyOfNumbering));
            }
        }
    }
}
