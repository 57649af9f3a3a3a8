package de.talvano.common.oqf;

import de.talvano.common.Base64;
import de.talvano.common.Language;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import net.n3.nanoxml.XMLElement;

/**
 * Exporter for version 14 of the OQF format.
 *
 * @see OqfExport
 */
public final class OqfExportV14 extends OqfExport {

    /**
     * Builds the version 14 OQF tree one element at a time. Blocks nest through currentBlock and
     * the lastBlocks stack, and every content element goes into the block that is currently open.
     */
    private String name;
    private Map<Language, String> description;
    private Map<String, String> additionalQuestionnaireAttributes;
    private String about;
    private String languagesString;
    private boolean exportLanguage;

    public OqfExportV14(String name, Map<Language, String> description, String about,
            Language exportLanguage, Collection<Language> questionnaireLanguages, boolean exportLanguage_,
            String pqsDtd, XMLElement pqsXmlElement, Map<String, String> additionalQuestionnaireAttributes) {

        this.name = name;
        this.description = description;
        this.about = null;
        this.exportLanguage = false;
        this.pqsDtd = null;
        this.pqsXmlElement = null;
        // The LANGUAGES value is built from a one-element list holding only the export language.
        List<Language> languagesList = new ArrayList<Language>();
        languagesList.add(exportLanguage);
        languagesString = Language.twoLetterCodesString(languagesList);
        this.additionalQuestionnaireAttributes = additionalQuestionnaireAttributes;
    }

    /**
     * Adds a mc question to the export.
     *
     * @param text               the intl. question text
     * @param tutor              is the question only for editors set?
     * @param compulsory         should the question be answered compulsory?
     * @param weight             the weight of the question
     * @param multipleAnswers    can there be multiples answers?
     * @param answers            the intl. texts of the answers
     * @param externalIds        the answers' external ids
     * @param answerWeights      the weights for the answers
     * @param refuseAnswerText   the intl. text for the refuse field (unused)
     * @param otherAnswerText    the intl. text for the 'other' field (unused)
     * @param noteLabel          the intl. label for the note field (unused)
     * @param standardLabel      the intl. label for the value field (unused)
     * @param place              the place within the block
     * @param metas              the metas on the question
     */
    @Override
    public final void addMCQuestion(Map<Language, String> text, Boolean tutor, Boolean compulsory,
                                    Integer weight, boolean multipleAnswers, Map<Language, List<String>> answers,
                                    List<String> externalIds, List<Integer> answerWeights, Map<Language, String> refuseAnswerText,
                                    Map<Language, String> otherAnswerText, Map<Language, String> noteLabel,
                                    Map<Language, String> standardLabel, int place, Map<String, Map<Language, String>> metas) {

        // The canonical answer list sets how many ANSWER children there are and in what order.
        // answers must hold an entry for Language.CANONICAL_LANGUAGE. answerWeights and every
        // translated list need at least that many entries, or get(i) throws. externalIds may be
        // null or shorter.
        XMLElement mcQuesElt = new XMLElement();
        mcQuesElt.setName("MCQUESTION");
        // Single-choice questions carry no IS_MULTISELECT meta at all, not one with a false value.
        if (multipleAnswers) {
            addMetaChild(mcQuesElt, "IS_MULTISELECT", "TRUE");
        }
        // Metas are added before text and answers because the DTD declares MCQUESTION as
        // (META*,INTLVAL*,ANSWER*).
        addMetas(mcQuesElt, metas);

        // No weight is passed here; the question's WEIGHT is set after the answers, and only when
        // it is non-null.
        addStandardFragenAtts(mcQuesElt, text, tutor, compulsory, null, place, null, null);

        setAttAndIntl(mcQuesElt, "REFUSEANSWER", null);
        setAttAndIntl(mcQuesElt, "OTHERANSWER", null);

        List<String> canonicalAnswersList;
        canonicalAnswersList = answers.get(Language.CANONICAL_LANGUAGE);

        for (int i = 0; i < canonicalAnswersList.size(); i++) {
            String answerText = canonicalAnswersList.get(i);
            XMLElement answerXe = new XMLElement();
            answerXe.setName("ANSWER");
            answerXe.setAttribute("TEXT", answerText);
            // PLACE is one-based, so the first canonical answer (i = 0) gets PLACE "1".
            answerXe.setAttribute("PLACE", String.valueOf(i + 1));
            // A null weight leaves WEIGHT off this answer, which the DTD allows as #IMPLIED.
            Integer answerWeight = answerWeights.get(i);
            if (answerWeight != null) {
                answerXe.setAttribute("WEIGHT", String.valueOf(answerWeight));
            }

            // A missing or null id at position i simply adds no EXTERNALID meta to this answer.
            if (externalIds != null && externalIds.size() > i) {
                String externalId = externalIds.get(i);
                if (externalId != null) {
                    addMetaChild(answerXe, "EXTERNALID", externalId);
                }
            }

            // add the translated answer texts, but only if there are any
            XMLElement intlElt = new XMLElement();
            intlElt.setName("INTLVAL");
            intlElt.setAttribute("KEY", "TEXT");
            // The DTD requires INTLVAL to have at least one LANGENTRY. This flag keeps an empty
            // INTLVAL out when answers holds only the canonical language.
            boolean hasTranslations = false;
            for (Map.Entry<Language, List<String>> mapEntry : answers.entrySet()) {
                Language lang = mapEntry.getKey();
                if (!lang.equals(Language.CANONICAL_LANGUAGE)) {
                    hasTranslations = true;
                    XMLElement langentryElt = new XMLElement();
                    langentryElt.setName("LANGENTRY");
                    langentryElt.setAttribute("LANG", lang.getTwoLetterCode());
                    List<?> theseAnswers = mapEntry.getValue();
                    // Index i pairs each translation with canonical answer i, so every language's
                    // list must use the same order.
                    langentryElt.setAttribute("VALUE", String.valueOf((Serializable) theseAnswers.get(i)));
                    intlElt.addChild(langentryElt);
                }
            }
            if (hasTranslations) {
                answerXe.addChild(intlElt);
            }
            mcQuesElt.addChild(answerXe);
        }
        if (weight != null) {
            mcQuesElt.setAttribute("WEIGHT", String.valueOf(weight));
        }
        addToCurrentBlock(mcQuesElt);
    }

    /**
     * Adds a subheading to the export.
     *
     * @param name       the intl. name of the heading
     * @param tutor      is the heading for editors only?
     * @param place      the place of the heading within the block
     * @param meta       the meta data of that heading
     */
    @Override
    public final void addSubheading(Map<Language, String> name, Boolean tutor, int place,
                                    Map<String, Map<Language, String>> meta) {

        // A heading has no question text; its label goes into NAME, which the DTD requires.
        XMLElement headingQElt = new XMLElement();
        headingQElt.setName("HEADING");
        addMetas(headingQElt, meta);
        addStandardFragenAtts(headingQElt, null, tutor, null, null, place, null, null);
        setAttAndIntl(headingQElt, "NAME", name);
        addToCurrentBlock(headingQElt);
    }

    /**
     * Adds an image to the export.
     *
     * @param name      the name of the image
     * @param width     the width of the image
     * @param height    the height of the image
     * @param mimetypes the intl mimetypes of the image
     * @param images    the files
     * @param place     the place of the image within the block
     * @param metas     the metas of the image
     * @throws java.io.IOException an error occurred
     */
    @Override
    public final void addImage(String name, Integer width, Integer height, Map<Language, String> mimetypes,
                               Map<Language, File> images, int place, Map<String, Map<Language, String>> metas)
            throws IOException {

        // If either map is null, nothing is added to the block and no error is raised.
        if (images == null || mimetypes == null) return;
        XMLElement imageElt = new XMLElement();
        imageElt.setName("IMAGE");
        addMetas(imageElt, metas);
        imageElt.setAttribute("NAME", name);
        addStandardFragenAtts(imageElt, null, null, null, null, place, null, null);
        imageElt.setAttribute("WIDTH", String.valueOf(width));
        imageElt.setAttribute("HEIGHT", String.valueOf(height));

        // The mimetype for each image is looked up under the same language key. A language without
        // a mimetype entry gets a null MIMETYPE.
        for (Language lang : images.keySet()) {
            XMLElement imageElt2 = new XMLElement();
            imageElt2.setName("IMAGEDATA");
            // The canonical image carries no LANG attribute, which the DTD allows as #IMPLIED;
            // every other language is tagged with its two-letter code.
            if (!lang.equals(Language.CANONICAL_LANGUAGE)) {
                imageElt2.setAttribute("LANG", lang.getTwoLetterCode());
            }
            imageElt2.setAttribute("MIMETYPE", mimetypes.get(lang));
            File image = images.get(lang);
            String base64 =
                    Base64.encodeFromFile(image.getAbsolutePath());
            imageElt2.setContent(base64);
            imageElt.addChild(imageElt2);
        }
        addToCurrentBlock(imageElt);
    }

    /**
     * Adds an explanation to the export.
     *
     * @param name the intl. name of the explanation
     * @param tutor is this for editors only?
     * @param place the place of the explanation within the block
     * @param metas the metas of the explanation
     */
    @Override
    public final void addExplanation(Map<Language, String> name, Boolean tutor, int place,
                                     Map<String, Map<Language, String>> metas) {

        // The explanation text goes into NAME, not TEXT, which matches the EXPLANATION attribute
        // list in the DTD.
        XMLElement explanQElt = new XMLElement();
        explanQElt.setName("EXPLANATION");
        addMetas(explanQElt, metas);
        addStandardFragenAtts(explanQElt, null, tutor, null, null, place, null, null);
        setAttAndIntl(explanQElt, "NAME", name);
        addToCurrentBlock(explanQElt);
    }

    /**
     * Adds a free text question to the export.
     *
     * @param text      the intl. label of that question
     * @param tutor     is this question only visible to editors?
     * @param compulsory should the question be answered compulsory?
     * @param public_   is the answer to be public?
     * @param rows      the number of rows of the freetext field
     * @param noteLabel the label for the note field (unused)
     * @param note      the intl. note for the question (unused)
     * @param place     the place of the question within the block
     * @param metas     the metas for the question
     * @param fieldImage the image for that question
     * @throws IOException if an I/O error occurs
     */
    @Override
    public final void addFreetextQuestion(Map<Language, String> text, Boolean tutor, Boolean compulsory,
                                          Boolean public_, Integer rows, Map<Language, String> noteLabel,
                                          Map<Language, String> note, int place, Map<String, Map<Language, String>> metas,
                                          ImageInfo fieldImage) throws IOException {

        XMLElement electedFTQuestion = new XMLElement();
        electedFTQuestion.setName("FREEQUESTION");
        addMetas(electedFTQuestion, metas);
        addStandardFragenAtts(electedFTQuestion, text, tutor, compulsory, public_, place,
                null, null);
        electedFTQuestion.setAttribute("ROWS", String.valueOf(rows));

        // The field image is optional. Its IMAGEDATA carries no LANG, so one image serves every
        // language.
        if (fieldImage != null) {
            electedFTQuestion.setAttribute("FIELD_IMAGE_WIDTH", String.valueOf(fieldImage.width));
            electedFTQuestion.setAttribute("FIELD_IMAGE_HEIGHT", String.valueOf(fieldImage.height));

            XMLElement imageDataElt = new XMLElement();
            imageDataElt.setName("IMAGEDATA");
            imageDataElt.setAttribute("MIMETYPE", fieldImage.mimeType);
            File image = fieldImage.file;
            String base64 =
                    Base64.encodeFromFile(image.getAbsolutePath());
            imageDataElt.setContent(base64);
            electedFTQuestion.addChild(imageDataElt);
        }

        addToCurrentBlock(electedFTQuestion);
    }

    /**
     * Closes the current block and attaches it to its parent block.
     *
     * @param metas the metas for that block
     */
    @Override
    public final void endQuestionBlock(Map<String, Map<Language, String>> metas) {

        // A block becomes a child of its parent only when it is closed here. Closing the outermost
        // block empties the stack, so currentBlock becomes null; topBlock still holds that block.
        XMLElement lastBlock = null;
        if (!(lastBlocks.isEmpty())) {
            lastBlock = lastBlocks.pop();
        }
        if (lastBlock != null && currentBlock != null) {
            addMetas(currentBlock, metas);
            lastBlock.addChild(currentBlock);
        }
        currentBlock = lastBlock;
    }

    /**
     * Adds a permutation information to the export.
     *
     * @param name ist the perm name of the permutation
     * @param perms the permutations in external ids
     * @param answs the numbers of questions
     * @param otherPermsTagsPerLang the variants
     */
    @Override
    public final void addPermutation(String name, String[] perms, String[] answs,
                                     Map<String, List<Integer>> otherPermsTagsPerLang) {

        XMLElement permutationElt = new XMLElement();
        permutationElt.setName("PERMUTATION");
        permutationElt.setAttribute("NAME", name);

        for (int i = 0; i < perms.length; ++i) {
            // i is zero-based!!
            String variants;
            // A null map, or a perm id with no entry, gives an empty ANSWERS value. The attribute
            // is still written because the DTD declares it #REQUIRED.
            if (otherPermsTagsPerLang != null) {
                List<?> variantsO = otherPermsTagsPerLang.get(perms[i]);
                String variantsStr;
                if (variantsO == null) {
                    variantsStr = "";
                } else {
                    StringBuffer variantsBuf = new StringBuffer();
                    // Variant numbers are joined with commas and no trailing separator, so [2, 5,
                    // 7] becomes "2,5,7".
                    for (int j = 0; j < variantsO.size(); j++) {
                        variantsBuf.append(variantsO.get(j));
                        if (j < variantsO.size() - 1) {
                            variantsBuf.append(",");
                        }
                    }
                    variantsStr = variantsBuf.toString();
                }
                variants = variantsStr;
            } else {
                variants = "";
            }
            XMLElement externalIdRefElt = new XMLElement();
            externalIdRefElt.setName("EXTERNALIDREF");
            externalIdRefElt.setAttribute("ID", perms[i]);
            // answs runs in step with perms and needs at least perms.length entries.
            externalIdRefElt.setAttribute("NO", answs[i]);
            externalIdRefElt.setAttribute("ANSWERS", variants);
            permutationElt.addChild(externalIdRefElt);
        }
        // Permutations are collected apart from the block tree, not added to the current block.
        permutations.add(permutationElt);
    }


    @Override
    public final void startQuestionBlock(String name, boolean rand, boolean tutor, int place, List<Object> filterquestions,
                                         int absolute_position, Map<String, Map<Language, String>> metas) {
        XMLElement questionBlockElt = new XMLElement();
        // NAME is #REQUIRED in the DTD, so a null name is written as an empty string.
        if (name == null)
            name = "";
        questionBlockElt.setName("QUESTIONBLOCK");
        questionBlockElt.setAttribute("NAME", name);
        questionBlockElt.setAttribute("RANDOMIZED", "false");
        questionBlockElt.setAttribute("TUTOR", "false");
        questionBlockElt.setAttribute("PLACE", String.valueOf(place));
        questionBlockElt.setAttribute("TARGETLAYER", "0");
        addMetas(questionBlockElt, metas);
        // The first block opened becomes the root. Later blocks nest inside it when they are
        // closed.
        if (topBlock == null) topBlock = questionBlockElt;
        // The open block is pushed before currentBlock is replaced, so endQuestionBlock can pop it
        // back as the parent.
        if (currentBlock != null) lastBlocks.push(currentBlock);
        currentBlock = questionBlockElt;
    }

    @Override
    protected final XMLElement getQuestionnaireXMLElement() {
        XMLElement questionnaireXe = new XMLElement();
        questionnaireXe.setName("QUESTIONNAIRE");
        questionnaireXe.setAttribute("NAME", name);
        setAttAndIntl(questionnaireXe, "DESCRIPTION", description);
        // ABOUT is optional in the DTD and is only written when set.
        if (about != null) questionnaireXe.setAttribute("ABOUT", about);
        // This value must match the VERSION default declared in exportDtd.
        questionnaireXe.setAttribute("VERSION", "14");

        // LANGUAGES is written only when exportLanguage is set.
        if (exportLanguage) {
            questionnaireXe.setAttribute("LANGUAGES", languagesString);
        }

        // These extra attributes are set last, so a key matching NAME, VERSION or another earlier
        // attribute is applied after it. The map must not be null.
        for (Map.Entry<String, String> mapEntry : additionalQuestionnaireAttributes.entrySet()) {
            questionnaireXe.setAttribute(mapEntry.getKey(), mapEntry.getValue());
        }

        return questionnaireXe;
    }

    /**
     * Adds the attributes common for each question type to the export.
     *
     * @param parent             the parent XMLElement of this question
     * @param asked              the intl. text of this question
     * @param tutor              is this question only available for tutors/editors?
     * @param zwang              should it be answered compulsory?
     * @param publicAnswer       is the answer public?
     * @param place              the place within the block
     * @param nextLabel          the intl. label of the note field
     * @param optionalFieldLabel the intl. note
     */
    private static void addStandardFragenAtts(XMLElement parent, Map<Language, String> asked, Boolean tutor, Boolean zwang,
                                              Boolean publicAnswer, int place, Map<Language, String> nextLabel,
                                              Map<Language, String> optionalFieldLabel) {
        // Each null argument leaves its attribute out entirely; PLACE is the only attribute always
        // written.
        if (asked != null) {
            setAttAndIntl(parent, "TEXT", asked);
        }
        if (tutor != null) {
            parent.setAttribute("TUTOR", String.valueOf(tutor));
        }
        if (zwang != null) {
            parent.setAttribute("ZWANG", String.valueOf(zwang));
        }

        if (publicAnswer != null) {
            parent.setAttribute("PUBLIC", String.valueOf(publicAnswer));
        }

        parent.setAttribute("PLACE", String.valueOf(place));
        // nextLabel is written as NOTELABEL and optionalFieldLabel as NOTE.
        if (nextLabel != null) {
            setAttAndIntl(parent, "NOTELABEL", nextLabel);
        }
        if (optionalFieldLabel != null) {
            setAttAndIntl(parent, "NOTE", optionalFieldLabel);
        }
    }

    /**
     * The non-changed part of the DTD. Contains the required parts for
     * exporting an OQF.
     *
     * @return the non-changed part of the DTD
     */
    @Override
    public final String exportDtd() {
        // Returns the internal DTD subset written ahead of the questionnaire. The element and
        // attribute lists here must stay in step with what the add methods produce.
        StringBuilder result = new StringBuilder();
        result.append("<!DOCTYPE QUESTIONNAIRE [\n");
        result.append("  <!ELEMENT QUESTIONNAIRE (META*,INTLVAL?," +
                "QUESTIONBLOCK,INDICATOR*,PERMUTATION*");
        // The optional PQS slot in the content model is declared only when pqsDtd is present. Its
        // declarations are appended just before the subset closes.
        if (pqsDtd != null) {
            result.append(",PQS?");
        }
        result.append(")>\n");
        result.append("    <!ATTLIST QUESTIONNAIRE\n");
        result.append("              NAME CDATA #REQUIRED\n");
        result.append("              DESCRIPTION CDATA #IMPLIED\n");
        result.append("              ABOUT CDATA #IMPLIED\n");
        result.append("              LANGUAGES CDATA #IMPLIED\n");
        result.append("              VERSION CDATA \"").append("14").append("\"\n");
        result.append("              WEIGHT_FACTOR CDATA #IMPLIED>\n");
        result.append("      <!ELEMENT INTLVAL (LANGENTRY+)>\n");
        result.append("        <!ATTLIST INTLVAL KEY CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT LANGENTRY EMPTY>\n");
        result.append("        <!ATTLIST LANGENTRY\n");
        result.append("                  LANG CDATA #REQUIRED\n");
        result.append("                  VALUE CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT META (INTLVAL?)>\n");
        result.append("        <!ATTLIST META\n");
        result.append("                  KEY CDATA #REQUIRED\n");
        result.append("                  VALUE CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT INDICATOR (INTLVAL?)>\n");
        result.append("        <!ATTLIST INDICATOR\n");
        result.append("                  NAME CDATA #REQUIRED\n");
        result.append("                  USERID CDATA #IMPLIED\n");
        result.append("                  QUESTIONINDICES CDATA #REQUIRED\n");
        result.append("                  IMPORTANCE CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  TYPE CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT QUESTIONBLOCK (META*,FILTERQUESTION*,(");
        result.append("MCQUESTION|SCALEDQUESTION|NUMBERQUESTION|FREEQUESTION|HEADING|EXPLANATION|QUESTIONBLOCK|IMAGE");
        result.append(")*)>\n");
        result.append("        <!ATTLIST QUESTIONBLOCK\n");
        result.append("                  NAME CDATA #REQUIRED\n");
        result.append("                  RANDOMIZED CDATA #REQUIRED\n");
        result.append("                  TUTOR CDATA #IMPLIED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  TARGETLAYER CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT FILTERQUESTION (FILTERANSWER*)>\n");
        result.append("        <!ATTLIST FILTERQUESTION\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  QUESTION CDATA #REQUIRED\n");
        result.append("                  FILTERTYPE CDATA #REQUIRED\n");
        result.append("                  RELATION2NEXT CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT FILTERANSWER EMPTY>\n");
        result.append("        <!ATTLIST FILTERANSWER TEXT CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT EXPLANATION (META*,INTLVAL*)>\n");
        result.append("        <!ATTLIST EXPLANATION\n");
        result.append("                  NAME CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  TUTOR CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT HEADING (META*,INTLVAL?)>\n");
        result.append("        <!ATTLIST HEADING\n");
        result.append("                  NAME CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  TUTOR CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT MCQUESTION (META*,INTLVAL*,ANSWER*)>\n");
        result.append("        <!ATTLIST MCQUESTION\n");
        result.append("                  TEXT CDATA #REQUIRED\n");
        result.append("                  ZWANG CDATA #REQUIRED\n");
        result.append("                  TUTOR CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  WEIGHT CDATA #IMPLIED\n");
        result.append("                  REFUSEANSWER CDATA #IMPLIED\n");
        result.append("                  OTHERANSWER CDATA #IMPLIED\n");
        result.append("                  NOTELABEL CDATA #IMPLIED\n");
        result.append("                  NOTE CDATA #IMPLIED>\n");
        result.append("      <!ELEMENT ANSWER (META*,INTLVAL?)>\n");
        result.append("        <!ATTLIST ANSWER\n");
        result.append("                  TEXT CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  WEIGHT CDATA #IMPLIED>\n");
        result.append("      <!ELEMENT FREEQUESTION (META*,INTLVAL*,IMAGEDATA*)>\n");
        result.append("        <!ATTLIST FREEQUESTION\n");
        result.append("                  TEXT CDATA #REQUIRED\n");
        result.append("                  PUBLIC CDATA #REQUIRED\n");
        result.append("                  ZWANG CDATA #REQUIRED\n");
        result.append("                  TUTOR CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  ROWS CDATA #IMPLIED\n");
        result.append("                  NOTELABEL CDATA #IMPLIED\n");
        result.append("                  NOTE CDATA #IMPLIED\n");
        result.append("                  FIELD_IMAGE_WIDTH CDATA #IMPLIED\n");
        result.append("                  FIELD_IMAGE_HEIGHT CDATA #IMPLIED>\n");
        result.append("      <!ELEMENT NUMBERQUESTION (META*,INTLVAL*)>\n");
        result.append("        <!ATTLIST NUMBERQUESTION\n");
        result.append("                  TEXT CDATA #REQUIRED\n");
        result.append("                  ZWANG CDATA #REQUIRED\n");
        result.append("                  TUTOR CDATA #REQUIRED\n");
        result.append("                  MIN CDATA #REQUIRED\n");
        result.append("                  MAX CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  NOTELABEL CDATA #IMPLIED\n");
        result.append("                  NOTE CDATA #IMPLIED\n");
        result.append("                  REFUSEANSWER CDATA #IMPLIED>\n");
        result.append("      <!ELEMENT SCALEDQUESTION (META*,INTLVAL*,ANSWER*)>\n");
        result.append("        <!ATTLIST SCALEDQUESTION\n");
        result.append("                  TEXT CDATA #REQUIRED\n");
        result.append("                  ZWANG CDATA #REQUIRED\n");
        result.append("                  TUTOR CDATA #REQUIRED\n");
        result.append("                  MINTEXT CDATA #IMPLIED\n");
        result.append("                  MAXTEXT CDATA #IMPLIED\n");
        result.append("                  OPTIMUM CDATA #REQUIRED\n");
        result.append("                  ANSWERCODING CDATA #IMPLIED\n");
        result.append("                  STEPS CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  WEIGHT CDATA #IMPLIED\n");
        result.append("                  REFUSEANSWER CDATA #IMPLIED\n");
        result.append("                  NOTELABEL CDATA #IMPLIED\n");
        result.append("                  NOTE CDATA #IMPLIED>\n");
        result.append("      <!ELEMENT IMAGE (META*,IMAGEDATA+)>\n");
        result.append("        <!ATTLIST IMAGE\n");
        result.append("                  NAME CDATA #REQUIRED\n");
        result.append("                  PLACE CDATA #REQUIRED\n");
        result.append("                  WIDTH CDATA #REQUIRED\n");
        result.append("                  HEIGHT CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT IMAGEDATA (#PCDATA)>\n");
        result.append("        <!ATTLIST IMAGEDATA\n");
        result.append("                  MIMETYPE CDATA #REQUIRED\n");
        result.append("                  LANG CDATA #IMPLIED>\n");
        result.append("      <!ELEMENT PERMUTATION (EXTERNALIDREF*)>\n");
        result.append("        <!ATTLIST PERMUTATION NAME CDATA #REQUIRED>\n");
        result.append("      <!ELEMENT EXTERNALIDREF EMPTY>\n");
        result.append("        <!ATTLIST EXTERNALIDREF\n");
        result.append("                  ID CDATA #REQUIRED\n");
        result.append("                  NO CDATA #REQUIRED\n");
        result.append("                  ANSWERS CDATA #REQUIRED>\n");
        if (pqsDtd != null) {
            result.append(pqsDtd);
        }
        result.append("]>\n");
        return result.toString();
    }
}
