/*
 * Numberer that yields capital letters A, B, C and so on; cur returns null before the first call
 * to next.
 */
package de.talvano.fred.model;

public final class CapLetterNumberer extends Numberer {

	private int i = 64;

	public CapLetterNumberer(Numberer prefix) {
		super(prefix);
	}

	public final String next() {
		i++;
		return "" + (char) (i);
	}

	public final void reset() {
		i = 64;
	}

	public final String cur() {
		if (i == 64) return null;
		return "" + (char) (i);
	}
}
