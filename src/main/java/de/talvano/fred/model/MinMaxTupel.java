package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Lowest and highest number of vignettes for one value of a blueprint's main condition. Stored
 * via XStream inside a {@link Blueprint}.
 */
@XStreamAlias("minmaxtupel")
public final class MinMaxTupel {

    public int min;

    public int max;

    public MinMaxTupel(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /**
     * Equal bounds make equal tuples, so {@link Blueprint#equals(Object)} can compare its maps.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final MinMaxTupel t = (MinMaxTupel) other;
        return t.min == min && t.max == max;
    }

    @Override
    public int hashCode() {
        return 29 * min + max;
    }
}
