/*
 * A checked error for the case where no exam in the pool matches the given name.
 */
package de.talvano.fred.model;

public final class NoSuchExamException extends Throwable {
    public NoSuchExamException(String name) {
        super("Keine passende Prüfung im Pool gefunden: " + name);
    }
}
