/*
 * Detects the operating system once from the os.name property in a static initializer and answers
 * platform queries from that stored code. It also locates the per-user home directory for
 * properties files, preferring on Windows the personal folder from the registry.
 */
package de.talvano.common;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

public class OS {

	static final class OSSystem {
		public static final int MAC = 1;
		public static final int WINDOWS = 2;
		public static final int LINUX = 3;
		public static final int VISTA = 4;
		public static final int WINDOWS7 = 5;
	}

	private static final Logger LOG = Logger.getLogger(OS.class);

	private static int system;

	static {
		final String osString = System.getProperty("os.name");

		// Any name not starting with Mac OS or Windows, e.g. Linux or SunOS, is treated as LINUX.
		if (osString.startsWith("Mac OS")) {
			system = OSSystem.MAC;
		} else if (osString.startsWith("Windows")) {
			system = OSSystem.WINDOWS;

			// Example: "Windows 7" ends with 7 and becomes WINDOWS7, while "Windows 10" stays
			// WINDOWS.
			if (osString.endsWith("7")) {
				system = OSSystem.WINDOWS7;
			} else if (osString.contains("Vista")) {
				system = OSSystem.VISTA;
			}
		} else {
			system = OSSystem.LINUX;
		}
	}

	public static boolean mac() {
		return system == OSSystem.MAC;
	}

	public static boolean windows() {
		return system == OSSystem.WINDOWS || system == OSSystem.WINDOWS7 || system == OSSystem.VISTA;
	}

	public static boolean linux() {
		return system == OSSystem.LINUX;
	}

	private static File USER_HOME = null;

	public static File getUserHomeDir() {
		// Cached after the first call, so the registry is consulted only once.
		if (USER_HOME != null) {
			return USER_HOME;
		}

		USER_HOME = new File(System.getProperty("user.home"));

		if (windows()) {
			String helpPath = WindowsRegistry.getCurrentUserPersonalFolderPath();

			if (helpPath != null) {
				File helpDir = new File(helpPath);

				if (helpDir.isDirectory()) {
					USER_HOME = helpDir;
				}
			}
		}

		return USER_HOME;
	}

	public static String getUserPropertiesPath(@NonNls final String fileName) {
		File newPath = new File(getUserHomeDir(), fileName);

		// On Windows, a properties file still in user.home is copied to the new home directory and
		// the old copy is deleted when the JVM exits. A failed copy is logged and the new path is
		// returned anyway.
		if (OS.windows() && !newPath.exists()) {
			File oldPath = new File(new File(System.getProperty("user.home")), fileName);

			if (oldPath.exists()) {
				try {
					Stuff.copyFile(oldPath, newPath);
					oldPath.deleteOnExit();
				} catch (IOException e) {
					LOG.error("Could not copy old prop file to new location", e);
				}
			}
		}

		return newPath.getAbsolutePath();
	}

	public static boolean windowsVista() {
		return system == OSSystem.VISTA;
	}
}
