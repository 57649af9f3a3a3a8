/*
 * Represents content languages as one cached instance per ISO 639 code, plus a locale-less
 * canonical language with code "--" and display name "Hauptsprache". getLanguage checks codes
 * against Locale.getISOLanguages and caches the result, so equal codes yield the same object;
 * equals and hashCode still compare by locale. compareTo puts the canonical language first, then
 * the codes in EU_CODES in list order, then all other languages by display name under Intl's
 * collator.
 */
package de.talvano.common;

import java.awt.Color;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jetbrains.annotations.NonNls;

public final class Language implements Serializable, Comparable {
    /**
     * The only instance with a null locale; for it getTwoLetterCode returns "--" and hashCode
     * returns 0.
     */
    public static final Language CANONICAL_LANGUAGE;
    @NonNls
    private static final List<String> EU_CODES;
    /**
     * One Language per validated code, guarded by the class lock because both getLanguage
     * overloads are static synchronized.
     */
    private static final HashMap<String, Language> singletons;
    private Locale locale;

    static {
        CANONICAL_LANGUAGE = new Language();
        final Color[] colors = {
                Color.WHITE,
                new Color(220, 250, 255),
                new Color(255, 250, 220),
                new Color(220, 250, 220),
                new Color(250, 220, 255),
                new Color(220, 220, 255),
                new Color(220, 220, 220)
        };
        final String[] obsoleteCodes = {
                "in", "iw", "ji"
        };
        final List<String> obsoleteLanguageCodes = Arrays.asList(obsoleteCodes);
        // languages in this list sort before all others, in this order
        final String[] euCodesArray = {
                "da", "de", "el", "en", "es",
                "fi", "fr", "it", "lb", "nl",
                "no", "pl", "pt", "ru", "sv",
                "tr"
        };
        EU_CODES = Arrays.asList(euCodesArray);
        singletons = new HashMap<String, Language>();
    }

    /**
     * Null or "--" yields the canonical language. Any other code must appear in
     * Locale.getISOLanguages, or an unchecked IllegalLanguageException is thrown. The check is
     * case-sensitive, so "DE" fails.
     */
    public static synchronized Language getLanguage(String twoLetterCode) throws IllegalLanguageException {
        if (twoLetterCode == null) {
            return CANONICAL_LANGUAGE;
        }
        if (twoLetterCode.equals(CANONICAL_LANGUAGE.getTwoLetterCode())) {
            return CANONICAL_LANGUAGE;
        }
        if (!singletons.containsKey(twoLetterCode)) {
            List<String> allISOCodes = Arrays.asList(Locale.getISOLanguages());
            if (!allISOCodes.contains(twoLetterCode)) {
                throw new IllegalLanguageException("unknown ISO language " + twoLetterCode);
            } else {
                singletons.put(twoLetterCode, new Language(twoLetterCode));
            }
        }
        return singletons.get(twoLetterCode);
    }

    private Language() {
        // for canonical language
    }

    /**
     * Derives the language from the application locale; with no locale set this is en, because the
     * locale falls back to Locale.US.
     */
    public static Language getDefaultLanguage() {
        return getLanguage(Intl.getCurrentLocale());
    }

    private synchronized static Language getLanguage(Locale locale) {
        return getLanguage(locale.getLanguage());
    }

    private Language(String languageCode) {
        locale = new Locale(languageCode);
    }

    /**
     * Returns a new mutable map whose only entry maps the canonical language to the given value.
     */
    public static <T> Map<Language, T> buildCanonicalLanguageMap(T hauptData) {
        Map<Language, T> map = new HashMap<Language, T>();
        map.put(CANONICAL_LANGUAGE, hauptData);
        return map;
    }

    public static <T> Map<Language, List<T>> buildCanonicalLanguageMap(List<T> data) {
        Map<Language, List<T>> map = new HashMap<Language, List<T>>();
        map.put(CANONICAL_LANGUAGE, data);
        return map;
    }

    private String getDisplayName() {
        if (this.locale == null) {
            return "Hauptsprache";
        } else {
            return this.locale.getDisplayName(Intl.getCurrentLocale());
        }
    }

    public final String toString() {
        return this.getDisplayName();
    }

    public final String getTwoLetterCode() {
        if (this.locale == null) {
            return "--";
        }
        return this.locale.getLanguage();
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        Language language = (Language) o;

        if (locale != null ? !locale.equals(language.locale) : language.locale != null) {
            return false;
        }

        return true;
    }

    @Override
    public final int hashCode() {
        return (this.locale != null ? this.locale.hashCode() : 0);
    }

    public final Locale getLocale() {
        return this.locale;
    }

    /**
     * Joins the codes with commas in the collection's iteration order, e.g. German then English
     * gives "de,en"; an empty collection gives "".
     */
    public static String twoLetterCodesString(Collection<Language> includeLangs) {
        if (includeLangs.isEmpty()) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        String sep = "";
        for (Language lang : includeLangs) {
            sb.append(sep);
            sep = ",";
            sb.append(lang.getTwoLetterCode());
        }
        return sb.toString();
    }

    /**
     * The unchecked cast throws ClassCastException for a non-Language argument. Between two listed
     * codes the result is the difference of their indexes, e.g. de (1) against fr (6) gives -5. A
     * listed code against an unlisted one gives -1. Only languages outside the list fall back to
     * collator order of their display names in the current locale.
     */
    public final int compareTo(Object object) {
        Language that = (Language) object;
        Language thisL = this;
        if (thisL.equals(that)) {
            return 0;
        }
        if (CANONICAL_LANGUAGE.equals(that)) {
            return 1;
        } else if (CANONICAL_LANGUAGE.equals(thisL)) {
            return -1;
        } else {
            int thisIndex = EU_CODES.indexOf(thisL.locale.getLanguage());
            int thatIndex = EU_CODES.indexOf(that.locale.getLanguage());
            if (thisIndex >= 0 && thatIndex >= 0) {
                return thisIndex - thatIndex;
            } else if (thisIndex >= 0 && thatIndex < 0) {
                return -1;
            } else if (thisIndex < 0 && thatIndex >= 0) {
                return 1;
            } else {
                return Intl.compare(thisL.getDisplayName(), that.getDisplayName());
            }
        }
    }

    public static final class IllegalLanguageException extends RuntimeException {
        public IllegalLanguageException(String message) {
            super(message);
        }
    }

}
