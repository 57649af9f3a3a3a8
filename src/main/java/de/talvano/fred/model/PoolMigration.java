package de.talvano.fred.model;

import de.talvano.common.Intl;

import java.util.Date;

import org.jetbrains.annotations.NonNls;

/**
 * A migration that is applied on the pool data.
 */
public abstract class PoolMigration implements Comparable {

    /**
     * Returns the unique id of this migration
     *
     * @return as above
     */
    @NonNls
    public abstract String getId();

    /**
     * Returns the date of creation for this migration
     *
     * @return the date of creation
     */
    public abstract Date getCreationDate();

    /**
     * Applies the data modifications in this migration
     *
     * @param pool the Pool with data to fix
     */
    public abstract void apply(FredPoolData pool);

    /**
     * Compares this pool migration object with another one, first by creation date, then by id.
     *
     * @param o the object to compare this pool migration with
     *
     * @return a negative integer, zero, or a positive integer as this object
     *         is less than, equal to, or greater than the specified object.
     *
     */
    @SuppressWarnings("unchecked")
    @Override
    public int compareTo(final Object o) {
        // An argument that is not a PoolMigration throws ClassCastException. A null creation date
        // throws NullPointerException.
        final PoolMigration otherMigration = (PoolMigration) o;
        final PoolMigration thisMigration = this;
        int result = thisMigration.getCreationDate().compareTo(otherMigration.getCreationDate());
        if (result == 0) {
            // Migrations created at the same moment are ordered by id, so the order stays fixed as
            // long as ids are unique.
            result = Intl.compare(thisMigration.getId(), otherMigration.getId());
        }
        return result;
    }
}
