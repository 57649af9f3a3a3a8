/*
 * Abstract filter that holds a metadata key, a condition, a comparison value and an active flag,
 * all serialized through XStream aliases. Subclasses decide matching in matches, and the
 * package-private setters let the model edit a filter. Filters built with the full constructor
 * start active.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.model.metadata.MetadataSpec;

/**
 * Base class of vignette filters that compare a metadata value of a vignette by a condition.
 */
@XStreamAlias("filter")
public abstract class VignetteFilter {
    @XStreamAlias("attribute")
    private String metadataKey;
    @XStreamAlias("condition")
    private FilterCondition condition;
    @XStreamAlias("value")
    private String value;
    @XStreamAlias("active")
    private boolean active;

    /**
     * Leaves every field null and active false until the setters are called.
     */
    protected VignetteFilter() {
        // for subclasses
    }

    protected VignetteFilter(String metadataKey, FilterCondition condition, String value) {
        this.metadataKey = metadataKey;
        this.condition = condition;
        this.value = value;
        this.active = true;
    }

    public abstract boolean matches(Vignette vignette);

    /**
     * Returns the primitive flag boxed, so the result is never null.
     */
    public final Boolean isActive() {
        return active;
    }

    /**
     * Unboxing a null argument throws NullPointerException.
     */
    final void setActive(Boolean active) {
        this.active = active;
    }

    final void setCondition(FilterCondition condition) {
        this.condition = condition;
    }

    final void setMetadataKey(String metadataKey) {
        this.metadataKey = metadataKey;
    }

    final void setValue(String value) {
        this.value = value;
    }

    public final FilterCondition getCondition() {
        return condition;
    }

    public final String getMetadataKey() {
        return metadataKey;
    }

    public final String getValue() {
        return value;
    }

    /**
     * Looks up the metadata spec in the pool and returns a fixed placeholder for an unknown key.
     */
    public final String getDisplayname(FredPool pool) {
        MetadataSpec spec = pool.findMetadataSpec(metadataKey);
        if (spec != null) {
            return spec.getDisplayName();
        } else {
            return "<unbekannt>";
        }
    }

    /**
     * Return true for filters that are not based on the vignette's metadata.
     */
    public boolean isNonMetadataFilter() {
        return false;
    }
}
