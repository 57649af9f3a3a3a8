package de.talvano.common.text;

public final class MyKram extends KrimsKrams {
	/**
	 * Gives 0 to upper-1, or 0 when upper is 0.
	 */
	public static int randInt(int upper) {
		return randInt(0, upper);
	}

	private static int randInt(int lower, int upper) {
		// Random.nextInt rejects a bound of 0, so this case returns early.
		if (upper == 0)
			return 0;

		return random.nextInt(upper);
	}

	/**
	 * true in about 30 percent of the calls; the argument is not used
	 */
	public static boolean randBool(int crashes) {
		// Gives 0 to 99, so the 30 values 0 to 29 mean true.
		if (randInt(0, 100) < 30) {
			return true;
		} else {
			return false;
		}

	}

}
