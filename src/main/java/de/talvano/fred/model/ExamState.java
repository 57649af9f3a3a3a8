package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamConverter;

/**
 * Ein Exam, kann in verschiedenen Zuständen sein. Dies wird hier modelliert.
 * 
 */
@XStreamConverter(ExamStateConverter.class)
public enum ExamState {
    /** Dies ist ein Vorbereitungs-Exam und kann noch bearbeitet werden. */
    PREPARE("prepare"),
    /** Das Exam wurde exportiert. */
    EXPORTED("exported"),
    /** Das Exam wurde reimportiert. */
    REIMPORTED("reimported");

    /**
     * This string is the stored form written by ExamStateConverter. Changing it makes older files
     * load as PREPARE.
     */
    private String shortString;

    ExamState(String shortString) {
        this.shortString = shortString;
    }

    /**
     * Kurzstring fuer den Zustand.
     * 
     * @return
     */
    public final String shortString() {
        return this.shortString;
    }

    /**
     * @param key
     * @return den richtigen Zustand zum key-string, sonst PREPARE
     */
    public static ExamState fromShortString(String key) {
        // A null key throws NullPointerException. Any other unknown string silently yields
        // PREPARE.
        if (key.equals(PREPARE.shortString())) {
            return PREPARE;
        }
        if (key.equals(EXPORTED.shortString())) {
            return EXPORTED;
        }
        if (key.equals(REIMPORTED.shortString())) {
            return REIMPORTED;
        }

        // Default: immer noch in der Vorbereitung
        return PREPARE;
    }

}
