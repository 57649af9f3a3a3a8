/*
 * Maps FreeQuestSpace values to fixed lowercase text for XStream and back, so stored files use
 * these tokens rather than constant names. Reading is lenient: any unknown token gives MEDIUM.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class FreeQuestionSpaceConverter implements Converter {
    public boolean canConvert(Class type) {
        // Only the exact enum class is handled, matched by equals.
        return FreeQuestSpace.class.equals(type);
    }

    public void marshal(Object o, HierarchicalStreamWriter writer, MarshallingContext context) {
        FreeQuestSpace space = (FreeQuestSpace) o;
        String val = null;

        // Each constant has its own token, and the tokens must match those read in unmarshal.
        switch (space) {
            case NONE:
                val = "none";
                break;
            case SMALL:
                val = "small";
                break;
            case MEDIUM:
                val = "medium";
                break;
            case LARGE:
                val = "large";
                break;
        }

        writer.setValue(val);
    }

    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        String val = reader.getValue();

        if (val.equals("none")) {
            return FreeQuestSpace.NONE;
        } else if (val.equals("small")) {
            return FreeQuestSpace.SMALL;
        } else if (val.equals("medium")) {
            return FreeQuestSpace.MEDIUM;
        } else if (val.equals("large")) {
            return FreeQuestSpace.LARGE;
        }
        // Unrecognised text, including an empty value or a different case such as "Small", falls
        // back to MEDIUM.
        return FreeQuestSpace.MEDIUM;
    }
}
