/*
 * Reads the newer OQF version with FredOqfReaderV15's handling unchanged and adds no behaviour of
 * its own.
 */
package de.talvano.fred.export;

import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredPool;

public final class FredOqfReaderV16 extends FredOqfReaderV15 {

	public FredOqfReaderV16(FredAuthor author, FredPool pool) {
		super(author, pool);
	}

}
