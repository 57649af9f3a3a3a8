package de.talvano.common.actions.infrastructure;

import de.talvano.common.Intl;
import de.talvano.common.actions.AbstractAction;

import java.util.List;

/**
 * Base class for actions which check for updates of the program.
 */
public abstract class OnlineUpdaterAction extends AbstractAction
	{
	String reasonNotSucess;
	boolean alreadyLatestVersion;
	boolean maybeNoNetwork;

	@Override
	public final String getName()
	{
	return Intl.intl("checkupdatedia.ti");
	}

		public final String getReasonNotSuccess() {
			return reasonNotSucess;
		}

		@Override
		public final int progressDialogLevel() {
			return 1;
			}

		@Override
		public final boolean cancelable() {
			return true;
			}

		public final boolean isAlreadyLatestVersion() {
			return alreadyLatestVersion;
		}

		/**
		 * If querying for current version fails, this could be, because there is no network connection at all
		 * @return true, if this case applies.
		 */
		public final boolean isMaybeNoNetwork()
			{
			return maybeNoNetwork;
			}

	/**
	 * Return the changelog of the update version received, see {@link QueryForUpdate}.
	 */
	public List<String> getChangeLogLines() {
		return null;
		}

	public String getUpdateZipDownloadLink() { // null means: no new install files available
		return null;
		}
	}
