package com.ti.et.utils.logger;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Static front over java.util.logging. Until init is called, records go to java.util.logging's default console
 * output.
 */
public final class TILogger
{
	private static final String TAG = TILogger.class.getSimpleName();
	private static final Logger LOGGER = Logger.getLogger("com.ti");

	private TILogger()
	{
	}

	/**
	 * Sends every record at the given level and above to the given file, one plain text line per record, followed
	 * by the stack trace where one is given. The file's folder is created when it is missing.
	 *
	 * @param level Lowest level that is written
	 * @param logFile Path of the log file
	 * @param append true to add to an existing file, false to replace it
	 */
	public static void init(Level level, String logFile, boolean append)
	{
		new File(logFile).getAbsoluteFile().getParentFile().mkdirs();
		try
		{
			FileHandler handler = new FileHandler(logFile, append);
			handler.setLevel(level);
			handler.setFormatter(new Formatter()
			{
				@Override
				public String format(LogRecord record)
				{
					StringWriter text = new StringWriter();
					text.write(record.getLevel() + " " + record.getSourceClassName() + ": " + formatMessage(record)
							+ System.lineSeparator());
					if (record.getThrown() != null)
					{
						record.getThrown().printStackTrace(new PrintWriter(text));
					}
					return text.toString();
				}
			});
			LOGGER.addHandler(handler);
			LOGGER.setLevel(level);
		}
		catch (IOException e)
		{
			logError(TAG, "Could not open log file " + logFile, e);
		}
	}

	/**
	 * Logs a detail record (FINE).
	 */
	public static void logDetail(String tag, String message)
	{
		LOGGER.logp(Level.FINE, tag, null, message);
	}

	/**
	 * Logs an error record (SEVERE).
	 */
	public static void logError(String tag, String message)
	{
		LOGGER.logp(Level.SEVERE, tag, null, message);
	}

	/**
	 * Logs an error record (SEVERE) with the throwable's stack trace.
	 */
	public static void logError(String tag, String message, Throwable e)
	{
		LOGGER.logp(Level.SEVERE, tag, null, message, e);
	}
}
