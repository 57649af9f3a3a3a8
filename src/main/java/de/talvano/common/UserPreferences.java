/*
 * Keeps application settings in a shared static Properties map backed by the Java Preferences node
 * "de/talvano/<nodeName>". init must run first: it fixes the node, loads its stored keys over the
 * given properties and unlocks the getters and setters, which otherwise throw
 * IllegalStateException. setProperty changes the map and records removals, and saveProperties
 * writes every entry plus those removals back, then syncs the node with retries. Update-file names
 * are kept apart, in the node named by the first segment of nodeName. A per-user data directory is
 * derived once from the environment and cached.
 */
package de.talvano.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

/**
 * Hält Nutzereinstellungen persistent über den Preferencesmechanismus.
 */
@SuppressWarnings("all")
public class UserPreferences {
    private static final Logger LOG = Logger.getLogger(UserPreferences.class);

    /**
     * Node "de/talvano/<nodeName>" opened by init; saveProperties skips writing while it is null.
     */
    private static Preferences preferencesNode;
    /**
     * The caller's own Properties object, not a copy, so writes through setProperty also change
     * the map passed to init.
     */
    private static Properties properties;
    /**
     * Consulted by getProperty only when properties holds no value for the key.
     */
    private static HashMap<String, String> defaultValues;
    /**
     * Set by init and never reset; ensureInitialized checks it.
     */
    private static boolean isInitialized;

    /**
     * Sollen Änderungen nicht gespeichert werden?
     */
    private static boolean readOnly;

    /**
     * Wo wird der UpdateLoc gespeichert.
     */
    private static String updateLoc;

    /**
     * Der NodeName der Preferences.
     */
    private static String nodeName;

    /**
     * Merken eines persistenten Verzeichnisses.
     */
    private static File persistentDirectory;

    /**
     * Entfernte Keys an die Preferences weiterreichen.
     */
    private static Set<String> removedKeys = new HashSet<String>();

    /**
     * 
     * @param nodeName
     *            Pfad des Preferences-Knotens unterhalb von "de/talvano/"
     * @param isOffline
     *            führt aktuell nichts aus
     */
    public static void init(Properties properties, HashMap<String, String> defaultValues, @NonNls String nodeName, boolean isOffline) {
        // Each call to init replaces all static state, including readOnly, which it sets back to
        // false.
        UserPreferences.properties = properties;
        UserPreferences.defaultValues = defaultValues;
        isInitialized = true;
        readOnly = false;
        UserPreferences.nodeName = nodeName;

        // updateLoc is the first path segment of nodeName. For example, "app/sub" gives "app", so
        // update-file entries live in "de/talvano/app", shared by all nodes below it. A name
        // without a slash is used whole.
        if (nodeName.contains("/")) {
            updateLoc = nodeName.substring(0, nodeName.indexOf("/"));
        }
        else {
            updateLoc = nodeName;
        }

        // For example, nodeName "app/sub" opens "de/talvano/app/sub", while update files for it
        // use "de/talvano/app".
        preferencesNode = Preferences.userRoot().node("de/talvano/" + nodeName);
        try {
            // Stored keys overwrite entries of the same name already in properties, so persisted
            // user values win over the values passed in; log4j keys keep their passed-in values.
            String[] keys = preferencesNode.keys();
            for (String key : keys) {
                if (key.startsWith("log4j")) {
                    // Log4j ignorieren
                }
                else {
                    UserPreferences.properties.put(key, preferencesNode.get(key, null));
                }
            }
        }
        catch (BackingStoreException e) {
            // Das ist nicht tolerierbar
            LOG.error("Could not load user preferences, exiting.", e);
            // Loading failures end the whole JVM with status 1 rather than continuing with
            // incomplete settings.
            System.exit(1);
        }
    }

    /**
     * A null filename removes the entry. Any key not ending in ".frommain" also drops its
     * ".frommain" companion, so a new file name clears the marker. This relies on updateLoc from
     * init; without init the node is "de/talvano/null".
     */
    public static void setUpdateFilename(String persistentAttributeName, String filename) {
        final Preferences root = Preferences.userRoot();
        final Preferences preferencesNode = root.node("de/talvano/" + updateLoc);
        if (filename != null) {
            preferencesNode.put(persistentAttributeName, filename);
        }
        else {
            preferencesNode.remove(persistentAttributeName);
        }

        if (!persistentAttributeName.endsWith(".frommain")) {
            preferencesNode.remove(persistentAttributeName + ".frommain");
        }
        // Syncs at once, so update-file changes persist immediately without saveProperties.
        syncNode(preferencesNode);
    }

    /**
     * Liest die gespeicherte Updatedatei aus. Existiert die Datei nicht mehr,
     * wird der Eintrag entfernt.
     * 
     * @param persGroup
     *            Schlüssel des Eintrags
     * @param checkMain
     *            wurde dieselbe Datei bereits als ".frommain" vermerkt, wird sie
     *            gelöscht und eine IllegalStateException geworfen
     * @return File oder null
     */
    public static File getUpdateFile(String persGroup, boolean checkMain) {
        File result;

        final Preferences root = Preferences.userRoot();
        final Preferences preferencesNode = root.node("de/talvano/" + updateLoc);

        final String fileName = preferencesNode.get(persGroup, null);

        if (fileName != null) {
            result = new File(fileName);
            if (result.exists()) {
                if (checkMain) {
                    // Extra Checks.
                    final String fileFromMain = preferencesNode.get(persGroup + ".frommain", null);
                    if (Intl.equals(fileFromMain, fileName)) {
                        result.delete();
                        setUpdateFilename(persGroup, null);
                        throw new IllegalStateException();
                    }
                    else {
                        setUpdateFilename(persGroup + ".frommain", fileName);
                    }
                }
                return result;
            }
            // The stored file no longer exists, so the stale entry is dropped and null is
            // returned.
            setUpdateFilename(persGroup, null);
        }

        return null;
    }

    /**
     * Looks in properties first, then in defaultValues, and returns null when neither has the key.
     * A key cleared with setProperty(key, null) therefore falls back to its default again.
     */
    public static String getProperty(@NonNls String key) {
        ensureInitialized();
        String value = properties.getProperty(key);
        if (value == null) {
            if (defaultValues.containsKey(key)) {
                return defaultValues.get(key);
            }
        }

        return value;
    }

    private static void ensureInitialized() {
        if (!isInitialized) {
            throw new IllegalStateException("Die Anwendung wurde nicht initialisiert. Der Aufruf kann nicht fortgeführt werden.");
        }
    }

    public static void setProperty(String key, String value) {
        setProperty(key, value, true);
    }

    /**
     * A null value removes the key and queues it for removal from the node; a non-null value takes
     * it off that queue again. Keys over 80 characters are only logged here, but saveProperties
     * skips them, so such a value exists only in memory.
     */
    public static void setProperty(String key, String value, boolean save) {
        ensureInitialized();

        if (value != null) {
            if (key.length() > 80) {
                LOG.error("Key too long for usage as preferences key:" + key);
            }
            properties.setProperty(key, value);
            removedKeys.remove(key);
        }
        else {
            properties.remove(key);
            removedKeys.add(key);
        }

        // With save false, the change reaches the node only at the next saveProperties call.
        if (save) {
            saveProperties();
        }
    }

    public static void setBooleanProperty(String key, boolean value) {
        // Stored as "true" or "false".
        setProperty(key, Boolean.toString(value));
    }

    public static void saveProperties() {
        ensureInitialized();

        // Returning here also keeps removedKeys, so queued removals are applied by a later save.
        if (readOnly) {
            LOG.debug("Not saving properties as readonly is set.");
            return;
        }

        if (preferencesNode == null) {
            LOG.debug("Not saving properties as preferences node ist null.");
            return;
        }

        // Writes every entry of the map, not just changed ones. Entries that are not strings are
        // written through toString.
        for (Map.Entry<Object, Object> entry : properties.entrySet()) {
            final Object value = entry.getValue();
            if (entry.getKey() == null || value == null) {
                continue;
            }
            String keyString = entry.getKey().toString();
            if (keyString.startsWith("log4j")) {
                // Log4j ignorieren
                continue;
            }

            if (keyString.length() > 80) {
                LOG.error("Key too long for preferences:" + entry.getKey());
                continue;
            }
            keyString = Stuff.truncate(keyString, 80);
            preferencesNode.put(keyString, value.toString());
        }

        // Removals go after the puts and the queue is cleared, so each removal reaches the node
        // once.
        for (String key : removedKeys) {
            preferencesNode.remove(key);
        }
        removedKeys.clear();

        syncNode(preferencesNode);
    }

    /**
     * Tries sync up to five times with 500 ms pauses, about two seconds in all. After the fifth
     * failure it reports through ExceptionCollector and returns without throwing.
     */
    private static void syncNode(Preferences node) {
        int count = 0;

        do {
            try {
                node.sync();
                return;
            }
            catch (BackingStoreException e) {
                if (++count == 5) {
                    ExceptionCollector.errorOccured(Intl.intl("main.er.could.not.save.prefs"), e, true, null, UserPreferences.class);
                    return;
                }
                try {
                    Thread.sleep(500);
                }
                catch (InterruptedException e1) {
                    // Nichts zu tun
                }
            }
        } while (true);
    }

    /**
     * Returns 0 both for a missing key and for an unparsable value such as "abc"; use
     * getIntPropertyOrNull to tell them apart.
     */
    public static int getIntProperty(@NonNls String key) {
        final Integer integerProperty = getIntPropertyOrNull(key);
        if (integerProperty == null) {
            return 0;
        }
        else {
            return integerProperty;
        }
    }

    /**
     * Integer.parseInt does not trim or accept overflow, so " 5" or "2147483648" give null, the
     * same as a missing key.
     */
    public static Integer getIntPropertyOrNull(@NonNls String key) {
        final String stringProperty = getProperty(key);
        if (stringProperty == null) {
            return null;
        }
        else {
            int result;
            try {
                result = Integer.parseInt(stringProperty);
                return result;
            }
            catch (NumberFormatException e) {
                return null;
            }
        }
    }

    /**
     * The directory is computed once and cached. The last segment of nodeName is appended:
     * "app/sub" gives ".../Talvano/sub". Before init, nodeName is null and the plain "Talvano"
     * directory is cached.
     */
    private static synchronized void ensurePersistentDirectory() throws FileNotFoundException {
        if (persistentDirectory == null) {
            // When OS.windows() is true, the base is the AppData environment variable. Otherwise
            // it is user.home, extended by "Library/Application Support" when OS.mac() is true,
            // else by ".local/share".
            if (OS.windows()) {
                String appdataPath = System.getenv("AppData");
                if (appdataPath == null) {
                    throw new FileNotFoundException("AppData not set");
                }
                persistentDirectory = new File(appdataPath);
            }
            else {
                String userhomePath = System.getProperty("user.home");
                if (userhomePath == null) {
                    throw new FileNotFoundException("user.home not set");
                }
                persistentDirectory = new File(userhomePath);
                if (OS.mac()) {
                    persistentDirectory = new File(new File(persistentDirectory, "Library"), "Application Support");
                }
                else {
                    persistentDirectory = new File(new File(persistentDirectory, ".local"), "share");
                }
            }
            persistentDirectory = new File(persistentDirectory, "Talvano");
            if (nodeName != null) {
                String[] nodename = nodeName.split("/");
                persistentDirectory = new File(persistentDirectory, nodename[nodename.length - 1]);
            }
            if (!persistentDirectory.isDirectory()) {
                if (!persistentDirectory.mkdirs()) {
                    throw new FileNotFoundException("Konnte Verzeichnis nicht erstellen: " + persistentDirectory);
                }
            }
        }
    }

    /**
     * Throws FileNotFoundException when the base location is unset or the directory cannot be
     * created.
     */
    public static File getPersistentDirectory() throws FileNotFoundException {
        ensurePersistentDirectory();
        return persistentDirectory;
    }
}
