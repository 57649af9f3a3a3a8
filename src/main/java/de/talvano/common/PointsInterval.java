/*
 * Lists the point step sizes for the exam editor, each with a localized label and a step in
 * thousandths of a point. It also converts between such integer point values and doubles.
 * availableValues caches the list for the program type last asked for.
 */
package de.talvano.common;

import java.util.ArrayList;
import java.util.List;

public enum PointsInterval {

	/**
	 * Values are thousandths: ONE is 1000 (one point), EIGHTH is 125 (0.125 points) and HUNDREDTH
	 * is 10 (0.01 points).
	 */
	ONE(Intl.intl("exameditor.pointsinterval.one"), 1000), HALF(Intl.intl("exameditor.pointsinterval.half"), 500), QUARTER(
			Intl.intl("exameditor.pointsinterval.quarter"), 250), EIGHTH(
					Intl.intl("exameditor.pointsinterval.eighth"), 125), TENTH(
							Intl.intl("exameditor.pointsinterval.tenth"), 100), HUNDREDTH(
									Intl.intl("exameditor.pointsinterval.hundredth"), 10);
	private static PointsInterval [] pointsInterval;
	private static boolean pointsIntervalIms;

	final public static class ProgramType {
		public final static int NORMAL = 1;
		public final static int IMS = 2;
	}

	public final String name;

	private PointsInterval(final String name, final int value) {
		this.name = name;
		this.value = value;
	}

	public final int value;

	public static double normalizeWeight(final Integer value) {
		return value.doubleValue() / 1000.0;
	}

	public static int normalizedWeightToInt(final double pDouble) {
		// Rounds to the nearest thousandth, e.g. 2.4996 gives 2500.
		return (int) Math.round(pDouble * 1000.0);
	}

	@Override
	public final String toString() {
		return name;
	}

	public static synchronized PointsInterval [] availableValues(final int programType) {
		// Rebuilt only when the IMS flag differs from the cached one. Callers get the shared
		// cached array itself.
		if(pointsInterval == null || pointsIntervalIms != (programType == ProgramType.IMS)) {
			List<PointsInterval> intervalList = new ArrayList<PointsInterval>();

			for (PointsInterval tmp : PointsInterval.values()) {
				if ((programType != ProgramType.IMS && tmp == HUNDREDTH)) {
					// only with IMS
				} else {
					intervalList.add(tmp);
				}
			}

			pointsIntervalIms = programType == ProgramType.IMS;
			pointsInterval = intervalList.toArray(new PointsInterval [intervalList.size()]);
		}
		return pointsInterval;
	}

	public final String getId() {
		// Returns the constant name such as HALF, because toString is overridden to return the
		// label.
		return super.toString();
	}

	public final String displayPoints(final int points) {
		// ONE => 0 digits, QUARTER and HUNDREDTH => 2, EIGHTH => 3, otherwise 1
		int digits =  (this == ONE) ? 0 : (this != QUARTER && this !=HUNDREDTH) ?  (this == EIGHTH) ? 3 : 1 : 2;
		return Stuff.formatDigits((double) points / 1000.0, digits);
	}

	public static String displayPointsThreeDigits(final int points) {
		return Stuff.formatThreeDigits((double) points / 1000.0);
	}

	public static PointsInterval getByMultiplierValue(final int multiplierValue) {
		for (PointsInterval tmp : PointsInterval.values()) {
			if (tmp.value == multiplierValue) return tmp;
		}
		// Unknown multipliers fall back to ONE.
		return PointsInterval.ONE;
	}

	public final boolean allowThreeDecimal(final int points) {
		// True when points is a whole multiple of the step, e.g. 750 with QUARTER (250), but not
		// 600.
		return points % value == 0;
	}
}
