/*
 * The label styles a numbering level can use. toString returns each style's sample text for
 * display.
 */
package de.talvano.fred.model;

public enum NumberingType {
    VIGNETTE_ARABIC("Aufgabe 123"), ARABIC("123"), SMALL_LETTERS("abc"), CAPITAL_LETTERS("ABC"),
    ROMAN("III IV"), NONE("(kein)"), CONTINUE_UPPER_LEVEL("(weiter)");    // takes the parents numberer

    private String print;

    private NumberingType(String s) {
        print = s;
    }

    @Override
    public final String toString() {
        return print;
    }
}
