/*
 * Checked exception that carries a reason message for a failed import.
 */
package de.talvano.common;

@SuppressWarnings("serial")
public final class ImportException extends Exception {

	public ImportException(String reason) {
		super(reason);
	}
	
}
