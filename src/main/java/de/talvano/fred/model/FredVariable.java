/*
 * Pairs a placeholder key used in layout text with a display name, which toString returns; by
 * default it reports no support for vignette metadata.
 */
package de.talvano.fred.model;

import org.jetbrains.annotations.NonNls;

public class FredVariable {
    private String key;
    private String name;

    public FredVariable(@NonNls String key, String name) {
        this.key = key;
        this.name = name;
    }

    public final String getKey() {
        return key;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean supportsVignetteMetadatas() {
        return false;
    }
}
