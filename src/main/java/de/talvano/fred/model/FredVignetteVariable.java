/*
 * A variable whose value comes from a vignette, marked by supportsVignetteMetadatas returning
 * true.
 */
package de.talvano.fred.model;

import org.jetbrains.annotations.NonNls;

public final class FredVignetteVariable extends FredVariable {
    public FredVignetteVariable(@NonNls String key, String name) {
        super(key, name);
    }

    @Override
    public final boolean supportsVignetteMetadatas() {
        return true;
    }
}
