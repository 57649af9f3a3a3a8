package de.talvano.fred.export;

import de.talvano.common.ImportException;
import de.talvano.common.ProgressSource;
import de.talvano.common.Stuff;
import de.talvano.common.TextEncoding;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Import des "fred"-Textformats.
 * <p/>
 * Format:
 * Fragetext
 * Antwort
 * [x] richtige Antwort
 * Leerzeile
 * <p/>
 * Im komplexen Modus beenden zwei Leerzeilen eine Vignette.
 */
public final class FredSimpleTextImporter implements FredImporter {

    /**
     * Matches "[x]" or "[X]" anywhere in a line, not only at its start.
     */
    private static final Pattern TRUE_ANSWER_PATTERN = Pattern.compile("\\[[Xx]\\]");

    private TextEncoding sourceFileEncoding = null;
    private String sourceText;
    private File sourceFile;
    
    private FredAuthor author;
    private boolean complex;


    /**
     * Erzeugen eines Parsers
     * 
     * @param sourceFile File
     *            Die zu lesende Quelltext-Datei
     * @param author      Der Author für alle durch den Parser erzeugten Fragen
     * @param complex     Besteht jede Frage aus einer eigenen Vignette?
     * @param aEncoding Zeichenkodierung der Quelldatei
     */
    public FredSimpleTextImporter(File sourceFile, FredAuthor author, boolean complex, TextEncoding aEncoding) throws ImportException {
        this.author = author;
        this.complex = complex;
        // Required with this constructor, because parse calls getCharset on it.
        this.sourceFileEncoding  = aEncoding;
        this.sourceFile = sourceFile;
    }
    

    /**
     * Erzeugen eines Parsers
     * 
     * @param sourceText
     *            Der Quelltext
     * @param author
     *            Der Author für alle durch den Parser erzeugten Fragen
     * @param complex
     *            Besteht jede Frage aus einer eigenen Vignette?
     */
    public FredSimpleTextImporter(String sourceText, FredAuthor author, boolean complex) {
        this.author = author;
        this.complex = complex;
        this.sourceText = sourceText;
    }



    /**
     * Parsen des diesem Parser zugrunde liegenden Textes
     * 
     * @return Eine Liste mit Vignetten, die jeweils eine Frage (im komplexen Modus auch mehrere) enthalten
     * @throws ImportException
     *             im Fehlerfall
     */
    public final List<Vignette> parse(ProgressSource progressSource) throws ImportException {
        
        // Reading the file here replaces sourceText on every call.
        if (null != this.sourceFile) {
            try {
                this.sourceText = Stuff.readFileIntoString(this.sourceFile, true, sourceFileEncoding.getCharset());
            }
            catch (IOException e) {
                throw new ImportException( e.getMessage() );
            }
        }
        
        
        List<Vignette> vignetten = new ArrayList<Vignette>();

        // The two extra blank lines also close a last vignette in complex mode. Each call appends
        // them to sourceText again.
        this.sourceText += "\n\n"; // fange evtl. noch offene Frage mit leerzeile nach Antworten ab, wenn benutzer es nicht richtig macht

        // Limit -1 keeps trailing empty strings; without it, split would drop exactly the blank
        // lines appended above.
        String[] zeilen = this.sourceText.split("\n", -1);

        String vFrage = null;
        ArrayList<FredAnswer> vAntworten = new ArrayList<FredAnswer>();
        List<FredQuestion> fragen = new ArrayList<FredQuestion>();

        int leerZeilen = 0;
        int count = 0;
        for (String zeile : zeilen) {
            count++;
            if (count % 100 == 0) {
                // Reports every 100 lines, e.g. line 200 of 800 gives 200 * 100 / 800 = 25
                // percent.
                progressSource.fireProgress(count * 100 / zeilen.length, "Quelldatei einlesen", "Zeile: " + count + " von " + zeilen.length);                
            }
            
            if (Stuff.isEmptyString(zeile, true)) {
                leerZeilen++;
            }
            else {
                leerZeilen = 0;
            }

            // If we are in complex mode and have two empty lines, finish the vignette.
            if (complex && (leerZeilen == 2)) {
                if (!fragen.isEmpty()) {
                    Vignette vig = new Vignette(fragen, BuiltinMetadata.defaultInitial(), author);
                    fragen = new ArrayList<FredQuestion>();
                    vignetten.add(vig);
                }
            }
            // If we have one empty line, finish the current question (if any).
            else if (leerZeilen == 1) {
                // A blank line with no open question does nothing.
                if (vFrage != null) {
                    if (answersValid(vAntworten)) {
                        // The list is handed to the question and replaced with a fresh one, so the
                        // question keeps its own answers.
                        fragen.add(new FredMcQuestion(vFrage, vAntworten, 1000, moreThanOneCorrect(vAntworten), false));
                        // ...und neue Arbeitsliste
                        vAntworten = new ArrayList<FredAnswer>();
                    }
                    else {
                        // Invalid answers make a free-text question, and a single answer line
                        // becomes its text. "Hauptstadt?" / "Berlin" gives free text "Berlin"; two
                        // or more invalid lines give "".
                        String text = "";
                        if (vAntworten.size() == 1) {
                            text = vAntworten.get(0).getText();
                        }
                        fragen.add(new FredFreetextQuestion(vFrage, text, 1000, 5, new ArrayList<Integer>()));
                        // ...und neue Arbeitsliste
                        vAntworten = new ArrayList<FredAnswer>();
                    }
                    vFrage = null;

                    // Check if the question should go into a new vignette.
                    if (!complex) {
                        vignetten.add(new Vignette(fragen, BuiltinMetadata.defaultInitial(), author));
                        fragen = new ArrayList<FredQuestion>();
                    }
                }
            }
            else { // Eigentliche Content-Zeilen:
                // Content lines always have a count of 0. This guard skips the blank lines that
                // reach this branch.
                if (leerZeilen == 0) {

                    if (vFrage == null) { // Wenn keine Frage da, dann ist die neue Zeile die Frage
                        // The first content line after a blank line is the question, even if it
                        // carries an [x] marker.
                        vFrage = zeile.trim();
                    }
                    else { // ...sonst die neue Antwort

                        boolean correct = false;
                        Matcher matcher = TRUE_ANSWER_PATTERN.matcher(zeile);
                        if (matcher.find()) {
                            zeile = matcher.replaceAll("");
                            correct = true;
                        }

                        vAntworten.add(new FredAnswer(zeile.trim(), correct));
                    }
                }
            }
        }
        // Wenn eine Vignette im Bau war: jetzt wird sie hinzugefuegt
        if (!fragen.isEmpty()) vignetten.add(new Vignette(fragen, BuiltinMetadata.defaultInitial(), author));

        return vignetten;
    }


    public List<MetadataSpec> requiredMetadata() {
        return null;
    }

    /**
     * True, wenn mehr als eine korrekte Antwort vorhanden.
     *
     * @param vAntworten
     *            die Antworten
     * @return Ob mehr als eine der Antworten korrekt ist
     */
    private static boolean moreThanOneCorrect(ArrayList<FredAnswer> vAntworten) {
        int correct = 0;
        for (FredAnswer fredAnswer : vAntworten) {
            if (fredAnswer.isCorrect()) correct++;
        }
        // Exactly one correct answer gives false.
        if (correct > 1) return true;

        return false;
    }


    /**
     * Antworten validieren
     *
     * @param vAntworten
     *            die Antworten
     * @return true, wenn die Antworten valide sind; sonst wird eine Freitextfrage erzeugt.
     *         Nicht valide sind: keine Antworten, keine korrekte Antwort, gleiche Antworten
     */
    private static boolean answersValid(ArrayList<FredAnswer> vAntworten) {

        // entweder keine Antwort (freetext)
        if (vAntworten.isEmpty()) return false;

        // oder keine korrekte (freetext)
        boolean correct = false;
        for (FredAnswer fredAnswer : vAntworten) {
            if (fredAnswer.isCorrect()) {
                correct = true;
                break;
            }
        }
        if (!correct) return false;

        // oder gleiche Antworten (freetext)
        List<String> antwtrxt = new ArrayList<String>();
        // Texts are compared after marker removal and trimming, case-sensitively. "Ja" and "[x]
        // Ja" count as duplicates and turn the question into free text.
        for (FredAnswer vAntwort : vAntworten) {
            String text = vAntwort.getText();
            if (antwtrxt.contains(text)) { // die Antwortliste enthaelt solche Eintraege schon
                return false;
            }
            antwtrxt.add(text);
        }
        return true;
    }

    
    public File imageFile(Integer number) throws IOException {
    	return null;
    }
}
