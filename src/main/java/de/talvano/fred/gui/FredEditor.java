package de.talvano.fred.gui;

/**
 * Implemented by editors that check their input. A non-null result is the reason the input is not
 * plausible.
 */
public interface FredEditor {
	/**null also means: plausible
	 */
	String reasonNotPlausible();
}
