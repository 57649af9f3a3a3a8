/*
 * Keeps a registry of font files for iText and turns a requested name into a BaseFont. The
 * register methods read the name records of .ttf, .otf, .ttc, .afm and .pfm files. They map
 * lower-case names and aliases to file paths, and group full names under a lower-case family.
 * getFont swaps a family name for the member whose full name spells the wanted bold or italic
 * style. It then asks iText for that name and falls back to the registered path. One shared
 * instance is installed as iText's FontFactory implementation when the class loads.
 */
package de.talvano.common;

import com.lowagie.text.DocumentException;
import com.lowagie.text.ExceptionConverter;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactoryImp;
import com.lowagie.text.pdf.BaseFont;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class BSFontFactoryImp extends FontFactoryImp {

    private static final Logger LOG = Logger.getLogger(BSFontFactoryImp.class);
    /**
     * Font names, lower-cased by the register methods, mapped to the file path (or "file,index"
     * for a collection member) that provides them; getFont uses it when iText cannot load a name
     * directly.
     */
    private Hashtable<String, String> trueTypeFonts = new Hashtable<String, String>();

    /**
     * A path registered twice under the same family is listed twice.
     */
    private Hashtable<String, List<String>> familyToPathes = new Hashtable<String, List<String>>();
    private Hashtable<String, String> pathToFamily = new Hashtable<String, String>();
    private Hashtable<String, String> realFamilyNames = new Hashtable<String, String>();

    /**
     * Triples of three id strings, compared with the first three fields of each name record;
     * earlier triples win when choosing the record that supplies the family name.
     */
    private static String[] TTFamilyOrder = {
            "3", "1", "1033",
            "3", "0", "1033",
            "1", "0", "0",
            "0", "3", "0"
    };
    private Hashtable<String,ArrayList<String>> fontFamilies = new Hashtable<String, ArrayList<String>>();

    /**
     * Whenever the name is null or nothing can be loaded, returns a Font with Font.UNDEFINED
     * family that keeps the given size, style and color; only a DocumentException from loading a
     * registered path escapes.
     */
    public Font getFont(String fontname, final String encoding, final boolean embedded, final float size, int style, final Color color, final boolean cached) {
        if (fontname == null)
            return new Font(Font.UNDEFINED, size, style, color);

        String lowerCase = fontname.toLowerCase();

        ArrayList<String> familyFonts;
        // For a registered family, take the first member in shortest-name order whose full name
        // carries exactly the wanted bold and italic bits; other bits such as underline play no
        // part in the match.
        if((familyFonts = fontFamilies.get(lowerCase)) != null) {
            int wantedFontStyle = style == Font.UNDEFINED?0:style;
            int curStyle = 0;
            boolean foundNameFittingStyle = false;
            for (String curFont : familyFonts) {
                lowerCase = curFont.toLowerCase();
                curStyle = 0;
                if (lowerCase.toLowerCase().contains("bold")) {
                    curStyle = curStyle | Font.BOLD;
                }
                if (lowerCase.toLowerCase().contains("italic") || lowerCase.toLowerCase().contains("oblique")) {
                    curStyle = curStyle | Font.ITALIC;
                }

                if (curStyle == (wantedFontStyle&(Font.ITALIC | Font.BOLD))) {
                    fontname = curFont;
                    foundNameFittingStyle = true;
                    break;
                }
            }
            // the chosen font file already carries these styles
            if (style != Font.UNDEFINED && foundNameFittingStyle) {
                style = style & (~curStyle);
            }

        }

        BaseFont basefont = null;
        try {
            try {
                // First try the name as iText resolves it on its own; a DocumentException here
                // only means that failed, so it is swallowed and the registry is consulted next.
                basefont = BaseFont.createFont(fontname, encoding, embedded, cached, null, null, true);

            } catch (DocumentException de) {
            }
            if (basefont == null) {
//      the font was not found by name, test if it's a full name
                String fileName = null;

                // The registry key is the lower-cased name, so a family member chosen above is
                // looked up by its full name.
                if ((fileName = trueTypeFonts.get(fontname.toLowerCase())) == null)
                    return new Font(Font.UNDEFINED, size, style, color);
                basefont = BaseFont.createFont(fileName, encoding, embedded, cached,
                        null, null);
            }
        } catch (DocumentException de) {
            throw new ExceptionConverter(de);
        } catch (IOException ioe) {
            // An unreadable file or a NullPointerException during loading gives the fallback font
            // instead of an exception.
            return new Font(Font.UNDEFINED, size, style, color);
        } catch (java.lang.NullPointerException npe) {
            return new Font(Font.UNDEFINED, size, style, color);
        }
        return new Font(basefont, size, style, color);
    }

    /**
     * Inserts fullName before the first entry at least as long, keeping the list sorted by length
     * with new names ahead of equal-length ones; duplicates stay. Example: ["ab", "abcd"] plus
     * "abc" gives ["ab", "abc", "abcd"].
     */
    public void registerFamily(final String familyName, final String fullName, final String path)
    {
        if (path != null)
            trueTypeFonts.put(fullName, path);

        ArrayList<String> list;
        if((list = fontFamilies.get(familyName)) == null) {
            ArrayList<String> fontFamily = new ArrayList<String>();
            fontFamily.add(fullName);
            fontFamilies.put(familyName, fontFamily);
        } else {
            boolean added = false;
            int length = fullName.length();
            for(int i =0; i < list.size();++i) {
                if(list.get(i).length() >= length) {
                    list.add(i, fullName);
                    added = true;
                    break;
                }
            }
            if(!added) {
                list.add(fullName);
            }
        }

    }

    public void register(String file) {
        register(file, null);
    }

    public void register(String file, String alias) {
        registerAndReturnFamilyName(file, alias);
    }


    /**
     * Registers a font file and returns its lower-case family name, or null if none was found.
     */
    public final String registerAndReturnFamilyName(final String file, final String alias)
    {
        String familyName = null;
        String realFamilyName = null;
        try {
            // A ".ttc," name with an index after the comma is one member of a collection and is
            // read like a single TrueType file; the .ttc branch below relies on this.
            if (file.toLowerCase().endsWith(".ttf")
                    || file.toLowerCase().endsWith(".otf")
                    || file.toLowerCase().indexOf(".ttc,") > 0) {
                // Element 0 is a single name; elements 1 and 2 are arrays of records whose first
                // three strings are ids checked against TTFamilyOrder and whose fourth is the name
                // text.
                final Object allNames[] = BaseFont.getAllFontNames(file, BaseFont.WINANSI, null);
                trueTypeFonts.put(((String) allNames[0]).toLowerCase(), file);//fullname
                if (alias != null) {
                    trueTypeFonts.put(alias.toLowerCase(), file);
                }
                for (String[] name : (String[][]) allNames[2]) {//names
                    trueTypeFonts.put(name[3].toLowerCase(), file);
                }
                nameLoop:
                {
                    // A record that matches an earlier triple beats one that matches a later
                    // triple, whatever the record order; if none matches, familyName stays null
                    // and the file joins no family.
                    ttfamilyCategoryLoop:
                    for (int tryCount = 0; tryCount < TTFamilyOrder.length; tryCount += 3) {
                        for (final String name[] : (String[][]) allNames[1]) {
                            if (TTFamilyOrder[tryCount].equals(name[0])
                                    && TTFamilyOrder[tryCount + 1].equals(name[1])
                                    && TTFamilyOrder[tryCount + 2].equals(name[2])) {
                                familyName = name[3];
                                realFamilyName = name[3];
                                familyName = familyName.toLowerCase();
                                break nameLoop;
                            }
                        }
                    }
                }

                if (familyName != null) {
                    String lastName = "";
                    tryAllNamesLoop:
                    for (final String names[] : (String[][]) allNames[2]) {
                        checkRecordLoop:
                        for (int tryCount = 0; tryCount < TTFamilyOrder.length; tryCount += 3) {
                            if (TTFamilyOrder[tryCount].equals(names[0])
                                    && TTFamilyOrder[tryCount + 1].equals(names[1])
                                    && TTFamilyOrder[tryCount + 2].equals(names[2])) {
                                final String name = names[3];
                                if (!name.equals(lastName)) {
                                    lastName = name;
                                    registerFamily(familyName, name, null);
                                    break checkRecordLoop;
                                }
                            }

                        }
                    }

                }
            } else if (file.toLowerCase().endsWith(".ttc")) {
                // A bare collection is registered member by member as "file,0", "file,1" and so
                // on; this call itself returns null and records no family for the collection path.
                if (alias != null)
                    LOG.error("class FontFactory: You can't define an alias for a true type collection.");
                String names[] = BaseFont.enumerateTTCNames(file);
                for (int i = 0; i < names.length; i++) {
                    register(file + "," + i);
                }
            } else if (file.toLowerCase().endsWith(".afm")
                    || file.toLowerCase().endsWith(".pfm")) {
                // The first full-name and family-name records are used; the PostScript and full
                // names both map to this file.
                final BaseFont bf = BaseFont.createFont(file, BaseFont.WINANSI, false);
                final String fullName = bf.getFullFontName()[0][3].toLowerCase();
                realFamilyName = bf.getFamilyFontName()[0][3];
                familyName = realFamilyName.toLowerCase();
                final String psName = bf.getPostscriptFontName().toLowerCase();
                registerFamily(familyName, fullName, null);
                trueTypeFonts.put(psName, file);
                trueTypeFonts.put(fullName, file);
            }
            // Registering a family again overwrites its original-case name with the newest one.
            if (familyName != null) {
                realFamilyNames.put(familyName,realFamilyName);
                List<String> familyPathes;
                if((familyPathes = familyToPathes.get(familyName)) == null) {
                    familyToPathes.put(familyName, familyPathes = new ArrayList<String>());
                }
                familyPathes.add(file);
                pathToFamily.put(file, familyName);
            }
        } catch (DocumentException de) {
            // Read failures here escape as an unchecked ExceptionConverter, unlike getFont, which
            // falls back.
            throw new ExceptionConverter(de);
        } catch (IOException ioe) {
            throw new ExceptionConverter(ioe);
        }
        return familyName;
    }

    public int registerDirectory(String dir) {
        return registerDirectory(dir, false);
    }

    public Set<String> getRegisteredFonts() {
        return trueTypeFonts.keySet();
    }

    public Set<String> getRegisteredFamilies() {
        return fontFamilies.keySet();
    }


    /**
     * Keys are lower case, so the case of name does not matter.
     */
    public boolean isRegistered(String name) {
        return trueTypeFonts.containsKey(name.toLowerCase());
    }

    /**
     * Matches only the exact path string given at registration, such as "file.ttc,1" for a
     * collection member.
     */
    public final String getFamilyForPath(String path)
    {
        return pathToFamily.get(path);
    }

    public final String getRealFamilyName(final String aFamilyName) {
        return realFamilyNames.get(aFamilyName);
    }

    /** The one factory; iText's FontFactory hands its look-ups on to it. */
    public static final BSFontFactoryImp INSTANCE = new BSFontFactoryImp();

    static {
        // Static initializers run in textual order, so INSTANCE already exists here; iText keeps
        // its own factory until something first initializes this class.
        com.lowagie.text.FontFactory.setFontImp(INSTANCE);
    }

}
