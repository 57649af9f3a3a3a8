/*
 * Failure carrying text for an error popup; getFullMessage joins the message with the cause's
 * class and message.
 */
package de.talvano.common.actions;

//TODO Übersetzungen
public final class PopupExecutionFailedException extends ExecutionFailedException
	{

	private String extendedMessage;

	public PopupExecutionFailedException(String s) {
		super(s);
	}

	public PopupExecutionFailedException(String s, Throwable t) {
		super(s, t);
		// Example: an IOException cause with message "disk full" gives "Grund: class
		// java.io.IOException", a newline, then "disk full".
		extendedMessage = "Grund: " + t.getClass();
		if (t.getMessage() != null)
			{
			extendedMessage += "\n" + t.getMessage();
			}
		}

	public final String getFullMessage() {
		String retval = getMessage() != null ? getMessage() : "";
		// extendedMessage stays null when there is no cause, so then only the message is returned.
		if (extendedMessage != null)
			{
			retval += "\n\n" + extendedMessage;
			}
		return retval;
	}

	}
