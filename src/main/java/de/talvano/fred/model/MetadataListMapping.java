/*
 * Records two kinds of metadata edits: per key, a map from old value to new value, and a map from
 * original key names to their new names. Lookups scan these structures linearly; at most one value
 * entry per key exists, because update merges into an existing entry.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class MetadataListMapping {

    /**
     * Holds one metadata key and its map from old value to new value.
     */
    final class Entry {

        String key;
        HashMap<String, String> oldNew;

        private Entry(String key, HashMap<String, String> oldNew) {
            this.key = key;
            this.oldNew = oldNew;
        }
    }

    private ArrayList<Entry> valueEntries;
    private HashMap<String, String> renamedKeys;

    public MetadataListMapping() {
        valueEntries = new ArrayList<Entry>();
        renamedKeys = new HashMap<String, String>();
    }

    public final boolean containsValuesForKey(String key) {
        for (Entry entry : valueEntries) {
            if (entry.key.equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null when the key has no entry or the value has no mapping.
     */
    public final String get(String key, String value) {
        for (Entry entry : valueEntries) {
            if (entry.key.equals(key) && entry.oldNew.get(value) != null) {
                return entry.oldNew.get(value);
            }
        }
        return null;
    }

    /**
     * Reverse lookup from a current key name to its original name, or null if no key was renamed
     * to it.
     */
    public final String getOriginalKeyName(String key) {
        for (Map.Entry<String, String> entry : renamedKeys.entrySet()) {
            if (key.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    public final boolean isRenamed(String key) {
        return renamedKeys.containsKey(key);
    }

    public final boolean metadataKeyRenamedTo(String key) {
        return renamedKeys.containsValue(key);
    }

    public final void clear() {
        valueEntries.clear();
        renamedKeys.clear();
    }

    /**
     * The first call for a key stores valueMap itself. Later calls only change existing mappings:
     * with {x to y} stored, {y to z} gives {x to z} and {x to w} gives {x to w}; keys of valueMap
     * that match neither an old key nor an old value are not added.
     */
    public final void update(String metadataKey, HashMap<String, String> valueMap) {
        for (Entry entry : valueEntries) {
            if (entry.key.equals(metadataKey)) {

                HashMap<String, String> mergedMap = entry.oldNew;

                for (String oldKey : entry.oldNew.keySet()) {
                    String oldValue = entry.oldNew.get(oldKey);

                    for (String newKey : valueMap.keySet()) {
                        String newValue = valueMap.get(newKey);

                        if (oldKey.equals(newKey) || oldValue.equals(newKey)) {
                            mergedMap.put(oldKey, newValue);
                        }
                    }
                }
                return;
            }
        }
        Entry entry = new Entry(metadataKey, valueMap);
        valueEntries.add(entry);
    }

    /**
     * Example: renaming A to B and then B to C leaves one entry, A to C, replacing A to B.
     */
    public final void renameMetadataKey(String originalName, String newName) {
        String realName = originalName;

        // a key that was already renamed keeps its first original name
        if (renamedKeys.containsValue(originalName)) {
            for (Map.Entry<String, String> entry : renamedKeys.entrySet()) {
                if (originalName.equals(entry.getValue())) {
                    realName = entry.getKey();
                }
            }
        }
        renamedKeys.put(realName, newName);
    }
}
