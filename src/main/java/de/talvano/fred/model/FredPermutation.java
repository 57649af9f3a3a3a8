/*
 * Holds a named, ordered list of permuted vignettes that XStream stores as a permutation element,
 * with the list entries written inline. Package-private methods reorder, append, remove or replace
 * the list, while public methods read it by index, refresh question versions and compare order.
 * Equality depends on the name alone, so two permutations with the same name but different content
 * are equal.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamImplicit;

import de.talvano.common.Stuff;

import java.util.ArrayList;
import java.util.List;

@XStreamAlias("permutation")
public class FredPermutation extends PermuVignetteSource {
    @XStreamAlias("name")
    private String name;

    /**
     * The list order is the permutation itself: getVignette, moveUp and moveDown all work by
     * position in this list.
     */
    @XStreamImplicit
    private List<PermutedVignette> data;

    public FredPermutation(String name, List<PermutedVignette> data) {
        this.name = name;
        this.data = data;
    }

    public final String getName() {
        return name;
    }

    @Override
    public final int countVignettes() {
        return data.size();
    }

    @Override
    public final PermutedVignette getVignette(int i) {
        return data.get(i);
    }

    @Override
    final List<PermutedVignette> getVignListCopy() {
        // Returns a new list so callers can rearrange it and hand it back through setVignList
        // without changing data in the meantime.
        return new ArrayList<>(data);
    }

    @Override
    final void moveUp(List<PermutedVignette> l) {
        // The given vignettes are first resolved to their positions in data, and the shift is done
        // on those indices.
        Stuff.moveUp(data, Stuff.findIndices(data, l));
    }

    @Override
    final void moveDown(List<PermutedVignette> l) {
        Stuff.moveDown(data, Stuff.findIndices(data, l));
    }

    @Override
    final void setVignList(List<PermutedVignette> data) {
        this.data = data;
    }

    public final void setName(String name) {
        this.name = name;
    }

    final void append(PermutedVignette v) {
        data.add(v);
    }

    final void remove(PermutedVignette v) {
        data.remove(v);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FredPermutation)) {
            return false;
        }
        FredPermutation that = (FredPermutation) obj;
        return name.equals(that.name);
    }

    public final void updateQuestionsToCurrentVignetteVersion(Vignette v) {
        for (PermutedVignette vignetteInstance : data) {
            if (vignetteInstance.is(v)) {
                vignetteInstance.updateQuestionsToCurrentVignetteVersion();
            }
        }
    }

    public final boolean hasSameVignettesInSameOrder(FredPermutation other) {
        if (countVignettes() != other.countVignettes()) {
            return false;
        }
        for (int i = 0; i < countVignettes(); i++) {
            PermutedVignette v = getVignette(i);
            // Vignettes count as the same when their question lists are equal, not by identity,
            // and the first differing position ends the comparison.
            if (!v.getQuestListCopy().equals(other.getVignette(i).getQuestListCopy())) {
                return false;
            }
        }
        return true;
    }

    private Object readResolve() {
        // XStream leaves data null when the XML holds no vignette entries, so an empty list is set
        // before size, get or add are used.
        if (data == null) {
            data = new ArrayList<>();
        }
        return this;
    }
}
