/*
 * Downloads the update archive from a given URL into memory, reporting progress and an estimated
 * remaining time, then saves it to a new temporary file. execute first clears the stored
 * update-file path and opens the connection through NetUtils. It then reads exactly the announced
 * content length in blocks and rejects a body that starts with "error" or lacks the ZIP signature.
 * Finally it writes the file and records its canonical path under the update key that ExpandUpdate
 * reads. Failures surface as ExecutionFailedException, with a localized message where the code
 * provides one.
 */
package de.talvano.common.actions.infrastructure;

import de.talvano.common.Intl;
import de.talvano.common.NetUtils;
import de.talvano.common.Stuff;
import de.talvano.common.UpdateFile;
import de.talvano.common.UserPreferences;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

public class DownloadUpdate extends AbstractAction
	{

	private static final Logger	 LOG	= Logger.getLogger(DownloadUpdate.class);
	private byte[]				 updateData;
	private InputStream			 input;
	private int					 fileLength	= -1;
	private String				 url;

	public DownloadUpdate(@NonNls final String url)
	{
	this.url = url;
	}

	@Override
	public final void execute() throws ExecutionFailedException {
		File updateFile = null;
		// Clearing the stored path first means a failed or cancelled download leaves no path under
		// this key.
		UserPreferences.setProperty(UpdateFile.getUpdateFileNameKey(false), null);

		try
			{
			updateFile = File.createTempFile("update", ".zip");
			}
		catch (IOException e)
			{
			throw new ExecutionFailedException(Intl.intl("generic.could.not.create.tempfile"));
			}

		if (!updateFile.canRead())
			{
			throw new ExecutionFailedException(Intl.intl("generic.could.not.create.tempfile"));
			}

		if (url == null)
			{
			throw new IllegalStateException("Parameter not set");
			}

		URL urlObj;
		try
			{
			urlObj = new URL(url);
			}
		catch (MalformedURLException e)
			{
			throw new ExecutionFailedException(e);
			}

		try
			{
			URLConnection connection = NetUtils.openConnection(urlObj, false);
			fileLength = connection.getContentLength();
			input = connection.getInputStream();
			}
		catch (IOException e)
			{
			throw new ExecutionFailedException(e);
			}

		// The content length sizes the buffer, so a response whose length is unknown
		// (getContentLength returns -1) is rejected.
		if (input == null || fileLength == -1)
			{
			throw new IllegalStateException("Parameter not set");
			}


		try
			{
			DataInputStream dataIn = new DataInputStream(input);
			FileOutputStream fileOut;


			// start download
			int offset = 0;
			// The whole file is held in memory; a length of 0 skips the loop and then fails the
			// ZIP signature check below.
			updateData = new byte[fileLength];
			int blockSize = 64000;
			int timeouts = 0;
			long startDunderlaufstimestamp = System.currentTimeMillis();
			long lastRest = -1;
			int lastProzent = -1;
			while (offset < fileLength)
				{
				// Checked once per block, so a cancellation takes effect between reads.
				checkCanceled();
				// Shortens the last block so read never writes past fileLength; e.g. a length of
				// 150000 gives reads of up to 64000, 64000, then 22000 bytes.
				if (offset + blockSize > fileLength)
					{
					blockSize = fileLength - offset;
					}
				try
					{
					int read = dataIn.read(updateData, offset, blockSize);
					if (read < 0)
						{
						throw new EOFException();
						}
					offset += read;
					}
				catch (SocketTimeoutException e)
					{
					timeouts++;
					// Timeouts are counted across the whole download and not reset after a
					// successful read; the eighth one aborts.
					if (timeouts > 7)
						{
						throw new ExecutionFailedException(Intl.intl("checkupdatedia.er.download"));
						}
					continue;
					}
				catch (EOFException e)
					{
					throw new ExecutionFailedException(Intl.intl("checkupdatedia.er.download"));
					}
				// The download covers 0 to 90 percent, leaving the rest for saving; e.g. 32000 of
				// 64000 bytes gives 45. The floor of 1 keeps the estimate below from dividing by
				// zero.
				int proz = offset * 90 / fileLength;
				if (proz <= 0)
					{
					proz = 1;
					}
				long now = System.currentTimeMillis();
				// If the clock has jumped back, restarting the measurement keeps the elapsed time
				// non-negative.
				if (now < startDunderlaufstimestamp)
					{
					startDunderlaufstimestamp = now;
					}
				long durationSinceInitialRequest = now - startDunderlaufstimestamp;
				// Spekultive Verlängerung des verbleibenden Weges
				proz = Math.max(proz, lastProzent);
				lastProzent = proz;
				// Since now equals start plus elapsed, this is 90*elapsed/proz minus elapsed, the
				// projected total time minus the time spent; e.g. 10000 ms at 45 percent gives
				// 20000 - 10000 ms, i.e. 10 seconds after the division.
				long zeitRest = startDunderlaufstimestamp + 90 * durationSinceInitialRequest / proz - now;
				zeitRest /= 1000;
				// Reports the first estimate and every drop. A rising estimate is reported only
				// when it exceeds the last reported one by more than 5 and is a multiple of 5,
				// which keeps the shown time from jumping about.
				if (lastRest == -1 || zeitRest < lastRest || (zeitRest > lastRest + 5 && zeitRest % 5 == 0))
					{
					lastRest = zeitRest;
					fireProgress(proz, Intl.intl("checkupdatedia.in.downloading", Stuff.readableFileSize(fileLength)),
								 Intl.intl("checkupdatedia.downloading", Stuff.readableFileSize(offset), Stuff.formatSeconds(zeitRest)));
					}
				}

			// auf error/file prüfen
			if (updateData.length >= 5 && Intl.equalsIgnoreCase(new String(updateData, 0, 5), "error"))
				{
				// The service can answer with text starting with "error" instead of a file; the
				// reason follows one separator byte after those five letters.
				String error = updateData.length > 6 ? new String(updateData, 6, updateData.length - 6) : "";
				throw new ExecutionFailedException("Fehler beim Update: " + error);
				}
			// The first four bytes must be the ZIP local file header signature PK\3\4, otherwise
			// the body is not accepted as an archive.
			if (! (updateData.length >= 4 && (updateData[0] == 'P' && updateData[1] == 'K' && updateData[2] == 3 && updateData[3] == 4)))
				{
				throw new ExecutionFailedException("Fehler 47 beim Laden der Updatedatei");
				}

			// save file
			fileOut = new FileOutputStream(updateFile);
			try
				{
				fileOut.write(updateData);
				}
			finally
				{
				fileOut.close();
				}

			fireProgress(99, Intl.intl("checkupdatedia.in.downloading", Stuff.readableFileSize(fileLength)),
						 Intl.intl("checkupdatedia.file.saved"));

			// Stored only after the file has been written completely, so the key points to a full
			// archive.
			UserPreferences.setUpdateFilename(UpdateFile.getUpdateFileNameKey(false), updateFile.getCanonicalPath());

			}
		catch (IOException e)
			{
			LOG.error(e);
			throw new ExecutionFailedException(Intl.intl("checkupdatedia.er.auto.update.failed"), e);

			}
		finally
			{
			// Closes the connection stream both on success and on every failure after it was
			// opened.
			try
				{
				input.close();
				}
			catch (IOException e)
				{
				LOG.error(e);
				}
			}
	}

	@Override
	public final String getName()
	{
		return Intl.intl("checkupdatedia.ti.download.update");
	}

	/**
	 * Localized message for a received update, available without an instance.
	 */
	static public String updateReceivedMessage() {
		return Intl.intl("checkupdatedia.in.update.received");
		}

	@Override
	public final int progressDialogLevel()
	{
	return 1;
	}

	@Override
	public final boolean cancelable()
	{
	return true;
	}

	}
