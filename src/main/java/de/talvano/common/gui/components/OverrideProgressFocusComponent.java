package de.talvano.common.gui.components;

/** A component inside which the focus may stay while the progress glass pane is shown. */
public interface OverrideProgressFocusComponent
	{
	}
