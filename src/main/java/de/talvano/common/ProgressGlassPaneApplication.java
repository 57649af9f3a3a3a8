/*
 * Lets an application put in a ProgressGlassPane and later restore its own glass pane.
 */
package de.talvano.common;

import de.talvano.common.gui.components.ProgressGlassPane;

public interface ProgressGlassPaneApplication
	{
	public void setAppGlassPane(ProgressGlassPane gp);

	public void restoreAppGlassPane();
	}
