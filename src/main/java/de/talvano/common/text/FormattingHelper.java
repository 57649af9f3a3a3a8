/*
 * Finds inline font-style tags such as [b] or [/u] in text, alongside patterns for marker strings
 * at the start of a line. findNextFontVarStart scans either all opening tags or all closing tags
 * and reports the one that occurs earliest.
 */
package de.talvano.common.text;

import java.util.regex.Pattern;

public final class FormattingHelper {

	/**
	 * Tags come in pairs: each opening tag at an even index is followed by its closing tag at the
	 * next odd index, which the stepping by two in findNextFontVarStart depends on.
	 */
	public static final String[] FONT_STYLE_VARIABLES = { "[b]", "[/b]",
			"[i]", "[/i]", "[u]", "[/u]" };

	// strings to find on quote-lines
	private static final Pattern START_BLOCK_PATTERN = Pattern.compile("^"
			+ Pattern.quote("::"), Pattern.MULTILINE);

	private static final Pattern START_BLOCK_PATTERN2 = Pattern.compile("^"
			+ Pattern.quote(">>"), Pattern.MULTILINE);

	private static final Pattern END_BLOCK_PATTERN = Pattern.compile("^"
			+ Pattern.quote("!!"), Pattern.MULTILINE);

	private static final Pattern START_QUOTE_PATTERN = Pattern.compile("^"
			+ Pattern.quote("**"), Pattern.MULTILINE);

	private static final Pattern END_QUOTE_PATTERN = Pattern.compile("^"
			+ Pattern.quote("##"), Pattern.MULTILINE);

	private static final String[] EMOTIONS_4_TEXT = { ":-))", ":-)", ":-|",
			":-((", ":-(", };

	/**
	 * Returns {position, tag index} of the earliest tag. The position is -1 and the tag index 0
	 * when none occurs, including for an empty source. For "x[i]y[b]" with findStart true, [b] at
	 * 5 is found first, then [i] at 1 replaces it, giving {1, 2}.
	 */
	public static int[] findNextFontVarStart(String source, boolean findStart) {
		int[] retVal = new int[2];
		retVal[0] = -1;
		int minIndex = source.length();
		int start = 1;
		if (findStart) {
			start = 0;
		}
		for (int i = start; i < FONT_STYLE_VARIABLES.length; i += 2) {
			int index = source.indexOf(FONT_STYLE_VARIABLES[i]);
			if (index >= 0) {
				if (index < minIndex) {
					minIndex = index;
					retVal[0] = minIndex;
					retVal[1] = i;
				}
			}
		}
		return retVal;
	}

}
