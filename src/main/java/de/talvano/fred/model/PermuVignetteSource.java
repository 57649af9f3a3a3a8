/*
 * An abstract ordered set of permuted vignettes. It can be counted and read by index, can move a
 * subset up or down, and can be snapshotted and set back.
 */
package de.talvano.fred.model;

import java.util.List;

public abstract class PermuVignetteSource {
    public abstract int countVignettes();

    public abstract PermutedVignette getVignette(int pUndo);

    abstract List<PermutedVignette> getVignListCopy();

    abstract void moveUp(List<PermutedVignette> vignettesToMoveByAction);

    abstract void moveDown(List<PermutedVignette> vignettesToMoveByAction);

    abstract void setVignList(List<PermutedVignette> oldList);
}
