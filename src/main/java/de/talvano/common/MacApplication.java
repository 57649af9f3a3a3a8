/*
 * Registers handlers with java.awt.Desktop so that the macOS About, Preferences and Quit menu
 * entries open the given dialogs.
 */
package de.talvano.common;

import java.awt.Desktop;

import de.talvano.common.actions.ActionRunner;
import de.talvano.common.gui.AbstractDialog;

/** Hooks About, Preferences and Quit into the macOS application menu. */
public final class MacApplication
	{
	private MacApplication()
		{
		}

	public static void initPrefs(final AbstractDialog dialog)
		{
		Desktop.getDesktop().setPreferencesHandler(e -> ActionRunner.execute(dialog));
		}

	public static void initQuit(final AbstractDialog dialog)
		{
		// Cancels the system quit every time and shows the dialog instead, so this handler never
		// ends the application.
		Desktop.getDesktop().setQuitHandler((e, response) -> {
			response.cancelQuit();
			dialog.setVisible(true);
		});
		}

	public static void initAbout(final AbstractDialog dialog)
		{
		Desktop.getDesktop().setAboutHandler(e -> ActionRunner.execute(dialog));
		}
	}
