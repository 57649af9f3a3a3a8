/*
 * Names the supported text encodings, each with a label returned by toString and the Java charset
 * name from getCharset. The default is ISO-8859-15 on Windows and UTF-8 elsewhere.
 */
package de.talvano.common;

import org.jetbrains.annotations.NonNls;

public enum TextEncoding {

	UTF_8("UTF-8", "UTF-8"),
    ISO_8859_15("ISO-Latin-15", "ISO-8859-15"),
	CP_1252("CP-1252", "CP1252");

	@NonNls
	private String charSetName;

    private String name;

    private TextEncoding(@NonNls String name, @NonNls String charSetName) {
		this.charSetName = charSetName;
        this.name = name;
	}

	public final String getCharset() {
		return charSetName;
	}

    @Override
    public final String toString() {
        return name;
    }

    public static TextEncoding defaultEncoding(){
        if(OS.windows())
            return ISO_8859_15;

        return UTF_8;
    }
}
