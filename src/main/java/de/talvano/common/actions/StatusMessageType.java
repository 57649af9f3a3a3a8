/*
 * Holds the int codes for status message types, such as ERROR in StatusCollector.
 */
package de.talvano.common.actions;

public final class StatusMessageType
	{
	public static final int INFO = 1;
	private static int TOOLTIP = 2;
	public static final int TOOLTIP_OFF = 3;
	public static final int ERROR=4;
	}
