package de.talvano.fred.export;

import com.csvreader.CsvReader;

import de.talvano.common.ImportException;
import de.talvano.common.ProgressSource;
import de.talvano.common.Stuff;
import de.talvano.fred.gui.components.ThreeDecimalFormatter;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Bedeutungen aller Spalten:
 * Column 0: Freier Text (ein X macht eine Freitextfrage)
 * Column 1: AA / LK
 * Column 2: Abschlusspruefung
 * Column 3: Lehrgang
 * Column 4: Lehrveranstaltung
 * Column 5: Gelesen vor (nicht benutzt)
 * Column 6: Name des Dozenten
 * Column 7: Fragetext
 * Column 8: Antworttext inkl. korrekter und falscher Antworten (X, Zeilenumbrueche, Text)
 * Column 9: -nicht benutzt-
 * Column 10: Schwierigkeitsgrad
 * Column 11: Gewichtung nach Thema
 * Column 12: Gewichtung nach Bloom'scher Lernzieltaxionomie
 * Column 13: Anmerkung
 * Column 14: -nicht benutzt-
 * Column 15: Modul
 * Column 16: Modulteam / Lehrveranstaltung
 * Column 17: Themengebiet
 * Column 18: Thema
 * Column 19: Themengebietsverantwortung
 * Column 20: Stundenzahl
 */
public final class FredPsavImporter implements FredImporter {
    private FredAuthor author;
    private File psavCsvFile;
    private ThreeDecimalFormatter threeDecimalFormatter = new ThreeDecimalFormatter();


    /**
     * @param aPsavCsvFile csv File
     * @param aAuthor      Autor
     */
    public FredPsavImporter(File aPsavCsvFile, FredAuthor aAuthor) {
        psavCsvFile = aPsavCsvFile;
        author = aAuthor;
    }

    /**
     * Each CSV record becomes one Vignette holding exactly one question. Every record, the first
     * included, is read as question data. The column meanings are listed on the class.
     */
    public List<Vignette> parse(ProgressSource aProgressSource) throws ImportException {
        List<Vignette> result = new ArrayList<>();

        try (BufferedReader r = Stuff.createBufferedFileReader(psavCsvFile)) {
            CsvReader reader = new CsvReader(r);
            reader.setDelimiter(',');

            while (reader.readRecord()) {
                String worth = reader.get(12);
                // The cast expects the formatter to yield an Integer. A ParseException here ends
                // the whole import, and no partial list is returned.
                int points = (Integer) threeDecimalFormatter.stringToValue(worth);
                int diff = parseDifficulty(reader.get(10));
                int weight = parseWeight(reader.get(11));

                FredQuestion frage;
                String freetext = reader.get(0);
                // Any "x" in column 0, in either case, makes a free-text question. Column 8 is
                // then taken whole as the model answer instead of being split into choices.
                if (freetext.trim().toLowerCase().contains("x")) {
                    frage = new FredFreetextQuestion(reader.get(7), reader.get(8), points, 5, new ArrayList<Integer>());
                }
                else {
                    List<FredAnswer> antworten = parseAnswers(reader.get(8));
                    // Both factors are hundredths. So "mittel" (75) with weight "1,0" (100) and 4
                    // answers gives 75 * 100 * 4 = 30000.
                    int clW = diff * weight * antworten.size();
                    frage = new FredMcQuestion(reader.get(7), antworten, clW, false, false);
                }

                List<FredQuestion> fragen = new ArrayList<>();

                // Starts from the built-in defaults and overwrites them. Column 5 is ignored, and
                // "Gelesen vor" always gets the fixed text.
                HashMap<String, String> metaMap = BuiltinMetadata.defaultInitial();
                metaMap.put("Gelesen vor", "nicht relevant für Abschlussprüfung");
                metaMap.put("Verwendet f\u00fcr AA/LK", parseString(reader.get(1), "keine"));
                metaMap.put("Abschlusspr\u00fcfung", parseString(reader.get(2), "nicht relevant für Abschlussprüfung"));
                metaMap.put("Lehrgang", parseString(reader.get(3), "kein"));
                metaMap.put("Lehrveranstaltung", parseString(reader.get(4), null));
                metaMap.put("Dozentname", parseString(reader.get(6), null));
                // Stored as the hundredths integer, e.g. "leicht" becomes "50".
                metaMap.put("Schwierigkeitsgrad", "" + diff);
                metaMap.put("Gewichtung nach Thema", "" + weight);
                metaMap.put("Bemerkung", parseString(reader.get(13), null));
                metaMap.put("Modul", parseString(reader.get(15), "keines"));
                metaMap.put("Modulteam", parseString(reader.get(16), "keines"));
                metaMap.put("Themengebiet", parseString(reader.get(17), "keines"));
                metaMap.put("Thema", parseString(reader.get(18), "keines"));
                metaMap.put("Themengebietsverantwortung", parseString(reader.get(19), null));
                metaMap.put("Stundenzahl", parseString(reader.get(20), null));

                fragen.add(frage);
                Vignette vignette = new Vignette(fragen, metaMap, author);
                result.add(vignette);
            }
        } catch (IOException | ParseException ex) {
            // Only the message is passed on; the cause is not attached.
            throw new ImportException(ex.getMessage());
        }
        return result;
    }

    public List<MetadataSpec> requiredMetadata() {
        return null;
    }

    /**
     * @param s          String
     * @param defaultVal String
     * @return trim(s) | defaultval | ""
     */
    private static String parseString(String s, String defaultVal) {
        // Because a null default falls through to "", this helper never returns null.
        if (!Stuff.isEmptyString(s)) return s.trim();
        if (defaultVal != null) return defaultVal;
        return "";

    }

    /**
     * @param s String
     * @return Zahl
     */
    static private int parseDifficulty(String s) {
        // Unrecognized words keep the default 1.0, the same as "schwer", i.e. 100.
        double db = 1.0;
        try {
            // A German decimal comma is accepted: "0,75" gives 75. The cast truncates toward zero.
            db = Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException ex) { // Mittel, Leicht, Schwer
            String difficulty = s.trim().toLowerCase();
            if ("mittel".equals(difficulty)) {
                db = 0.75;
            }
            else if ("leicht".equals(difficulty)) {
                db = 0.50;
            }
            else if ("schwer".equals(difficulty)) {
                db = 1.0;
            }
        }
        return (int) (db * 100);
    }

    /**
     * Gewichtung nach Thema (Standard 1.0), mal 100 als ganze Zahl
     */
    static private int parseWeight(String s) {
        double db = 1.00;
        try {
            db = Double.parseDouble(s.trim().replace(',', '.'));
        } catch (NumberFormatException ex) { // Standardwert beibehalten
        }
        // Non-numeric text keeps 1.0, so the result is 100; "1,5" gives 150.
        return (int) (db * 100);
    }

    /**
     * @param antworten String
     * @return List<FredAnswer>
     */
    private static List<FredAnswer> parseAnswers(String antworten) {
        List<FredAnswer> antrwortItems = new ArrayList<>();
        // StringTokenizer skips empty lines, so blank lines between answers add no answers. A
        // trailing "\r" is removed by the trim.
        StringTokenizer st = new StringTokenizer(antworten, "\n");
        while (st.hasMoreTokens()) {
            String answ = st.nextToken();
            answ = answ.trim();
            if (answ.isEmpty()) continue;

            boolean correct = false; // Feststellen ob Antwort korrekt ist, anhand des ersten Zeichens
            if (answ.toLowerCase().startsWith("x")) correct = true;

            // The first character is dropped whether or not it was the X. Unmarked answers are
            // therefore expected to carry a placeholder there: "X Berlin" and "- Bonn" become
            // "Berlin" (correct) and "Bonn".
            answ = answ.substring(1); // alle bis auf "Richtig" Markierung
            antrwortItems.add(new FredAnswer(answ.trim(), correct)); // neue Antwort hinzufuegen
        }
        return antrwortItems;
    }

    
    public File imageFile(Integer number) throws IOException {
    	// CSV rows carry no images, so every number yields null.
    	return null;
    }
}
