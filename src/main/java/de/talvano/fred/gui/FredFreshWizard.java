package de.talvano.fred.gui;

import de.talvano.common.FinishedListener;
import de.talvano.common.GenericFileLocator;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.CancelListener;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.gui.ZensusPanel;
import de.talvano.common.gui.dialogs.EnterLicenceDialog;
import de.talvano.common.secure.Licence;
import de.talvano.common.wizard.AbstractWizardStep;
import de.talvano.common.wizard.RadioButtonStep;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.FredMain;
import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.filter.TextFilter;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.awt.FlowLayout;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.layout.CC;

import org.apache.log4j.Logger;

public class FredFreshWizard extends FredWizard
{
	/**
	 * lemme her a logfile
	 */
	private static final Logger LOG = Logger.getLogger(FredFreshWizard.class);

	/**
	 * the step for choosing data dir
	 */
	private Choose chooseDataDirectory;

	/**
	 * a registration
	 */
	private Register register = new Register();

	/**
	 * ask author of new institutional licence
	 */
	private SetAuthorName setAuthorName = new SetAuthorName();

	/**
	 * ready for finish
	 */
	private ReadyForFinish readyForFinish = new ReadyForFinish();

	/**
	 * finish listener
	 */
	private FinishedListener finishListener;

	/**
	 * cancel listener
	 */
	private CancelListener cancelListener;

	/**
	 * create fresh fred pool
	 * 
	 * @param finishListener
	 *            to call after finish
	 * @param cancelListener
	 *            to call when canceled
	 * @param pool
	 *            fred pool
	 */
	public FredFreshWizard(FinishedListener finishListener, CancelListener cancelListener, FredPool pool)
	{
		super(WindowsRegistry.getFrame(), "Datenverzeichnis angeben", pool);

		this.finishListener = finishListener;
		this.cancelListener = cancelListener;
	}

	/**
	 * @see de.talvano.common.FinishedListener#getName()
	 */
	@Override
	public String getName()
	{
		return "Datenverzeichnis angeben";
	}

	/**
	 * @see de.talvano.fred.gui.FredWizard#configureAction()
	 */
	@Override
	public final AbstractAction configureAction()
	{
		// The wizard's listeners are handed to the action, so they fire after the pool has been
		// created rather than when the dialog closes.
		StartFreshDataDir ret = new StartFreshDataDir();
		ret.setFinishedListener(finishListener);
		ret.setCanceledListener(cancelListener);
		return ret;
	}

	/**
	 * @see de.talvano.fred.gui.FredWizard#cancelDialog()
	 */
	@Override
	protected final void cancelDialog()
	{
		super.cancelDialog();
		if (cancelListener != null)
		{
			cancelListener.actionCanceled("");
		}
	}

	/**
	 * @see de.talvano.fred.gui.FredWizard#finishButtonEnabled()
	 */
	@Override
	protected final boolean finishButtonEnabled()
	{
		// only enabled if existing data dir chosen
		if (currentStep == register && ((FreshWizardState) state).choice == FreshChoices.EXISTING_DATA_DIR)
		{
			return true;
		}

		// and when ready for finish
		if (currentStep == readyForFinish)
		{
			return true;
		}
		return false;
	}

	/**
	 * the first step, the selection of data directory
	 * 
	 * @return first wizard step
	 */
	private FredWizardStep<FreshWizardState> createFirstStep()
	{
		// The step is built once and then reused, so the choices offered depend on licence.key as
		// it was when the wizard first reached this step. Going back shows the same instance with
		// its radio selection intact.
		if (chooseDataDirectory == null)
		{
			// our possible selections, only without a valid licence we may create a new demo pool
			FreshChoices[] fc;

			// check for licence file
			Licence l = null;
			File license = new File("licence.key");
			if (license.exists())
			{
				try
				{
					l = new Licence(license);
				}
				catch (IOException | ArrayIndexOutOfBoundsException ioe)
				{
					// ArrayIndexOutOfBoundsException is caught as well as IOException. An
					// unreadable or malformed file falls back to the choices for unlicensed use.
					LOG.error("licence file not readable", ioe);
				}
			}

			// check licence exists and is valid
			if (l != null && l.isValid())
			{
				// With a valid licence no demo pool is offered. NEW_DATA_DIR later reads the
				// licence from licence.key again.
				fc = new FreshChoices[] { FreshChoices.NEW_DATA_DIR, FreshChoices.EXISTING_DATA_DIR };
			}
			else
			{
				fc = new FreshChoices[] { FreshChoices.NEW_DEMO_DATA_DIR, FreshChoices.NEW_REGISTERED_DATA_DIR,
						FreshChoices.EXISTING_DATA_DIR };
			}

			chooseDataDirectory = new Choose(fc);
		}
		return chooseDataDirectory;
	}

	/**
	 * @see de.talvano.fred.gui.FredWizard#gotoPrevStep()
	 */
	@Override
	protected final void gotoPrevStep()
	{
		// ChooseReal.reasonNotProceed only opens the directory dialog while dataDir is null.
		// Clearing it here makes the user pick a directory again after coming back.
		if (currentStep == chooseDataDirectory)
		{
			// we have no special data dir a new pool shall store the change
			((FreshWizardState) state).dataDir = null;
		}
	}

	/**
	 * @see de.talvano.fred.gui.FredWizard#nextButtonEnabled()
	 */
	@Override
	protected final boolean nextButtonEnabled()
	{
		if (currentStep == chooseDataDirectory)
		{
			// radio buttons are always checkable
			return true;
		}

		if (currentStep == register)
		{
			// register step is optional
			return true;
		}

		if (currentStep == setAuthorName)
		{
			// institutional licence step is optional
			return true;
		}

		// readyForFinish gives false here, so the only way out of that step is the finish button.
		return false;
	}

	/**
	 * get selected data dir
	 * 
	 * @return selected data dir
	 */
	public final String getDataDir()
	{
		return ((FreshWizardState) state).dataDir;
	}

	/**
	 * true when finished was demo mode selected
	 * 
	 * @return true when demo was selected
	 */
	public final boolean finishedAsDemo()
	{
		// The licence also stays null when an existing data dir was chosen, because no step sets
		// it on that path.
		if (((FreshWizardState) state).licence == null)
		{
			return true;
		}
		return false;
	}

	/**
	 * goto first step, select data dir
	 * 
	 * @return first step
	 */
	@Override
	protected final AbstractWizardStep gotoFirstStep()
	{
		return createFirstStep();
	}

	/**
	 * goto next step
	 * 
	 * @return the created next step
	 */
	@Override
	protected final AbstractWizardStep gotoNextStep()
	{
		if (currentStep == chooseDataDirectory)
		{
			if (((FreshWizardState) state).choice == FreshChoices.NEW_REGISTERED_DATA_DIR)
			{
				// register a new action
				return register;
			}
			if (((FreshWizardState) state).choice == FreshChoices.EXISTING_DATA_DIR)
			{
				// we will read fred data dir
				return readyForFinish;
			}
			// In this branch state.licence comes from licence.key, which Choose read during its
			// update step.
			if (((FreshWizardState) state).choice == FreshChoices.NEW_DATA_DIR)
			{
				// we will use registration
				if (((FreshWizardState) state).licence.isValid()
						&& "t".equalsIgnoreCase(((FreshWizardState) state).licence.getExtraValue("IL")))
				{
					return setAuthorName;
				}

				return readyForFinish;
			}
			// create demo, no need to register
			return readyForFinish;
		}
		if (currentStep == register)
		{
			// With an activation key, state.licence is only set once the fetch action has
			// finished. This runs after that.
			if (((FreshWizardState) state).licence.isValid()
					&& "t".equalsIgnoreCase(((FreshWizardState) state).licence.getExtraValue("IL")))
			{
				return setAuthorName;
			}

			return readyForFinish;
		}
		if (currentStep == setAuthorName)
		{
			return readyForFinish;
		}
		// Reached from readyForFinish, the last step. Next is disabled there.
		throw new IllegalStateException("Cannot go to undefined step");
	}

	/**
	 * @see de.talvano.fred.gui.FredWizard#createInitialState()
	 */
	@Override
	protected final WizardState createInitialState()
	{
		return new FreshWizardState();
	}

	/**
	 * create fresh data dir
	 */
	final class StartFreshDataDir extends AbstractAction
	{

		/**
		 * create fresh data dir
		 */
		private StartFreshDataDir()
		{

		}

		/**
		 * @see de.talvano.common.actions.AbstractAction#progressDialogLevel()
		 */
		@Override
		public final int progressDialogLevel()
		{
			return 0;
		}

		/**
		 * @see de.talvano.common.GenericAction#getName()
		 */
		@Override
		public final String getName()
		{
			return null;
		}

		/**
		 * @see de.talvano.common.GenericAction#execute()
		 */
		@Override
		public final void execute() throws ExecutionFailedException
		{
			// Without a chosen directory the action does nothing.
			if (((FreshWizardState) state).dataDir != null)
			{
				// create target directory if necessary
				File target = new File(((FreshWizardState) state).dataDir);
				if (!target.exists())
				{
					target.mkdirs();
				}

				// create a new pool depending on requested type
				FredPool pool = null;
				// For EXISTING_DATA_DIR nothing is created or written. The existing data.fred is
				// left as it is.
				switch (((FreshWizardState) state).choice)
				{
					case NEW_DEMO_DATA_DIR:
						// create a new pool in demo mode
						pool = new FredPool(FredAuthor.genDemoUser());
						break;
					case NEW_DATA_DIR:
					case NEW_REGISTERED_DATA_DIR:
						// register requested, create a new pool with the licence we got from wizard
						Licence l = ((FreshWizardState) state).licence;
						// The time in milliseconds gives each new author a distinct id suffix.
						pool = new FredPool(new FredAuthor(l.getLicensee(), "User"
								+ System.currentTimeMillis(), ""));
						// The author name stays null unless the SetAuthorName step ran.
						pool.storeLicence(((FreshWizardState) state).licenceString,
								((FreshWizardState) state).instiutionalAuthorName);
						break;
					default:
						// cannot start if no new type requested
						return;
				}

				// add filter fts/contains with empty string, so all vignettes of all days are shown
				// this is important because, the label song filter is configured, when no label/song
				// is selected
				VignetteFilter filter = new TextFilter(BuiltinMetadata.FTS.getKey(),
						FilterCondition.CONTAINS, "");
				pool.addFilter(filter);
				// and update the filter to init labels/songs
				pool.updateFilter(filter, filter.getCondition(), filter.getMetadataKey(),
						filter.getValue(), false);

				// and store pool
				File f = new File(target, "pool.xml");
				pool.save(f.getAbsolutePath());
				// The file list is taken before data.fred exists, so the archive never contains
				// itself. It holds pool.xml plus every non-hidden file that was already in the
				// directory.
				try
				{
					// zip
					File[] removeFiles = target.listFiles(new FilenameFilter()
					{

						@Override
						public boolean accept(File dir, String name)
						{
							// all files except hidden ones (starting with dot)
							if (!name.startsWith("."))
							{
								return true;
							}
							return false;
						}
					});
					// store file
					if (removeFiles != null)
					{
						File tf = new File(target, "data.fred");
						Stuff.zip(tf, removeFiles, null);
					}
				}
				catch (ExecutionFailedException efe)
				{
					// A failed zip is only logged; execute still returns normally, and data.fred
					// may then be missing.
					LOG.error("no save", efe);
				}
				finally
				{
					// ensure pool.xml gets deleted
					f.delete();
				}
			}
		}
	}

	/**
	 * extra step for setting the author name of institutional license
	 */
	static final class SetAuthorName extends FredWizardStep<FreshWizardState>
	{
		/**
		 * entered author's name
		 */
		private JTextField authorName;

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#createContent()
		 */
		@Override
		protected final JComponent createContent()
		{
			ZensusPanel panel = new ZensusPanel();
			authorName = new JTextField();
			panel.add(new JLabel(Intl.intl("fredlicencedialog.it.enter.author.name")), new CC().wrap());
			panel.add(authorName, new CC().growX());
			return panel;
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#getTitle()
		 */
		@Override
		public final String getTitle()
		{
			return "Autor";
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#reasonNotProceed()
		 */
		@Override
		public final String reasonNotProceed()
		{
			// An empty author name blocks the step.
			if (Stuff.isEmptyString(authorName.getText(), true))
			{
				return "Es muss ein Autor angegeben werden";
			}
			return null;
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#updateStateAndConfigureActionOnNext()
		 */
		@Override
		public final AbstractAction updateStateAndConfigureActionOnNext()
		{
			state.instiutionalAuthorName = authorName.getText();
			return null;
		}

	}

	/**
	 * extra step for giving hint it is ready for finish
	 */
	static final class ReadyForFinish extends FredWizardStep<FreshWizardState>
	{

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#createContent()
		 */
		@Override
		protected final JComponent createContent()
		{
			JPanel ret = new JPanel(new FlowLayout(FlowLayout.LEFT));
			ret.add(new JLabel("Sie k\u00f6nnen nun abschlie\u00dfen und fortfahren."));
			return ret;
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#getTitle()
		 */
		@Override
		public final String getTitle()
		{
			return "Abschluss";
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#reasonNotProceed()
		 */
		@Override
		public final String reasonNotProceed()
		{
			return null;
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#updateStateAndConfigureActionOnNext()
		 */
		@Override
		public final AbstractAction updateStateAndConfigureActionOnNext()
		{
			return null;
		}

	}

	/**
	 * extra step for register fred
	 */
	static final class Register extends FredWizardStep<FreshWizardState>
	{
		/**
		 * the licence dialog
		 */
		private FredLicenceDialog licDia;

		/**
		 * action for fetching the licence, may be null if not necessary
		 */
		private EnterLicenceDialog.FetchLicenceKey action;

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#createContent()
		 */
		@Override
		protected final JComponent createContent()
		{
			if (licDia == null)
			{
				// The dialog has a null pool, so its StoreLicence action never runs. The licence
				// reaches the wizard only through the state fields. Creating the dialog only once
				// keeps the entered text when the content is rebuilt.
				licDia = new FredLicenceDialog(null);
			}
			return licDia.createContent();
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#getTitle()
		 */
		@Override
		public final String getTitle()
		{
			return "Fred aktivieren";
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#reasonNotProceed()
		 */
		@Override
		public final String reasonNotProceed()
		{
			String reason = licDia.reasonNotPlausible();
			if (reason != null)
			{
				return reason;
			}

			// a full licence key must be valid, short keys are fetched later
			String lic = licDia.getLicenceString();
			// Keys over 20 characters are checked locally as full licence keys. Shorter ones count
			// as activation keys and are only resolved by the fetch action, so they cannot be
			// checked here. Length is measured on the untrimmed text.
			if (lic.length() > 20 && !new Licence(lic).isValid())
			{
				return Intl.intl("licence.er.invalid.key");
			}
			return null;
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#updateStateAndConfigureActionOnNext()
		 */
		@Override
		public final AbstractAction updateStateAndConfigureActionOnNext()
		{
			String lic = licDia.getLicenceString();

			// check licence
			if (lic.length() > 20)
			{
				Licence l = new Licence(lic);
				if (!l.isValid())
				{
					GuiUtils.showErrorPopup(Intl.intl("licence.er.invalid.key"));
				}
			}

			if (lic.length() <= 20)
			{
				// for short key we fetch licence, create fetch action and return it
				action = new EnterLicenceDialog.FetchLicenceKey();
				action.setActivationKey(lic);
				String licenceUrl = FredMain.getProperty("licence.activation.url");
				action.setLicenceUrl(licenceUrl == null ? "https://licensing.example/lizenzen/cgi_supplement.php" : licenceUrl);
				action.setUrlParams(new Vector<String[]>());

				// This listener and actionFinished below both copy the fetched key into the state.
				// The state is therefore filled whichever of the two is called.
				action.setFinishedListener(new FinishedListener()
				{
					@Override
					public final void actionFinished()
					{
						// update the wizard state after action finished
						state.licenceString = action.getLicenceString();
						state.licence = new Licence(action.getLicenceString());
					}
				});
			}
			else
			{
				// store licence
				action = null;
				state.licenceString = lic;
				state.licence = new Licence(lic);
			}
			// A non-null action is run by the wizard before it moves on. Null means the state is
			// already complete.
			return action;
		}

		/**
		 * @see de.talvano.common.actions.CompositActionFinishedListener#actionFinished()
		 */
		@Override
		public final void actionFinished()
		{
			// update the wizard state from the fetch action, if there was one
			if (action != null)
			{
				state.licenceString = action.getLicenceString();
				state.licence = new Licence(action.getLicenceString());
			}

			// This runs after the state update so that listeners further up see the new licence.
			super.actionFinished();
		}

	}

	/**
	 * extra step for choosing option
	 */
	static final class ChooseReal extends RadioButtonStep<FreshWizardState, FreshChoices>
	{
		/**
		 * our dir choice dialog
		 */
		private FredFileLocator dirChoice;

		/**
		 * create choose step
		 * 
		 * @param choices
		 *            possible choices
		 */
		public ChooseReal(FreshChoices[] choices)
		{
			super(false);
			dirChoice = new FredFileLocator(GenericFileLocator.FileLocatorType.SAVE_DIR, "data.dir");

			List<String> hints = new ArrayList<>(choices.length);
			for (FreshChoices fc : choices)
			{
				hints.add(fc.getHelp());
			}

			init("Datenverzeichnis w\u00e4hlen", Arrays.asList(choices), hints,
					FredMain.TITLE_BACKGROUND);
		}

		/**
		 * @see de.talvano.common.wizard.RadioButtonStep#reasonNotProceed()
		 */
		@Override
		public final String reasonNotProceed()
		{
			// data dir already chosen, nothing to ask
			if (state.dataDir != null)
			{
				// Once dataDir is set, the directory dialog is skipped. gotoPrevStep clears it to
				// force a new choice.
				return null;
			}

			// ask for new data dir
			dirChoice.selectNewFile();
			// Null means no directory was chosen. The step then cannot proceed.
			state.dataDir = dirChoice.getFilename();

			// no dir, no next step
			if (state.dataDir == null)
			{
				return "Bitte w\u00e4hlen Sie ein g\u00fcltiges Verzeichnis";
			}

			// existing pool requested
			if (getChoice() == FreshChoices.EXISTING_DATA_DIR)
			{
				// ensure the fred zip file is present
				File target = new File(state.dataDir, "data.fred");

				// data.fred must be present as a regular file. A directory with that name is
				// rejected.
				if (!target.exists() || !target.isFile())
				{
					// for existing pool we need pool file inside
					state.dataDir = null;
					return "Das gew\u00e4hlte Verzeichnis enth\u00e4lt keine Fred-Datenpooldatei namens \"data.fred\".\nBitte w\u00e4hlen Sie ein g\u00fcltiges Fred-Datenverzeichnis.";
				}

				// empty dir selected
				if (Stuff.dirEmpty(state.dataDir))
				{
					// empty dirs raise exceptions, so disallow them
					state.dataDir = null;
					return "Das gew\u00e4hlte Verzeichnis ist leer.\nBitte w\u00e4hlen Sie ein g\u00fcltiges Fred-Datenverzeichnis.";
				}
			}
			else
			{
				// ensure the directory is empty
				if (!Stuff.dirEmpty(state.dataDir))
				{
					// Resetting dataDir makes the next attempt open the directory dialog again
					// instead of accepting the rejected one.
					state.dataDir = null;
					return "Bitte w\u00e4hlen Sie ein leeres Verzeichnis";
				}
			}

			return null;
		}

		/**
		 * @see de.talvano.common.wizard.RadioButtonStep#updateStateAndConfigureActionOnNext()
		 */
		@Override
		public final AbstractAction updateStateAndConfigureActionOnNext()
		{
			state.choice = getChoice();
			return null;
		}

	}

	/**
	 * extra step for choosing option
	 */
	static final class Choose extends FredWizardStep
	{
		/**
		 * the real step
		 */
		private ChooseReal real;

		/**
		 * our state
		 */
		private FreshWizardState state;

		/**
		 * create new radio button wizard step
		 * 
		 * @param choices
		 *            possible choices
		 */
		public Choose(FreshChoices[] choices)
		{
			real = new ChooseReal(choices);
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#createContent()
		 */
		@Override
		protected final JComponent createContent()
		{
			return (JComponent) real.getComponent();
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#getTitle()
		 */
		@Override
		public final String getTitle()
		{
			return real.getTitle();
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#reasonNotProceed()
		 */
		@Override
		public final String reasonNotProceed()
		{
			return real.reasonNotProceed();
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#updateStateAndConfigureActionOnNext()
		 */
		@Override
		public final AbstractAction updateStateAndConfigureActionOnNext()
		{
			// The wrapped step writes state.choice first, and the NEW_DATA_DIR check below depends
			// on that value.
			AbstractAction ret = real.updateStateAndConfigureActionOnNext();

			// read licence file when new pool shall be created
			if (state.choice == FreshChoices.NEW_DATA_DIR)
			{
				try
				{
					// licence.key is read relative to the working directory. On IOException the
					// licence fields keep whatever they held before.
					state.licenceString = Stuff.readFileIntoString(new File("licence.key"));
					state.licence = new Licence(state.licenceString);
				}
				catch (IOException ioe)
				{

				}
			}
			return ret;
		}

		/**
		 * @see de.talvano.common.wizard.AbstractWizardStep#setState(de.talvano.common.wizard.WizardState)
		 */
		@Override
		public final void setState(WizardState state)
		{
			/**
			 * we need to do the cast here
			 */
			this.state = (FreshWizardState) state;
			// The wrapper and the wrapped step share the same state object.
			real.setState((FreshWizardState) state);
		}

	}

}
