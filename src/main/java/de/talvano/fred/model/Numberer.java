/*
 * Base for chained counters that build nested labels such as "II.3". Subclasses supply their own
 * current and next value. The complete forms put the upper level's complete current label in
 * front, joined by a dot. Calls recurse up the chain, so every level above contributes its current
 * value.
 */
package de.talvano.fred.model;

import de.talvano.common.Stuff;

public abstract class Numberer {
    private Numberer upper;

    protected Numberer(Numberer upper) {
        this.upper = upper;
    }

    abstract String cur();
    abstract String next();

    String nextCompleteNumber() {
        String next = next();

        return genComplete(next);
    }

    String getCompleteCur() {
        String cur = cur();

        return genComplete(cur);
    }

    private String genComplete(String cur) {
        String p = null;

        if (upper != null) {
            p = upper.getCompleteCur();
        }

        // If either part counts as empty, only the own value is used, and a null own value becomes
        // "".
        if (Stuff.isEmptyString(p) || Stuff.isEmptyString(cur)) {
            if (cur != null) {
                return cur;
            } else {
                return "";
            }
        } else {
            return p + "." + cur;
        }
    }

    final boolean hasUpper() {
        if (upper == null) {
            return false;
        }

        String upperCur = upper.cur();

        // A null current value, which counters return before their first next, still counts as
        // having an upper. A non-empty value also counts. Only an empty value, as from the
        // no-number styles, yields false.
        if (upperCur == null) {
            return true;
        }

        if (!Stuff.isEmptyString(upperCur)) {
            return true;
        }

        return false;
    }

    public abstract void reset();
}
