/*
 * Asks the configured update services, in order, whether a newer version exists, and collects its
 * changelog and download link. execute resets the result fields and appends product, version,
 * installation and incarnation from the user preferences as query parameters. It stops at the
 * first service that gives a usable reply. Results are left in fields read through the
 * OnlineUpdaterAction getters rather than thrown, so callers inspect them after execute returns.
 */
package de.talvano.common.actions.infrastructure;

import de.talvano.common.Intl;
import de.talvano.common.NetUtils;
import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;
import de.talvano.common.actions.ExecutionFailedException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Queries the update services for a newer version, its changelog and download link.
 */
public class QueryForUpdate extends OnlineUpdaterAction
	{

	private static final Logger LOG = Logger.getLogger(QueryForUpdate.class);
	private String[] updateServiceUrls;
	private List<String> changeLogLines = new ArrayList<String>();
	private String updateZipDownloadLink;

	public QueryForUpdate(String[] updateServiceUrls)
	{
		this.updateServiceUrls = updateServiceUrls;
	}

	@Override
	public final void execute() throws ExecutionFailedException {
		alreadyLatestVersion = false;
		reasonNotSucess = null;
		updateZipDownloadLink = null;
		changeLogLines.clear();

		fireProgress(15, getName(), Intl.intl("checkupdatedia.in.searching.update.service"));

		boolean success = false;
		String suffix =
			"?product=" + UserPreferences.getProperty("retoo.product") +
			"&version=" + UserPreferences.getProperty("retoo.version") +
			"&installation=" + UserPreferences.getProperty("retoo.installation") +
			"&incarnation=" + UserPreferences.getProperty("retoo.incarnation");

		// With an empty URL array no service is asked and every result keeps its reset value.
		for (int i=0; !success && i<updateServiceUrls.length; i++)
			{
			// Progress grows with each service tried; e.g. two services give 57 after the first
			// and 100 after the second.
			int proz = 15 + (int) (85.0 * (i+1) / updateServiceUrls.length);
			// The base URL is used as a plain prefix, so "check" is appended directly to it, as
			// "download?" is below.
			String url = updateServiceUrls[i] + "check" + suffix;
			try
				{
				URL m_url = new URL(url);
				Vector lines = Stuff.readTextfileFromServer(m_url);

				// An empty answer means there is nothing newer.
				if (lines.isEmpty())
					{
					alreadyLatestVersion = true;
					success = true;
					}
				else
					{
					// An error line leaves success false, so the next service is tried, and its
					// reason may replace this one.
					if (((String) lines.get(0)).startsWith("error "))
						{
						reasonNotSucess = ((String) lines.get(0)).substring(6);
						success = false;
						}
					else
						{
						// All lines but the last are changelog text; the last one carries the
						// download part.
						for (int j=0; j<lines.size() - 1; j++)
							{
							changeLogLines.add((String) lines.get(j));
							}
						String s = (String) lines.lastElement();
						if (s.startsWith("MANUAL_DOWNLOAD:"))
							{
							// A manual-download answer stores only the marker instead of a link,
							// dropping the rest of that line.
							updateZipDownloadLink = "MANUAL_DOWNLOAD:";
							}
						else
							{
							// Otherwise the last line becomes the query string of the service's
							// download endpoint; e.g. base B and line "f=1" give "Bdownload?f=1".
							updateZipDownloadLink = updateServiceUrls[i] + "download?" + s;
							}

						success = true;
						}
					}

				fireProgress(proz, getName(),  Intl.intl("checkupdatedia.checking.version"));
				}
			catch (MalformedURLException e)
				{
				LOG.error("Invalid update location URL", e);
				}
			catch (FileNotFoundException e)
				{
				LOG.error("file not found:" + e.getMessage());
				}
			catch (IOException e)
				{
				LOG.error("Error on reading from URL " + url, e);
				// An IOException may mean there is no connection at all; the reason text adds a
				// proxy hint when NetUtils reports a proxy.
				maybeNoNetwork = true;
				String proxy = "";
				if (NetUtils.proxySet())
					{
					proxy = "\n\n" + Intl.intl("checkupdatedia.er.network.error.proxy");
					}
				reasonNotSucess =
					Intl.intl("checkupdatedia.er.network.error", e.getMessage() + proxy);
				}
			}

		}

	@Override
	public final List<String> getChangeLogLines()
	{
	return changeLogLines;
	}

	@Override
	public final String getUpdateZipDownloadLink() {
		return updateZipDownloadLink;
		}
	}
