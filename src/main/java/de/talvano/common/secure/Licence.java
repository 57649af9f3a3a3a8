/*
 * Builds a licence from an encrypted key string or file: the text is RSA-decrypted through
 * AsymmetricStringEncrypter, split on "#" into licensee, product, major version, expiry date and
 * an optional extra field, and then marked valid. Empty input, a failed decryption or too few
 * fields instead set every field to a localized INVALID marker. validateUserLicence checks a
 * parsed licence against a program name and version and returns null or a localized error message.
 * The extra field goes to LicenceExtraParser for value lookups and feature checks.
 */
package de.talvano.common.secure;

import de.talvano.common.Base64;
import de.talvano.common.Feature;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

/**
 * Licence read from an RSA encrypted, base64 encoded licence key.
 */
public class Licence {

    // Fields -----------------------------------------------------------

    @NonNls
    private static final Logger LOG = Logger.getLogger(Licence.class);

    /**
     * Dates parse to midnight at the start of the given day in the default time zone;
     * SimpleDateFormat is lenient by default, so "32.01.2030" rolls over to 01.02.2030.
     */
    @NonNls
    private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * Its only job is to hold dateFormat for the static dateFor.
     */
    private static final Licence instance = new Licence();
    /**
     * Looked up once at class load; it fills every field of a rejected licence, and
     * isTimeRestricted compares against it.
     */
    private static final String INVALID = Intl.intl("licence.INVALID");
    private String licensee;

    private String product;
    private String majorVersion;
    private String validUntil;
    private String extra;
    private boolean valid;

    // Konstruktor ------------------------------------------------------

    private Licence() {
        // only used for the shared date format
    }

    public Licence(String string) {
        if (Stuff.isEmptyString(string, true)) {
            invalidate();
            return;
        }

        // Trimming keeps a trailing newline from a licence file out of the Base64 decoding;
        // decrypt returns null on failure, which the next check catches.
        final String decrypted = AsymmetricStringEncrypter.decrypt(string.trim());

        if (Stuff.isEmptyString(decrypted, true)) {
            invalidate();
            return;
        }

        // parse the decrypted string
        try {
            // String.split drops trailing empty strings, so "A#B#3#" yields only three tokens and
            // is rejected, while "A#B#3#31.12.2030#X" fills all five fields; tokens after the
            // fifth are ignored.
            String[] tokens = decrypted.split("#");
            licensee = tokens[0];
            product = tokens[1];
            majorVersion = tokens[2];
            validUntil = tokens[3];
            if (tokens.length > 4) {
                extra = tokens[4];
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            // if the licence keys format is somehow invalid
            LOG.warn("Lizenzschlüssel ist ungültig:" + Base64.encodeBytes(decrypted.getBytes()));
            invalidate();
            return;

        }
        // Only the number of fields is checked here; their content is judged by
        // validateUserLicence.
        valid = true;
    }

    public Licence(File file) throws IOException {
        // The whole file is read as UTF-8 and handed to the string constructor.
        this(FileUtils.readFileToString(file, "UTF-8"));
    }

    private void invalidate() {
        valid = false;

        // Filling the fields with the marker instead of leaving them null lets getters and
        // isInfinite run on a rejected licence.
        licensee = INVALID;
        validUntil = INVALID;
        product = INVALID;
        majorVersion = INVALID;
        extra = INVALID;
    }

    // Getter -----------------------------------------------------------

    public final String getLicensee() {
        return licensee;
    }

    private static Date dateFor(String date) {


        // The "infinite" branch maps to a far-future date, but validateUserLicence skips dateFor
        // for such licences.
        if (!"infinite".equalsIgnoreCase(date)) {
            try {
                return instance.dateFormat.parse(date);
            } catch (ParseException e) {
                // an unparsable date counts as the current time
                return Calendar.getInstance().getTime();
            }

        } else {
            try {
                return instance.dateFormat.parse("01.01.2200");
            } catch (ParseException pe) {
                LOG.error("Could not parse date:" + pe.getMessage());
                return null;
            }
        }


    }

    public final String getValidUntilString() {

        if (!isInfinite()) return validUntil;
        return Intl.intl("licence.in.time.no.limit");
    }

    public final boolean isTimeRestricted() {
        // Infinite gives true; otherwise the result is false only when the stored date equals the
        // INVALID marker as judged by Intl.equals.
        if (isInfinite() || !Intl.equals(getValidUntilString(), INVALID)) return true;
        return false;
    }


    private int getMajorVersion() {
        try {
            // Integer.parseInt does not trim, so "3 " and the INVALID marker text both give 0,
            // which validateUserLicence rejects.
            return Integer.parseInt(majorVersion);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public final boolean isValid() {
        return valid;
    }

    /**
     * Validate the licence object for licensing correctness
     *
     * @return null on success or a message (String) if an error is detected
     */
    public static String validateUserLicence(Licence lic, String name, int productVersion) {
        // fragwürdiges Verfahren auf formale Korrektheit prüfen
        final String product = lic.product;
        int majorVersion = lic.getMajorVersion();
        // A version of 0 or less, which also covers a non-numeric version, is reported as an
        // invalid key before any product check.
        if (product == null || majorVersion <= 0) {
            final String errMessage = Intl.intl("licence.er.invalid.key");
            LOG.warn(errMessage);
            return errMessage;
        }

        // Auf Produktbezeichnung prüfen

        // insb. prüfen, ob entsprechendes Produkt zugelassen ist
        if (!Intl.startsWithIgnoreCase(product, "klaus") && !Intl.equalsIgnoreCase(product, name)) {
            final String errMessage = Intl.intl("licence.er.products.do.not.match", product, name);
            LOG.warn(errMessage);
            return errMessage;
        }
        // * nur KLAUS-M
        if (Intl.equalsIgnoreCase(name, "klaus-m") &&
                !Intl.equalsIgnoreCase(product, name)) {
            final String errMessage = Intl.intl("licence.er.ims.klaus.only.with.ims.licence");
            LOG.warn(errMessage);
            return errMessage;
        }
        if (Intl.equalsIgnoreCase(product, "klaus-m") &&
                !Intl.equalsIgnoreCase(product, name)) {
            final String errMessage = Intl.intl("licence.er.ims.licence.only.with.ims.klaus");
            LOG.warn(errMessage);
            return errMessage;
        }
        // * nur Klaus-P
        if (Intl.equalsIgnoreCase(name, "klaus-p") &&
                !Intl.equalsIgnoreCase(product, name)) {
            final String errMessage = Intl.intl("licence.er.impp.klaus.only.with.impp.licence");
            LOG.warn(errMessage);
            return errMessage;
        }
        if (Intl.equalsIgnoreCase(product, "klaus-p") &&
                !Intl.equalsIgnoreCase(product, name)) {
            final String errMessage = Intl.intl("licence.er.impp.licence.only.with.impp.klaus");
            LOG.warn(errMessage);
            return errMessage;
        }
        // auf Versionsnummer prüfen:
        // Lizenz-MajorVersion muss größer oder gleich der Programm-Version und höchstens 4 sein
        if (majorVersion < productVersion || majorVersion > 4) {
            final String errMessage = Intl.intl("licence.er.versions.do.not.match", majorVersion, productVersion);
            LOG.warn(errMessage);
            return errMessage;
        }

        // auf Ablaufdatum prüfen; infinite wird sofort akzeptiert
        if (!lic.isInfinite()) {
            final Date date = dateFor(lic.validUntil);
            // The date must lie strictly after now; since it parses to midnight, a licence dated
            // today has already expired.
            if (!date.after(new Date(System.currentTimeMillis()))) {
                final String errMessage = Intl.intl("licence.er.key.expired", date);
                LOG.warn(errMessage);
                return errMessage;
            }
        }
        // Null means every check passed; the valid flag is not consulted.
        return null;
    }

    public final boolean isInfinite() {
        return validUntil.equalsIgnoreCase("infinite");
    }

    private boolean hasExtraFields() {
        return !Stuff.isEmptyString(extra, true);
    }

    /**
     * The extra field is parsed again on each call; without one the result is null.
     */
    public final String getExtraValue(String key) {
        if (hasExtraFields()) {
            final LicenceExtraParser lep = new LicenceExtraParser(extra);
            return lep.getValue(key);
        }
        return null;
    }

    /**
     * Checks if a feature is licenced or not.
     *
     * @param feature the feature to check.
     * @return true if feature is licenced and false otherwise.
     */
    public final boolean checkFeature(Feature feature) {
        if (hasExtraFields()) {
            final LicenceExtraParser lep = new LicenceExtraParser(extra);
            // Only the presence of the key counts, not its value; a feature with id 7 needs an
            // entry "AD7".
            return lep.data.containsKey("AD" + feature.getId());
        }
        return false;
    }

    @Override
    public String toString() {
        final Licence licence = this;
        String ku = licence.getExtraValue("KU");

        String licenseeString;
        if (ku == null) {
            licenseeString = licence.getLicensee();
        } else {
            // A "KU" value is shown after the licensee, e.g. "Name (X)".
            licenseeString = licence.getLicensee() + " (" + ku + ")";
        }
        return Intl.intl("licence.to.string", licence.product, licence.majorVersion, licenseeString, licence.validUntil);
    }
}
