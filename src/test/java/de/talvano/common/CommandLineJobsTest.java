package de.talvano.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.apache.log4j.Level;
import org.junit.Test;

/** Fred's command line: -d LEVEL, -e, -h and a wrong option. */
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

      assertEquals(Level.TRACE, parse("--debug", "trace").getVerbosityLevel());
      assertEquals(Level.INFO, parse("-d", "VERBOSE").getVerbosityLevel());
      // INFO is no accepted level: FredMain then logs at its default, INFO
      assertNull(parse("-d", "INFO").getVerbosityLevel());
      assertFalse(parse().isRunInExpertMode());

      System.setProperty("expertMode", "true");
      try {
         assertTrue(parse().isRunInExpertMode());
      } finally {
         System.clearProperty("expertMode");
      }
   }

   /** Runs FredMain in its own JVM, as from a shell. */
   private static Process fred(String option) throws Exception {
      String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
      return new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "de.talvano.fred.FredMain", option)
            .redirectErrorStream(true).start();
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
      assertEquals(1, wrong.waitFor());
      assertTrue(out, out.contains("Unknown option '-x'"));
   }
}
