/*
 * Supplies a FredPool to callers through a single getter method.
 */
package de.talvano.fred;

import de.talvano.fred.model.FredPool;

public interface PoolSource {
    public FredPool getPool();
}
