/*
 * Callback for an action error, given a title and the throwable.
 */
package de.talvano.common.actions;

public interface ErrorListener
	{
	public void actionError(final String title, Throwable t);
	}
