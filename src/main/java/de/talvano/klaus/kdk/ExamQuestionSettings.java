/*
 * Adds a points value to the exam element settings. The value defaults to 1 and is exposed both
 * raw and scaled to thousandths, along with a coding scheme enum whose values are single letters.
 */
package de.talvano.klaus.kdk;

import de.talvano.common.PointsInterval;

abstract class ExamQuestionSettings extends ExamElementSettings {

    private double points = 1;

    public void setPoints(double points) {
        this.points = points;
    }

    protected final double getPoints() {
        return points;
    }

    protected final int getNormPoints() {
        // Scales to thousandths and rounds: 1.5 gives 1500 and 0.0004 gives 0.
        return (int) Math.round(points * 1000d);
    }

    protected PointsInterval getPointsInterval() {
        // The base version has no interval and returns null.
        return null;
    }

    public static enum CodingScheme {
        NOT_CODED("f"),
        CODED("t"),;

        private String value;

        CodingScheme(String value) {
            this.value = value;
        }

        final String getValue() {
            return value;
        }
    }
}
