package de.talvano.klaus;

/**
 * Maps a multiple-choice answer weight to a correctness state and tests whether a checked or
 * unchecked answer agrees with that state.
 */
public enum AnswerCorrectness {
    TRUE(1),

    NEUTRAL(-2),

    FALSE(0),;

    private final int mcAnswerWeight;

    AnswerCorrectness(int mcAnswerWeight) {
        this.mcAnswerWeight = mcAnswerWeight;
    }

    /**
     * Parses a weight string: "1" gives TRUE, "-2" gives NEUTRAL, and "0", any other number or
     * non-numeric text gives FALSE.
     */
    public static AnswerCorrectness parseCorrectness(String s) {
        try {
            Integer mcAnswerWeight = Integer.parseInt(s);

            if (mcAnswerWeight == null || mcAnswerWeight == AnswerCorrectness.FALSE.mcAnswerWeight) {
                return AnswerCorrectness.FALSE;
            } else if (mcAnswerWeight == AnswerCorrectness.NEUTRAL.mcAnswerWeight) {
                return AnswerCorrectness.NEUTRAL;
            } else if (mcAnswerWeight == AnswerCorrectness.TRUE.mcAnswerWeight) {
                return AnswerCorrectness.TRUE;
            } else {
                return AnswerCorrectness.FALSE;
            }
        } catch (NumberFormatException exc) {
            return AnswerCorrectness.FALSE;
        }
    }

    /**
     * A checked answer matches only TRUE and an unchecked one matches only FALSE, so NEUTRAL never
     * matches either way.
     */
    public final boolean matches(boolean answerchecked) {
        if (answerchecked) {
            if (this == AnswerCorrectness.TRUE) {
                return true;
            } else {
                return false;
            }
        } else {
            if (this == AnswerCorrectness.FALSE) {
                return true;
            } else {
                return false;
            }
        }
    }
}
