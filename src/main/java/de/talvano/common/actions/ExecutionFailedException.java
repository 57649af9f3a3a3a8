/*
 * Checked exception that actions throw from execute when they fail, offering the four usual
 * message and cause constructors.
 */
package de.talvano.common.actions;

public class ExecutionFailedException extends Exception
	{

	public ExecutionFailedException(final String s, final Throwable th)
		{
		super(s, th);
		}

	public ExecutionFailedException(final Throwable th)
		{
		super(th);
		}

	public ExecutionFailedException(String s)
	{
	super(s);
	}

	public ExecutionFailedException()
	{
	super();
	}

	}
