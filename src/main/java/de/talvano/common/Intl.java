/*
 * Looks up and formats messages from the "de.talvano.common.messages" resource bundles, and offers
 * locale-aware string comparison, case conversion and date formats, all built on one application
 * locale. setCurrentLocale fixes that locale and clears the cached default bundle, which the
 * key-only intl overload reloads on its next call. Every other helper reads the locale through
 * getCurrentLocale, which falls back to US when none was set. Each message lookup ends in the
 * private intl, which records missing keys per locale and marks failures with an "XX" prefix
 * instead of throwing. The collator and date formats are cached on first use and are not rebuilt
 * when the locale changes.
 */
package de.talvano.common;

import java.text.Collator;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.PropertyKey;

public class Intl {

    /**
     * Bundle for the current application locale; null means it must be loaded again. It is read
     * and written only while holding the Intl class lock.
     */
    @NonNls
    private static ResourceBundle INTL = null;
    /**
     * Set only by setCurrentLocale; while it is null, getCurrentLocale reports Locale.US.
     */
    private static Locale appLocale;
    /**
     * Built on first use from the locale current at that moment, then kept.
     */
    private static Collator localeCollator;
    /**
     * Created lazily on the singleton by the getLocale...Format methods with SHORT style; the same
     * DateFormat object is handed to every caller.
     */
    private DateFormat localeDateFormat;
    private DateFormat localeTimeFormat;
    private DateFormat localeDateTimeFormat;

    /**
     * Holder for the per-instance date format caches; it is created first in the static block.
     */
    private static final Intl instance;

    /**
     * German and root bundles, loaded eagerly at class initialisation;
     * getLocalizedDollarDollarNames searches only these.
     */
    private static final HashMap<Locale, ResourceBundle> translatedLocales;
    /**
     * Locales found to have no bundle of their own, so later checks in keyAndTranslationExists
     * skip the bundle lookup for them.
     */
    private static final Set<Locale> nonTranslatedLocales;

    static {
        instance = new Intl();
        translatedLocales = new HashMap<Locale, ResourceBundle>(2);
        translatedLocales.put(Locale.GERMAN, getBundle(Locale.GERMAN));
        translatedLocales.put(Locale.ROOT, getBundle(Locale.ROOT));
        nonTranslatedLocales = new HashSet<Locale>();
        nonExistentIntlEntries = new HashMap<String, Set<Locale>>();
    }


    /**
     * Resolves the canonical language to the default language first, because the canonical
     * language has no locale of its own, then looks the key up in that language's bundle.
     */
    public static String intl(Language language, @PropertyKey(resourceBundle = "de.talvano.common.messages")
            String key, Object... parameters) {
        if (language == Language.CANONICAL_LANGUAGE) {
            language = Language.getDefaultLanguage();
        }
        return intl(getBundle(language.getLocale()), key, parameters);
    }

    /**
     * True only when the language has a bundle of its own and that bundle holds the key. English
     * is never marked untranslated, so for English only the key check decides. Example: if no
     * French bundle exists, the no-fallback lookup for fr yields the root bundle, whose locale
     * differs from fr. fr is then cached as untranslated and false is returned.
     */
    public static boolean keyAndTranslationExists(Language requestedLanguage, @PropertyKey(resourceBundle = "de.talvano.common.messages") String key) {
        if (requestedLanguage == Language.CANONICAL_LANGUAGE) {
            requestedLanguage = Language.getDefaultLanguage();
        }
        Locale requestedLocale = requestedLanguage.getLocale();
        boolean translationExists = true;
        if (nonTranslatedLocales.contains(requestedLocale)) {
            translationExists = false;
        } else {
            if (!Locale.ENGLISH.equals(requestedLocale)) {
                ResourceBundle bundle = getBundle(requestedLocale);
                Locale bundleLocale = bundle.getLocale();
                if (!bundleLocale.equals(requestedLocale)) {
                    translationExists = false;
                    nonTranslatedLocales.add(requestedLocale);
                }
            }
        }
        if (translationExists) {
            ResourceBundle bundle = getBundle(requestedLanguage.getLocale());
            if (bundle.containsKey(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The bundle reference is taken under the class lock, so a concurrent setCurrentLocale cannot
     * null it between the load check and the read.
     */
    public static String intl(@PropertyKey(resourceBundle = "de.talvano.common.messages")
            String key, Object... parameters) {
        ResourceBundle bundle;
        synchronized (Intl.class) {
            initINTL();
            bundle = INTL;
        }
        return intl(bundle, key, parameters);
    }

    /**
     * Loads with a no-fallback control so the JVM default locale is not tried when nothing
     * matches; the root bundle still serves as the last parent.
     */
    private static synchronized void initINTL() {
        if (INTL == null) {
            INTL = ResourceBundle.getBundle("de.talvano.common.messages", Intl.getCurrentLocale(), ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
        }
    }

    /**
     * Central lookup shared by every intl overload. A null key is reported and yields an empty
     * string. A key not found as given is retried trimmed. If it is still missing, the key and the
     * bundle locale are recorded and "XX" plus the key is returned unformatted, e.g. "XXmenu.open"
     * for an absent "menu.open".
     */
    private static String intl(ResourceBundle bundle, @PropertyKey(resourceBundle = "de.talvano.common.messages")
    String key, Object... parameters) {
        if (key == null) {
            ExceptionCollector.errorOccured("NULL key", new IllegalStateException(), false, null, Intl.class);
            return "";
        }
        String result = null;
        try {
            result = bundle.getString(key);
        } catch (MissingResourceException e) {
            // trying trimmed key
            try {
                result = bundle.getString(key.trim());
            } catch (MissingResourceException e1) {
                Set<Locale> localesForKey = nonExistentIntlEntries.get(key);
                if (localesForKey == null) {
                    localesForKey = new HashSet<Locale>();
                    nonExistentIntlEntries.put(key, localesForKey);
                }
                localesForKey.add(bundle.getLocale());
                result = "XX" + key;
                return result;
            }
        }


        // Text runs through MessageFormat only when parameters are given, so without parameters,
        // quotes and braces come back exactly as stored. A malformed pattern is reported and
        // returned with an "XX" prefix.
        if (parameters != null && parameters.length > 0) {
            try {
                result = MessageFormat.format(result, parameters);
            } catch (IllegalArgumentException e) {
                ExceptionCollector.errorOccured("Invalid pattern for key \"" + key + "\": " + "\"" + result + "\"", e, false, null, Intl.class);
                result = "XX" + result;
            }
        }

        return result;

    }

    /**
     * Null or empty parts fall back to the matching part of the JVM default locale, so ("de",
     * null, null) with default en_US gives de_US. The result also becomes the JVM default locale.
     */
    public static void setCurrentLocale(String inLanguage, String inCountry, String inVariant) {
        Locale currentLocale = Locale.getDefault();
        String country = inCountry;
        String language = inLanguage;
        String variant = inVariant;
        if (country == null || country.isEmpty()) {
            country = currentLocale.getCountry();
        }
        if (language == null || language.isEmpty()) {
            language = currentLocale.getLanguage();
        }
        if (variant == null || variant.isEmpty()) {
            variant = currentLocale.getVariant();
        }
        appLocale = new Locale(language, country, variant);
        Locale.setDefault(appLocale);
        // force reloading of INTL
        synchronized (Intl.class) {
            // Only the message bundle is reset here; the collator and date formats stay on the
            // locale they were built with.
            INTL = null;
        }
    }

    /**
     * Same no-fallback loading as initINTL, but for any locale and without caching in this class.
     */
    private static ResourceBundle getBundle(Locale locale) {
        return ResourceBundle.getBundle("de.talvano.common.messages", locale, ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
    }

    public static Locale getCurrentLocale() {
        if (appLocale == null) {
            return Locale.US;
        }
        return appLocale;
    }

    public static String toLowerCase(String s) {
        if (s == null) {
            return null;
        }
        return s.toLowerCase(Intl.getCurrentLocale());
    }

    private static String toUpperCase(String s) {
        if (s == null) {
            return null;
        }
        return s.toUpperCase(Intl.getCurrentLocale());
    }

    /**
     * Null equals only null. Otherwise two strings are equal when the locale collator compares
     * them as 0, which follows the collator's strength rather than exact characters.
     */
    public static boolean equals(String str1, String str2) {
        Collator collator = getLocaleCollator();
        if (str1 == null) {
            return str2 == null;
        }
        return str2 != null && collator.equals(str1, str2);
    }

    public static boolean equalsIgnoreCase(String str1, String str2) {
        // NOTE: Use collator here, not the String methods!
        if (str1 == null) {
            return str2 == null;
        }
        if (str2 == null) {
            return false;
        }
        // Tries the lower-cased, then the upper-cased, then the unchanged forms, all converted
        // with the current locale, and succeeds on the first collator match.
        return
                getLocaleCollator().equals(toLowerCase(str1), toLowerCase(str2))
                        || getLocaleCollator().equals(toUpperCase(str1), toUpperCase(str2))
                        || getLocaleCollator().equals(str1, str2);
    }

    /**
     * Case-insensitive prefix test built like equalsIgnoreCase, but with String.startsWith instead
     * of the collator; false for a null str1.
     */
    public static boolean startsWithIgnoreCase(String str1, String str2) {
        return str1 != null
                && (
                toLowerCase(str1).startsWith(toLowerCase(str2))
                        || toUpperCase(str1).startsWith(toUpperCase(str2))
                        || str1.startsWith(str2));
    }

    public static DateFormat getLocaleDateFormat() {
        if (instance.localeDateFormat == null) {
            instance.localeDateFormat = DateFormat.getDateInstance(DateFormat.SHORT, getCurrentLocale());
        }
        return instance.localeDateFormat;
    }

    /**
     * Synchronized so that concurrent first calls create a single collator.
     */
    private static synchronized Collator getLocaleCollator() {
        if (localeCollator == null) {
            localeCollator = Collator.getInstance(Intl.getCurrentLocale());
        }
        return localeCollator;
    }

    public static DateFormat getLocaleTimeFormat() {
        if (instance.localeTimeFormat == null) {
            instance.localeTimeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, getCurrentLocale());
        }
        return instance.localeTimeFormat;
    }

    public static DateFormat getLocaleDateTimeFormat() {
        if (instance.localeDateTimeFormat == null) {
            instance.localeDateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getCurrentLocale());
        }
        return instance.localeDateTimeFormat;
    }

    public static int compare(String s1, String s2) {
        return getLocaleCollator().compare(s1, s2);
    }

    /**
     * Lower-cases both strings with the current locale before collating.
     */
    public static int compareIgnoreCase(String str1, String str2) {
        return compare(toLowerCase(str1), toLowerCase(str2));
    }

    public static Set<String> getLocalizedDollarDollarNames(@NonNls String s) {
        return getLocalizedDollarDollarNames(s, false);
    }

    /**
     * Maps each missing message key to the locales whose bundles lacked it; filled by the private
     * intl.
     */
    private static HashMap<String, Set<Locale>> nonExistentIntlEntries;

    /**
     * Collects the lower-cased name itself, plus the lower-cased translation of key "var.dd."+s
     * from the German and root bundles, each optionally wrapped as $$name$$. The key uses s as
     * given, not lower-cased. Duplicates collapse, so for s "Title" with no translations the
     * result is {"title"}, or {"$$title$$"} with the flag set.
     */
    public static Set<String> getLocalizedDollarDollarNames(@NonNls String s, boolean addDollarsToNames) {
        Set<String> localizedNames = new HashSet<String>(translatedLocales.size());
        String localizedName;
        localizedName = Intl.toLowerCase(s);
        if (addDollarsToNames) {
            localizedName = "$$" + localizedName + "$$";
        }
        localizedNames.add(localizedName);
        String key = "var.dd." + s;
        for (Locale locale : translatedLocales.keySet()) {
            ResourceBundle resourceBundle = translatedLocales.get(locale);
            if (resourceBundle.containsKey(key)) {
                localizedName = Intl.toLowerCase(resourceBundle.getString(key));
                if (addDollarsToNames) {
                    localizedName = "$$" + localizedName + "$$";
                }
                localizedNames.add(localizedName);
            }
        }
        return localizedNames;
    }

}
