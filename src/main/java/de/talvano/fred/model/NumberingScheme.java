/*
 * Holds the numbering style of three nested levels (blocks over vignettes over questions) and
 * turns a flat list of structure rows into display labels. calculateNumbers builds a fresh chain
 * of numberers on each call, each linked to the one above. It walks the rows in order, and heading
 * and vignette rows reset the counters below them. Because the numberers keep state, each label
 * depends on the rows before it.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.HashMap;
import java.util.List;

@XStreamAlias("scheme")
public class NumberingScheme {
    /**
     * Defaults: capital letters for blocks, arabic for vignettes, and questions that continue the
     * vignette count.
     */
    @XStreamAlias("blocks")
    private NumberingType blocks = NumberingType.CAPITAL_LETTERS;

    @XStreamAlias("vignettes")
    private NumberingType vignettes = NumberingType.ARABIC;

    @XStreamAlias("questions")
    private NumberingType questions = NumberingType.CONTINUE_UPPER_LEVEL;

    public final NumberingType getBlocks() {
        return blocks;
    }

    final void setBlocks(NumberingType blocks) {
        this.blocks = blocks;
    }

    public final NumberingType getVignettes() {
        return vignettes;
    }

    final void setVignettes(NumberingType vignettes) {
        this.vignettes = vignettes;
    }

    public final NumberingType getQuestions() {
        return questions;
    }

    final void setQuestions(NumberingType questions) {
        this.questions = questions;
    }

    public final HashMap<StructureRow, String> calculateNumbers(List<StructureRow> rows) {
        HashMap<StructureRow, String> result = new HashMap<StructureRow, String>();

        // The chain runs block to vignette to question. The fourth numberer has no upper and gives
        // "" to every row that gets no label.
        Numberer bNummerer = createNumberer(blocks, null);
        Numberer vNummerer = createNumberer(vignettes, bNummerer);
        Numberer fNummerer = createNumberer(questions, vNummerer);
        Numberer dontnumber = new EmptyNumberer();

        for (StructureRow sr : rows) {
            boolean draw = true;
            Numberer nummerer = null;

            switch (sr.getType()) {
            // The complex vignette row itself gets no label. When questions have their own style,
            // the row still consumes a vignette number, which its heading question later shows.
            // With CONTINUE_UPPER_LEVEL the questions take the vignette numbers instead, so none
            // is consumed here.
            case COMPLEX_V:
                nummerer = dontnumber;
                if (questions != NumberingType.CONTINUE_UPPER_LEVEL) {
                    // komplexe Aufgabe verbraucht eine Vignettennummer
                    vNummerer.nextCompleteNumber();
                }

                // Restarts the question counter for the new vignette. It is skipped when the
                // vignette level reports an empty value, as with NONE, and then questions keep
                // counting across vignettes.
                if (fNummerer.hasUpper()) {
                    fNummerer.reset();
                }
                break;
            case SIMPLE_V:
                nummerer = vNummerer;

                if (fNummerer.hasUpper()) {
                    fNummerer.reset();
                }

                break;
            case QUESTION:
                if (sr.isNumbered()) {
                    // With CONTINUE_UPPER_LEVEL this delegates to the vignette numberer. Each
                    // numbered question then takes the next vignette label, e.g. "I.2" after a
                    // vignette labelled "I.1".
                    nummerer = fNummerer;

                    // A heading question shows a label without advancing any counter. It gets the
                    // current vignette label, or nothing when questions continue the vignette
                    // count. Example with ROMAN blocks, ARABIC vignettes, SMALL_LETTERS questions,
                    // after block "I": the complex row bumps the vignette to 1 and shows "", the
                    // heading shows "I.1", and the following questions get "I.1.a" and "I.1.b".
                    if (sr.isHeading()) {
                        if (questions == NumberingType.CONTINUE_UPPER_LEVEL) {
                            nummerer = dontnumber;
                        } else {
                            nummerer = vNummerer;
                        }

                        draw = false;
                    }
                } else {
                    nummerer = dontnumber;
                }

                break;
            // A block row advances the block label and restarts the levels below it. Example with
            // ROMAN blocks and ARABIC vignettes: the rows block, vignette, block, vignette yield
            // "I", "I.1", "II", "II.1". With NONE blocks, hasUpper on the vignette numberer is
            // false, so vignettes count on across blocks.
            case HEADING:
                nummerer = bNummerer;

                if (vNummerer.hasUpper()) {
                    vNummerer.reset();
                }

                if (fNummerer.hasUpper()) {
                    fNummerer.reset();
                }

                break;
            default:
                throw new IllegalStateException("unknown NumberingType" + sr.getType());
            }

            // Drawing advances the chosen numberer and stores its new full label. Otherwise the
            // current full label is read and no counter changes.
            if (draw) {
                result.put(sr, nummerer.nextCompleteNumber());
            } else {
                result.put(sr, nummerer.getCompleteCur());
            }
        }

        return result;
    }

    /**
     * A null style falls back to ARABIC. CONTINUE_UPPER_LEVEL needs an upper to delegate to, so
     * the block level cannot use it.
     */
    private Numberer createNumberer(NumberingType type, Numberer upper) {
        if (type == null) {
            type = NumberingType.ARABIC;
        }

        switch (type) {
            case VIGNETTE_ARABIC:
                return new ArabicNumberer(upper, "Aufgabe");
            case ARABIC:
                return new ArabicNumberer(upper);
            case CAPITAL_LETTERS:
                return new CapLetterNumberer(upper);
            case ROMAN:
                return new RomanLetterNumberer(upper);
            case SMALL_LETTERS:
                return new SmallLetterNumberer(upper);
            case NONE:
                return new WithoutNumberer(upper);
            case CONTINUE_UPPER_LEVEL:
                if (upper == null) {
                    throw new IllegalStateException("need at least one real numberer");
                }

                // The upper serves both as the delegate for full labels and as the chained upper
                // that hasUpper inspects.
                return new ContinueNumberer(upper, upper);
            default:
                throw new IllegalStateException("unknown NumberingType" + type);
        }
    }

    /**
     * Counts 1, 2, 3 and so on. cur is null until the first next and again after reset. With the
     * prefix "Aufgabe", the third next returns "Aufgabe 3".
     */
    final class ArabicNumberer extends Numberer {
        private int count = 0;
        private String prefix = null;

        protected ArabicNumberer(Numberer upper) {
            this(upper, null);
        }

        protected ArabicNumberer(Numberer upper, String prefix) {
            super(upper);
            this.prefix = prefix;

            // A blank prefix is dropped, and any other prefix gets one trailing space to separate
            // it from the number.
            if ((this.prefix == null) || (this.prefix.trim().length() == 0)) {
                this.prefix = "";
            } else {
                this.prefix += " ";
            }
        }

        @Override
        public final String next() {
            count++;
            return prefix + count;
        }

        @Override
        public final String cur() {
            if (count == 0) {
                return null;
            } else {
                return prefix + count;
            }
        }

        @Override
        public final void reset() {
            count = 0;
        }
    }

    final class SmallLetterNumberer extends Numberer {
        /**
         * The first next raises this to 97 and returns "a". cur reports null while the code sits
         * at this start value.
         */
        private int code = 96;    // 97 is the actual start value

        protected SmallLetterNumberer(Numberer upper) {
            super(upper);
        }

        @Override
        public final String next() {
            this.code++;

            return ((char) this.code) + "";
        }

        @Override
        public final void reset() {
            this.code = 96;
        }

        @Override
        public final String cur() {
            if (this.code == 96) {
                return null;
            } else {
                return ((char) this.code) + "";
            }
        }
    }

    /**
     * Every call gives an empty label. A numberer below it therefore sees hasUpper as false and
     * gets no prefix, so this level neither resets nor prefixes the levels under it.
     */
    final class WithoutNumberer extends Numberer {
        protected WithoutNumberer(Numberer upper) {
            super(upper);
        }

        @Override
        final String cur() {
            return "";
        }

        @Override
        final String next() {
            return "";
        }

        @Override
        public final void reset() {
            // donothing
        }
    }

    /**
     * Gives the same empty output as the NONE style but has no upper. calculateNumbers shares one
     * instance among all rows that get no label.
     */
    final class EmptyNumberer extends Numberer {
        protected EmptyNumberer() {
            super(null);
        }

        @Override
        final String cur() {
            return "";
        }

        @Override
        final String next() {
            return "";
        }

        @Override
        public final void reset() {
            // donothing
        }
    }

    /**
     * delegates the complete numbers to the given numberer but returns null as own cur and next
     */
    final class ContinueNumberer extends Numberer {
        private Numberer delegate;

        public ContinueNumberer(Numberer delegate, Numberer upper) {
            super(upper);
            this.delegate = delegate;
        }

        /**
         * A numberer chained below this one takes its prefix from the delegate's full label. Its
         * hasUpper check sees the null cur here and returns true.
         */
        @Override
        final String nextCompleteNumber() {
            return this.delegate.nextCompleteNumber();
        }

        @Override
        final String getCompleteCur() {
            return this.delegate.getCompleteCur();
        }

        @Override
        final String cur() {
            return null;
        }

        @Override
        final String next() {
            return null;
        }

        @Override
        public final void reset() {
            // donothing
        }
    }

    final class RomanLetterNumberer extends Numberer {
        private int value = 0;
        private String cur;

        protected RomanLetterNumberer(Numberer upper) {
            super(upper);
        }

        @Override
        public final void reset() {
            this.value = 0;
            cur = null;
        }

        /**
         * Greedily subtracts the largest values, using the subtractive pairs CM, CD, XC, XL, IX
         * and IV. Example: 1994 gives M, the rest 994 gives CM, 94 gives XC and 4 gives IV, so the
         * result is "MCMXCIV". The result stays as cur until the next call or reset.
         */
        @Override
        public final String next() {
            value++;

            StringBuffer result = new StringBuffer();
            int rest = value;
            // try 1000
            while (rest >= 1000) {
                result.append('M');
                rest -= 1000;
            }

            if (rest >= 900) {
                result.append('C');
                result.append('M');
                rest -= 900;
            }

            if (rest >= 500) {
                result.append('D');
                rest -= 500;
            }

            if (rest >= 400) {
                result.append('C');
                result.append('D');
                rest -= 400;
            }

            while (rest >= 100) {
                result.append('C');
                rest -= 100;
            }

            if (rest >= 90) {
                result.append('X');
                result.append('C');
                rest -= 90;
            }

            if (rest >= 50) {
                result.append('L');
                rest -= 50;
            }

            if (rest >= 40) {
                result.append('X');
                result.append('L');
                rest -= 40;
            }

            while (rest >= 10) {
                result.append('X');
                rest -= 10;
            }

            if (rest >= 9) {
                result.append('I');
                result.append('X');
                rest -= 9;
            }

            if (rest >= 5) {
                result.append('V');
                rest -= 5;
            }

            if (rest >= 4) {
                result.append('I');
                result.append('V');
                rest -= 4;
            }

            while (rest > 0) {
                result.append('I');
                rest--;
            }

            cur = result.toString();

            return cur;
        }

        @Override
        public final String cur() {
            return cur;
        }
    }

    /**
     * The copy holds the same three enum values, so setter calls on either scheme leave the other
     * unchanged.
     */
    public final NumberingScheme createCopy() {
        NumberingScheme result = new NumberingScheme();

        result.blocks = this.blocks;
        result.questions = this.questions;
        result.vignettes = this.vignettes;

        return result;
    }
}
