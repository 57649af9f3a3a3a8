/*
 * Orders strings so that runs of digits compare by numeric value, letters compare
 * case-insensitively through Intl's collator, and other characters compare by char code.
 * compareStrings walks both strings in step and hands each pair of digit runs to compareNumbers,
 * which returns the outcome together with the positions to resume from. Pairs of letters go to
 * compareOther. The Comparator method only casts its arguments to String and delegates.
 */
package de.talvano.common;

import java.util.Comparator;

/**
 * <h3>Comparator for Strings, using natural order</h3>
 */
public final class NaturalOrderStringComparator implements Comparator {

    public final static NaturalOrderStringComparator INSTANCE = new NaturalOrderStringComparator();

    public NaturalOrderStringComparator() {
    }

    /**
     * Nulls sort first. At each position the character classes rank digits before other
     * characters, and other characters before letters, e.g. "1a" < "-a" < "aa". If every compared
     * position ties, the shorter string sorts first. The result is any signed int, not only -1, 0
     * or 1.
     */
    public static int compareStrings(String str1, String str2) {
        if (str1 == null) {
            return str2 == null ? 0 : -1;
        }
        if (str2 == null) {
            return 1;
        }
        int i1, i2;
        int key, dif;
        boolean flag1, flag2;
        int diff = 0;
        i1 = 0;
        i2 = 0;
        int len1 = str1.length();
        int len2 = str2.length();
        for (;
             (diff == 0) && (i1 < len1) && (i2 < len2);
             i1++, i2++) {
            key = str1.charAt(i1);
            dif = str2.charAt(i2);
            flag1 = Character.isDigit((char) key);
            flag2 = Character.isDigit((char) dif);

            if (flag1) {
                if (flag2) {
                    int[] result;
                    // On a tie the returned indexes point at the last digit of each run, so the
                    // loop's increments move past it. Example "file9" against "file10": the runs 9
                    // and 10 differ in significant length, giving -1.
                    result = compareNumbers(str1, str2, len1, len2, i1, i2);
                    diff = result[0];
                    i1 = result[1];
                    i2 = result[2];
                } else {
                    diff = -1;
                }
            } else if (Character.isLetter((char) key)) {
                if (Character.isLetter((char) dif)) {
                    diff = compareOther(true, str1, str2, i1, i2);
                } else {
                    diff = 1;
                }
            } else if (flag2) {
                diff = 1;
            } else if (Character.isLetter((char) dif)) {
                diff = -1;
            } else {
                diff = compareOther(false, str1, str2, i1, i2);
            }
        }
        if (diff == 0) {
            diff = len1 - len2;
        }
        return diff;
    }

    /**
     * Compares digit runs first by their length without leading zeros, then digit by digit. When
     * the values are equal, the run with more leading zeros sorts first: "007" against "7" gives 1
     * - 3 = -2. Here len1 and len2 are reused as the full run lengths.
     */
    private static int[] compareNumbers(String str1, String str2, int len1, int len2, int i1, int i2) {
        int diff = 0;
        int len_change1, len_change2;
        int leadingZero1, leadingZero2;

        for (len_change1 = i1 + 1; (len_change1 < len1) && Character.isDigit(str1.charAt(len_change1)); len_change1++) {
            //  nothing
        }
        len1 = len_change1 - i1;
        for (leadingZero1 = i1; (leadingZero1 < len_change1) && (str1.charAt(leadingZero1) == '0'); leadingZero1++) {
            //  nothing
        }
        for (len_change2 = i2 + 1;
             (len_change2 < len2) && Character.isDigit(str2.charAt(len_change2));
             len_change2++) {
            //  nothing
        }
        len2 = len_change2 - i2;
        for (leadingZero2 = i2; ((leadingZero2) < len_change2) && (str2.charAt(leadingZero2) == '0'); leadingZero2++) {
            //  nothing
        }
        diff = (len_change1 - leadingZero1) -
                (len_change2 - leadingZero2);
        if (diff != 0) {
            return new int[]{diff, leadingZero1, leadingZero2};
        }
        while (leadingZero1 < len_change1 && leadingZero2 < len_change2) {
            diff = str1.charAt(leadingZero1++) -
                    str2.charAt(leadingZero2++);
            if (diff != 0) {
                return new int[]{diff, leadingZero1, leadingZero2};
            }
        }
        leadingZero1--;
        leadingZero2--;
        diff = len2 - len1;
        return new int[]{diff, leadingZero1, leadingZero2};
    }

    /**
     * For letters, a nonzero raw difference is rechecked with Intl.compareIgnoreCase, so 'a' and
     * 'A' tie. Other characters keep the raw char difference.
     */
    private static int compareOther(boolean ignoreCase, String str1, String str2, int i1, int i2) {
        int diff = str1.charAt(i1) - str2.charAt(i2);
        if (ignoreCase) {
            if (diff != 0) {
                diff = Intl.compareIgnoreCase(String.valueOf(str1.charAt(i1)), String.valueOf(str2.charAt(i2)));
            }
        }
        return diff;
    }

    /**
     * Non-String arguments throw ClassCastException from the casts.
     */
    public final int compare(Object o1, Object o2) {
        String str1, str2;
        str1 = (String) o1;
        str2 = (String) o2;

        return compareStrings(str1, str2);
    }
}
