package de.talvano.fred.export;

import de.talvano.common.ImportException;
import de.talvano.common.Intl;
import de.talvano.common.ProgressSource;
import de.talvano.common.Stuff;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;
import de.talvano.fred.model.metadata.MetadataSpecInt;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Import von Multiple-Choice-Fragen aus einer ISO-8859-1-kodierten Textdatei.
 * <p>
 * Jede Frage beginnt mit einer Zeile, die mit \\ anfaengt; jede Frage wird eine eigene Vignette.
 */
public final class FredPslvImporter implements FredImporter {


    private File psavKaiserExamCvsFile;
    private FredAuthor author;


    /**
     * Erzeugen eines Parsers
     *
     * @param aPsavKaiserExamCvsFile Die zu lesende csv Datei
     * @param aAuthor                Der Author für alle durch den Parser erzeugten Fragen
     */
    public FredPslvImporter(File aPsavKaiserExamCvsFile, FredAuthor aAuthor) {
        psavKaiserExamCvsFile = aPsavKaiserExamCvsFile;
        author = aAuthor;
    }


    /**
     * Parsen der von diesem Parser zugrunde liegenden csv Datei
     *
     * @param aProgressSource ProgressSource
     * @return Eine Liste mit Vignetten, die jeweils genau eine Frage enthalten
     * @throws ImportException Exception
     */
    public List<Vignette> parse(ProgressSource aProgressSource) throws ImportException {
        List<Vignette> result = new ArrayList<>();
        // The file is always read as ISO-8859-1, independent of the platform default.
        try (BufferedReader reader = Stuff.createBufferedFileReader(psavKaiserExamCvsFile, "ISO-8859-1")) {
            String line = reader.readLine();
            while (line != null) {
                // Erste Zeile beginnt mit \\
                // Zweite Zeile wird uebersprungen
                // Dritte Zeile sind die richtigen Kreuze ("B", oft "B+C+D", aber auch mal "ACD")
                // Vierte Zeile wird uebersprungen
                // Folgende nicht \ startende Zeilen sind Fragetext
                if (line.startsWith("\\\\")) {
                    // Positions after the \\ line are fixed: lines two and four are skipped, and
                    // line three holds the correct letters.
                    reader.readLine();
                    String kreuze = reader.readLine();
                    List<Integer> aKreuze = parseCorrect(kreuze);
                    reader.readLine();

                    line = reader.readLine();

                    // hier ist der Fragetext kumuliert
                    StringBuffer frage = new StringBuffer();
                    
                    // hier sind die fertigen Antworttexte abgelegt (Bloecke mit "--" werden verworfen)
                    List<String> texteAntworten = new ArrayList<>();
                    
                    // Hilfsbuffer zum Sammeln der Textbausteine einer Antwort
                    StringBuilder hilfsbuffer = new StringBuilder();

                    // Textbausteine immer mit Space (ggf. zuvor getrimmt) aneiandersetzen
                    while (line != null && !line.startsWith("\\")) {
                        frage.append(line.trim()).append(" ");
                        line = reader.readLine();
                    }

                    // Fragetext gewonnen, jetzt die Antworten: jeder Block endet an einer mit \ beginnenden Zeile,
                    // danach folgt entweder die naechste Antwort oder eine weitere \-Zeile als Ende der Frage
                    while (line != null) {
                        // Lines not starting with a backslash belong to the current answer block.
                        if (!line.startsWith("\\")) {
                            hilfsbuffer.append(line.trim()).append(" ");
                            line = reader.readLine();
                            continue;
                        }
                        if (hilfsbuffer.length() > 0) {
                            // Dropped blocks shift positions, so the letters from line three index
                            // only the kept answers. With blocks "a", "--", "c", a "B" marks "c".
                            if (hilfsbuffer.indexOf("--") < 0) { // Bloecke mit "--" verwerfen
                                texteAntworten.add(hilfsbuffer.toString().trim());
                            }
                            hilfsbuffer = new StringBuilder(); // neuen buffer vorbereiten
                        }

                        // The line after a backslash line decides what follows. Another backslash
                        // line or end of file closes the question; anything else opens the next
                        // answer block.
                        String naechste = reader.readLine();
                        if (naechste == null || naechste.startsWith("\\")) {
                            // The closing backslash line is consumed here, and the outer loop
                            // continues with the line read after it.
                            break;
                        }
                        hilfsbuffer.append(naechste.trim()).append(" ");
                        line = reader.readLine();
                    }

                    List<FredAnswer> antworten = genAnswers(texteAntworten, aKreuze);

                    // genAnswers returns an empty list when no answer is marked correct. Such
                    // questions, like questions without answers, produce no vignette.
                    if (!antworten.isEmpty()) { // also mit richtigen antworten

                        // Frage erzeugen
                        FredMcQuestion mcq = new FredMcQuestion(cleanupText(frage.toString().trim()), antworten, 1000, true, false);
                        List<FredQuestion> fragen = new ArrayList<>();

                        // Vignette herstellen
                        HashMap<String, String> metaMap = BuiltinMetadata.defaultInitial();
                        metaMap.put("Schwierigkeit", "normal");
                        // The file name, compared case-insensitively, fills the subject metadata.
                        // A name containing both "sfi" and "sfm" ends with SFM/IWS. A name with
                        // "hg4" and "hg1" ends with Fachgebiet HG1 but keeps the Qualifikation set
                        // in the hg4 branch.
                        String lowerCaseName = Intl.toLowerCase(psavKaiserExamCvsFile.getName());
                        if (lowerCaseName.contains("hg4")) {
                            metaMap.put("Fachgebiet", "HG4");
                            if (lowerCaseName.contains("sfi"))
                                metaMap.put("Qualifikation", "SFI/IWE");
                            if (lowerCaseName.contains("sfm"))
                                metaMap.put("Qualifikation", "SFM/IWS");
                        }
                        if (lowerCaseName.contains("hg1"))
                            metaMap.put("Fachgebiet", "HG1");

                        // jede Frage ist eigene Vignette
                        fragen.add(mcq);
                        Vignette vignette = new Vignette(fragen, metaMap, author);
                        result.add(vignette);

                    } // fertig mit der "richtige Antworten" frage

                    // eine Zeile weiterschalten fuer die naechste Frage
                    line = reader.readLine();
                }
                else line = reader.readLine(); // weiter bis es \\ gibt ...
            }
        } catch (IOException ex) {
            throw new ImportException(ex.getMessage());
        }
        return result;
    }


    public List<MetadataSpec> requiredMetadata() {
        // Every value written in parse ("HG1", "HG4", "normal", "SFI/IWE", "SFM/IWS") lies within
        // these allowed lists.
        MetadataSpecBoundedString fachgebiet = new MetadataSpecBoundedString("Fachgebiet", Arrays.asList("HG1", "HG4"), "HG1", true, true);
        MetadataSpecBoundedString kapitel = new MetadataSpecBoundedString("Kapitel", Collections.singletonList("N.N."), "N.N.", true, true);
        MetadataSpecBoundedString schwierigkeit = new MetadataSpecBoundedString("Schwierigkeit", Arrays.asList("leicht", "normal", "schwer"), "normal", true, true);
        MetadataSpecBoundedString ursprungsquelle = new MetadataSpecBoundedString("Ursprungsquelle", Collections.singletonList("SLV Halle"), "SLV Halle", true, true);
        // Allowed range is 1 to 60, with default "1".
        MetadataSpecInt loesungszeit = new MetadataSpecInt("L\u00f6sungszeit", "1", 1, 60, true, true);
        MetadataSpecBoundedString qualifikation = new MetadataSpecBoundedString("Qualifikation", Arrays.asList("SFI/IWE", "SFM/IWS"), "SFI/IWE", true, true);
        MetadataSpecBoundedString erstelltvon = new MetadataSpecBoundedString("erstellt von", Arrays.asList("Mustermann", "KaiserExam"), "KaiserExam", true, true);
        List<MetadataSpec> result = new ArrayList<>();
        result.add(fachgebiet);
        result.add(kapitel);
        result.add(schwierigkeit);
        result.add(ursprungsquelle);
        result.add(loesungszeit);
        result.add(qualifikation);
        result.add(erstelltvon);
        return result;
    }


    /**
     * @param antworten List<String>
     * @param aKreuze   List<Integer>
     * @return List<FredAnswer>
     */
    private static List<FredAnswer> genAnswers(List<String> antworten, List<Integer> aKreuze) {
        List<FredAnswer> result = new ArrayList<>();
        boolean hasKreuze = false;
        for (int i = 0; i < antworten.size(); i++) {
            // Letters beyond the number of kept answers match nothing and are ignored.
            FredAnswer an = new FredAnswer(cleanupText(antworten.get(i)), aKreuze.contains(i));
            if (an.isCorrect()) hasKreuze = true;
            result.add(an);
        }

        // All or nothing: without any correct answer the list is cleared, which parse treats as
        // "skip this question".
        if (!hasKreuze) result.clear();
        return result;
    }


    /**
     * Anhand des Strings aus der dritten Zeile die Kreuzchen bestimmen
     *
     * @param kreuze B oft (B+C+D) aber vielleicht auch mal anders (ACD)
     * @return die richtigen Antworten (nullbasiert)
     */
    private List<Integer> parseCorrect(String kreuze) {
        List<Integer> result = new ArrayList<>();
        // A missing or blank third line marks A as correct.
        if (Stuff.isEmptyString(kreuze, true)) result.add(0); // also A
        else if (kreuze.length() == 1) result.add(parseIndex(kreuze));
        else if (kreuze.indexOf("+") > 0) {
            // Parts are not trimmed, so only uppercase letters directly beside the plus are
            // accepted. "B + C" yields "B ", which throws in parseIndex.
            String[] separateKreuze = kreuze.split("\\+");
            for (String separateKreuz : separateKreuze) {
                result.add(parseIndex(separateKreuz));
            }
        }
        else {
            for (int i = 0; i < kreuze.length(); i++) {
                result.add(parseIndex(kreuze.substring(i, i + 1)));
            }
        }
        return result;
    }


    /**
     * @param answer A B C (D) (E) (F)
     * @return den nullbasierten Index zum Anhaken, A steht fuer Index 0
     */
    private static Integer parseIndex(String answer) {
        // Blank maps to A (0). Otherwise only uppercase A to F map, and anything else throws
        // IllegalArgumentException. That is not an IOException, so it leaves parse unwrapped
        // rather than as ImportException.
        if (Stuff.isEmptyString(answer, true)) return 0;

        if ("A".equals(answer)) return 0;
        if ("B".equals(answer)) return 1;
        if ("C".equals(answer)) return 2;
        if ("D".equals(answer)) return 3;
        if ("E".equals(answer)) return 4;
        if ("F".equals(answer)) return 5;

        // nur die Buchstaben A bis F werden unterstuetzt
        throw new IllegalArgumentException("No index possible for Answer: " + answer);
    }


    
    public File imageFile(Integer number) throws IOException {
    	return null;
    }

    
    /**
     * Fragetxt von Sonder-Formatierungen befreien
     * 
     * @param txt Fragetext
     * @return cleaner Fragetext
     */
    private static String cleanupText(String txt) {
    	String result = txt;
    	result = replaceSuperAndSubscripts(result);
    	result = fixupSeperators(result);
    	return result;
    }

    
    /**
     * Entfernt Trennstriche zwischen Kleinbuchstaben samt folgendem Leerraum
     * und Leerzeichen nach Bindestrichen.
     * @param txt txt
     * @return txt
     */
    private static String fixupSeperators(String txt) {
    	String result;
    	// "ab- cdef" becomes "abcdef". Since \s* also matches nothing, "ab-cd" loses its hyphen
    	// too. Only a to z match, not umlauts.
    	result = txt.replaceAll("([a-z])-\\s*([a-z])", "$1$2"); // ab- cdef => abcdef
    	// Removes one whitespace character after a hyphen that follows a non-space: "VZ- N"
    	// becomes "VZ-N". In "a - b" the hyphen follows a space, so its following space stays.
    	result = result.replaceAll("([^\\s]-)\\s", "$1"); // VZ- N => VZ-N
    	return result;
    }

    
    /**
     * Hoch- und tiefgestellten Text in [math]-Notation umwandeln, aus
     * <pre>
     * V<sup>1</sup>
     * </pre>
     * wird
     * <pre>
     * [math]V^{1}[/math]
     * </pre>
     * @param txt Source
     * @return Source
     */
    private static String replaceSuperAndSubscripts(String txt) {
    	String result = txt;
        // \w+ takes the whole word before the tag: "cm<sup>2</sup>" becomes "[math]cm^{2}[/math]".
        // The reluctant group stops at the first closing tag, so each tag pair becomes its own
        // math block.
        result = result.replaceAll("(\\w+)<sup>(.*?)</sup>", "[math]$1^{$2}[/math]");
        // Runs on the output of the superscript pass: "H<sub>2</sub>O" becomes
        // "[math]H_{2}[/math]O".
        result = result.replaceAll("(\\w+)<sub>(.*?)</sub>", "[math]$1_{$2}[/math]");
    	return result;
    }
}
