/*
 * Gathers several static helpers with one small value type. It reads the user's Personal folder by
 * running "reg query" and parsing its output, and builds a build-information summary from
 * UserPreferences. It also sets the log4j root logger level and console output, and routes
 * System.out and System.err into logging with a rolling log file. Instances, made only through the
 * factory methods, carry a progress percent, a numeric state, a title, a message and an optional
 * component. A main JFrame reference set once is handed out by getFrame.
 */
package de.talvano.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;

public class WindowsRegistry {
    /**
     * Ermitteln des Pfades zum persönlichen Ordner des aktuellen Nutzers über
     * die Windows-Registry.
     * 
     * @return Pfad oder null, falls er nicht ermittelt werden konnte
     */
    public static String getCurrentUserPersonalFolderPath() {
        try {
            // Queries the "Personal" value under the current user's Explorer Shell Folders key;
            // the answer line holds the type "REG_SZ" followed by the path.
            Process process = Runtime.getRuntime().exec("reg query \"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Explorer\\Shell Folders\" /v Personal");
            // Closing the process's input tells it no input will follow.
            process.getOutputStream().close();

            // Standard output is drained on its own thread while waitFor blocks, so a full pipe
            // cannot stall the process; join makes sure all output is read before getResult.
            StreamReader reader = new StreamReader(process.getInputStream());

            reader.start();
            process.waitFor();
            reader.join();

            String result = reader.getResult();
            process.getInputStream().close();
            process.getErrorStream().close();
            int p = result.indexOf("REG_SZ");

            if (p == -1) {
                return null;
            }
            // Skips the six characters of "REG_SZ" and trims, so "    Personal    REG_SZ
            // C:\Docs" yields "C:\Docs".
            return result.substring(p + 6).trim();
        }
        catch (Exception e) {
            // Any failure, including an interrupted wait, gives null, the same as a missing value.
            return null;
        }
    }

    /**
     * Copies a stream into a string on a separate thread. Each byte is written as one char without
     * charset decoding, and an IOException simply ends reading, keeping what was read so far.
     */
    static final class StreamReader extends Thread {
        private InputStream is;
        private StringWriter sw;

        StreamReader(InputStream is) {
            this.is = is;
            sw = new java.io.StringWriter();
        }

        public final void run() {
            try {
                int c;

                while ((c = is.read()) != -1)
                    sw.write(c);
            }
            catch (IOException e) {
            }
        }

        /**
         * Meaningful only after the thread has finished, which the caller ensures with join.
         */
        final String getResult() {
            return sw.toString();
        }
    }

    /**
     * Liefert eine Zusammenfassung der Produkt- und Buildinformationen.
     */
    public static String getSummary() {
        // Needs UserPreferences.init first, since getProperty throws otherwise. A key with no
        // value and no default is appended as "null". Layout: name, version, family.product,
        // installation incarnation downloadable, then compile time, build time, builder and the
        // last value, one per line.
        StringBuffer text = new StringBuffer();

        text.append(UserPreferences.getProperty("retoo.product.name"));
        text.append("\n");
        text.append(UserPreferences.getProperty("retoo.version"));
        text.append("\n");
        text.append(UserPreferences.getProperty("retoo.family"));
        text.append(".");
        text.append(UserPreferences.getProperty("retoo.product"));
        text.append("\n");
        text.append(UserPreferences.getProperty("retoo.installation"));
        text.append(" ");
        text.append(UserPreferences.getProperty("retoo.incarnation"));
        text.append(" ");
        text.append(UserPreferences.getProperty("retoo.downloadable"));
        text.append("\n");
        text.append("Compile: ");
        text.append(UserPreferences.getProperty("retoo.compiletime"));
        text.append("\n");
        text.append("Build: ");
        text.append(UserPreferences.getProperty("retoo.buildtime"));
        text.append("\n");
        text.append(UserPreferences.getProperty("retoo.builder"));
        text.append("\n");
        text.append(UserPreferences.getProperty("retoo.ch"));
        return text.toString();
    }

    private static boolean configured;

    /**
     * Konfiguriert einmalig die Konsolenausgabe des Loggings und setzt den
     * Pegel aus der Systemproperty "log4j.loglevel".
     * 
     * @param configuration
     *            wird nicht verwendet
     */
    public synchronized static void configureRootLogger(Level configuration) {
        if (!configured) {
            BasicConfigurator.configure();
            configured = true;
        }
        setRootLoggerLevel(null);
    }

    /**
     * Setzt den Pegel des Rootloggers. Ist kein Pegel angegeben, wird er aus
     * der Systemproperty "log4j.loglevel" gelesen.
     * 
     * @param configuration
     *            LogPegel oder null
     */
    public static void setRootLoggerLevel(Level configuration) {
        // Case-insensitive mapping: "VERBOSE" gives INFO, and "DEBUG", "TRACE", "WARN" and "OFF"
        // give their own levels. An absent or other value, such as "INFO", leaves the root level
        // unchanged.
        if (configuration == null) {
            final String rlevel = System.getProperty("log4j.loglevel");
            if (rlevel != null) {
                if (rlevel.equalsIgnoreCase("VERBOSE")) {
                    configuration = Level.INFO;
                }
                if (rlevel.equalsIgnoreCase("DEBUG")) {
                    configuration = Level.DEBUG;
                }
                if (rlevel.equalsIgnoreCase("TRACE")) {
                    configuration = Level.TRACE;
                }
                if (rlevel.equalsIgnoreCase("WARN")) {
                    configuration = Level.WARN;
                }
                if (rlevel.equalsIgnoreCase("OFF")) {
                    configuration = Level.OFF;
                }
            }
        }

        if (configuration == null) {
            return;
        }

        Logger rungelogger = Logger.getRootLogger();
        rungelogger.setLevel(configuration);
    }

    private static boolean logFilePropsHandled;

    /**
     * Leitet System.out und System.err ins Logging um und richtet einmalig
     * eine rotierende Logdatei ein.
     */
    public static synchronized void handleLogFileProperties() {
        if (logFilePropsHandled) {
            return;
        }
        Logger rungelogger = Logger.getRootLogger();
        System.setErr(new PrintStream(new LoggingOutputStream(rungelogger, Level.ERROR), true));
        System.setOut(new PrintStream(new LoggingOutputStream(rungelogger, Level.INFO), true));

        File outputDirectory = null;
        try {
            File persistentDirectory = UserPreferences.getPersistentDirectory();
            File logDirectory = new File(persistentDirectory, "log");
            // The file is "<persistent>/log/<installation>-<incarnation>.log"; like getSummary,
            // this needs UserPreferences.init first.
            if (logDirectory.isDirectory() || logDirectory.mkdir()) {
                String logFileName = UserPreferences.getProperty("retoo.installation") + "-" + UserPreferences.getProperty("retoo.incarnation") + ".log";
                outputDirectory = new File(logDirectory, logFileName).getAbsoluteFile();
                try {
                    // An existing writable file is kept and later appended to; otherwise a new
                    // empty file must be creatable, or this location is given up.
                    if (outputDirectory.canWrite()) {
                        // Beschreibbar.
                    }
                    else if (!outputDirectory.createNewFile()) {
                        // Fehlschlag.
                        outputDirectory = null;
                    }
                }
                catch (IOException e) {
                    // Kein Zugriff.
                    outputDirectory = null;
                }
                catch (SecurityException e) {
                    // Kein Zugriff.
                    outputDirectory = null;
                }
            }
        }
        catch (FileNotFoundException e) {
            // nicht persistent
        }
        catch (IllegalArgumentException e) {
            System.err.println("Could not find persistent directory");
        }

        // The path in the system property "log4j.logfile" is tried only when the persistent
        // location gave no usable file.
        if (outputDirectory == null) {
            String logFileName = System.getProperty("log4j.logfile");
            if (logFileName != null) {
                outputDirectory = new File(logFileName).getAbsoluteFile();
                try {
                    if (outputDirectory.canWrite()) {
                        // Beschreibbar.
                    }
                    else if (!outputDirectory.createNewFile()) {
                        // Fehlschlag.
                        outputDirectory = null;
                    }
                }
                catch (IOException e) {
                    // Kein Zugriff.
                    outputDirectory = null;
                }
                catch (SecurityException e) {
                    // Kein Zugriff.
                    outputDirectory = null;
                }
            }
        }

        // The layout defaults to "%d [%t] %-5p %c %x - %m %n" and the size limit to "5MB" unless
        // "log4j.pattern" or "log4j.maxFileSize" are set.
        if (outputDirectory != null) {
            try {
                String defaultPattern = System.getProperty("log4j.pattern");
                if (defaultPattern == null) {
                    defaultPattern = "%d [%t] %-5p %c %x - %m %n";
                }
                RollingFileAppender rollingFileAppender = new RollingFileAppender(new PatternLayout(defaultPattern), outputDirectory.getAbsolutePath(), true);
                String fileSize = System.getProperty("log4j.maxFileSize");
                if (fileSize == null) {
                    fileSize = "5MB";
                }
                rollingFileAppender.setMaxFileSize(fileSize);
                rungelogger.addAppender(rollingFileAppender);
                // Set only once an appender was added, so getLogfile returns null when no file is
                // written.
                logfile = outputDirectory;
            }
            catch (IOException e) {
                rungelogger.error("While setting logfile", e);
            }
        }

        // Marked as handled even without a log file, so later calls neither retry nor redirect the
        // streams again.
        logFilePropsHandled = true;
    }

    private static File logfile;

    public static File getLogfile() {
        return logfile;
    }

    /**
     * Logs only at debug level, one line per element numbered from #0, with "NULL" for null
     * elements and the hash code after the others.
     */
    public static void dumpDebug(Object[] objects, Logger debugLogger, String text) {
        if (!debugLogger.isDebugEnabled()) {
            return;
        }
        if (objects == null) {
            debugLogger.debug(text + " is NULL");
            return;
        }

        if (objects.length == 0) {
            debugLogger.debug(text + " is empty");
            return;
        }

        debugLogger.debug(text + " contains:");

        int i = 0;
        for (Object object : objects) {
            debugLogger.debug("#" + i++ + ": " + (object == null ? "NULL" : object.toString() + " (" + object.hashCode() + ")"));
        }
    }

    /**
     * Instances come only from the factory methods below.
     */
    private WindowsRegistry() {
    }

    private int state;
    private int percent;

    private JComponent additionalComponent;

    private String title;

    /**
     * Nachricht.
     */
    private String message;

    /**
     * The state follows percent: 0 gives state 0, 100 or more gives state 2, anything else state
     * 1, for example 37 gives 1.
     */
    public static WindowsRegistry createProgress(final int percent, final String title, final String message, JComponent additionalComponent) {
        WindowsRegistry tpi = new WindowsRegistry();
        tpi.percent = percent;
        tpi.title = title;
        tpi.message = message;
        tpi.state = 1;
        tpi.additionalComponent = additionalComponent;
        if (percent == 0) {
            tpi.state = 0;
        }
        if (percent >= 100) {
            tpi.state = 2;
        }
        return tpi;
    }

    /**
     * 
     * @param percent
     *            wird nicht verwendet, der Fortschritt ist immer 50
     * @return neue Instanz
     */
    public static WindowsRegistry createProgress(int percent, final String message) {
        // Title and component stay null, so toString shows "50% null: <message>".
        WindowsRegistry tpi = new WindowsRegistry();
        tpi.percent = 50;
        tpi.message = message;
        tpi.state = 1;
        return tpi;
    }

    /**
     * 
     * @return neue Instanz
     */
    public static WindowsRegistry createCancel(final String message) {
        // Uses state 4 with percent 100, unlike createDone, which uses state 2.
        WindowsRegistry tpi = new WindowsRegistry();
        tpi.message = message;
        tpi.percent = 100;
        tpi.state = 4;
        return tpi;
    }

    /**
     * 
     * @return neue Instanz
     */
    public static WindowsRegistry createDone() {
        WindowsRegistry tpi = new WindowsRegistry();
        // The message text comes from Intl.intl with the key "actionrunner.in.done".
        tpi.message = Intl.intl("actionrunner.in.done");
        tpi.percent = 100;
        tpi.state = 2;
        return tpi;
    }

    public String getMessage() {
        return this.message;
    }

    public int getPercent() {
        return this.percent;
    }

    public int getState() {
        return this.state;
    }

    public JComponent getAdditionalComponent() {
        return additionalComponent;
    }

    public String toString() {
        return percent + "% " + title + ": " + message;
    }

    private static JFrame mainFrame;

    public static void initMainFrame(JFrame frame) {
        mainFrame = frame;
    }

    public static JFrame getFrame() {
        // Without a registered frame each call returns a new, separate JFrame that is not stored.
        if (mainFrame == null) {
            return new JFrame();
        }
        return mainFrame;
    }
}
