/*
 * Defines three fixed rounding choices, normal, ceiling and floor, each with a numeric id and a
 * localized label shown by toString. getAll returns all three in that order.
 */
package de.talvano.common;

import java.util.Arrays;
import java.util.Collection;

public abstract class RoundMethod {
	public static final RoundMethod NORMAL = new RoundNormal(0, Intl.intl("roundmethod.normal"));
	public static final RoundMethod UP = new RoundUp(1, Intl.intl("roundmethod.ceiling"));
	private static RoundMethod DOWN = new RoundDown(2, Intl.intl("roundmethod.floor"));
	private static final RoundMethod[] ALL_METHODS = {NORMAL, UP, DOWN};

	protected RoundMethod(final int id, final String displayString) {
		this.id = id;
		this.displayString = displayString;
	}

	private int id;

	private String displayString;

	public static Collection<RoundMethod> getAll() {
		// Fixed-size list view of the shared array.
		return Arrays.asList(ALL_METHODS);
	}

	@Override
	public String toString() {
		return displayString;
	}

	static final class RoundNormal extends RoundMethod {
		protected RoundNormal(final int id, final String displayString) {
			// The id argument is ignored; each subclass passes its own fixed id, 0, 1 or 2.
			super(0, displayString);
		}
	}

	static final class RoundUp extends RoundMethod {

		protected RoundUp(final int id, final String displayString) {
			super(1, displayString);
		}
	}

	static final class RoundDown extends RoundMethod {
		protected RoundDown(final int id, final String displayString) {
			super(2, displayString);
		}
	}
}
