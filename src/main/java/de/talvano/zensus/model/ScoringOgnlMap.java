/*
 * A string-keyed map that also offers min, max and rounding helpers, where each two-argument
 * rounding variant snaps a value to a multiple of the given step.
 */
package de.talvano.zensus.model;

import de.talvano.common.annotation.Keep;
import de.talvano.common.annotation.KeepPublicClassMembers;

import java.util.HashMap;

@Keep
@KeepPublicClassMembers
class ScoringOgnlMap extends HashMap<String, Object> {
	public double max(double val1, double val2) {
		return Math.max(val1, val2);
	}

	public double min(double val1, double val2) {
		return Math.min(val1, val2);
	}

	public double floor(double val) {
		return Math.floor(val);
	}

	/**
	 * For example, floor(7.3, 0.5) divides to 14.6, floors that to 14 and multiplies back to 7.0;
	 * a step of 0 gives infinity or NaN.
	 */
	public double floor(double val, double signDigit) {
		double exp = val / signDigit;
		exp = floor(exp);
		return exp * signDigit;
	}

	public double ceil(double val) {
		return Math.ceil(val);
	}

	public double ceil(double val, double signDigit) {
		double exp = val / signDigit;
		exp = ceil(exp);
		return exp * signDigit;
	}

	public long round(double val) {
		return Math.round(val);
	}

	/**
	 * For example, round(7.26, 0.1) gives 72.6, rounded to 73 by the long version, times 0.1,
	 * which is about 7.3 after binary rounding.
	 */
	public double round(double val, double signDigit) {
		double exp = val / signDigit;
		exp = round(exp);
		return exp * signDigit;
	}
}
