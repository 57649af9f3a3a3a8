/*
 * Command line tool that maps a program name to a node under /de/talvano in the user Preferences
 * tree and lists, reads or writes keys there. The key update.filename is replaced by
 * update.filename.sandbox or update.filename.productive, chosen by a build marker in
 * application.properties.
 */
package de.talvano.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * Command line helper for reading and updating Preferences keys, including the
 * "update.filename" entry.
 */
public class UpdateFile {
	/**
	 * Shows all keys, shows one key or sets one key, depending on the number
	 * of arguments.
	 */
	public static void main(final String[] args) {
		try {
			if (args.length == 0) {
				System.out.println("usage: java -jar prefs.jar <nodespec>");
				System.out.println("            shows all the keys under nodespec");
				System.out.println("       java -jar prefs.jar <nodespec> key");
				System.out.println("            shows the key key");
				System.out.println("       java -jar prefs.jar <nodespec> key value");
				System.out.println("            sets the key to value");
				System.out.println();
				System.out
				.println("       <nodespec> can be a main class that is shortened the same way as the application does");
				System.out.println("       or it is just a string that is used as node.");

				System.exit(1);
			}

			String prog = args[0].toLowerCase();

			// Matches on the lowercased name and cuts four characters. E.g.
			// de.talvano.exam.ExamMain gives de.talvano.exam.exam, then progShort exam and node
			// /de/talvano/exam.
			if (prog.endsWith("main")) {
				prog = prog.substring(0, prog.length() - "Main".length());
			}

			String progShort = prog.substring(prog.lastIndexOf(".") + 1);
			String prefNode = "/de/talvano/" + progShort;
			Preferences prefSystem = Preferences.userRoot();
			Preferences pref = prefSystem.node(prefNode);

			if (args.length == 1) {
				System.out.println("all keys under: " + prefNode);

				for (String key : pref.keys()) {
					System.out.println("Key: " + key + " => " + pref.get(key, null));
				}

				return;
			} else if (args.length == 2) {
				if ("update.filename".equals(args[1])) {
					// A missing key prints an empty line.
					System.out.println(pref.get(getUpdateFileNameKey(isSandbox()), ""));

				} else {
					String vals = pref.get(args[1], "");

					System.out.println(vals);
				}

				return;
			} else if (args.length == 3) {
				System.out.println("Writing to: " + prefNode);

				if ("update.filename".equals(args[1])) {
					String key = getUpdateFileNameKey(isSandbox());

					pref.put(key, args[2]);
					System.out.println("Key: " + key + " => " + args[2]);
				} else {
					System.out.println("Key: " + args[1] + " => " + args[2]);
					pref.put(args[1], args[2]);
				}
				// Flushes the write to the backing store. With more than three arguments nothing
				// is written or printed.
				pref.sync();
			}
		} catch (BackingStoreException bse) {
			System.err.println("Error reading or writing to preferences.");
			bse.printStackTrace(System.err);
		}
	}

	private static boolean isSandbox() {
		// The resource is looked up relative to the package of Stuff. If it is missing or fails to
		// load, the build counts as productive.
		InputStream applicationStream = Stuff.class
				.getResourceAsStream("application.properties");

		if (applicationStream != null) {
			try {
				Properties applicationProperties = new Properties();

				applicationProperties.load(applicationStream);
				applicationStream.close();

				String buildTypeString = applicationProperties
						.getProperty("affirmative.test");

				// Sandbox only when affirmative.test equals this fixed value exactly.
				if (buildTypeString != null
						&& buildTypeString.equals("E3N0LaR8ioo")) {
					return true;
				}
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	public static String getUpdateFileNameKey(final boolean isSandBox) {
		StringBuffer result = new StringBuffer();
		result.append("update.filename");

		if (isSandBox) {
			result.append(".sandbox");
		} else {
			result.append(".productive");
		}
		return result.toString();
	}
}
