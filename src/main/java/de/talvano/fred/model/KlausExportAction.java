/*
 * Converts an Exam into a document built through the klaus kdk Exam API and writes it to a file.
 * doIt first configures ExamSettings and checks whether every permutation keeps each vignette
 * under the same heading. It then walks the exam's vignettes once, in their unpermuted order,
 * emitting exam parts, vignettes and questions and collecting an external id for each structure
 * row. Finally it describes the order of parts, elements, answers and displayed numbers, either as
 * one unnamed permutation or as one per FredPermutation, referring to items only through those
 * ids. Ids follow fixed rules: a simple vignette uses its unique id, a question in a complex
 * vignette uses the vignette id plus its index in the unpermuted question list, and an answer uses
 * the question id plus its original answer index.
 */
package de.talvano.fred.model;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.MimeTypes;
import de.talvano.common.PointsInterval;
import de.talvano.common.Stuff;
import de.talvano.common.text.MyKram;
import de.talvano.fred.FredMain;
import de.talvano.fred.gui.StructureTableModel;
import de.talvano.klaus.kdk.ExamCompositionException;
import de.talvano.klaus.kdk.ExamPartSettings;
import de.talvano.klaus.kdk.ExamSettings;
import de.talvano.klaus.kdk.FreeTextSettings;
import de.talvano.klaus.kdk.MultipleChoiceSettings;
import de.talvano.klaus.kdk.PermutationSettings;
import de.talvano.klaus.kdk.SingleChoiceSettings;
import de.talvano.klaus.kdk.VignetteSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

class KlausExportAction extends UndoAction {

    private static final Logger LOG = Logger.getLogger(KlausExportAction.class);
    /**
     * Text that filterQuestionText puts in place of a question text in demo exports.
     */
    private final static String DEMO_QUESTION = Intl.intl("klausexport.it.is.demo.no.use.for.real.exam");

    private final ActionListener finisher;
    private ExamSettings examSettings;

    private Exam exam;
    /**
     * Filled by handleVignette with a copy of each complex vignette's question list, keyed by
     * vignette id; indexes into these lists give question ids, so the same question gets the same
     * id in every permutation even when its position changes.
     */
    private HashMap<String, List<FredQuestion>> unpermutedOrderForIdOfComplexVignette;
    /**
     * Document being assembled; doIt creates a fresh one on each call, before any visit method
     * runs.
     */
    @NonNls private de.talvano.klaus.kdk.Exam klaus;


    private boolean demo;
    private String fileName;
    private PointsInterval pointsInterval;
    /**
     * Decided in doIt before the vignettes are visited: when true, headings become exam parts;
     * when false, each heading becomes an empty vignette in the one default part.
     */
    private boolean vignettesInParts;
    /**
     * Tracks whether any element has been emitted yet, so a heading knows whether an open part
     * must be ended first.
     */
    private boolean inExamPart;

    /**
     * Points are stored in thousandths, so 1500 becomes 1.5 points; the points interval passed to
     * the constructor is applied to the question as well.
     */
    private void visitFreetext(FredFreetextQuestion fft, String id) {
        FreeTextSettings freeTextSettings = new FreeTextSettings();
        freeTextSettings.setExternalId(id);
        freeTextSettings.setRows(fft.getRows());
        freeTextSettings.setPoints(fft.getPoints() / 1000.0);
        freeTextSettings.setPointsInterval(pointsInterval);
        freeTextSettings.setSampleSolution(fft.getSampleSolution());
        freeTextSettings.setPointsRestriction(fft.getPointsRestriction());

        klaus.addFreetext(filterQuestionText(fft.getText()), freeTextSettings);
    }

    /**
     * Collects answer texts and the correct ones in original order, then adds a single choice or
     * multiple choice question depending on isMulti; each answer gets the id extIdForAnswer(id,
     * index), matching the ids genAnswersOrdering uses for permuted answer orders. Example: four
     * answers with the second and fourth correct give correctAnsw of two texts and answer ids id_0
     * to id_3.
     */
    private void visitMc(FredMcQuestion mc, String id) {

        String[] answers = new String[mc.countAnswers()];
        boolean[] isCorrect = new boolean[answers.length];
        int correctLen = 0;
        for (int i = 0; i < answers.length; i++) {
            FredAnswer ans = mc.getAnswer(i);
            // A null answer text stays null instead of being sanitized.
            answers[i] = ans.getText() == null ? null : Stuff.sanitizeControlCharacters(ans.getText());
            isCorrect[i] = ans.isCorrect();
            if (isCorrect[i]) {
                correctLen++;
            }
        }

        // Second pass sizes the array exactly to the number of correct answers counted above,
        // keeping their original order.
        String[] correctAnsw = new String[correctLen];
        int runner = 0;
        for (int i = 0; i < isCorrect.length; i++) {
            if (isCorrect[i]) {
                correctAnsw[runner++] = answers[i];
            }
        }

        if (mc.isMulti()) {
            MultipleChoiceSettings mcs = new MultipleChoiceSettings();
            mcs.setExternalId(id);
            mcs.setPoints(mc.getPoints() / 1000.0);
            if (mc.isKprim()) {
                mcs.setKPrim();
            }
            boolean coded = codedAnswers();
            for (int i = 0; i < answers.length; i++) {
                String aid = extIdForAnswer(id, i);
                // Answer ids are registered by answer text, each paired with the answer's original
                // index.
                mcs.setAnswerId(answers[i], aid);
            }
            if (coded) {
                mcs.setAnswersCoded();
            }
            klaus.addMultipleChoiceQuestion(filterQuestionText(mc.getText()), answers, correctAnsw, mcs);
        } else {
            SingleChoiceSettings scs = new SingleChoiceSettings();
            scs.setExternalId(id);
            for (int i = 0; i < answers.length; i++) {
                String aid = extIdForAnswer(id, i);
                scs.setAnswerId(answers[i], aid);
            }
            boolean coded = codedAnswers();
            if (coded) {
                scs.setAnswersCoded();
            }
            scs.setPoints(mc.getPoints() / 1000.0);
            klaus.addSingleChoiceQuestion(filterQuestionText(mc.getText()), answers, correctAnsw, scs);
        }
    }

    /**
     * Whether answers are coded comes from the exam's layout value, the same for every question in
     * the export.
     */
    private boolean codedAnswers() {
        return FredLayoutKey.booleanValue(exam.getBogenLayoutValue(FredLayoutKey.CODED_ANSWERS));
    }

    /**
     * finisher may be null; doIt only notifies it when it is set.
     */
    public KlausExportAction(PointsInterval pointsInterval, Exam exam,
                             boolean demo, String fileName,
                             ActionListener finisher, ExamSettings examSettings) {

        super();
        this.pointsInterval = pointsInterval;
        this.exam = exam;
        this.demo = demo;
        this.fileName = fileName;
        this.examSettings = examSettings;
        this.finisher = finisher;
    }

    /**
     * Runs the whole export; it returns an empty event list both on success and after an error,
     * and the finisher is only notified after the file was written.
     */
    public final Collection<FredEvent> doIt(FredPoolData pd) {
        try {
            // With fewer than two permutations, question numbers are switched off in the settings.
            boolean containingStuff = exam.countPermutations() > 1;
            if (!containingStuff) {
                examSettings.setPrintQuestionNumbers(false);
            }
            examSettings.setGeneratorTool("Fred");
            // Picks the interval whose int value equals pd.pointsInterval; ONE is used when none
            // matches, and if several matched the last one would win.
            ExamSettings.ExamPointsInterval examPointsInterval = ExamSettings.ExamPointsInterval.ONE;
            for (ExamSettings.ExamPointsInterval candidate : ExamSettings.ExamPointsInterval.values()) {
                if (candidate.getIntValue() == pd.pointsInterval) {
                    examPointsInterval = candidate;
                }
            }
            examSettings.setExamPointsInterval(examPointsInterval);
            examSettings.setExternalId(exam.getUniqueId());
            // Must be created before the vignette check and the visit below, since both the visit
            // and voidExampartId calls use it.
            klaus = new de.talvano.klaus.kdk.Exam(exam.getName(), examSettings);
            inExamPart = false;

            // vignettes can only be grouped in exam parts if every permutation keeps each vignette in the same part
            vignettesInParts = true;
            if (exam.countPermutations() >= 2) {
                HashMap<String, String> vignettePartMap = new HashMap<String, String>();
                permutations:
                for (int i = 0; i < exam.countPermutations(); i++) {
                    FredPermutation permutation = exam.getPermutation(i);
                    // Vignettes placed before any heading are recorded under this placeholder part
                    // name.
                    String currentPart = "voidExampart";
                    for (int j = 0; j < permutation.countVignettes(); j++) {
                        PermutedVignette vignette = permutation.getVignette(j);
                        if (vignette.isHeading()) {
                            currentPart = vignette.getUniqueId();
                        } else {
                            if (vignettePartMap.containsKey(vignette.getUniqueId())) {
                                final String part = vignettePartMap.get(vignette.getUniqueId());
                                if (part != null) {
                                    if (!part.equals(currentPart)) {
                                        vignettesInParts = false;
                                        break permutations;
                                    }
                                } else {
                                    // Reached only when a null part name was stored earlier, which
                                    // happens when a heading has a null unique id.
                                    throw new IllegalStateException("Id of vignette must not be null in an exampart");
                                }
                            } else {
                                vignettePartMap.put(vignette.getUniqueId(), currentPart);
                            }
                        }
                    }
                }
            }

            StructureTableModel stm = new StructureTableModel();
            stm.setSource(exam, exam.getNumberingScheme());

            // Reset before visiting, because visitExam fills it and the permutation code below
            // reads it through extIdForQuestionInComplexVignette.
            unpermutedOrderForIdOfComplexVignette = new HashMap<String, List<FredQuestion>>();
            String[] ids = visitExam();
            // An exam without permutations still gets a single permutation describing its own
            // order and numbering.
            if (exam.countPermutations() == 0) {
                addQuestionNumbers();
            } else {
                addPermutations(stm, ids);
            }

            klaus.write(new File(fileName));
            if (finisher != null) {
                finisher.actionPerformed(new ActionEvent(this,
                        1,
                        Intl.intl("fredexport.it.exported.to") + fileName));
            }

            return new LinkedList<FredEvent>();
        } catch (IOException e) {
            LOG.error("", e);
            ExceptionCollector.errorOccured(Intl.intl("klausexport.er.could.not.write"), e, true, null, KlausExportAction.class);
        } catch (ExamCompositionException e) {
            GuiUtils.showErrorPopup("Export fehlgeschlagen", "Der Export ist aufgrund eines strukturellen Fehlers in der Pr\u00fcfung " +
                    "fehlgeschlagen. " + e.getPrintableMessage());
        }
        return new LinkedList<FredEvent>();
    }

    /**
     * Builds one unnamed permutation from the exam's own order: numbers from the numbering scheme
     * plus the part, element and question order. Numbers of numbered questions in complex
     * vignettes are keyed vignetteId_questionIndex, all others by vignette id; rows with an empty
     * number get no entry.
     */
    private void addQuestionNumbers() {
        NumberingScheme scheme = exam.getNumberingScheme();
        boolean splitNumber = FredLayoutKey.booleanValue(exam.getBogenLayoutValue(FredLayoutKey.LINEBREAK_AFTER_NUMBERING));
        StructureTableModel stm = new StructureTableModel();
        stm.setSource(exam, scheme);
        List<StructureRow> questions = stm.getRowList();
        HashMap<StructureRow, String> numbering = scheme.calculateNumbers(questions);
        HashMap<String, String> prettyNumbering = new HashMap<String, String>();
        String lineBreak = "";
        if (splitNumber) {
            // This is the two characters backslash and n, not a real newline, so number 3 becomes
            // 3 followed by a literal backslash-n.
            lineBreak = "\\n";
        }
        for (StructureRow row : questions) {
            String num = "";
            if (numbering.get(row) != null) {
                num = numbering.get(row);
            }
            PermutedVignette vignette = row.getVignette();
            if (!row.isHeading() && vignette.isComplex() && row.isNumbered()) {
                if (!Stuff.isEmptyString(num)) {
                    prettyNumbering.put(row.getVignette().getUniqueId() + '_' + row.getQuestionIndex(), num + lineBreak);
                }
            } else {
                if (!Stuff.isEmptyString(num)) {
                    prettyNumbering.put(row.getVignette().getUniqueId(), num + lineBreak);
                }
            }
        }

        List<String> partsOrder = new LinkedList<String>();
        HashMap<String, List<String>> elementsOrderInExamparts = new HashMap<String, List<String>>();
        HashMap<String, List<String>> elementsOrderInVignettes = new HashMap<String, List<String>>();
        List<String> currentPart = null;
        // With no permutations vignettesInParts stays true, so here headings always start a new
        // part, matching what handleVignette emitted.
        for (int i = 0; i < exam.countVignettes(); i++) {
            final PermutedVignette vignette = exam.getVignette(i);
            String vignetteId = vignette.getUniqueId();
            if (vignette.isHeading()) {
                currentPart = new LinkedList<String>();
                elementsOrderInExamparts.put(vignetteId, currentPart);
                partsOrder.add(vignetteId);
            } else {
                // Elements before the first heading go into the kdk's default part, added once.
                if (currentPart == null) {
                    currentPart = new LinkedList<String>();
                    partsOrder.add(klaus.voidExampartId());
                    elementsOrderInExamparts.put(klaus.voidExampartId(), currentPart);
                }
                // Only FREE and MC questions are listed inside a complex vignette, since only
                // those were added to the document as questions.
                if (vignette.isComplex()) {
                    currentPart.add(vignetteId);
                    List<String> liste = new LinkedList<String>();
                    elementsOrderInVignettes.put(vignetteId, liste);
                    for (int j = 0; j < vignette.countQuestions(); j++) {
                        FredQuestion fredQuestion = vignette.getQuestion(j);
                        if (fredQuestion.getType() == FredQuestionType.FREE || fredQuestion.getType() == FredQuestionType.MC) {
                            liste.add(extIdForQuestionInComplexVignette(vignetteId, fredQuestion));
                        }
                    }
                } else {
                    currentPart.add(vignetteId);
                }
            }
        }
        PermutationSettings permSettings = new PermutationSettings();
        permSettings.setPartsOrder(partsOrder);
        permSettings.setElementsOrderInExamparts(elementsOrderInExamparts);
        permSettings.setElementsOrderInVignettes(elementsOrderInVignettes);
        permSettings.setNumbering(prettyNumbering);
        klaus.addPermutation("", permSettings);
    }

    /**
     * Adds one named permutation per FredPermutation, using the same id rules as the visit, so
     * every listed id already exists in the document. subStm is reused and re-pointed at each
     * permutation; stm is the unpermuted model shared by all of them.
     */
    private void addPermutations(StructureTableModel stm, String[] ids) {
        StructureTableModel subStm = new StructureTableModel();
        for (int i = 0; i < exam.countPermutations(); i++) {
            FredPermutation permutation = exam.getPermutation(i);
            subStm.setSource(permutation, exam.getNumberingScheme());

            List<String> currentPart = null;
            List<String> partsOrder = new LinkedList<String>();
            HashMap<String, List<String>> elementsOrderInExamparts = new HashMap<String, List<String>>();
            // These two maps stay null when the permutation has no vignette element or no question
            // vignette respectively, and are passed on as null.
            HashMap<String, List<String>> elementsOrderInVignettes = null;
            HashMap<String, List<String>> answersOrderInQuestions = null;
            for (int j = 0; j < permutation.countVignettes(); j++) {
                PermutedVignette vignette = permutation.getVignette(j);
                String vignetteId = vignette.getUniqueId();
                if (vignette.isHeading()) {
                    // Must mirror handleVignette: a heading is a part only when vignettesInParts
                    // is true, otherwise it was emitted as an empty vignette, so it is listed as
                    // an element with an empty question list.
                    if (vignettesInParts) {
                        currentPart = new LinkedList<String>();
                        partsOrder.add(vignetteId);
                        elementsOrderInExamparts.put(vignetteId, currentPart);
                    } else {
                        if (currentPart == null) {
                            currentPart = new LinkedList<String>();
                            partsOrder.add(klaus.voidExampartId());
                            elementsOrderInExamparts.put(klaus.voidExampartId(), currentPart);
                        }
                        currentPart.add(vignetteId);
                        if (elementsOrderInVignettes == null) {
                            elementsOrderInVignettes = new HashMap<String, List<String>>();
                        }
                        elementsOrderInVignettes.put(vignetteId, new LinkedList<String>());
                    }
                } else {
                    if (currentPart == null) {
                        currentPart = new LinkedList<String>();
                        partsOrder.add(klaus.voidExampartId());
                        elementsOrderInExamparts.put(klaus.voidExampartId(), currentPart);
                    }
                    if (vignette.isComplex()) {
                        currentPart.add(vignetteId);
                        List<String> liste = new LinkedList<String>();
                        if (elementsOrderInVignettes == null) {
                            elementsOrderInVignettes = new HashMap<String, List<String>>();
                        }
                        elementsOrderInVignettes.put(vignetteId, liste);
                        for (int k = 0; k < vignette.countQuestions(); k++) {
                            FredQuestion fredQuestion = vignette.getQuestion(k);
                            if (fredQuestion.getType() == FredQuestionType.FREE || fredQuestion.getType() == FredQuestionType.MC) {
                                liste.add(extIdForQuestionInComplexVignette(vignetteId, fredQuestion));
                            }
                        }
                    } else {
                        currentPart.add(vignetteId);
                    }
                    if (answersOrderInQuestions == null) {
                        answersOrderInQuestions = new HashMap<String, List<String>>();
                    }
                    // Answer orders are collected for every non-heading vignette; maps from
                    // different vignettes merge because their question ids differ.
                    answersOrderInQuestions.putAll(genAnswersOrdering(vignette));
                }
            }

            PermutationSettings permSettings = new PermutationSettings();
            permSettings.setPartsOrder(partsOrder);
            permSettings.setElementsOrderInExamparts(elementsOrderInExamparts);
            permSettings.setElementsOrderInVignettes(elementsOrderInVignettes);
            permSettings.setAnswersOrderInQuestions(answersOrderInQuestions);

            // Numbers come from the permuted model but are keyed by the ids of the matching rows
            // in the unpermuted model.
            Map<String, String> prettyNumbers = getPermutedQuestionNumbers(stm, subStm, ids);
            permSettings.setNumbering(prettyNumbers);

            klaus.addPermutation(permutation.getName(), permSettings);
        }
    }

    /**
     * Maps each MC question's id to its answer ids in this vignette's display order. ordering[j]
     * is the original index shown at position j, so ordering {2,0,1} for question v7 gives v7_2,
     * v7_0, v7_1.
     */
    private HashMap<String, List<String>> genAnswersOrdering(PermutedVignette vignette) {
        HashMap<String, List<String>> result = new HashMap<String, List<String>>();
        for (int k = 0; k < vignette.countQuestions(); k++) {
            FredQuestion fredQuestion = vignette.getQuestion(k);
            if (fredQuestion.isMc()) {
                // Simple vignettes use the vignette id as question id, the same id handleVignette
                // passed to handleQuestion.
                String id = vignette.isComplex() ? extIdForQuestionInComplexVignette(vignette.getUniqueId(), fredQuestion) : vignette.getUniqueId();
                FredMcQuestion mc = (FredMcQuestion) fredQuestion;
                int[] ordering = vignette.getAnswerOrder(mc);
                List<String> answerList = new ArrayList<String>();
                for (int j = 0; j < mc.countAnswers(); j++) {
                    answerList.add(extIdForAnswer(id, ordering[j]));
                }
                result.put(id, answerList);
            }
        }
        return result;
    }

    /**
     * Joins question id and answer index with an underscore, so question q with index 3 gives q_3.
     */
    private static String extIdForAnswer(String id, int i) {
        StringBuffer buffy = new StringBuffer();
        buffy.append(id);
        buffy.append("_");
        buffy.append(i);
        return buffy.toString();
    }

    /**
     * Uses the question's position in the unpermuted copy stored by handleVignette, so the
     * vignette must have been visited first; the third question of vignette v gives v_2.
     */
    private String extIdForQuestionInComplexVignette(String vignetteId, FredQuestion question) {
        StringBuffer buffy = new StringBuffer();
        buffy.append(vignetteId);
        buffy.append("_");
        buffy.append(unpermutedOrderForIdOfComplexVignette.get(vignetteId).indexOf(question));
        return buffy.toString();
    }

    /**
     * Builds idList with one entry per row of the unpermuted model, aligned with the ids that
     * visitExam returned, then maps the id of every row that has a non-empty number in the
     * permuted model to that number.
     */
    private static Map<String, String> getPermutedQuestionNumbers(StructureTableModel stm, StructureTableModel subStm, String[] ids) {
        Map<String, String> prettyNumbering = new HashMap<String, String>();

        List<String> idList = new LinkedList<String>();
        int offset = 0;
        // Question rows of a type that is neither a real question nor HEADING received no id
        // during the visit, so they get an empty placeholder and offset shifts later rows back by
        // one. Example: rows v1, an explanation, then a question give idList v1, empty, ids[1].
        for (int i = 0; i < stm.getRowCount(); i++) {
            StructureRow r = stm.getRow(i);
            if (r.getType() == StructureRow.Type.QUESTION) {
                if (!r.getQuestion().getType().isRealQuestion()) {
                    if (r.getQuestion().getType().isRealQuestion() || r.getQuestion().getType() == FredQuestionType.HEADING) {
                        idList.add(ids[i - offset]);
                    } else {
                        offset++;
                        idList.add("");
                    }
                } else {
                    idList.add(ids[i - offset]);
                }
            } else {
                idList.add(ids[i - offset]);
            }
        }

        // Rows are matched across the two models with stm.indexOf, so the permuted row must also
        // be found in the unpermuted model.
        for (int i = 0; i < subStm.getRowCount(); i++) {
            StructureRow subR = subStm.getRow(i);
            if (!Stuff.isEmptyString(subStm.getNumber(subR), true)) {
                prettyNumbering.put(idList.get(stm.indexOf(subR)), subStm.getNumber(subR));
            }
        }
        return prettyNumbering;
    }

    /**
     * Visits the vignettes in exam order, emitting them into the document and returning all their
     * ids flattened in that same order.
     */
    private String[] visitExam() throws IOException {
        List<String> ids = new LinkedList<String>();
        for (int i = 0; i < exam.countVignettes(); i++) {
            PermutedVignette pv = exam.getVignette(i);
            ids.addAll(handleVignette(pv));
        }
        return ids.toArray(new String[ids.size()]);
    }

    /**
     * Emits one vignette and returns its ids in structure order: the vignette id, then for a
     * complex vignette one id per MC or FREE question and vignetteId_heading for each HEADING
     * question.
     */
    private List<String> handleVignette(PermutedVignette vignette) throws IOException {
        LinkedList<String> ids = new LinkedList<String>();
        String vignetteId = vignette.getUniqueId();


        if (vignette.isHeading()) {
            if (vignettesInParts) {
                // Any earlier element sets inExamPart, so every heading except one at the very
                // start first ends the currently open part.
                if (inExamPart) {
                    klaus.examPartEnd();
                }
                ExamPartSettings settings = new ExamPartSettings();
                settings.setExternalId(vignetteId);
                ids.add(vignetteId);
                klaus.examPartBegin(vignette.getName(), settings);

            } else {
                // Without parts, a heading is written as a vignette with a name and no content.
                VignetteSettings settings = new VignetteSettings();
                settings.setExternalId(vignetteId);
                ids.add(vignetteId);
                klaus.vignetteBegin(vignette.getName(), settings);
                klaus.vignetteEnd();
            }

        } else {
            if (vignette.isComplex()) {
                VignetteSettings settings = new VignetteSettings();
                settings.setExternalId(vignetteId);
                ids.add(vignetteId);
                // The copy fixes the unpermuted order that all later question ids are derived
                // from.
                List<FredQuestion> questList = vignette.getQuestListCopy();
                unpermutedOrderForIdOfComplexVignette.put(vignetteId, questList);
                String vignetteName = "";
                // All settings and the name must be gathered before vignetteBegin, so this pass
                // only collects them; the questions are emitted afterwards.
                for (int i = 0; i < vignette.countQuestions(); i++) {
                    FredQuestion question = vignette.getQuestion(i);
                    switch (question.getType()) {
                        case MC:
                        case FREE:
                            ids.add(extIdForQuestionInComplexVignette(vignetteId, question));
                            break;
                        case IMAGE:
                            FredImageQuestion ifrq = (FredImageQuestion) question;
                            String description = "";
                            String ext = MimeTypes.extensionForMime(ifrq.getMimetype());
                            int fileId = ifrq.getFileId();
                            File scannedImage = FredMain.getImageFile(fileId, ext);
                            settings.setImage(scannedImage, ifrq.getMimetype(), description, ifrq.getWidthMm(),
                                    ifrq.getHeightMm());
                            break;
                        case EXPLANATION:
                            String introduction = question.getText();
                            settings.setIntroduction(introduction);
                            break;
                        case OUTRO:
                            String outtake = question.getText();

                            settings.setOuttake(outtake);

                            break;
                        case HEADING:
                            // If several HEADING questions exist, the last one gives the vignette
                            // name; without any the name stays empty.
                            vignetteName = question.getText();
                            ids.add(vignetteId + "_heading");
                            break;
                        default:
                            break;
                    }

                }

                klaus.vignetteBegin(vignetteName, settings);
                // Every question in the copy is passed on, and handleQuestion ignores all types
                // except MC and FREE.
                for (FredQuestion question : questList) {
                    handleQuestion(question, extIdForQuestionInComplexVignette(vignetteId, question));
                }
                klaus.vignetteEnd();

            } else {
                // A simple vignette holds its question at index 0 and shares the vignette's id.
                FredQuestion question = vignette.getQuestion(0);
                ids.add(vignetteId);
                handleQuestion(question, vignetteId);
            }

        }
        // Set after every element, including headings and simple vignettes.
        inExamPart = true;
        return ids;
    }

    /**
     * Only MC and FREE questions produce document content; the other types were handled as
     * vignette settings or ids in handleVignette.
     */
    private void handleQuestion(FredQuestion question, String id) {
        switch (question.getType()) {
            case MC:
                FredMcQuestion mcq = (FredMcQuestion) question;
                visitMc(mcq, id);
                break;
            case FREE:
                FredFreetextQuestion fft = (FredFreetextQuestion) question;
                visitFreetext(fft, id);
                break;
            case IMAGE:
                break;
            case EXPLANATION:

                break;
            case OUTRO:
                break;
            case HEADING:
                break;
            default:
                break;
        }
    }


    /**
     * An export changes no pool data, so undoing returns no events and does nothing.
     */
    public final Collection<FredEvent> undoIt(FredPoolData pd) {
        return new LinkedList<FredEvent>();
    }

    /**
     * In demo mode, when MyKram.randBool(30) returns true, the whole text is replaced by
     * DEMO_QUESTION; otherwise control characters are sanitized.
     */
    private String filterQuestionText(String question) {
        if (demo && MyKram.randBool(30)) {
            return DEMO_QUESTION;
        }
        return Stuff.sanitizeControlCharacters(question);
    }
}
