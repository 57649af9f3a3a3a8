/*
 * SAX handler for OQF version 14 that turns questionnaire elements into Fred questions and
 * vignettes. Each question element's start builds curQuestion, META elements replace or adjust it,
 * and the matching end hands it to addQuestion. addQuestion adds it to the open Klaus vignette or
 * wraps it as a single-question vignette. A block becomes a Klaus vignette when a
 * METAKEY_KLAUS_TYPE meta with value vignette arrives, and that vignette is added to vigns when
 * the block ends. Image data arrives as character events and is written through a Base64 output
 * stream into one temp file per image, recorded by file id for imageFile.
 */
package de.talvano.fred.export;

import de.talvano.common.Base64;
import de.talvano.common.MimeTypes;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.FredAnswer;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredExplanationQuestion;
import de.talvano.fred.model.FredFreetextQuestion;
import de.talvano.fred.model.FredHeadingQuestion;
import de.talvano.fred.model.FredImageQuestion;
import de.talvano.fred.model.FredMcQuestion;
import de.talvano.fred.model.FredOutroQuestion;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FredOqfReaderV14 extends FredOqfReader {
	private static final Logger LOG = Logger.getLogger( FredOqfReaderV14.class );
		
    private Map<Integer, File> imageFiles;
    private Base64.OutputStream base64Out;

    /**
     * Divisor used by frageWeight; the default of 100 scales each weight by 10.
     */
    private int pointsWeightFactor = 100;
    
    /**
     * aktuelle Vignette, wenn Klaus
     */
    private Vignette currentKlausVignette;
    
    /**
     * Set at block start and used as the heading text if the block becomes a Klaus vignette; any
     * METAKEY_KLAUS_TYPE meta clears it.
     */
    private String currentBlockName;
    /**
     * Question under construction between a start element and its end; addQuestion sets it back to
     * null.
     */
    private FredQuestion curQuestion;


    public FredOqfReaderV14(FredAuthor author, FredPool pool) {
		super(author, pool);
        imageFiles = new HashMap<Integer, File>();
	}
    
    @Override
    protected final void startQuestionnaire(Attributes attrs) {
        // The attribute must be an integer string; any other text makes Integer.parseInt throw
        // NumberFormatException.
        if (attrs.getValue("WEIGHT_FACTOR") != null)
            pointsWeightFactor = Integer.parseInt(attrs.getValue("WEIGHT_FACTOR"));
    }

    @Override
    protected final void startQuestionBlock(Attributes attrs) {
        currentBlockName = attrs.getValue("NAME");
    }

    @Override
    protected final void endQuestionBlock() {
        // Single questions were already added one by one; only a Klaus vignette is still pending
        // when a block ends.
        if (currentKlausVignette != null) {
            vigns.add(currentKlausVignette);
            currentKlausVignette = null;
        }
    }

    @Override
    protected final void startExplanation(Attributes attrs) {

        // Explanations outside a Klaus vignette are dropped.
        if (currentKlausVignette == null)
            return;

        final String explntxt = attrs.getValue("NAME");

        if (currentKlausVignette != null) {
            // If the vignette reports no intro, the text is added as an explanation question,
            // otherwise as an outro question.
            if (currentKlausVignette.getIntro() == null) {
                FredExplanationQuestion expl = new FredExplanationQuestion(explntxt);
                currentKlausVignette.add(expl);
            } else {
                FredOutroQuestion outro = new FredOutroQuestion(explntxt);
                currentKlausVignette.add(outro);
            }
        }
    }
    @Override
    protected final void startFreetext(Attributes attrs) {
        // Points start at -1 until a FREETEXTWEIGHT meta sets them, and the sample solution starts
        // empty.
        curQuestion = new FredFreetextQuestion(
                attrs.getValue("TEXT"), "", -1,
                itg(attrs, "ROWS"), new ArrayList<>()
        );
    }

    @Override
    protected final void endFreetext() {
        addQuestion();
    }


    @Override
    protected final void startMc(Attributes attrs) {
        // The weight is scaled by frageWeight; multiselect and kprim start false until
        // IS_MULTISELECT or KPRIM metas rebuild the question.
        curQuestion = new FredMcQuestion(
                attrs.getValue("TEXT"),
                new LinkedList<>(),
                frageWeight(itg(attrs, "WEIGHT")), false, false
        );
        super.startMc(attrs);
    }

    @Override
    protected final void startAnswer(Attributes attrs) {
        // An answer counts as correct only when WEIGHT equals 1; the cast requires the current
        // question to be multiple choice.
        FredAnswer ans = new FredAnswer(
                attrs.getValue("TEXT"), itg(attrs, "WEIGHT") == 1);
        ((FredMcQuestion) curQuestion).getAnswers().add(ans);
    }

    @Override
    protected final void endMc() {
        addQuestion();
    }

    @Override
    protected final void startMeta(Attributes attrs) {

        // A missing KEY attribute gives null, and switching on a null string throws
        // NullPointerException.
        switch (attrs.getValue("KEY")) {
            case "METAKEY_KLAUS_TYPE":

                // Any other type value leaves the block's questions to become single-question
                // vignettes.
                if (attrs.getValue("VALUE").equals("vignette")) {
                    currentKlausVignette = new Vignette(
                            new LinkedList<>(), new HashMap<>(),
                            author
                    );
                    // The block name becomes the first question of the vignette, as its heading.
                    currentKlausVignette.add(new FredHeadingQuestion(currentBlockName));
                }

                currentBlockName = null;
                break;
            case "FREETEXTWEIGHT": {
                FredFreetextQuestion fr = ((FredFreetextQuestion) curQuestion);
                // For example, VALUE 3 with the default factor 100 gives 3 * (1000 / 100) = 30.
                fr.setPointsAsThreeDecimal(
                        frageWeight(itg(attrs, "VALUE"))
                );
                break;
            }
            case "FREETEXT_POINTS_RESTRICTION":
                final FredFreetextQuestion fr = ((FredFreetextQuestion) curQuestion);
                fr.setPointsRestriction(itgList(attrs.getValue("VALUE")));
                break;
            case "METAKEY_FREETEXT_SAMPLE_SOLUTION":
                // The sample solution is only accepted through the constructor, so the question is
                // rebuilt with its text, points, rows and restriction copied over.
                curQuestion = new FredFreetextQuestion(
                        curQuestion.getText(), attrs.getValue("VALUE"),
                        curQuestion.getPoints(), ((FredFreetextQuestion) curQuestion).getRows(),
                        ((FredFreetextQuestion) curQuestion).getPointsRestriction()
                );
                break;
            case "IS_MULTISELECT":
                // Rebuilt to change the multiselect flag while keeping the same answers list,
                // points and kprim setting.
                curQuestion = new FredMcQuestion(
                        curQuestion.getText(), ((FredMcQuestion) curQuestion).getAnswers(),
                        curQuestion.getPoints(), parseBoolean(attrs, "VALUE"),
                        ((FredMcQuestion) curQuestion).isKprim()
                );
                break;
            case "KPRIM":
                curQuestion = new FredMcQuestion(
                        curQuestion.getText(), ((FredMcQuestion) curQuestion).getAnswers(),
                        curQuestion.getPoints(), ((FredMcQuestion) curQuestion).isMulti(),
                        parseBoolean(attrs, "VALUE")
                );
                break;
        }
    }

    @Override
    protected final void startImage(Attributes attrs) {

        // The mime type stays empty until IMAGE_DATA arrives, while the file id is reserved from
        // the pool now.
        curQuestion = new FredImageQuestion(
                "", itg(attrs, "WIDTH"), itg(attrs, "HEIGHT"),
                pool.nextImageFileId()
        );

    }

    @Override
    protected final void endImage() {
        addQuestion();
    }

    @Override
    protected final void startImageData(Attributes attrs) {

        // Image data outside an image element is ignored; base64Out stays null, so its characters
        // go to the superclass.
        if (curQuestion == null) return;

        try {
            final String mimeType = attrs.getValue("MIMETYPE");

            // Rebuilt to add the mime type while keeping the size and file id.
            curQuestion = new FredImageQuestion(
                    mimeType, ((FredImageQuestion) curQuestion).getWidthMm(),
                    ((FredImageQuestion) curQuestion).getHeightMm(), ((FredImageQuestion) curQuestion).getFileId()
            );


            final File file = FredMain.createTmpFile(
                    "image_", MimeTypes.extensionForMime(mimeType), true
            );

            // Mapped by file id so imageFile can return the file after parsing.
            imageFiles.put(((FredImageQuestion) curQuestion).getFileId(), file);

            final FileOutputStream fOut = new FileOutputStream(file);
            // A non-null base64Out sends all following characters into this file until
            // endImageData.
            base64Out = new Base64.OutputStream(fOut, 0);

        } catch ( IOException e ) {
            LOG.error("creating tmp file", e);
        }
    }

    @Override
    protected final void endImageData() {
        try {
            if (base64Out != null)
                base64Out.close();
        } catch ( IOException e ) {
            LOG.error("closing stream", e);
        }
        // Cleared so later text goes back to the superclass handler.
        base64Out = null;
    }

    @Override
    public void characters(char[] text, int start, int l) throws SAXException {

        if (base64Out != null) {
            // Each char is narrowed to a byte, which keeps its low 8 bits; base64 text is ASCII,
            // so nothing is lost.
            for (int i = start; i < start + l; i++) {
                try {
                    base64Out.write((byte) text[i]);
                } catch ( IOException e ) {
                    try {
                        base64Out.close();
                    } catch ( IOException closeEx ) {
                        LOG.error("closing stream", closeEx);
                    }
                    // The stream is closed and dropped before the SAXException so parsing stops
                    // without leaving the file open.
                    base64Out = null;
                    throw new SAXException(e);
                }
            }
        } else {
            super.characters(text, start, l);
        }
    }

    @Override
    public final File imageFile(Integer fileId) {
        return imageFiles.get(fileId);
    }
    
    
    
    private void addQuestion() {
        if (currentKlausVignette != null)
            currentKlausVignette.add(curQuestion);
        else
            vigns.add(createSingleQVignette(curQuestion));

        curQuestion = null;
    }

    private int frageWeight(final int w) {
        // Integer division happens first: factor 100 gives w * 10, factor 1000 gives w * 1, and
        // any factor above 1000 gives 0 for every weight.
        return w * (1000 / pointsWeightFactor);
    }
}
