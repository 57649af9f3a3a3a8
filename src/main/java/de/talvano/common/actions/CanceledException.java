/*
 * Marks a cancelled action; catch blocks for ExecutionFailedException also catch it.
 */
package de.talvano.common.actions;

public class CanceledException extends ExecutionFailedException
	{
	public CanceledException()
		{
		super("Abgebrochen");
		}
	}
