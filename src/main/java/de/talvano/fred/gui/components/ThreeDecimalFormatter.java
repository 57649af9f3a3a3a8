/*
 * Converts between text and points held as integers. Parsing reads a number with up to three
 * decimals and turns it into an int via PointsInterval.normalizedWeightToInt; formatting applies
 * PointsInterval.normalizeWeight before printing.
 */
package de.talvano.fred.gui.components;

import de.talvano.common.Language;
import de.talvano.common.PointsInterval;
import de.talvano.common.Stuff;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Locale;

import javax.swing.JFormattedTextField;

/**
 * Formatiert Punkte mit bis zu drei Nachkommastellen.
 */
public final class ThreeDecimalFormatter extends JFormattedTextField.AbstractFormatter {

	private static DecimalFormat FORMAT;
	static {
		// Sets the JVM-wide default locale before the format is built, so the pattern uses that
		// locale's decimal separator; any other code that relies on the default locale is affected
		// as well.
		Locale.setDefault(Language.getDefaultLanguage().getLocale());
		FORMAT = new DecimalFormat("####.###");
	}

	@Override
	public final Object stringToValue(String text) throws ParseException {
		if (Stuff.isEmptyString(text, true)) {
			// Blank input reads as 0 points.
			return 0;
		}
		// DecimalFormat.parse reads the longest valid leading number and ignores any trailing
		// text; it throws ParseException only when no number starts the text.
		double d = FORMAT.parse(text).doubleValue();
		return PointsInterval.normalizedWeightToInt(d);
	}

	@Override
	public final String valueToString(Object value) throws ParseException {
		if (value == null) {
			return "0";
		}
		if (!(value instanceof Integer)) {
			throw new ParseException("Only Integer allowed: " + value, 0);
		}
		return FORMAT.format(PointsInterval.normalizeWeight((Integer) value));
	}
}
