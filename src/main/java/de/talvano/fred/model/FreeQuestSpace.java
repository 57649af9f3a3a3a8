/*
 * Enum of four sizes from none to large, each with a German label and an optional line-count note,
 * stored through FreeQuestionSpaceConverter.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamConverter;

import de.talvano.common.Stuff;

@XStreamConverter(FreeQuestionSpaceConverter.class)
public enum FreeQuestSpace {
    NONE("kein", ""), SMALL("wenig", "3 Zeilen"), MEDIUM("mittel", "10 Zeilen"), LARGE("viel", "22 Zeilen");

    private String text;
    private String explanation;

    FreeQuestSpace(String text, String explanation) {
        this.text = text;
        this.explanation = explanation;
    }

    @Override
    public final String toString() {
        String s = "";
        if (!Stuff.isEmptyString(explanation)) {
            s = " (" + explanation + ")";
        }
        return text + s;
    }
}
