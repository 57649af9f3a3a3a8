/*
 * Tests Fred's command-line handling in two ways. CommandLine is parsed in-process to check
 * verbosity levels and expert mode, including the expertMode system property. FredMain is also
 * started in a separate JVM to check the help text, the error for an unknown option and acceptance
 * of the listed options, using exit codes and merged output.
 */
package de.talvano.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.log4j.Level;
import org.junit.Test;

/** Fred's command line: -d LEVEL, -e, -h, the listed -c and -b, and a wrong option. */
public class CommandLineJobsTest {

   private static CommandLine parse(String... args) {
      CommandLine cl = new CommandLine(new LinkedHashMap<>(), "Fred");
      cl.parseCommandLine(args, new ArrayList<String>());
      return cl;
   }

   @Test
   public void debugLevelAndExpertModeAreParsed() {
      CommandLine cl = parse("-d", "DEBUG", "-e");
      assertEquals(Level.DEBUG, cl.getVerbosityLevel());
      assertTrue(cl.isRunInExpertMode());

      // The long form and a lowercase level are accepted too, and VERBOSE maps to Level.INFO.
      assertEquals(Level.TRACE, parse("--debug", "trace").getVerbosityLevel());
      assertEquals(Level.INFO, parse("-d", "VERBOSE").getVerbosityLevel());
      // INFO is no accepted level: FredMain then logs at its default, INFO
      assertNull(parse("-d", "INFO").getVerbosityLevel());
      assertFalse(parse().isRunInExpertMode());

      // The expertMode property enables expert mode without -e. It is cleared in finally so later
      // parses in the same JVM do not see it.
      System.setProperty("expertMode", "true");
      try {
         assertTrue(parse().isRunInExpertMode());
      } finally {
         System.clearProperty("expertMode");
      }
   }

   /** Runs FredMain in its own JVM, as from a shell. */
   private static Process fred(String... options) throws Exception {
      // Uses the running JVM's own java binary and classpath, so the child process finds FredMain
      // and its libraries.
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      List<String> command = new ArrayList<>(Arrays.asList(java, "-cp", System.getProperty("java.class.path"), "de.talvano.fred.FredMain"));
      command.addAll(Arrays.asList(options));
      // stderr is merged into stdout so all the text comes from one stream. Each test reads that
      // stream to its end before waitFor, which keeps the child from blocking on a full pipe.
      return new ProcessBuilder(command).redirectErrorStream(true).start();
   }

   @Test
   public void helpPrintsTheOptionsAndAWrongOptionEndsWithAnError() throws Exception {
      Process help = fred("-h");
      String out = new String(help.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals(0, help.waitFor());
      assertTrue(out, out.contains("-d, --debug      Set debug level (OFF,WARN[default],VERBOSE,DEBUG)"));
      assertTrue(out, out.contains("-h, --help       Show this message"));

      Process wrong = fred("-x");
      out = new String(wrong.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // An unknown option must end the process with exit code 1.
      assertEquals(1, wrong.waitFor());
      assertTrue(out, out.contains("Unknown option '-x'"));

      // the options that the usage text lists are accepted
      Process listed = fred("-c", "eigene.conf", "--basedir", ".", "-v");
      out = new String(listed.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Passing the output as the message shows it if the exit code is not 0.
      assertEquals(out, 0, listed.waitFor());
   }
}
