/*
 * One ordering of a vignette: its own question order, optional shuffled answer orders for
 * multiple-choice questions, and the vignette version the ordering was taken from. Moves and
 * shuffles change only this object's list and map. commitVersion, remapQuestions and
 * updateQuestionsToCurrentVignetteVersion bring it in line with newer versions of the vignette.
 * Until shuffleAnswers fills the map, answers come in the question's own order, and several
 * operations empty the map again.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.talvano.common.MimeTypes;
import de.talvano.common.Stuff;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jetbrains.annotations.NotNull;

@XStreamAlias("permutedvignette")
public class PermutedVignette {
    @XStreamAlias("vignette")
    private Vignette vign;

    @XStreamImplicit
    private List<FredQuestion> orderedQuestions;

    /**
     * Maps a multiple-choice question to its shuffled answers. A question without an entry keeps
     * its original answer order.
     */
    @XStreamImplicit
    private HashMap<FredMcQuestion, List<FredAnswer>> orderedAnswers;

    /**
     * The vignette's effective version when the ordering was taken. isOutDated compares it with
     * the live version, and getUniqueId includes it.
     */
    @XStreamAlias("version")
    private int version;

    PermutedVignette(Vignette vign) {
        this.vign = vign;
        version = vign.getEffectiveVersion();
        orderedQuestions = vign.getQuestListCopy();
        orderedAnswers = new HashMap<FredMcQuestion, List<FredAnswer>>();
    }

    /**
     * Stores the given list and map as they are; createCopy passes in fresh containers.
     */
    private PermutedVignette(Vignette vign, List<FredQuestion> orderedQuestions, HashMap<FredMcQuestion, List<FredAnswer>> orderedAnswers, int version) {
        this.vign = vign;
        this.orderedQuestions = orderedQuestions;
        this.orderedAnswers = orderedAnswers;
        this.version = version;
    }

    public final int countQuestions() {
        if (orderedQuestions != null) {
            return orderedQuestions.size();
        } else {
            return 0;
        }
    }

    public final FredQuestion getQuestion(int index) {
        return orderedQuestions.get(index);
    }

    final void moveUp(List<FredQuestion> movingList) {
        int[] indices = findIndices(movingList);

        Stuff.moveUp(orderedQuestions, indices);
    }

    final void moveDown(List<FredQuestion> movingList) {
        int[] indices = findIndices(movingList);

        Stuff.moveDown(orderedQuestions, indices);
    }

    /**
     * findet die Indices in der Liste orderedQuestions für eine Liste von Fragen
     */
    private int[] findIndices(List<FredQuestion> list) {
        return Stuff.findIndices(orderedQuestions, list);
    }

    public final List<FredAnswer> getOrderedAnswers(FredMcQuestion mc) {
        if (orderedAnswers.containsKey(mc)) {
            return orderedAnswers.get(mc);
        } else {
            return mc.getAnswers();
        }
    }

    final List<FredQuestion> getQuestListCopy() {
        return new ArrayList<FredQuestion>(orderedQuestions);
    }

    /**
     * Stores the passed list itself, not a copy. If answer orders had already been shuffled, every
     * multiple-choice question of the new list gets a fresh random order. An unshuffled ordering
     * stays unshuffled.
     */
    final void setQuestList(List<FredQuestion> orderedQuestions) {
        this.orderedQuestions = orderedQuestions;

        // potential mc questions get a newly shuffled answer order
        boolean hasMC = false;
        if ((orderedAnswers != null) && !orderedAnswers.isEmpty()) {
            hasMC = true;
        }

        if (hasMC) {
            shuffleAnswers();
        }
    }

    public final Vignette getVignette() {
        return vign;
    }

    /**
     * Complex means more than one question, or a single question that is neither MC nor FREE.
     * Example: one IMAGE question gives 1 - 0 = 1, so it is complex. One MC question gives 1 - 1 =
     * 0, so it is simple. No questions is also simple.
     */
    public final boolean isComplex() {
        if (countQuestions() > 1) {
            return true;
        } else if ((countQuestions() - countMcFree()) > 0) {
            return true;
        }

        return false;
    }

    private int countMcFree() {
        int count = 0;

        if (orderedQuestions != null) {
            for (FredQuestion fq : orderedQuestions) {
                if ((fq.getType() == FredQuestionType.MC) || (fq.getType() == FredQuestionType.FREE)) {
                    count++;
                }
            }
        }

        return count;
    }

    public final String getName() {
        return vign.getName();
    }

    /**
     * The list and the map are new, but the questions and the per-question answer lists are shared
     * with this instance. A null map becomes empty.
     */
    final PermutedVignette createCopy() {
        List<FredQuestion> ql = new ArrayList<FredQuestion>();
        HashMap<FredMcQuestion, List<FredAnswer>> al = new HashMap<FredMcQuestion, List<FredAnswer>>();

        ql.addAll(orderedQuestions);
        al.putAll((orderedAnswers != null) ? orderedAnswers : new HashMap<FredMcQuestion, List<FredAnswer>>());

        PermutedVignette copy = new PermutedVignette(vign, ql, al, version);
        return copy;
    }

    /**
     * Gives every multiple-choice question in the current order a freshly shuffled copy of its
     * answers, replacing any earlier order. Entries for questions no longer listed remain in the
     * map.
     */
    final void shuffleAnswers() {
        if (orderedAnswers == null) {
            orderedAnswers = new HashMap<FredMcQuestion, List<FredAnswer>>();
        }

        for (FredQuestion quest : orderedQuestions) {
            if (quest.isMc()) {
                FredMcQuestion mcq = (FredMcQuestion) quest;
                ArrayList<FredAnswer> shuffleblock = new ArrayList<FredAnswer>(mcq.getAnswers());
                Collections.shuffle(shuffleblock);
                orderedAnswers.put(mcq, shuffleblock);
            }
        }
    }

    public final boolean is(Vignette vignette) {
        return vign.equals(vignette);
    }

    /**
     * Questions that are not MC or FREE keep their relative order at the front. The MC and FREE
     * questions follow in random order. Example: [H, MC1, IMG, FREE1] becomes [H, IMG], followed
     * by MC1 and FREE1 in either order.
     */
    @NotNull
    final void shuffleQuestions() {
        List<FredQuestion> oldList = new ArrayList<FredQuestion>();
        oldList.addAll(orderedQuestions);

        List<FredQuestion> mcList = new ArrayList<FredQuestion>();
        List<FredQuestion> gotTheRest = new ArrayList<FredQuestion>();

        for (FredQuestion fq : oldList) {
            if ((fq.getType() == FredQuestionType.MC) || (fq.getType() == FredQuestionType.FREE)) {
                mcList.add(fq);
            } else {
                gotTheRest.add(fq);
            }
        }

        Collections.shuffle(mcList);

        List<FredQuestion> newList = new ArrayList<FredQuestion>();
        newList.addAll(gotTheRest);
        newList.addAll(mcList);

        orderedQuestions = newList;
    }

    /**
     * The vignette commits this ordering, then the vignette's effective version is recorded here,
     * so isOutDated returns false afterwards.
     */
    final HashMap<FredQuestion, FredQuestion> commitVersion() {
        HashMap<FredQuestion, FredQuestion> newQuests = vign.commitVersion(orderedQuestions);
        version = vign.getEffectiveVersion();
        return newQuests;
    }

    /**
     * Expects remap to map each replacement question to the question it replaces. The map is
     * inverted and every listed question is swapped for its replacement. Example: {q1'->q1,
     * q2'->q2} turns [q2, q1] into [q2', q1']. A question without a replacement becomes null,
     * which removeNullQuestions can drop. All answer orders are cleared.
     */
    final void remapQuestions(HashMap<FredQuestion, FredQuestion> remap) {
        if (remap != null) {

            HashMap<FredQuestion, FredQuestion> inverse = new HashMap<FredQuestion, FredQuestion>();

            // If two keys share a value, HashMap iteration order decides which key survives.
            for (FredQuestion key : remap.keySet()) {
                inverse.put(remap.get(key), key);
            }

            List<FredQuestion> newList = new ArrayList<FredQuestion>();

            for (FredQuestion oldQuest : orderedQuestions) {
                newList.add(inverse.get(oldQuest));
            }

            orderedQuestions = newList;
            orderedAnswers = new HashMap<FredMcQuestion, List<FredAnswer>>();
        }
    }

    /**
     * Only the wrapped vignette is compared, so two orderings or versions of the same vignette are
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
            return false;
        }
        PermutedVignette that = (PermutedVignette) o;
        return vign.equals(that.vign);
    }

    public final String getUniqueId() {
        return vign.getAuthorSerialString() + "_" + version;
    }

    public final Vignette copyVignette() {
        return vign.copy(false);
    }

    public final boolean isHeading() {
        return vign.isHeading();
    }

    /**
     * Sums the points of the questions that have any into an int, which is widened to double on
     * return.
     */
    public final double countPointsAsThreeDecimal() {
        int points = 0;

        for (FredQuestion quest : orderedQuestions) {
            if (quest.hasPoints()) {
                points += quest.getPoints();
            }
        }

        return points;
    }

    public final boolean questionListNull() {
        if (orderedQuestions == null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Replaces the list with a new copy and drops the answer orders but keeps the stored version.
     * updateQuestionsToCurrentVignetteVersion instead refills the existing list object and also
     * records the new version.
     */
    public final void reloadQuestionsFromSourceVignette() {
        orderedQuestions = vign.getQuestListCopy();
        orderedAnswers = new HashMap<FredMcQuestion, List<FredAnswer>>();
    }

    public final void removeNullQuestions() {
        Iterator<FredQuestion> iter = orderedQuestions.iterator();

        while (iter.hasNext()) {
            FredQuestion q = iter.next();
            if (q == null) {
                iter.remove();
            }
        }
    }


    public final Integer findVersionOfQualityData(String userhash) {
        return vign.findVersionOfQualityData(userhash);
    }



    public final void updateQuestionsToCurrentVignetteVersion() {
        orderedQuestions.clear();
        orderedQuestions.addAll(vign.getQuestListCopy());
        version = vign.getEffectiveVersion();
        orderedAnswers =  new HashMap<FredMcQuestion, List<FredAnswer>>();
    }

    /**
     * Runs after deserialization. A version of 0 is treated as missing and set to the vignette's
     * current one, and a missing answer map becomes empty.
     */
    private Object readResolve() {
        if(version==0) version = vign.getEffectiveVersion();
        if(orderedAnswers==null) orderedAnswers = new HashMap<FredMcQuestion, List<FredAnswer>>();
        return this;
    }

    final int getVersion() {
        return version;
    }

    final void setVersion(int version) {
        this.version = version;
    }

    public final boolean isOutDated() {
        if (version<vign.getEffectiveVersion()){
            return true;
        } else {
            return false;
        }
    }


    /**
     * For each display position, gives that answer's index in the question's original list.
     * Example: original [A, B, C] shown as [C, A, B] gives [2, 0, 1], and with no stored order the
     * result is the identity. An answer absent from the original list gives -1.
     */
    public final int[] getAnswerOrder(FredMcQuestion answer) {
        int[]order = new int[answer.countAnswers()];
        // we answer with order if already filled
        // otherwise we answer with the default order which is the index list
        if (orderedAnswers.containsKey(answer)){
            List<FredAnswer> mcAnswerOrder = orderedAnswers.get(answer);
            List<FredAnswer> normalAnswerOrder= answer.getAnswers();

            // iterate over the new order
            // and find out the position in the original list
            for (int o = 0; o<order.length; o++){
                // indexOf compares via equals and so it should find the proper index :-)
                int i = normalAnswerOrder.indexOf(mcAnswerOrder.get(o));
                order[o] = i;
            }
        } else {
            // default order/identity
            for (int o = 0; o<order.length; o++){
               order[o] = o;
            }
        }

        return order;
    }

    /**
     * Builds one file name per image question, in question order, from its file id and the
     * extension for its MIME type.
     */
    public final List<String> getImageFilenames() {
        List<String> list = new ArrayList<String>();

        for (FredQuestion quest : orderedQuestions) {
            if (quest.getType() == FredQuestionType.IMAGE) {
                FredImageQuestion imgQ = (FredImageQuestion) quest;

                list.add(imgQ.getFileId() + "." + MimeTypes.extensionForMime(imgQ.getMimetype()));
            }
        }

        return list;
    }
}
