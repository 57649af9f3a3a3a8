/*
 * Pool migration that asks every vignette in the pool to keep only one heading, by calling
 * ensureOnlyOneHeading on each of them.
 */
package de.talvano.fred.model;

import java.util.Date;
import java.util.GregorianCalendar;

public final class PmUnDoubleHeadings extends PoolMigration {
    @Override
    public final String getId() {
        return "complex_vignettes_have_only_one_heading";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2014, GregorianCalendar.JUNE, 22, 11, 0).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        for (Vignette vignette : pool.vignettes) {
            vignette.ensureOnlyOneHeading();
        }
    }
}
