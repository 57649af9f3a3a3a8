/*
 * A checked error that carries a separate title next to its message, which callers read through
 * getTitle.
 */
package de.talvano.fred.model;

public final class NotPlausibleValuesException extends Throwable {
    private String title;

    public NotPlausibleValuesException(String title, String msg) {
        super(msg);

        this.title = title;
    }

    public final String getTitle() {
        return title;
    }
}
