/*
 * Lets XStream write an ExamState as its short string and read it back. Reading goes through
 * fromShortString, so any unrecognised text becomes PREPARE instead of failing.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

public class ExamStateConverter implements Converter {

    @Override
    public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
        // This converter matches only the exact ExamState class.
        return ExamState.class.equals(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ExamState examState = (ExamState) source;
        // The state is written as the element's text value; for example, EXPORTED is written as
        // exported.
        writer.setValue(examState.shortString());
    }

    /**
     * Konvertiere einen String in einen ExamState. Unbekannte Strings ergeben PREPARE.
     */
    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {

        String lvl = reader.getValue();
        ExamState state = ExamState.fromShortString(lvl);
        return state;
    }
}
