/*
 * Starts the program at stubs/ServerStandIn.java as a child JVM on a free loopback port. It waits
 * until the child's log contains "listening", then hands out URLs on that port and stops the child
 * on request. The static helpers point the preferences root at a temp dir if none is set. They
 * empty the test node and fill it through UserPreferences.init, so tests that call the update
 * check or the activation see a known client.
 */
package de.talvano.common;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Properties;
import java.util.prefs.Preferences;

/**
 * Runs stubs/ServerStandIn.java (JDK source mode) on a free loopback port for a test, and points
 * UserPreferences at a test node, so no test reaches an outside host or the user's own settings.
 */
public final class StandInServer {

    /**
     * The same name is removed in removePreferences and passed to UserPreferences.init, so removal
     * clears the node that init fills.
     */
    private static final String NODE = "fredtest";

    private final Process process;
    private final int port;

    public StandInServer(File updateFolder) throws Exception {
        // Port 0 lets the system pick a free port. The socket is closed again at once so the child
        // can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        // The child's stdout and stderr are merged into this file, which is both the readiness
        // signal and the text of the failure message.
        File output = File.createTempFile("standin", ".log");
        output.deleteOnExit();
        // Uses the java binary of the JVM running the tests. Given a .java file, that launcher
        // compiles and runs it directly; the relative path resolves against the working directory.
        String java = new File(new File(System.getProperty("java.home"), "bin"), "java").getPath();
        process = new ProcessBuilder(java, "stubs/ServerStandIn.java", String.valueOf(port), updateFolder.getPath())
                .redirectErrorStream(true).redirectOutput(output).start();
        // Rereads the whole log every 100 ms for up to 60 s. It gives up early once the child has
        // exited, because "listening" can then never appear.
        long until = System.currentTimeMillis() + 60000;
        while (!new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8).contains("listening")) {
            if (!process.isAlive() || System.currentTimeMillis() > until) {
                // The child is killed before throwing so a slow start does not leave it running
                // after the test.
                process.destroy();
                throw new IllegalStateException("stand-in did not start: "
                        + new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8));
            }
            Thread.sleep(100);
        }
    }

    public String url(String path) {
        // The path is appended as it is, so it must start with "/", e.g. url("/updates/") ends in
        // ":" + port + "/updates/".
        return "http://127.0.0.1:" + port + path;
    }

    public void stop() {
        // Only asks the child to terminate; it does not wait for it to exit.
        process.destroy();
    }

    /** Initialises UserPreferences on an empty test node with the build info the update check sends. */
    public static void initPreferences(String version) throws Exception {
        // Set only when unset, so a root chosen by the build or an earlier test in the same JVM
        // stays in use.
        if (System.getProperty("java.util.prefs.userRoot") == null) {
            System.setProperty("java.util.prefs.userRoot", Files.createTempDirectory("prefs").toString());
        }
        // Clearing first means each init starts from an empty node whatever earlier tests left
        // behind.
        removePreferences();
        Properties properties = new Properties();
        properties.setProperty("retoo.product", "fred");
        // A null version leaves retoo.version out entirely; QueryForUpdateTest uses this to
        // provoke the server's error answer.
        if (version != null) {
            properties.setProperty("retoo.version", version);
        }
        properties.setProperty("retoo.installation", "test");
        properties.setProperty("retoo.incarnation", "1");
        UserPreferences.init(properties, new HashMap<String, String>(), NODE, false);
    }

    public static void removePreferences() throws Exception {
        // node() creates the node if it is missing, so removal also works before any init. The
        // flush writes the removal to the backing store.
        Preferences node = Preferences.userRoot().node("de/talvano/" + NODE);
        node.removeNode();
        Preferences.userRoot().flush();
        de.talvano.fred.FredTestSupport.forget();
    }

    public static void write(File file, String text) throws IOException {
        // Files.write creates or truncates the file, so repeated calls replace the old content.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
