/*
 * Holds a message with an int type constant from StatusMessageType, a text and an optional cause.
 * The one-argument constructor gives INFO and the cause constructor gives ERROR.
 */
package de.talvano.common.actions;

public class StatusMessage
	{
	private final int type;
	private final String message;
	private final Throwable cause;

	public StatusMessage(final String message)
		{
		this(StatusMessageType.INFO, message);
		}

	public StatusMessage(final int type, final String message)
		{
		this.type = type;
		this.message = message;
		// A message built with an explicit type never carries a cause.
		this.cause = null;
		}

	public StatusMessage(final String message, final Throwable cause)
		{
		this.type = StatusMessageType.ERROR;
		this.message = message;
		this.cause = cause;
		}
	}
