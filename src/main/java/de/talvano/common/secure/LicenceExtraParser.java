/*
 * Turns a licence's extra text into a map: entries are separated by "§", each splits at "=" into
 * key and value, and Licence reads the map directly or through getValue.
 */
package de.talvano.common.secure;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Parses the extra field of a licence: "§"-separated key=value pairs.
 */
public final class LicenceExtraParser {


    HashMap<String, String> data;

    public LicenceExtraParser(String s) {
        data = new HashMap<String, String>();

        final StringTokenizer tokenizer = new StringTokenizer(s, "§");
        while (tokenizer.hasMoreTokens()) {
            final String value = tokenizer.nextToken();
            StringTokenizer st2 = new StringTokenizer(value, "=");
            String k, v;
            try {
                k = st2.nextToken();
                v = st2.nextToken();
            } catch (NoSuchElementException nsee) {
                // Parsing stops at the first entry without both parts, so "A=1§B§C=3" keeps only
                // A; empty tokens are skipped, so "A==1" still gives A=1, and "A=1=2" keeps 1.
                return;
            }
            data.put(k, v);
        }
    }

    // Getter -----------------------------------------------------------

    public final String getValue(String key) {
        return data.get(key);
    }

}
