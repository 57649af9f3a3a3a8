package de.talvano.common.pdf;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.pdf.BaseFont;

import de.talvano.common.BSFontFactoryImp;
import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * the font spec is basically a wrapper around a font
 * selector that caches names of available fonts and
 * fonts.
 */
public class FontSpec
{
	private static final Logger LOG = Logger.getLogger(FontSpec.class);

	private static final String[] WIN_FONT_DIRS
		= { "c:\\windows\\fonts", "c:\\winnt\\fonts", "d:\\windows\\fonts", "d:\\winnt\\fonts" };
	private static final String[] UNIX_FONT_DIRS
		= { "/usr/share/fonts", "/usr/X11R6/lib/X11/fonts/" };
	private static final String[] MAC_FONT_DIRS
		= { "/Library/Fonts", "/System/Library/Fonts" };

	private static List<String> fontNames = null;
	private List<String> latinFontNames;
	private String chineseFontName = "STSongStd-Light";
	private String chineseFontEncoding = "UniGB-UCS2-H";

	private float size;

	private int style;

	private Color color;

	private BsFontSelector selector;

	/**
	 * Keyed by font names, size and style. Colour is not part of the key, and both callers pass a
	 * null colour.
	 */
	private static HashMap<String, FontSpec> cache = new HashMap<String, FontSpec>();

	private FontSpec(List<String> latinFontNames, float size, int style, Color colour) {
		this.latinFontNames = latinFontNames;
		this.size = size;
		this.style = style;
		this.color = colour;
	}

	public static FontSpec getSpec(List<String> latinFontName, float size, int style) {
		return getSpec(latinFontName, size, style, null);
	}

	private static FontSpec getSpec(List<String> latinFontName, float size, int style, Color colour) {
		String name = "";
		for (String n : latinFontName) {
			name += n + "_";
		}
		// For example, names [arial, DejaVuSans] with size 10 and style 1 give the key
		// "arial_DejaVuSans_10.0_1".
		String key = name + size + "_" + style;
		if (cache.get(key) == null) {
			cache.put(key, new FontSpec(latinFontName, size, style, colour));
		}
		return cache.get(key);
	}

	public static FontSpec getSpec(FontSpec spec, int style) {
		// The new style is OR-ed onto the existing one, so adding Font.BOLD (1) to an italic spec
		// (2) gives style 3.
		return getSpec(spec.latinFontNames, spec.size, spec.style | style, null);
	}

	/**
	 * returns the family names of the font files stored in the user
	 * preferences, followed by a default latin font and DejaVuSans
	 *
	 * @return a list of font names
	 */
	public static synchronized List<String> getBaseFontNames() {
		if (fontNames == null) {
			fontNames = new LinkedList<String>();
			List<String> usedFiles = new ArrayList<String>();

			int i = 0;

			String fileName =
			UserPreferences.getProperty(Stuff.getFontFileUserPrefKey(i++));
			// Preference keys 0, 1, 2, ... are read until the first empty one, so i ends one past
			// that key.
			while (!Stuff.isEmptyString(fileName, true)) {
				String realFile = fileName;
				// deal with true type collections and the like
				String option = null;
				// A collection entry looks like "name.ttc,1". The index suffix is cut off for the
				// existence check, but the full entry is used for the family lookup.
				int j = realFile.indexOf(".ttc,");
				if (j > 0) {
					realFile = realFile.substring(0, j + 4);
				}
				File f = new File(realFile);
				if (!f.exists()) {
					LOG.error("Could not find font file: " + realFile);
				} else {
					String fullName = BSFontFactoryImp.INSTANCE.getFamilyForPath(fileName);
					if (fullName == null) {
						fullName = BSFontFactoryImp.INSTANCE.registerAndReturnFamilyName(fileName, option);
					}
					if (fullName != null) {
						fontNames.add(fullName);
					}
					// store the user pref value in this new list
					usedFiles.add(fileName);
				}
				fileName = UserPreferences.getProperty(Stuff.getFontFileUserPrefKey(i++));
			}

			// try to clean out non-existing files in preferences
			for (int j = 0; j < i; j++) {
				String name = null;
				if (j < usedFiles.size()) {
					name = usedFiles.get(j);
				}
				UserPreferences.setProperty(Stuff.getFontFileUserPrefKey(j), name, false);
			}
			UserPreferences.saveProperties();

			// use arial if it is registered, otherwise
			// the helvetica built-in font
			if (FontFactory.getRegisteredFamilies().contains("arial")) {
				fontNames.add("arial");
			} else {
				fontNames.add("Helvetica");
			}
			fontNames.add("DejaVuSans");
		}

		return fontNames;
	}

	/**
	 * returns a font selector for all fonts that should appear
	 * in this document. iText will search through the fonts in
	 * the order they appear in the selector to find the first
	 * one that supports a particular character. The latin fonts
	 * come first, followed by Symbol, DejaVuSans and a chinese font.
	 *
	 * @return a FontSelector
	 */
	public final BsFontSelector getSelector() {
		// Built once per spec, on first use.
		if (selector == null) {
			selector = new BsFontSelector();
			for (String fontFamily : latinFontNames) {
				// Helvetica is a built-in standard font and is not embedded; every other font is.
				boolean embedded = !fontFamily.equals("Helvetica");
				try {
					selector.addFont(FontFactory.getFont(fontFamily, BaseFont.IDENTITY_H, embedded, size, style, color)) ;
				} catch (ExceptionConverter ce) {
					// A font that rejects Identity-H is retried with the default encoding. Any
					// other failure propagates.
					if (ce.getException() != null && ce.getException() instanceof UnsupportedEncodingException) {
						selector.addFont(FontFactory.getFont(fontFamily, FontFactory.defaultEncoding, embedded, size, style, color));
					} else {
						throw ce;
					}
				}
			}
			// Order matters here. The selector takes the first font that has a glyph, so the latin
			// fonts win over Symbol, DejaVuSans and the Chinese font.
			selector.addFont(FontFactory.getFont(FontFactory.SYMBOL, size, style, color));
			String f = "de/talvano/common/DejaVuSans.ttf";
			try {
				BaseFont bf = BaseFont.createFont(f, BaseFont.IDENTITY_H, true);
				selector.addFont(new Font(bf, size, style));
			} catch (DocumentException e) {
				LOG.error("Could not read font file: " + f);
			} catch (IOException e) {
				LOG.error("Could not find font file: " + f);
			}
			selector.addFont(FontFactory.getFont(chineseFontName, chineseFontEncoding, false, size, style, color));
		}

		return selector;
	}

	public final float getSize() {
		return size;
	}

	public final int getStyle() {
		return style;
	}

	public static String getRealFamilyName(String familyName) {
		return BSFontFactoryImp.INSTANCE.getRealFamilyName(familyName);
	}
}
