/*
 * Parses program arguments with jargs into settings that the rest of the program reads through
 * getters. parseCommandLine registers the fixed options plus the caller's custom ones and parses
 * once. It stores modes, verbosity and custom values in fields, then appends the leftover
 * arguments to the caller's list. -h, -v and parse errors print to the console and end the JVM
 * through System.exit.
 */
package de.talvano.common;

import jargs.gnu.CmdLineParser;
import jargs.gnu.CmdLineParser.Option;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Level;
import org.jetbrains.annotations.NonNls;

public final class CommandLine
{
	private Level verbosityLevel;
	private boolean runInExpertMode;

	private String applicationName;

	private boolean updateMode;

	private boolean ipV6Mode;

	private boolean startAfterUpdateMode;

	/**
	 * Caller-supplied options mapped to their help text; insertion order sets their order in the
	 * usage text, and a null text keeps an option out of it while it is still parsed.
	 */
	private LinkedHashMap<Option, String> customArguments;
	/**
	 * Holds entries only for custom options present on the command line.
	 */
	private HashMap<Option, Object> customArgValues;

	public CommandLine(LinkedHashMap<Option, String> aCustomArguments, String anApplicationName)
	{
		customArguments = aCustomArguments;
		applicationName = anApplicationName;
		customArgValues = new HashMap<Option, Object>();
	}

	/**
	 * Call before the getters; the mode flags are only ever set to true, and remaining arguments
	 * are appended to the list without clearing it first.
	 */
	public final void parseCommandLine(String[] args, List<String> arguments)
	{
		CmdLineParser parser;
		parser = new CmdLineParser();

		Option debugOption = parser.addStringOption('d', "debug");
		Option updateOption = parser.addBooleanOption('u', "update");
		Option expertOption = parser.addBooleanOption('e', "expert");

		Option helpOption = parser.addBooleanOption('h', "help");
		Option versionOption = parser.addBooleanOption('v', "version");
		Option ipv6Option = parser.addBooleanOption("ipv6");
		Option startAfterUpdateOption = parser.addBooleanOption("start-after-update");
		// Registered so that parsing accepts -c and -b.
		parser.addStringOption('c', "conf");
		parser.addStringOption('b', "basedir");

		if (customArguments != null)
			for (Option option : customArguments.keySet())
			{
				parser.addOption(option);
			}

		try
		{
			parser.parse(args);
		}
		catch (CmdLineParser.OptionException e)
		{
			System.err.println(e.getMessage());
			printProperUsageAndExit(1);
			arguments.clear();
			return;
		}

		String debugStr = (String) parser.getOptionValue(debugOption);

		Boolean help = (Boolean) parser.getOptionValue(helpOption);

		Boolean update;
		if ((update = (Boolean) parser.getOptionValue(updateOption)) != null)
		{
			if (update)
				updateMode = true;
		}

		Boolean version = (Boolean) parser.getOptionValue(versionOption);

		// Help is checked before version, so "-h -v" prints usage and exits with 0.
		if (help != null && help)
		{
			printProperUsageAndExit(0);
			arguments.clear();
			return;
		}

		if (version != null && version)
		{
			// The preferences are not read yet, so the version comes from the distribution
			// properties themselves.
			Properties distr = new Properties();
			// The resource is resolved relative to the package of Stuff; a missing file gives a
			// null stream, whose load throws the NullPointerException caught below, and the
			// version then prints as "null".
			try (InputStream is = Stuff.class.getResourceAsStream("application.properties"))
			{
				distr.load(is);
			}
			catch (IOException | NullPointerException e)
			{
				// no version known
			}
			System.out.println(applicationName
					+ " (" + distr.getProperty("retoo.version") + ")");
			System.exit(0);
			arguments.clear();
			return;
		}

		Boolean expertMode = (Boolean) parser.getOptionValue(expertOption);
		String expertModeProperty = System.getProperty("expertMode");
		// Boolean.valueOf is true only for "true" in any letter case; an unset property gives
		// false.
		boolean updateModeDefined = (Boolean.valueOf(expertModeProperty));
		//EXPERT MODE
		if ((expertMode != null && expertMode) || updateModeDefined)
		{
			runInExpertMode = true;
		}

		Boolean ipV6;
		if ((ipV6 = (Boolean) parser.getOptionValue(ipv6Option)) != null)
		{
			if (ipV6)
				ipV6Mode = true;
		}

		Boolean startAfterUpdate;
		if ((startAfterUpdate = (Boolean) parser.getOptionValue(startAfterUpdateOption)) != null)
		{
			if (startAfterUpdate)
				startAfterUpdateMode = true;
		}

		if (debugStr != null)
		{
			// Matching ignores case; any other value leaves verbosityLevel null, and VERBOSE maps
			// to log4j INFO.
			if (debugStr.equalsIgnoreCase("VERBOSE"))
			{
				System.out.print("verbosity level: -> VERBOSE <-");
				verbosityLevel = Level.INFO;
				System.out.print("\n");
			}
			if (debugStr.equalsIgnoreCase("DEBUG"))
			{
				System.out.print("verbosity level: -> DEBUG <-");
				verbosityLevel = Level.DEBUG;
				System.out.print("\n");
			}
			if (debugStr.equalsIgnoreCase("TRACE"))
			{
				System.out.print("verbosity level: -> TRACE <-");
				verbosityLevel = Level.TRACE;
				System.out.print("\n");
			}
			if (debugStr.equalsIgnoreCase("WARN"))
			{
				System.out.print("verbosity level: -> WARN <-");
				verbosityLevel = Level.WARN;
				System.out.print("\n");
			}
			if (debugStr.equalsIgnoreCase("OFF"))
			{
				System.out.print("verbosity level: -> OFF <-");
				verbosityLevel = Level.OFF;
				System.out.print("\n");
			}
		}

		if (customArguments != null)
		{
			for (Option option : customArguments.keySet())
			{
				Object value = parser.getOptionValue(option);
				if (value != null)
				{
					customArgValues.put(option, value);
				}
			}
		}

		// jargs returns here, in order, the arguments that were not options.
		String[] remaining = parser.getRemainingArgs();
		if (remaining != null)
			Collections.addAll(arguments, remaining);

	}


	/**
	 * Prints the fixed options, then each custom one that has a description, and always ends the
	 * JVM with the given status.
	 */
	private void printProperUsageAndExit(int status)
	{
		System.out.println("Command line arguments:\n");
		System.out.println(buildOptionHelp("h", "help", "Show this message"));
		System.out.println(buildOptionHelp("v", "version", "Show version"));
		System.out.println(buildOptionHelp(
				"c", "conf", "Specify custom configuration file (default location: application root"));
		System.out.println(buildOptionHelp("d", "debug", "Set debug level (OFF,WARN[default],VERBOSE,DEBUG)"));
		System.out.println(buildOptionHelp("b", "basedir", "Set the basedir"));

		if (customArguments != null)
		{
			for (Map.Entry<Option, String> entry : customArguments.entrySet())
			{
				String description = entry.getValue();
				if (description == null)
					continue;
				Option option = entry.getKey();
				System.out.println(buildOptionHelp(option.shortForm(), option.longForm(), description));
			}
		}

		System.out.print("\n");
		System.exit(status);
	}

	/**
	 * Aligns descriptions at column 17 by padding the option part with spaces. Example: "-h,
	 * --help" is 10 characters, so 7 spaces follow; a part of 17 or more characters gets no
	 * padding and runs straight into the text.
	 */
	private static String buildOptionHelp(@NonNls String shortForm, @NonNls String longForm, @NonNls String help)
	{
		StringBuilder buf = new StringBuilder();
		if (shortForm != null)
		{
			buf.append("-");
			buf.append(shortForm);
			buf.append(", ");
		}

		buf.append("--");
		buf.append(longForm);

		int bufferSize = buf.length();
		for (int i = 0; i < 17 - bufferSize; i++)
		{
			buf.append(" ");
		}

		buf.append(help);

		return buf.toString();
	}

	/**
	 * Null unless -d named one of the five recognised levels.
	 */
	public final Level getVerbosityLevel()
	{
		return verbosityLevel;
	}

	public final boolean isRunInExpertMode()
	{
		return runInExpertMode;
	}

	public final boolean isUpdateMode()
	{
		return updateMode;
	}

	public final boolean isIpV6Mode()
	{
		return ipV6Mode;
	}

	public final boolean isStartAfterUpdateMode()
	{
		return startAfterUpdateMode;
	}

	/**
	 * Null when the option was not given on the command line.
	 */
	public final Object getCustomArgValue(Option option)
	{
		return customArgValues.get(option);
	}

}
