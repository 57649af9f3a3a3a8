package de.talvano.fred.gui;

import de.talvano.common.FinishedListener;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.UserPreferences;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.gui.dialogs.EnterLicenceDialog;
import de.talvano.common.secure.Licence;
import de.talvano.fred.FredMain;
import de.talvano.fred.model.FredPool;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * our demo key fetch dialog
 */
public final class FredLicenceDialog extends EnterLicenceDialog
{

	/**
	 * the beauty eula
	 */
	private static final String LICENCE_BLAFASEL = Intl.intl("fredlicencedialog.it.eula");

	/**
	 * the pool to store licence
	 */
	private FredPool pool;

	/**
	 * author name entered for an institutional licence, null if none
	 */
	private String institutionalAuthorName;

	/**
	 * create new demo key fetch dialog
	 * 
	 * @param pool
	 *            fred pool optionally to store licence into, may be null
	 */
	public FredLicenceDialog(FredPool pool)
	{
		// The pool may be null. StoreLicence then does nothing, and the caller takes the licence
		// from getLicenceString or getLicence.
		super();
		this.pool = pool;
	}

	/**
	 * the eula text
	 * 
	 * @return eula text
	 */
	@Override
	protected final String licenceBla()
	{
		return LICENCE_BLAFASEL;
	}

	/**
	 * we have none
	 * 
	 * @return empty vector
	 */
	@Override
	protected final Vector<String[]> additionalUrlParams()
	{
		return new Vector<String[]>();
	}

	/**
	 * @see de.talvano.common.gui.dialogs.EnterLicenceDialog#createSaveAction()
	 */
	@Override
	protected final AbstractAction createSaveAction()
	{
		return new StoreLicence();
	}

	/**
	 * @see de.talvano.common.GenericAction#getName()
	 */
	@Override
	public final String getName()
	{
		return Intl.intl("fredlicencedialog.ti");
	}

	/**
	 * @see de.talvano.common.gui.dialogs.EnterLicenceDialog#handleKeyFetched(java.lang.String)
	 */
	@Override
	protected final void handleKeyFetched(String newKey)
	{
		// reset institutional
		institutionalAuthorName = null;

		// check it
		Licence l = new Licence(newKey);
		// A name is only asked for when the key validates and its "IL" extra value is "t"
		// (ignoring case).
		if (l.isValid())
		{
			if ("t".equalsIgnoreCase(l.getExtraValue("IL")))
			{
				// ask for author name in 
				String tmp = JOptionPane.showInputDialog(Intl.intl("fredlicencedialog.it.enter.author.name"));
				if (tmp == null || tmp.trim().length() == 0)
				{
					// nope not possible
					JOptionPane.showMessageDialog(WindowsRegistry.getFrame(), Intl.intl("fredlicencedialog.er.need.author.name"));
					// If the name is blank or the prompt is cancelled, the key is discarded and
					// super.handleKeyFetched is skipped, so the key is never accepted.
					invalidateLicenceString();
					return;
				}
				else
				{
					// tmp is ok
					institutionalAuthorName = tmp;
				}
			}
		}

		// do the stuff from super
		super.handleKeyFetched(newKey);
	}

	/**
	 * @return reason why this licence string is unplualible, null if licence string is plausible
	 * @see de.talvano.common.gui.dialogs.EnterLicenceDialog#reasonNoValidLicence(java.lang.String)
	 */
	@Override
	protected final String reasonNoValidLicence(String licenceString)
	{
		Licence l = new Licence(licenceString);
		String reason;
		// The licence must match the product identifier and major version from the user
		// preferences. A null result means the licence is accepted.
		if ((reason = Licence.validateUserLicence(l, UserPreferences.getProperty("release.product.identifier"),
				UserPreferences.getIntProperty("release.version.major"))) != null)
		{
			return reason;
		}
		return null;
	}

	/**
	 * check a licence string was entered
	 * 
	 * @return reason when no licence string entered, otherwise null
	 */
	@Override
	protected final String reasonNotPlausible()
	{
		String licenceKey = licenceKeyArea.getText();
		// Text made only of whitespace counts as no input.
		if (licenceKey.trim().isEmpty())
		{
			return Intl.intl("fredlicencedialog.er.need.licence.string");
		}
		return null;
	}

	/**
	 * get licence string
	 * 
	 * @return the licence string entered in dialog
	 */
	public final String getLicenceString()
	{
		// The raw text is returned untrimmed. Callers that compare its length count surrounding
		// whitespace too.
		return licenceKeyArea.getText();
	}

	/**
	 * get the licence
	 * 
	 * @return the licence entered
	 */
	public final Licence getLicence()
	{
		// A new Licence is parsed from the current text on every call.
		return new Licence(licenceKeyArea.getText());
	}

	/**
	 * @see de.talvano.common.gui.dialogs.EnterLicenceDialog#createContent()
	 */
	@Override
	public final JComponent createContent()
	{
		return super.createContent();
	}

	/**
	 * handle save action finished
	 * 
	 * @return finish listener
	 */
	@Override
	protected final FinishedListener handleSaveActionFinished()
	{
		return new FinishedListener()
		{
			// Clearing the key area and saving still runs the action, but shows no popup.
			@Override
			public final void actionFinished()
			{
				// show information popup
				if (licenceKeyArea.getText().trim().length() > 0)
				{
					// only if we had input!
					GuiUtils.showInformationPopUp(Intl.intl("fredlicencedialog.ti.registration.done"),
							Intl.intl("fredlicencedialog.it.registration.done"), true, WindowsRegistry.getFrame());
				}
			}
		};
	}

	/**
	 * store licence in pool if there is one
	 */
	final class StoreLicence extends AbstractAction
	{
		/**
		 * store licence
		 */
		private StoreLicence()
		{

		}

		/**
		 * @see de.talvano.common.actions.AbstractAction#progressDialogLevel()
		 */
		@Override
		public final int progressDialogLevel()
		{
			return 3;
		}

		/**
		 * @see de.talvano.common.GenericAction#getName()
		 */
		@Override
		public final String getName()
		{
			return Intl.intl("fredlicencedialog.ti.save.licence");
		}

		/**
		 * store the licence by invalidating old key and set the new key
		 */
		@Override
		public final void execute() throws ExecutionFailedException
		{
			if (pool != null)
			{
				// The order is to store the licence in the pool, then notify the main class, then
				// save. With a null pool nothing is stored or saved.
				pool.storeLicence(licenceKeyArea.getText(), institutionalAuthorName);
				FredMain.handleNewLicenceSet(getLicence());
				FredMain.performSave();
			}
		}
	}
}
