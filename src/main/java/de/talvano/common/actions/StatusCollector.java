/*
 * Wraps error and info strings into StatusMessage objects and passes them to receiveStatus, which
 * iterates over the static statusListeners vector shared by all callers. A null string is dropped
 * before any message is built.
 */
package de.talvano.common.actions;

import de.talvano.common.NetUtils;

import java.util.Vector;

import org.apache.log4j.Logger;

public class StatusCollector
	{
	private static final Logger LOG = Logger.getLogger(StatusCollector.class);

		private static Vector<NetUtils.PreOpenConnectionModifier> statusListeners =
		new Vector<NetUtils.PreOpenConnectionModifier>();

	public static void receiveError(String message)
	{
	if (message == null)
	return;

	receiveStatus(new StatusMessage(StatusMessageType.ERROR, message));
	}

	public static void receiveInfo(String message) {
		if (message == null)
			{
			return;
			}
		receiveStatus(new StatusMessage(message));
		}

	public static void receiveStatus(StatusMessage message) {
		for (Object listener : statusListeners)
			{
			}
		}

	}
