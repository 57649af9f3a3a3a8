/*
 * Lists the kinds of vignette item, each with a German display name, and marks multiple-choice and
 * free text as the only real questions with editors.
 */
package de.talvano.fred.model;

import java.util.ArrayList;
import java.util.List;

public enum FredQuestionType {
    MC("Multiple-Choice"), FREE("Freitext"), IMAGE("Bild"), EXPLANATION("Erl\u00e4uterung"), HEADING("Zwischen\u00fcberschrift"), OUTRO("Schlusstext");

    private String name;

    FredQuestionType(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    /**
     * Copies values() into a mutable list in declaration order.
     */
    private static List<FredQuestionType> availableValues() {
        List<FredQuestionType> l = new ArrayList<>();
        for (FredQuestionType t : values()) {
            l.add(t);
        }

        return l;
    }

    public static List<FredQuestionType> valuesWithEditors() {
        ArrayList<FredQuestionType> l = new ArrayList<>();
        for (FredQuestionType t : availableValues()) {
            // Same two types as isRealQuestion, so the result is [MC, FREE] in declaration order.
            if (t == MC || t == FREE) {
                l.add(t);
            }
        }
        return l;
    }

    public final boolean isRealQuestion() {
        return this == MC || this == FREE;
    }

}
