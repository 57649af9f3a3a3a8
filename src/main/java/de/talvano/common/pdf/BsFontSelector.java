package de.talvano.common.pdf;

import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.Phrase;
import com.lowagie.text.Utilities;
import com.lowagie.text.pdf.FontSelector;

/**
 * FontSelector selects the appropriate font to make a Phrase
 * capable of displaying a certain string.
 */
public final class BsFontSelector extends FontSelector {
	/**
	 * Process the text so that the text (part) will be recognized
	 * by a special font.
	 * @param text the text that needs to be processed
	 * @return a Phrase object
	 */
	public final Phrase process(String text) {
		// Every character can fall back to font 0, so an empty selector is rejected before any
		// text is read.
		int fontCount = fonts.size();
		if (fontCount == 0) {
			throw new IndexOutOfBoundsException("No font is defined.");
		}
		char[] cc = text.toCharArray();
		int len = cc.length;
		StringBuilder sb = new StringBuilder();
		// -1 means no font has been chosen yet. Line breaks read before a choice join the first
		// chunk, or get font 0 if nothing follows them.
		int FontIdx = -1;
		Phrase phrase = new Phrase();
		for (int k = 0; k < len; ++k) {
			char c = cc[k];
			// Line breaks never switch the font, so they stay in the current run.
			if (c == '\n' || c == '\r') {
				sb.append(c);
				continue;
			}
			if (Utilities.isSurrogatePair(cc, k)) {
				int u = Utilities.convertToUtf32(cc, k);
				boolean haveChar = false;
				for (int f = 0; f < fontCount; ++f) {
					Font font = (Font) fonts.get(f);
					try {
						if (font.getBaseFont().charExists(u)) {
							FontIdx = appendCurrentChunk(sb, FontIdx, phrase, f);
							sb.append(c);
							// Both halves of the pair go into the same chunk, and k skips over the
							// low surrogate.
							sb.append(cc[++k]);
							haveChar = true;
							break;
						}
					} catch (ArrayIndexOutOfBoundsException e) {
						// the font cannot check this character, try the next one
					}
				}
				if (!haveChar) {
					FontIdx = appendReplacementCharacter(fontCount, FontIdx, sb, phrase);
					// Skips the low surrogate, so an unsupported pair becomes a single replacement
					// character.
					k++;
				}
			} else {
				FontIdx = insertCharacter(fontCount, sb, FontIdx, phrase, c);
			}
		}
		if (sb.length() > 0) {
			phrase.add(new Chunk(sb.toString(), (Font) fonts.get(FontIdx == -1 ? 0 : FontIdx)));
		}
		return phrase;
	}

	private int insertCharacter(int fontCount, StringBuilder sb, int FontIdx, Phrase phrase, char c) {
		boolean haveChar = false;
		for (int f = 0; f < fontCount; ++f) {
			Font font = (Font) fonts.get(f);
			try {
				if (font.getBaseFont().charExists(c)) {
					FontIdx = appendCurrentChunk(sb, FontIdx, phrase, f);
					sb.append(c);
					haveChar = true;
					break;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// the font cannot check this character, try the next one
			}
		}
		if (!haveChar) {
			FontIdx = appendReplacementCharacter(fontCount, FontIdx, sb, phrase);
		}
		return FontIdx;
	}

	/**
	 * Flushes the buffered run only when the font changes, and returns the index now in use.
	 */
	private int appendCurrentChunk(StringBuilder sb, int FontIdx, Phrase phrase, int f) {
		if (FontIdx == f) {
			return FontIdx;
		}
		if (sb.length() > 0 && FontIdx != -1) {
			phrase.add(new Chunk(sb.toString(), (Font) fonts.get(FontIdx)));
			sb.setLength(0);
		}
		return f;
	}

	/**
	 * If no font has U+FFFD, the character is dropped and the current font stays as it was.
	 */
	private int appendReplacementCharacter(int fontCount, int FontIdx, StringBuilder sb, Phrase phrase) {
		for (int f = 0; f < fontCount; ++f) {
			Font font = (Font) fonts.get(f);
			try {
				if (font.getBaseFont().charExists(0xfffd)) {
					FontIdx = appendCurrentChunk(sb, FontIdx, phrase, f);
					sb.append((char) 0xfffd);
					break;
				}
			} catch (ArrayIndexOutOfBoundsException e) {
				// the font cannot check this character, try the next one
			}
		}
		return FontIdx;
	}
}
