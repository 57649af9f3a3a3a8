/*
 * Turns the SAX events of an OQF questionnaire document into calls on protected hooks.
 * startElement and endElement compare each qualified element name with the OQF tags and forward to
 * the matching start hook (with its attributes) or end hook; the other tags and unknown names
 * cause no action. Every hook here is empty, so a subclass overrides the ones it needs and keeps
 * its own state between a start hook and its end hook, which SAX calls in document order. Static
 * helpers turn attribute strings into int, integer-list and Boolean values.
 */
package de.talvano.common.oqf;

import de.talvano.common.Stuff;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NonNls;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An abstract SAX handler for importing OQF questionnaires.
 */
public abstract class OqfImporter extends DefaultHandler {

    private boolean importExternalIds = true;

    /**
     * Missing attributes and text that Integer.parseInt rejects both give 0, so "12" gives 12 but
     * "12a" or " 12" give 0, the same as an absent value.
     */
    public static int itg(Attributes attributes, String attName) {
        int res = 0;
        if (attributes.getValue(attName) != null) {
            try {
                res = Integer.parseInt(attributes.getValue(attName));
            } catch (NumberFormatException e) {
                res = 0;
            }
        }
        return res;
    }

    /**
     * Each piece from the ";" split must be an integer, so "1;5;7" gives [1, 5, 7]; a null split
     * result gives an empty list, and one bad piece throws IllegalArgumentException quoting the
     * whole input instead of returning a partial list.
     */
    public static List<Integer> itgList(String numbers) {
        List<Integer> list = new ArrayList<Integer>();
        String strNumbers[] = Stuff.split(numbers, ";");
        if (strNumbers == null) return list;
        try {
            for (String number : strNumbers) {
                list.add(Integer.parseInt(number));
            }
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("All elements must be of type Integer: " + numbers);
        }
        return list;
    }

    /**
     * Returns the boolean value of a string. Checks if the parameter is null.
     * If so, Boolean.FALSE is returned. Otherwise, the parameter is returned
     * as Boolean.
     *
     * For example:
     * <ul><li>Boolean.valueOf("true") => Boolean.TRUE </li>
     * <li>Boolean.valueOf(null) => Boolean.FALSE </li>
     * <li>Boolean.valueOf("false") => Boolean.FALSE </li></ul>
     *
     * @param attributes the attribute list
     * @param attName    the attribute to convert
     * @return           the boolean representation
     */
    protected static Boolean parseBoolean(Attributes attributes, @NonNls String attName) {
        // Boolean.valueOf is TRUE only for "true" in any letter case, so "yes" or "1" give FALSE
        // just like a missing attribute.
        if (attributes.getValue(attName) == null) {
            return Boolean.FALSE;
        }
        return Boolean.valueOf(attributes.getValue(attName));
    }

    @Override
    public void endElement(String uri, String localName, @NonNls String qName) throws SAXException {
        // Only five tags reach an end hook: QUESTIONBLOCK, MCQUESTION, FREEQUESTION, IMAGE and
        // IMAGEDATA. Matching is on the qualified name, so a namespace-prefixed tag matches none
        // of them.
        if (qName.equals("QUESTIONNAIRE")) {
            // nothing to be done...
        } else if (qName.equals("QUESTIONBLOCK")) {
            // Blocks can nest, so each call closes the innermost open block; a subclass that
            // tracks blocks must pop its current one here.
            endQuestionBlock();
        } else if (qName.equals("FILTERQUESTION")) {
            // nothing to be done...
        } else if (qName.equals("FILTERANSWER")) {
        } else if (qName.equals("EXPLANATION")) {
        } else if (qName.equals("INTLVAL")) {
        } else if (qName.equals("META")) {
        } else if (qName.equals("HEADING")) {
        } else if (qName.equals("MCQUESTION")) {
            endMc();
        } else if (qName.equals("SCALEDQUESTION")) {
        } else if (qName.equals("ANSWER")) {
        } else if (qName.equals("FREEQUESTION")) {
            endFreetext();
        } else if (qName.equals("NUMBERQUESTION")) {
        } else if (qName.equals("INDICATOR")) {
        } else if (qName.equals("PERMUTATION")) {
        } else if (qName.equals("IMAGE")) {
            endImage();
        } else if (qName.equals("IMAGEDATA")) {
            // IMAGEDATA elements sit inside IMAGE, so endImageData runs once per data element
            // before the enclosing endImage.
            endImageData();
        } else if (qName.equals("PQS")) {
        }
    }

    protected void endImage() {
    }

    protected void endMc() {
    }

    protected void endFreetext() {
    }

    protected void endImageData() {
    }

    /**
     * Hooks do nothing by default, so a subclass that overrides none of them parses the document
     * without effect.
     */
    protected void endQuestionBlock() {
    }

    protected void startQuestionnaire(Attributes attributes) {
    }

    protected void startQuestionBlock(Attributes attributes) {
    }

    protected void startExplanation(Attributes attributes) {
    }

    protected void startFreetext(Attributes attributes) {
    }

    protected void startMc(Attributes attributes) {
    }

    protected void startAnswer(Attributes attributes) {
    }

    protected void startMeta(Attributes attributes) {
    }

    protected void startImage(Attributes attributes) {
    }

    protected void startImageData(Attributes attributes) {
    }

    @Override
    public void startElement(String uri, String localName, @NonNls String qName,
                             Attributes attributes) throws SAXException {

        // Nine tags reach a start hook; HEADING, SCALEDQUESTION, NUMBERQUESTION, INDICATOR,
        // PERMUTATION and the filter and language tags are read past.
        if (qName.equals("QUESTIONNAIRE")) {
            startQuestionnaire(attributes);
        } else if (qName.equals("QUESTIONBLOCK")) {
            startQuestionBlock(attributes);
        } else if (qName.equals("FILTERQUESTION")) {
        } else if (qName.equals("FILTERANSWER")) {
        } else if (qName.equals("EXPLANATION")) {
            startExplanation(attributes);
        } else if (qName.equals("INTLVAL")) {
        } else if (qName.equals("LANGENTRY")) {
        } else if (qName.equals("META")) {
            // META can occur in the questionnaire, blocks, questions and answers, so startMeta
            // must attach its data to whichever element the subclass has open.
            startMeta(attributes);
        } else if (qName.equals("HEADING")) {
        } else if (qName.equals("MCQUESTION")) {
            startMc(attributes);
        } else if (qName.equals("SCALEDQUESTION")) {
        } else if (qName.equals("ANSWER")) {
            // ANSWER is forwarded whatever its parent, so it arrives both between startMc and
            // endMc and inside the SCALEDQUESTION elements that are otherwise ignored.
            startAnswer(attributes);
        } else if (qName.equals("FREEQUESTION")) {
            startFreetext(attributes);
        } else if (qName.equals("NUMBERQUESTION")) {
        } else if (qName.equals("INDICATOR")) {
        } else if (qName.equals("PERMUTATION")) {
        } else if (qName.equals("EXTERNALIDREF")) {
        } else if (qName.equals("IMAGE")) {
            startImage(attributes);
        } else if (qName.equals("IMAGEDATA")) {
            startImageData(attributes);
        } else if (qName.equals("PQS")) {
        }
    }
}
