/*
 * Carries an event type plus either one vignette, a non-empty vignette list, or neither, and is
 * passed to listeners through VignetteListener.actionPerformed. The two getters convert lazily
 * between the single and list forms and cache the result.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.List;

public final class VignetteEvent {
    private EventType type;
    private Vignette vignette;
    private List<Vignette> vignettes;

    /**
     * Type-only event: both getters return null.
     */
    VignetteEvent(EventType type) {
        this.type = type;
    }

    VignetteEvent(EventType type, Vignette vignette) {
        if (vignette == null) throw new IllegalArgumentException("vignette cannot be null");
        this.type = type;
        this.vignette = vignette;
    }

    VignetteEvent(EventType type, List<Vignette> vignettes) {
        if (vignettes == null) throw new IllegalArgumentException("vignettes cannot be null");
        if (vignettes.isEmpty()) throw new IllegalArgumentException("vignettes may not be empty");
        this.vignettes = vignettes;
        this.type = type;
    }

    public final EventType getType() {
        return type;
    }

    /**
     * A one-element list yields its element and caches it; a list with several vignettes, or no
     * vignettes at all, gives null.
     */
    public final Vignette getVignette() {
        if (vignette != null) {
            return vignette;
        } else if (vignettes != null && vignettes.size() == 1) {
            vignette = vignettes.get(0);
            return vignette;
        } else {
            return null;
        }
    }

    /**
     * A single vignette is wrapped in a one-element list that is cached, so repeated calls return
     * the same list.
     */
    public final List<Vignette> getVignettes() {
        if (vignettes != null) {
            return vignettes;
        } else if (vignette != null) {
            vignettes = new ArrayList<Vignette>(1);
            vignettes.add(vignette);
            return vignettes;
        } else {
            return null;
        }
    }

}
