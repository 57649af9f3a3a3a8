package de.talvano.common;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/** An output stream that writes each line to a log4j logger at a given level. */
public class LoggingOutputStream extends OutputStream
	{
	private final Logger logger;
	private final Level level;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private boolean logging;

	public LoggingOutputStream(final Logger logger, final Level level)
		{
		this.logger = logger;
		this.level = level;
		}

	@Override
	public synchronized void write(final int b)
		{
		if (b == '\n')
			{
			flush();
			}
		else if (b != '\r')
			{
			buffer.write(b);
			}
		}

	@Override
	public synchronized void flush()
		{
		// An appender that writes back into this stream must not loop.
		if (logging || buffer.size() == 0)
			{
			return;
			}
		final String line = buffer.toString();
		buffer.reset();
		logging = true;
		try
			{
			logger.log(level, line);
			}
		finally
			{
			logging = false;
			}
		}
	}
