/*
 * Callback with one method, run when an action has finished.
 */
package de.talvano.common;

public interface FinishedListener
	{
	public void actionFinished();
	}
