/*
 * Turns text into iText chunks for PDF output. Image variables become scaled inline images, and
 * [b], [i] and [u] tags become bold, italic or underline variants of the FontSpec. Plain text is
 * split into words and passed through the spec's BsFontSelector, which splits each word into
 * chunks by font. chunkify looks for image variables and passes the stretches between them to
 * chunkifyFontStyle, which recurses through the style tags and ends in insertInternal. IMG_VARS,
 * IMAGE_FILENAMES and SCALE_IMAGE are filled in the static block and share indices, so they must
 * change together.
 */
package de.talvano.common.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Phrase;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.actions.ObjectPrinter;
import de.talvano.common.images.ImageLoader;
import de.talvano.common.text.FormattingHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

/**
 * This class contains helpful methods for the work with pdf.
 */
public class PdfUtils {
	private static final Logger LOG = Logger.getLogger(PdfUtils.class);

	/**
	 * Each constant carries a numeric id; only CIRCLE and RECTANGLE carry a dbId, and both THIN
	 * variants share id 0.
	 */
	public enum OType {
		CIRCLE(1, "circle"), RECTANGLE(2, "rectangle"), FILLED_CIRCLE(3, null), FILLED_RECTANGLE(4, null),
		CROSSED_CIRCLE(5, null), SMALL_CROSSED_RECTANGLE(6, null), CROSSED_RECTANGLE(7, null),
		SMALL_FILLED_CROSSED_RECTANGLE(8, null), FILLED_CROSSED_CIRCLE(9, null), SMALL_FILLED_RECTANGLE(10, null),
		SMALL_RECTANGLE(11, null), PENTAGON(12, null), CROSSED_PENTAGON(13, null), FILLED_PENTAGON(14, null),
		OCTAGON(15, null), FILLED_OCTAGON(16, null), CROSS(17, null), EMPTY(18, null), NUMBER_RECO(19, null),
		BIG_CIRCLE(20, null), CROSSED_CIRCLE_THIN(0, null), CROSSED_RECTANGLE_THIN(0, null);
		private int id;
		private String dbId;
		OType(int id, @NonNls String dbId) {
			this.id = id;
			this.dbId = dbId;
		}
	}

	/**
	 * Index i holds the accepted spellings of one image variable; the i returned by
	 * findStartOfNextImage selects IMAGE_FILENAMES[i] and SCALE_IMAGE[i], so all three need ten
	 * entries in the same order.
	 */
	private static List<Set<String>> IMG_VARS = new ArrayList<Set<String>>();
	private static String[] IMAGE_FILENAMES;
	/**
	 * Width and height bounds in points converted from centimetres: 1.5 cm is about 42.5 pt and
	 * 0.3 cm about 8.5 pt.
	 */
	private static final float[] DEFAULT_SCALE = new float[] { 1.5f / 2.54f * 72f, .3f / 2.54f * 72f };
	/**
	 * Index 3 (digits) allows 5.4 x 0.9 cm, about 153.1 x 25.5 pt; index 4 (digitcorr) allows 0.5
	 * x 0.9 cm, about 14.2 x 25.5 pt.
	 */
	private static float[][] SCALE_IMAGE =
		{ DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE, new float[] { 5.4f / 2.54f * 72f, .9f / 2.54f * 72f },
		new float[] { .5f / 2.54f * 72f, .9f / 2.54f * 72f }, DEFAULT_SCALE, DEFAULT_SCALE,
		DEFAULT_SCALE, DEFAULT_SCALE, DEFAULT_SCALE };

	/**
	 * Java regex matches whole code points, so this matches only supplementary characters, which
	 * insertInternal strips when the selector fails.
	 */
	private static final Pattern NON_BASIC_CHARS_PATTERN = Pattern.compile("[^\0-\uffff]");
	/**
	 * DOTALL lets the rest span line breaks; for "  ab c \n" the leading group is the two spaces.
	 */
	private static final Pattern LEADING_WS_PATTERN = Pattern.compile("^(\\s+)(.*)$", Pattern.DOTALL);
	/**
	 * The lazy first group leaves all trailing whitespace to the second group, so "ab c \n" splits
	 * into "ab c" and " \n".
	 */
	private static final Pattern TRAILING_WS_PATTERN = Pattern.compile("^(.*?)(\\s+)$", Pattern.DOTALL);

	static {
		// Formats an OType through the localization key "pdfutils.otype." plus the lower-cased
		// constant name, e.g. FILLED_CIRCLE gives "pdfutils.otype.filled_circle"; any other object
		// gives "".
		new ObjectPrinter() {
			@Override
			public final String format(Object data) {
				if (!(data instanceof OType)) {
					return "";
				}
				OType type = (OType) data;
				return Intl.intl("pdfutils.otype." + type.toString().toLowerCase());
			}
		};
		new HashMap<OType, String>(18);

		// the image variables and the image filenames share their indices
		IMG_VARS.add(Intl.getLocalizedDollarDollarNames("corr", true));
		IMG_VARS.add(Intl.getLocalizedDollarDollarNames("mark", true));
		IMG_VARS.add(Intl.getLocalizedDollarDollarNames("tutor", true));
		IMG_VARS.add(Intl.getLocalizedDollarDollarNames("digits", true));
		IMG_VARS.add(Intl.getLocalizedDollarDollarNames("digitcorr", true));
		String[] smileys = Stuff.SMILEYS;
		for (int i = 0; i < 5; i++) {
			String smiley = smileys[i];
			IMG_VARS.add(Collections.singleton(smiley));
		}
		IMAGE_FILENAMES = new String[10];
		IMAGE_FILENAMES[0] = "ausfuellen_korrektur.png";
		IMAGE_FILENAMES[1] = "ausfuellen_markierung.png";
		IMAGE_FILENAMES[2] = "attribut_tutor.png";
		IMAGE_FILENAMES[3] = "digits.png";
		IMAGE_FILENAMES[4] = "digitcorr.png";
		System.arraycopy(Stuff.SMILEY_FILENAMES, 0, IMAGE_FILENAMES, 5, 5);
	}

	private static Set<String> getImageVars(int i) {
		return IMG_VARS.get(i);
	}

	/**
	 * 25.4 mm per inch and 72 pt per inch, so 10 mm gives about 28.35 pt.
	 */
	public static float mmToPt(float mm) {
		return mm / 25.4f * 72f;
	}
	public static float inchToCm(float inch) {
		return inch * 2.54f;
	}

	public static Vector<Chunk> chunkify(String s, FontSpec spec) throws DocumentException {
		return chunkify(s, spec, false);
	}


	/**
	 * Repeatedly takes the earliest image variable in the remaining text, chunks the text before
	 * it, adds the image followed by a spacer, and moves position past the variable. A spacer
	 * before the image is added only once position has advanced past an earlier image.
	 */
	private static Vector<Chunk> chunkify(String s, FontSpec spec, boolean insertNewLine) throws DocumentException {
		Vector<Chunk> vector = new Vector<Chunk>();
		if (hasImageVariables(s)) {
			int position = 0;
			// Checking for a variable first matters because findStartOfNextImage returns all zeros
			// when it finds none, which would wrongly insert image 0.
			while (position < s.length() && hasImageVariables(s.substring(position))) {
				int[] result = findStartOfNextImage(s.substring(position));
				int subStart = result[0];
				String imageFilename = IMAGE_FILENAMES[result[1]];
				float[] imageScale = SCALE_IMAGE[result[1]];
				int foundLength = result[2];
				if (subStart > 0) {
					vector.addAll(chunkifyFontStyle(s.substring(position, position + subStart), spec));
				}
				try {
					if (position > 0) {
						insertInternal(spec, " ", vector);
					}
					boolean origIsText = false;
					Image image = Image.getInstance(ImageLoader.getImage(imageFilename), null, origIsText);
					// scaleToFit keeps the aspect ratio while fitting inside the per-image width
					// and height bounds.
					image.scaleToFit(imageScale[0], imageScale[1]);
					if (origIsText) {
						vector.add(new Chunk(image, 0, -imageScale[1] / 3f));
					} else {
						vector.add(new Chunk(image, 0, 0));
					}
					insertInternal(spec, " ", vector);
					position += subStart + foundLength;
				} catch (IOException ex) {
					// Wrapping keeps DocumentException the only checked exception callers handle.
					throw new DocumentException(ex);
				}
			}
			if (position < s.length()) {
				vector.addAll(chunkifyFontStyle(s.substring(position), spec));
			}
		} else {
			// An empty string would yield no chunks at all; a single space yields exactly one
			// whitespace chunk.
			if (s.isEmpty()) {
				s = " ";
			}
			vector.addAll(chunkifyFontStyle(s, spec));
		}
		return vector;
	}

	private static Vector<Chunk> chunkifyFontStyle(String str, FontSpec spec) {
		return chunkifyFontStyle(str, spec, 0);
	}

	/**
	 * extraStyle carries the styles of enclosing tags into nested calls. If no opening tag
	 * remains, a lone closing tag is searched for, and the text before it is styled as if opened
	 * at start.
	 */
	private static Vector<Chunk> chunkifyFontStyle(String str, FontSpec spec, int extraStyle) {
		Vector<Chunk> vector = new Vector<Chunk>();
		int start = 0;
		while (start < str.length()) {
			int[] result = FormattingHelper.findNextFontVarStart(str.substring(start), true);
			boolean isOpening = true;
			if (result[0] == -1) {
				result = FormattingHelper.findNextFontVarStart(str.substring(start), false);
				if (result[0] == -1) {
					insertInternal(FontSpec.getSpec(spec, extraStyle | spec.getStyle()), str.substring(start), vector);
					start = str.length();
					continue;
				}
				isOpening = false;
			}
			int tagStart = start;
			int tagLength = 0;
			String closeTag;
			String openTag;
			int contentEnd;
			if (isOpening) {
				openTag = FormattingHelper.FONT_STYLE_VARIABLES[result[1]];
				tagStart += result[0];
				tagLength = openTag.length();
				closeTag = FormattingHelper.FONT_STYLE_VARIABLES[result[1] + 1];
				// If the closing tag is missing, indexOf gives -1, contentEnd falls below
				// tagStart, and the check below stretches the content to the end of the string.
				contentEnd = tagStart + str.substring(tagStart).indexOf(closeTag);
			} else {
				openTag = FormattingHelper.FONT_STYLE_VARIABLES[result[1] - 1];
				closeTag = FormattingHelper.FONT_STYLE_VARIABLES[result[1]];
				contentEnd = tagStart + result[0];
			}
			int contentStart = tagStart + tagLength;
			if (contentEnd < tagStart) {
				contentEnd = str.length();
			}
			String content = str.substring(contentStart, contentEnd);
			FontSpec newSpec;
			if (openTag.equals("[b]")) {
				newSpec = FontSpec.getSpec(spec, extraStyle | Font.BOLD);
			} else if (openTag.equals("[i]")) {
				newSpec = FontSpec.getSpec(spec, extraStyle | Font.ITALIC);
			} else if (openTag.equals("[u]")) {
				newSpec = FontSpec.getSpec(spec, extraStyle | Font.UNDERLINE);
			} else {
				throw new IllegalArgumentException("Unknown style tag");
			}
			String pre;
			// Only an opening tag can have preceding text; for a lone closing tag the content
			// already begins at start.
			if (isOpening && !(pre = str.substring(start, tagStart)).isEmpty()) {
				insertInternal(spec, pre, vector);
			}
			vector.addAll(chunkifyFontStyle(content, newSpec, spec.getStyle()));
			// An empty Chunk is added when the closing tag ends the string exactly; a missing
			// closing tag skips this because start then passes the end.
			if (contentEnd + closeTag.length() == str.length()) {
				vector.add(new Chunk());
			}
			start = contentEnd + closeTag.length();
		}
		return vector;
	}

	private static void splitString(List<String> vector, String s) {
		// Splits on the two-character sequence backslash and n, keeping trailing empty lines; "a
		// b\\nc" gives "\n", "a ", "b ", "\n", "c ".
		for (String line: s.split("\\\\n", -1)) {
			vector.add("\n");
			for (String word: line.split(" ")) {
				vector.add(word + " ");
			}
		}
	}

	/**
	 * Whitespace around str is kept as separate pieces: "  a b " becomes "  ", "a ", "b", " ".
	 * Each piece goes through the font selector, and all resulting chunks are appended in order.
	 */
	private static void insertInternal(FontSpec spec, String str, List<Chunk> chunks) {
		LinkedList<String> vector;
		vector = new LinkedList<String>();
		String leading = "";
		Matcher m = LEADING_WS_PATTERN.matcher(str);
		if (m.find()) {
			leading = m.group(1);
			str = m.group(2);
		}
		String trailing = "";
		m = TRAILING_WS_PATTERN.matcher(str);
		if (m.find()) {
			str = m.group(1);
			trailing = m.group(2);
		}
		if (!str.isEmpty()) {
			splitString(vector, str);
			if (!vector.isEmpty()) {
				// remove the leading line break
				vector.remove(0);
				if (!vector.isEmpty()) {
					// remove the trailing space of the last word
					vector.add(vector.remove(vector.size() - 1).replaceFirst(" $", ""));
				}
			}
		}
		if (!leading.isEmpty()) {
			vector.addFirst(leading);
		}
		if (!trailing.isEmpty()) {
			vector.addLast(trailing);
		}
		for (String val : vector) {
			Phrase phrase;
			try {
				// If the selector throws, supplementary characters are removed and processing is
				// retried once; a second failure propagates.
				phrase = spec.getSelector().process(val);
			} catch (Exception e) {
				LOG.error("Invalid character in " + val, e);
				String replacePattern = NON_BASIC_CHARS_PATTERN.matcher(val).replaceAll("");
				phrase = spec.getSelector().process(replacePattern);
			}
			for (Object aPhrase : phrase) {
				Chunk chunk = (Chunk) aPhrase;
				chunks.add(chunk);
			}
		}
	}

	/**
	 * Returns the offset, variable index and matched length of the earliest variable in the
	 * lower-cased text; on equal offsets the lower index wins, and with no match every value is 0.
	 */
	private static int[] findStartOfNextImage(String org) {
		int firstIdx = org.length();
		org = Intl.toLowerCase(org);
		int[] result = new int[3];
		for (int i = 0; i < IMG_VARS.size(); i++) {
			for (String imageVar : getImageVars(i)) {
				int pos = org.indexOf(imageVar);
				if (pos >= 0 && pos < firstIdx) {
					firstIdx = pos;
					result[0] = firstIdx;
					result[1] = i;
					result[2] = imageVar.length();
				}
			}
		}
		return result;
	}

	/**
	 * Lower-cases the text first, so variable spellings match regardless of case in the input.
	 */
	private static boolean hasImageVariables(String org) {
		org = Intl.toLowerCase(org);
		for (int i = 0; i < IMG_VARS.size(); i++) {
			for (String imageVar : getImageVars(i)) {
				if (org.contains(imageVar)) {
					return true;
				}
			}
		}
		return false;
	}
}
