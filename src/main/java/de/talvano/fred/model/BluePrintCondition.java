/*
 * Constraint on how many vignettes may carry a given value under one metadata key; a minimum above
 * the maximum is rejected at construction. accept counts the matches in a list and tests that
 * count against the bound or bounds chosen by SearchOptions.
 */
package de.talvano.fred.model;

import java.util.List;

public class BluePrintCondition {

    private String specKey;
    private String value;
    private int min;
    private int max;

    public BluePrintCondition(String specKey, String value, int min, int max) throws NotPlausibleValuesException {
        if (min > max) {
            throw new NotPlausibleValuesException(
                    "Ungültige Prüfbedingung für " + specKey,
                    "Minimum (" + min + ") höher als Maximum (" + max + ") " + "für den Wert " + value
            );
        }
        this.specKey = specKey;
        this.value = value;
        this.min = min;
        this.max = max;
    }

    /**
     * Codes for the searchOptions argument of accept; any code other than MIN or MAX checks both
     * bounds.
     */
    public static final class SearchOptions {

        public static final int MIN = 1;
        public static final int MAX = 2;
        public static final int BOTH = 3;
    }

    public final boolean accept(List<Vignette> vignettes, int searchOptions) {
        int count = 0;
        for (Vignette v : vignettes) {
            final String val = v.getMetadata(specKey);
            if (val.equals(value)) {
                count++;
            }
        }

        switch (searchOptions) {
            case SearchOptions.MIN:
                return (count >= min);
            case SearchOptions.MAX:
                return (count <= max);
            // Example: min 2, max 4 and three matching vignettes gives true. realMax only raises
            // the upper bound to min when max is below it.
            default:
                int realMax = max;
                if (realMax < min) {
                    realMax = min;
                }
                return count >= min && count <= realMax;
        }
    }

    public final boolean accept(Vignette v) {
        return (v.metaValueEquals(specKey, value));
    }
}
