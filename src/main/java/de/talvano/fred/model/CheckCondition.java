/*
 * Persistable rule that binds a metadata key and one of its values to a minimum and maximum count,
 * serialized by XStream as checkcondition. Setters let the bounds, the value and the key be edited
 * after construction, and equals and hashCode compare all four fields.
 */
package de.talvano.fred.model;

import java.util.Objects;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;

@XStreamAlias("checkcondition")
public class CheckCondition {

    private String specKey;

    private String value;

    private int min;

    private int max;

    public CheckCondition(MetadataSpec spec, String activeKey, int min, int max) {
        this.min = min;
        this.max = max;
        this.specKey = spec.getKey();
        // Only the spec's key is kept, not the spec object, and activeKey becomes the value.
        this.value = activeKey;
    }

    public final String getValueName() {
        return value;
    }

    public final void setValue(Object value) {
        // Stores the argument's string form, so the argument must not be null.
        this.value = value.toString();
    }

    public final void setSpec(MetadataSpecBoundedString mds) {
        specKey = mds.getKey();
        // Changing the key also resets the value to the new spec's default value.
        value = mds.getDefaultValue();
    }

    public final String getMetaDataSpecKey() {
        return specKey;
    }

    public final int min() {
        return min;
    }

    public final int max() {
        return max;
    }

    public final void setMin(int min) {
        this.min = min;
    }

    public final void setMax(int max) {
        this.max = max;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final CheckCondition cc = (CheckCondition) other;

        if (cc.min != min) {
            return false;
        }

        if (cc.max != max) {
            return false;
        }

        // specKey must be non-null here, while value may be null because it is compared with
        // Objects.equals.
        if (!cc.specKey.equals(specKey)) {
            return false;
        }

        if (!Objects.equals(cc.value, value)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Objects.hash(specKey, value, min, max);
    }
}
