/*
 * Turns an exam into an iText document: once for the exam itself when it has no permutations,
 * otherwise once per permutation. Each pass computes row numbers, then writes title, intro and
 * variant name, visits every structure row and writes the outro. Nothing goes to the document
 * directly. Elements are buffered in a list of "keep together" groups, with page breaks stored as
 * lone NewPageElement markers. After all passes they are flushed either group-wise through the
 * subclass or element by element. Subclasses supply the writer and the group insertion, and may
 * override the image, spacing and preview hooks. execute() fixes the order: header and footer,
 * open, content, close, then the listener.
 */
package de.talvano.fred.export;

import com.lowagie.text.Chunk;
import com.lowagie.text.DocWriter;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.ElementListener;
import com.lowagie.text.Font;
import com.lowagie.text.HeaderFooter;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.Intl;
import de.talvano.common.MimeTypes;
import de.talvano.common.PointsInterval;
import de.talvano.common.Stuff;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.pdf.FontSpec;
import de.talvano.common.pdf.PdfUtils;
import de.talvano.common.text.MyKram;
import de.talvano.fred.FredMain;
import de.talvano.fred.gui.StructureTableModel;
import de.talvano.fred.model.CapLetterNumberer;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredImageQuestion;
import de.talvano.fred.model.FredLayoutKey;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredPermutation;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.FredQuestionType;
import de.talvano.fred.model.FredVariables;
import de.talvano.fred.model.NumberingScheme;
import de.talvano.fred.model.PermuVignetteSource;
import de.talvano.fred.model.PermutedVignette;
import de.talvano.fred.model.StructureRow;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Export to iText lib.
 */
abstract public class FredDocumentExporter extends AbstractAction {

    private static final Logger LOG = Logger.getLogger(FredDocumentExporter.class);

    public static final Font FONT_ONE_PT = new Font(Font.HELVETICA, 1f, Font.NORMAL);
    /**
     * Used only for the small trailing line break appended to header, footer and preview phrases,
     * so that break adds a little gap instead of a full text line.
     */
    private static Font FONT_FIVE_PT = new Font(Font.HELVETICA, 5f, Font.NORMAL);
    private static FontSpec FONT_HEADING = FontSpec.getSpec(FontSpec.getBaseFontNames(), 14f, Font.BOLD);
    private static FontSpec FONT_HEADING2 = FontSpec.getSpec(FontSpec.getBaseFontNames(), 12f, Font.BOLD);
    /**
     * Font for all body text; its size also drives the 1.3 line leading used below, e.g. 10pt
     * gives 13pt leading.
     */
    private static FontSpec FONT_DEFAULT = FontSpec.getSpec(FontSpec.getBaseFontNames(), 10f, Font.NORMAL);
    private static FontSpec FONT_DEFAULT_BOLD = FontSpec.getSpec(FontSpec.getBaseFontNames(), 10f, Font.BOLD);

    /**
     * Substituted for question text by filterQuestionText in demo mode.
     */
    private static final String DEMO_QUESTION = Intl.intl("fredexport.it.demo.text");

    /**
     * Passed to FredVariables.parseLayoutText whenever a layout value is resolved.
     */
    private final List<MetadataSpec> poolSpecs;

    /** Out file. */
    String outFile;

    /**
     * Row-to-number map, recomputed for each permutation in exportPermuation; number() reads it,
     * so it must be set before rows are visited.
     */
    private HashMap<StructureRow, String> numbers;

    /**
     * Notified after a successful close; may be null.
     */
    private ActionListener finished;
    private Document document;
    private DocWriter writer;
    private Exam exam;

    protected boolean preview;
    protected boolean demo;

    /**
     * Selects the sample-solution layout values instead of the sheet ones, and makes execute
     * switch on showCorrectAnswers.
     */
    private boolean exampleSolution;
    /**
     * Set only in execute, after the document is opened; when true, correct answer boxes are
     * marked and the title gets a prefix.
     */
    private boolean showCorrectAnswers;
    /** Was the last StructureRow a block heading? If true no vertical space before the next heading is added. */
    private boolean lastRowIsBlockHeading = false;

    /** List of lists of page elements. Each list of elements is "keep together" logically */
    private ArrayList<ArrayList<Element>> pendingKeepTogetherElements = new ArrayList<>();

    /** Current processing state: set to the last visited complex vignette. Outro of such complex vignette is added at begin of
     * next vignette or heading, or at end. */
    private PermutedVignette currentComplexVignette;

    /**
     * createWriter runs inside this constructor, before subclass field initializers, so an
     * implementation can rely only on its argument.
     */
    protected FredDocumentExporter(String outFile, Exam exam, List<MetadataSpec> poolSpecs, ActionListener finished, boolean preview,
            boolean demo,
            boolean exampleSolution) {
        this.poolSpecs = poolSpecs;
        this.outFile = outFile;
        this.demo = demo;
        this.finished = finished;
        this.exam = exam;
        this.exampleSolution = exampleSolution;
        document = new Document();
        // Seeds one empty group, so currentElementsList always has a list to return.
        pendingKeepTogetherElements.add(new ArrayList<Element>());

        this.preview = preview;
        writer = createWriter(document);
    }

    /**
     * Every add* method appends to this last group; starting a new group ends the previous one.
     */
    final ArrayList<Element> currentElementsList() {
        return pendingKeepTogetherElements.get(pendingKeepTogetherElements.size() - 1);
    }

    /**
     * Called once from the constructor with the freshly created document; the result is kept in
     * writer.
     */
    abstract DocWriter createWriter(Document document);

    private void visitRow(StructureRow row) throws DocumentException {
        switch (row.getType()) {
            // A complex vignette first closes any earlier one, then opens a group with its
            // pre-text. Its post-text and outros wait until the next vignette, heading or end of
            // permutation.
            case COMPLEX_V:
                addPendingComplexVignettePostText();
                startNewElementList();
                addPrePostVignetteText(row.getVignette(), FredLayoutKey.PRE_VIGNETTE);
                currentComplexVignette = row.getVignette();
                // we come back later
                break;

            case QUESTION:
                addQuestion(row);
                // A new group starts only after questions carrying points, so pointless rows such
                // as explanations stay together with the following question.
                if (row.getQuestion().hasPoints()) {
                    startNewElementList();
                }
                lastRowIsBlockHeading = false;
                break;

            // A simple vignette holds one question and gets its own group, closed after its
            // post-text.
            case SIMPLE_V:
                addPendingComplexVignettePostText();
                startNewElementList();
                addPrePostVignetteText(row.getVignette(), FredLayoutKey.PRE_VIGNETTE);
                addQuestion(row);
                addPrePostVignetteText(row.getVignette(), FredLayoutKey.POST_VIGNETTE);
                startNewElementList();
                lastRowIsBlockHeading = false;
                break;

            case HEADING:
                addPendingComplexVignettePostText();
                addVSpace(0.5f);
                addParagraph(genNumbered(row, false));
                addVSpace(0.1f);
                // Makes a following heading-type question skip its extra 0.3cm, because the
                // QUESTION branch resets the flag only after addQuestion.
                lastRowIsBlockHeading = true;
                break;

            default:
                throw new IllegalStateException("unknown type: " + row.getType());
        }
    }

    /**
     * Emits the remembered complex vignette's post-text and OUTRO questions, then clears it, so
     * each vignette's closing text appears exactly once.
     */
    private void addPendingComplexVignettePostText() throws DocumentException {
        if (currentComplexVignette != null) {
            addPrePostVignetteText(currentComplexVignette, FredLayoutKey.POST_VIGNETTE);
            addOutro(currentComplexVignette);
            currentComplexVignette = null;
        }
    }

    /**
     * The 0.3cm gap is left out directly after a block heading, so stacked headings are not spread
     * apart.
     */
    private void addHeading(StructureRow row) throws DocumentException {
        if (!lastRowIsBlockHeading) {
            addVSpace(0.3f);
        }
        addParagraph(genNumbered(row, false));
        addVSpace(0.1f);
    }

    private void addQuestion(StructureRow row) throws DocumentException {
        // This adds 0.2cm; addNumberedQuestionText adds another 0.4cm for the same condition.
        if (hasNoPretext(row.getVignette())) {
            addVSpace(0.2f);
            ensureVSpace(0.15f);
        }

        final FredQuestion question = row.getQuestion();

        switch (question.getType()) {
        case MC:
            addNumberedQuestionText(row);
            final FredMcQuestion mcQuestion = (FredMcQuestion) question;
            // Answers come in the vignette's order for this permutation; isKprim switches to the
            // Ja/Nein box pair.
            addAnswers(row.getVignette().getOrderedAnswers(mcQuestion), ((FredMcQuestion) question).isKprim());
            if (fetchBooleanLayoutValue(FredLayoutKey.EACH_QUESTION_POINTS)) {
                addPostQuestionPointsText(question);
            }
            break;

        case FREE:
            addNumberedQuestionText(row);
            final FredFreetextQuestion freeQuestion = (FredFreetextQuestion) question;

            // Answer sheets reserve blank space via calcSpace, e.g. 5 rows become 2.12cm. Sample
            // solutions print the stored text instead, and only when the layout flag is set and
            // the text is non-blank.
            if (!exampleSolution) {
                addVSpace(calcSpace(freeQuestion.getRows()));
            } else {
                String sampleSolution;
                if (fetchBooleanLayoutValue(FredLayoutKey.INCLUDE_TEXT_SAMPLE_SOLUTION)
                        && (sampleSolution = freeQuestion.getSampleSolution()) != null
                        && !sampleSolution.trim().isEmpty()) {
                    addParagraph(Intl.intl("fredexport.example.solution"));
                    addParagraph(sampleSolution);
                }
            }
            if (fetchBooleanLayoutValue(FredLayoutKey.EACH_QUESTION_POINTS)) {
                addPostQuestionPointsText(question);
            }
            break;

        case EXPLANATION:
            addParagraph(question.getText());
            break;

        case HEADING:
            addHeading(row);
            break;

        case IMAGE:
            final FredImageQuestion imageQuestion = (FredImageQuestion) question;
            // The file is located by id plus an extension derived from the MIME type, passed
            // through getScaled, then fitted into the configured box converted to points. Failures
            // are reported to ExceptionCollector and the export continues without the image.
            try {
                File src = FredMain.getImageFile(imageQuestion.getFileId(),
                        MimeTypes.extensionForMime(imageQuestion.getMimetype()));
                File scaled = getScaled(src, imageQuestion.getWidthMm(), imageQuestion.getHeightMm());
                final Image image = Image.getInstance(scaled.getAbsolutePath());
                image.setAlignment(Image.ALIGN_CENTER);
                image.scaleToFit(PdfUtils.mmToPt(imageQuestion.getWidthMm()), PdfUtils.mmToPt(imageQuestion.getHeightMm()));
                currentElementsList().add(image);
            } catch (DocumentException | IOException e) {
                ExceptionCollector.errorOccured(Intl.intl("fredexport.er.could.not.place.image"), e, true, null, getClass());
            }
            break;

        case OUTRO:
            // OUTRO questions are written by addOutro after the vignette's post-text, not at their
            // own position.
            break;

        default:
            throw new IllegalStateException("unknown type: " + question.getType());
        }

    }

    /**
     * @return the same file if no scaling will be performed
     */
    File getScaled(File src, int widthMm, int heightMm) throws IOException {
        return src;
    }

    /**
     * An empty paragraph whose spacing-before carries the gap, e.g. 0.5cm becomes about 14.17pt.
     */
    void addVSpace(final float vspCm) throws DocumentException {
        final Paragraph p = new Paragraph("");
        p.setSpacingBefore(cmToPt(vspCm));
        currentElementsList().add(p);
    }

    /**
     * Does nothing in this class, so every ensureVSpace call here has no effect unless a subclass
     * overrides it.
     */
    void ensureVSpace(float vspCm) throws DocumentException {

    }

    /**
     * 0.424cm per answer row, e.g. 10 rows give 4.24cm.
     */
    float calcSpace(final int rows) {
        return rows * 0.424f;
    }

    /**
     * First pass builds each answer's label, and second pass prefixes check boxes. The numberer is
     * created per call, so codes restart for every question; CODED_ANSWERS is read again for every
     * answer.
     */
    private void addAnswers(List<FredAnswer> answers, boolean kprim) throws DocumentException {

        final HashMap<FredAnswer, String> answerLines = new HashMap<>();
        final CapLetterNumberer cn = new CapLetterNumberer(null);

        for (FredAnswer a : answers) {
            if (fetchBooleanLayoutValue(FredLayoutKey.CODED_ANSWERS)) {
                String code = cn.next();
                answerLines.put(a, code + "  " + a.getText());
            } else {
                answerLines.put(a, a.getText());
            }
        }

        for (FredAnswer a : answers) {

            StringBuilder sb = new StringBuilder();

            // Kprim answers get a Ja box and a Nein box. With showCorrectAnswers, a correct answer
            // gets its X in Ja and an incorrect one in Nein; otherwise both boxes stay empty.
            if (kprim) {
                if (showCorrectAnswers && a.isCorrect()) {
                    sb.append("[X]");
                } else {
                    sb.append("[  ]");
                }
                sb.append(" Ja");
                sb.append("  ");

                if (showCorrectAnswers && !a.isCorrect()) {
                    sb.append("[X]");
                } else {
                    sb.append("[  ]");
                }
                sb.append(" Nein");
                sb.append("    ");

            } else {
                if (showCorrectAnswers && a.isCorrect()) {
                    sb.append("[X]");
                } else {
                    sb.append("[  ]");
                }
            }

            // E.g. a correct, uncoded answer in a solution becomes "[X] text" plus the answer
            // text.
            printAnswerLine(sb + " " + answerLines.get(a));
        }
    }

    private void printAnswerLine(final String line) throws DocumentException {
        final Paragraph p = new Paragraph();
        p.addAll(PdfUtils.chunkify(line, FONT_DEFAULT));
        p.setIndentationLeft(12);
        ensureVSpace(0.1f);
        currentElementsList().add(p);
    }

    private void addNumberedQuestionText(StructureRow row) throws DocumentException {

        // May be empty, in which case no number and no separating space are written.
        final String num = number(row);

        String qt = row.getQuestion().getText();
        if (demo) {
            qt = filterQuestionText(qt);
        }

        Paragraph p;
        final StringBuilder textBld = new StringBuilder();
        if (!Stuff.isEmptyString(num)) {
            textBld.append(num);
            textBld.append(" ");
        }
        textBld.append(qt);
        textBld.append(" ");

        if (hasNoPretext(row.getVignette())) {
            addVSpace(0.4f);
        }

        String text;
        // With LINEBREAK_AFTER_NUMBERING the number gets its own paragraph and the text follows
        // without it; otherwise one paragraph holds "number text ".
        if (fetchBooleanLayoutValue(FredLayoutKey.LINEBREAK_AFTER_NUMBERING)) {
            p = addParagraph(num);
            p.setLeading(FONT_DEFAULT.getSize() * 1.3f);
            text = qt;
        } else {
            text = textBld.toString();
        }
        p = new Paragraph();
        p.addAll(PdfUtils.chunkify(text, FONT_DEFAULT));
        p.setLeading(FONT_DEFAULT.getSize() * 1.3f);
        currentElementsList().add(p);
        ensureVSpace(0.3f);
    }

    private boolean hasNoPretext(PermutedVignette vignette) {
        // Counts as empty when the layout has no PRE_VIGNETTE value, or when it resolves to an
        // empty string for this vignette.
        return Stuff.isEmptyString(fetchLayoutValue(vignette, FredLayoutKey.PRE_VIGNETTE));
    }

    /**
     * Missing or blank text adds nothing. Otherwise the text is split at "----" markers, each
     * marker becomes a page break, and each pre-text part is followed by 0.6cm.
     */
    private void addPrePostVignetteText(final PermutedVignette vignette, FredLayoutKey key) throws DocumentException {
        final String vtext;

        if ((vtext = fetchLayoutValue(vignette, key)) == null || vtext.trim().isEmpty()) {
            return;
        }

        for (final String souce : parsePageBreaks(vtext)) {
            final String part = souce;
            if (part.equals("----")) {
                addNewPage();
                continue;
            }

            final Paragraph p = addParagraph(part);
            p.setLeading(FONT_DEFAULT.getSize() * 1.3f);

            if (key == FredLayoutKey.PRE_VIGNETTE) {
                addVSpace(0.6f);
            }
        }
    }

    /**
     * Scans all questions of the vignette and prints the text of each OUTRO question in question
     * order.
     */
    private void addOutro(PermutedVignette vignette) throws DocumentException {
        for (int n = 0; n < vignette.countQuestions(); n++) {
            FredQuestion question = vignette.getQuestion(n);
            if (question.getType() == FredQuestionType.OUTRO) {
                ensureVSpace(0.1f);
                addParagraph(question.getText());
            }
        }
    }

    /**
     * The marker always sits alone in its own group; because that group is non-empty,
     * startNewElementList then opens a fresh group for what follows.
     */
    private void addNewPage() {
        final ArrayList<Element> newListWithJustOneNewPageElement = new ArrayList<>();
        newListWithJustOneNewPageElement.add(new NewPageElement());
        pendingKeepTogetherElements.add(newListWithJustOneNewPageElement);

        startNewElementList();
    }

    /**
     * Opens a group only when the current one has content, so repeated calls never pile up empty
     * groups.
     */
    private void startNewElementList() {
        final ArrayList<Element> pending = currentElementsList();
        if (!pending.isEmpty()) {
            pendingKeepTogetherElements.add(new ArrayList<Element>());
        }
    }

    /**
     * Break text to pages.
     */
    private static List<String> parsePageBreaks(final String text) throws DocumentException {
        final ArrayList<String> result = new ArrayList<>();

        // it is possible to configure empty texts -> result is then a list containing an empty string
        if (text == null) {
            return result;
        }

        if (!text.contains("----")) {
            result.add(text);
            return result;
        }

        // Splits around each "----" and skips empty pieces. E.g. "a----b" gives [a, ----, b],
        // "a--------b" gives [a, ----, ----, b], and "a----" gives [a, ----]. n is an offset into
        // the shortened rest, not the original text.
        String rest = text;
        for (int n = 0; n < rest.length();) {
            rest = rest.substring(n);
            int pos = rest.indexOf("----");
            if (pos < 0) {
                result.add(rest);
                return result;
            }
            final String first = rest.substring(0, pos);
            if (!first.isEmpty()) {
                result.add(first);
            }
            result.add("----");
            n = pos + 4;
        }

        return result;
    }

    private void addPostQuestionPointsText(FredQuestion q) throws DocumentException {
        // Points are formatted with three digits into a localized sentence, preceded by 0.2cm.
        final String text = Intl.intl("fredexport.it.points", PointsInterval.displayPointsThreeDigits(q.getPoints()));
        addVSpace(0.2f);
        final Paragraph p = addParagraph(text);
        p.setLeading(FONT_DEFAULT.getSize() * 1.3f);
        ensureVSpace(0.1f);
    }

    /**
     * Uses the default font and returns the paragraph so callers can adjust its leading.
     */
    private Paragraph addParagraph(String text) throws DocumentException {
        ensureVSpace(0.4f);

        final Paragraph p = new Paragraph();
        p.addAll(PdfUtils.chunkify(text, FONT_DEFAULT));
        currentElementsList().add(p);
        ensureVSpace(0.2f);
        return p;
    }

    /**
     * Produces "number text "; plain is not read.
     */
    private String genNumbered(final StructureRow row, boolean plain) {
        final StringBuilder text = new StringBuilder();

        final String num = number(row);

        String qt;

        qt = row.getQuestion().getText();

        text.append(num + " " + qt + " ");

        return text.toString();
    }

    private String number(StructureRow row) {
        // Returns null for rows missing from the current map.
        return numbers.get(row);
    }

    private void generateContent() throws DocumentException {

        // Without permutations the exam itself is the row source and no variant name is printed.
        // With permutations, every variant after the first starts on a new page.
        if (exam.countPermutations() == 0) {
            fireProgress(60, getName(), Intl.intl("fredexport.pr.writing.vignettes"));
            exportPermuation(exam, null, exam, exam.getNumberingScheme());
        } else {
            for (int n = 0; n < exam.countPermutations(); n++) {
                final FredPermutation fp = exam.getPermutation(n);
                fireProgress(n, exam.countPermutations(), 10, 85, getName(),
                                Intl.intl("fredexport.pr.generation.vignettes.for.variant", fp.getName()));

                if (n > 0) {
                    addNewPage();
                }
                exportPermuation(exam, fp.getName(), fp, exam.getNumberingScheme());
            }
        }

        // drop trailing empty lists and trailing new page markers
        while (true) {
            final ArrayList<Element> pending = pendingKeepTogetherElements.get(pendingKeepTogetherElements.size() - 1);
            if (pending.isEmpty()) {
                pendingKeepTogetherElements.remove(pendingKeepTogetherElements.size() - 1);
                continue;
            }
            // -999 is the type NewPageElement reports.
            if (pending.get(pending.size() - 1).type() == -999) {
                pending.remove(pending.size() - 1);
                continue;
            }
            break;
        }

        final boolean keepTogether = fetchBooleanLayoutValue(FredLayoutKey.KEEP_QUESTIONS_TOGETHER);

        for (final ArrayList<Element> elements : pendingKeepTogetherElements) {

            // Keep-together hands each group to the subclass, and a lone marker group becomes a
            // page break. Otherwise elements are added one by one and any marker breaks the page.
            if (keepTogether) {

                if (elements.size() == 1 && elements.get(0).type() == -999) {
                    document.newPage();
                    continue;
                }
                insertKeepingTogether(document, elements);
            } else {
                for (Element e : elements) {
                    if (e.type() == -999) {
                        document.newPage();
                        continue;
                    }
                    document.add(e);
                }
            }
        }
    }

    /**
     * Receives each group other than lone markers, in order, and must add its elements to the
     * document.
     */
    abstract void insertKeepingTogether(Document document, final ArrayList<Element> elements) throws DocumentException;

    private HeaderFooter createHeaderFooter(Phrase headerText, FredLayoutKey key) throws DocumentException {
        // Layout text, if non-blank, replaces the preview phrase. It is split at the first
        // "#page#": the part before becomes the first phrase and the part after becomes the
        // second. Given two phrases, iText's HeaderFooter prints the page number between them.
        // E.g. "Seite #page# von" yields "Seite " and " von".
        String text = fetchLayoutValue(null, key);

        Phrase header;
        Phrase footer = null;

        if (headerText != null) {
            header = headerText;
        } else {
            header = new Phrase();
            header.addAll(PdfUtils.chunkify("", FONT_DEFAULT));
        }

        if (text != null && !text.trim().isEmpty()) {
            if (text.contains("#page#")) {

                String pgNoStr = "#page#";
                String afterPgNo = "";
                int pos = text.indexOf(pgNoStr);

                String beforePgNo = text.substring(0, pos);
                if (text.length() > pos + pgNoStr.length()) {
                    afterPgNo = text.substring(pos + pgNoStr.length());
                }

                header = new Phrase();
                header.addAll(PdfUtils.chunkify(beforePgNo, FONT_DEFAULT));

                footer = new Phrase();
                footer.addAll(PdfUtils.chunkify(afterPgNo, FONT_DEFAULT));

            } else {
                header = new Phrase();
                header.addAll(PdfUtils.chunkify(text, FONT_DEFAULT));
            }
        }

        final Chunk one = new Chunk("\n");
        one.setFont(FONT_FIVE_PT);

        // The 5pt line break goes onto the last phrase printed.
        if (footer != null) {
            footer.add(one);
        } else {
            header.add(one);
        }

        HeaderFooter result;
        if (footer == null) {
            result = new HeaderFooter(header, false);
            result.setBorder(Rectangle.NO_BORDER);
        } else {
            result = new HeaderFooter(header, footer);
            result.setBorder(Rectangle.NO_BORDER);
        }
        return result;
    }

    /**
     * False here, so the preview notice appears only when a subclass returns true and preview is
     * set.
     */
    boolean insertPreviewTextInPageHeader() {
        return false;
    }

    private void exportPermuation(Exam exam, final String permuName, final PermuVignetteSource permu, NumberingScheme numbering)
                    throws DocumentException {
        final StructureTableModel stm = new StructureTableModel();
        stm.setSource(permu, numbering);
        final List<StructureRow> structRows = stm.getRowList();

        // Numbers are recomputed per permutation, since row order differs between variants.
        numbers = numbering.calculateNumbers(structRows);

        String title = exam.getName();
        String titleTmp = null;
        String intro;

        // A non-empty TITLE layout value replaces the exam name.
        if ((titleTmp = fetchLayoutValue(null, FredLayoutKey.TITLE)) != null) {
            title = titleTmp;
        }

        String outro = fetchLayoutValue(null, FredLayoutKey.OUTRO);

        if (showCorrectAnswers) {
            title = Intl.intl("fredexport.example.solution") + " " + title;
        }

        addParagraph(title);

        addVSpace(0.4f);

        // The intro is split at "----" like vignette texts; each part gets 0.1cm before and 0.2cm
        // after.
        if ((intro = fetchLayoutValue(null, FredLayoutKey.INTRO)) != null) {
            for (final String source : parsePageBreaks(intro)) {
                if (source.equals("----")) {
                    addNewPage();
                    continue;
                }
                addVSpace(0.1f);
                addParagraph(source);
                addVSpace(0.2f);
            }
        }

        if (permuName != null) {
            addParagraph(permuName);
        }

        // content
        for (StructureRow row : structRows) {
            visitRow(row);
        }

        // Closes the last complex vignette here, so its post-text does not leak into the next
        // variant.
        addPendingComplexVignettePostText();

        if (outro != null) {
            for (String part : parsePageBreaks(outro)) {
                if (part.equals("----")) {
                    addNewPage();
                    continue;
                }
                addVSpace(0.3f);
                addParagraph(part);
            }
        }
    }

    /**
     * Reads the sample-solution or sheet layout depending on exampleSolution. Null or empty raw
     * values yield null; anything else is resolved with variables, where v may be null for
     * document-level keys.
     */
    private String fetchLayoutValue(PermutedVignette v, FredLayoutKey key) {
        String value = null;
        String ptext;

        if (exampleSolution) {
            if ((ptext = exam.getSampleSolutionLayoutValue(key)) != null && !ptext.isEmpty()) {
                value = FredVariables.parseLayoutText(exam, poolSpecs, v, ptext);
            }

        } else {
            if ((ptext = exam.getBogenLayoutValue(key)) != null && !ptext.isEmpty()) {
                value = FredVariables.parseLayoutText(exam, poolSpecs, v, ptext);
            }
        }
        return value;
    }

    /**
     * Reads the same layout source as fetchLayoutValue, but raw, without variable parsing.
     */
    private boolean fetchBooleanLayoutValue(FredLayoutKey key) {
        if (exampleSolution) {
            return FredLayoutKey.booleanValue(exam.getSampleSolutionLayoutValue(key));

        } else {
            return FredLayoutKey.booleanValue(exam.getBogenLayoutValue(key));
        }
    }

    /**
     * Text may be changed in demo mode.
     */
    String filterQuestionText(String text) {
        if (!demo) {
            return text;
        } else {
            // check should question be replaced
            if (MyKram.randBool(30)) {
                return DEMO_QUESTION;
            } else {
                return text;
            }
        }
    }

    /**
     * Header and footer are set before open so they apply from the first page. Failures there are
     * wrapped before the document opens. A content failure closes the document on a best-effort
     * basis and is rethrown, and the listener is called only after a successful close.
     */
    @Override
    final public void execute() throws ExecutionFailedException {
        fireProgress(10, getName(), Intl.intl("fredexport.pr.generation.document"));

        try {
            HeaderFooter header;
            HeaderFooter footer;

            Phrase previewText = null;
            if (preview && insertPreviewTextInPageHeader()) {
                previewText = new Phrase();
                final Vector<Chunk> cs = PdfUtils.chunkify(Intl.intl("fredexport.it.preview.info"), FONT_DEFAULT_BOLD);
                final Chunk c = new Chunk("\n");
                c.setFont(FONT_FIVE_PT);
                cs.add(c);
                previewText.addAll(cs);
            }

            header = createHeaderFooter(previewText, FredLayoutKey.HEADER);
            footer = createHeaderFooter(null, FredLayoutKey.FOOTER);

            document.setHeader(header);
            document.setFooter(footer);
        } catch (DocumentException e) {
            throw new ExecutionFailedException("Dokument erzeugen fehlgeschlagen.", e);
        }

        document.open();
        if (exampleSolution) {
            showCorrectAnswers = true;
        }
        try {
            generateContent();
        } catch (DocumentException e) {
            LOG.error("Could not export document", e);
            try {
                document.close();
            } catch (RuntimeException closeEx) {
                LOG.error("closing document", closeEx);
            }
            throw new ExecutionFailedException("Dokument erzeugen fehlgeschlagen.", e);
        }
        fireProgress(90, getName(), Intl.intl("fredexport.pr.closing.document"));
        document.close();

        if (finished != null)
            finished.actionPerformed(new ActionEvent(this, 1, Intl.intl("fredexport.it.exported.to")
                            + outFile));
    }

    @Override
    final public int progressDialogLevel() {
        return 1;
    }

    /**
     * Marker element: a new page is started where it occurs.
     */
    public final static class NewPageElement implements Element {

        protected NewPageElement() {
        }

        /**
         * Never reaches the document: generateContent turns each marker into newPage() instead of
         * adding it.
         */
        public final boolean process(ElementListener listener) {
            return false;
        }

        @Override
        public final int type() {
            // generateContent recognises markers by this value.
            return -999;
        }

        public final boolean isContent() {
            return false;
        }

        public final boolean isNestable() {
            return false;
        }

        public final ArrayList<?> getChunks() {
            return null;
        }
    }

    /**
     * 72 points per inch and 2.54cm per inch, e.g. 0.4cm becomes about 11.34pt.
     */
    static float cmToPt(final float cm) {
        return (float) (((double) cm) / 2.54 * 72d);
    }
}
