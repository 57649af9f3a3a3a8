/*
 * Resolves $$key$$ placeholders in exam layout text and lists the variables a pool offers.
 * parseLayoutText finds one placeholder at a time and asks getValue for its text. getValue checks
 * exam-wide variables first, then question points, the two built-in quality values and finally any
 * vignette metadata. genAvailableVariables combines the fixed variables with the pool's editable
 * or quality metadata specs, taken from the instance's pool.
 */
package de.talvano.fred.model;

import de.talvano.common.PointsInterval;
import de.talvano.common.Stuff;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FredVariables {
    /**
     * Captures the text between two $$ markers on one line, as the dot does not cross line breaks;
     * the greedy leading .* makes the last placeholder on the line match first, e.g. "a $$x$$ b
     * $$y$$" yields "y".
     */
    private static final Pattern VARIABLE_PATTERN = Pattern.compile(".*\\$\\$(.+)\\$\\$.*", Pattern.MULTILINE);

    private static FredVariable DATE_TODAY = new FredVariable("today", "Aktuelles Datum");
    private static FredVariable CURRENT_PAGE = new FredVariable("page", "Seite");
    private static FredVariable EXAM_NAME = new FredVariable("examName", "Name der Pr\u00fcfung");
    private static FredVariable EXAM_POINTS = new FredVariable("examPoints", "Gesamtpunktzahl der Pr\u00fcfung");
    /**
     * Only this one needs a vignette, so it is a FredVignetteVariable and public.
     */
    public static final FredVariable QUESTION_POINTS = new FredVignetteVariable("questionPoints", "Punktzahl der Aufgabe");

    private static FredVariable PAGE_BREAK = new FredVariable("----", "Seitenumbruch");
    private static MetadataSpec[] builtInQualityDataSpecs = new MetadataSpec[] {BuiltinMetadata.DIFFICULTY, BuiltinMetadata.DISCRIMINATION};

    public static FredVariable[] HEADER_FOOTER_VARIABLES = new FredVariable[] {
            FredVariables.DATE_TODAY, FredVariables.CURRENT_PAGE, FredVariables.EXAM_NAME, FredVariables.EXAM_POINTS
    };

    /**
     * Same as the header and footer set plus the page break.
     */
    public static FredVariable[] INTRO_OUTRO_VARIABLES = new FredVariable[] {
            FredVariables.DATE_TODAY, FredVariables.CURRENT_PAGE, FredVariables.EXAM_NAME, FredVariables.EXAM_POINTS, FredVariables.PAGE_BREAK
    };
    private FredPool openPool;

    public FredVariables(FredPool openPool) {
        this.openPool = openPool;
    }

    private static String getValue(Exam exam, List<MetadataSpec> metadataSpecs, PermutedVignette vi, String var) {
        // Null, empty or blank names are rejected with an exception.
        if (var == null || var.trim().length() == 0) {
            throw new IllegalArgumentException("Argument must be non null");
        }
        if (EXAM_NAME.getKey().equals(var)) {
            return exam.getName();
        }
        if (DATE_TODAY.getKey().equals(var)) {
            return Stuff.formatDate(new Date());
        }
        if (CURRENT_PAGE.getKey().equals(var)) {
            return "#page#";
        }
        if (PAGE_BREAK.getKey().equals(var)) {
            return "----";
        }
        if (EXAM_POINTS.getKey().equals(var)) {
            return PointsInterval.displayPointsThreeDigits(exam.countPointsAsThreeDecimal());
        }
        // Everything after this needs a vignette; without one, any remaining name resolves to an
        // empty string.
        if (vi == null) {
            return "";
        }
        if (QUESTION_POINTS.getKey().equals(var)) {
            // Sums the points of all questions of the vignette; e.g. 2 and 3 give 5, while a total
            // of 0 gives an empty string so no points appear.
            int points = 0;
            for (int i = 0; i < vi.countQuestions(); i++) {
                points += vi.getQuestion(i).getPoints();
            }
            if (points > 0) {
                return PointsInterval.displayPointsThreeDigits(points);
            }
            return "";
        }
        //Hardcodierte Metadatenwerte für die Vignette
        for (MetadataSpec anBuiltInQualityDataSpecs : builtInQualityDataSpecs) {
            // Built-in quality values are matched by display name, and a missing, "NaN" or
            // unparsable stored value yields an empty string.
            if (anBuiltInQualityDataSpecs.getDisplayName().equals(var)) {
                String s = vi.getVignette().getMetadata(anBuiltInQualityDataSpecs.getKey());
                if (!Stuff.isEmptyString(s) && !"NaN".equals(s)) {
                    try {
                        double i = Double.parseDouble(s);
                        return Stuff.formatTwoDigits(i);
                    } catch (NumberFormatException ignored) {
                        //Falls der Wert im Metadatenspeicher nicht geparst werden konnte
                        //leeren String ausgeben
                        return "";
                    }
                } else {
                    //Falls kein Wert vorliegt leeren String zurückgeben
                    return "";
                }
            }
        }
        //allgemeine Metadaten aus der Vignette extrahieren
        String valueInUnderlyingData = vi.getVignette().getMetadata(var);
        // Specs are matched by key, or by display name, as built-in keys are inserted without their
        // "__", and format the stored value. Without a matching spec the raw metadata value,
        // possibly null, is returned.
        if (metadataSpecs != null) {
            for (MetadataSpec spec : metadataSpecs) {
                if (spec.getKey().equals(var) || spec.getDisplayName().equals(var)) {
                    return spec.getValueForDisplay(vi.getVignette().getMetadata(spec.getKey()));
                }
            }
        }
        return valueInUnderlyingData;
    }

    public static String parseLayoutText(Exam exam, List<MetadataSpec> metadataSpecs, PermutedVignette vignette, String layoutText) {
        Matcher m;
        String var;

        // Repeats until no placeholder is left, each pass running the pattern again on the updated
        // text, so a value that itself contains $$...$$ is resolved in a later pass.
        while ((m = VARIABLE_PATTERN.matcher(layoutText)).find()) {
            m = VARIABLE_PATTERN.matcher(layoutText);
            m.find();

            var = m.group(1);
            String value = getValue(exam, metadataSpecs, vignette, var);
            // The loop ends only once every marker is gone, so replaceVar must replace the whole
            // $$var$$ token, not just the name.
            layoutText = Stuff.replaceVar(layoutText, var, value);
        }

        return layoutText;
    }

    /**
     * Lists six fixed variables, then one vignette variable per pool metadata spec that
     * allowAsVariable accepts, in the pool's spec order.
     */
    public final List<FredVariable> genAvailableVariables() {
        List<FredVariable> result = new ArrayList<>();
        result.add(EXAM_NAME);
        result.add(DATE_TODAY);
        result.add(CURRENT_PAGE);
        result.add(PAGE_BREAK);
        result.add(EXAM_POINTS);
        result.add(QUESTION_POINTS);

        for (int i = 0; i < openPool.countMetadataSpecs(); i++) {
            MetadataSpec spec = openPool.getMetadataSpec(i);
            if (allowAsVariable(spec)) {
                result.add(new FredVignetteVariable(spec.getKey(), spec.getDisplayName()));
            }
        }

        return result;
    }

    private static boolean allowAsVariable(MetadataSpec spec) {
        // Editable specs are always allowed; read-only ones only when they are the built-in
        // difficulty or discrimination, matched by key.
        if (spec.isValueEditable()) {
            return true;
        }
        for (MetadataSpec anBuiltInQualityDataSpecs : builtInQualityDataSpecs) {
            if (anBuiltInQualityDataSpecs.getKey().equals(spec.getKey())) {
                return true;
            }
        }
        return false;
    }
}
