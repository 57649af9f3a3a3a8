/*
 * Callback interface through which long-running work reports progress, as a percent with elapsed
 * seconds or as counts against totals, together with a description and ID of the current item. It
 * also lets the work poll for cancellation.
 */
package de.talvano.common;

import de.talvano.common.actions.CanceledException;

public interface ProgressSource {

	void fireProgress(final double percent, final double seconds, final String currentDescription,
	                  final String currentID);

	void fireProgress(final double percent, final double seconds, final int currentSequence, final int total,
	                  final String currentDescription, final String currentID);

	void fireProgress(final int progress, final int total, final int seconds, final int maxSeconds, final String currentDescription,
	                  final String currentID);

	void fireProgress(final int newProgress, final String currentDescription, final String currentID);

	void checkCanceled() throws CanceledException;

}
