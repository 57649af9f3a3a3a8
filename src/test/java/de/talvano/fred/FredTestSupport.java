package de.talvano.fred;

import de.talvano.common.Intl;
import de.talvano.common.Stuff;
import de.talvano.common.UserPreferences;
import de.talvano.common.actions.AbstractAction;
import de.talvano.fred.model.FredPool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Sets up what FredMain.main sets up before any pool is touched: the distribution properties
 * layered under the user preferences (node de/talvano/fred, kept under target/ by surefire's
 * java.util.prefs.userRoot) and the German locale.
 */
public final class FredTestSupport {

   private static boolean initialized;

   private FredTestSupport() {
   }

   public static synchronized void init() {
      if (initialized) {
         return;
      }
      Properties distr = new Properties();
      try (InputStream is = Stuff.class.getResourceAsStream("application.properties")) {
         distr.load(is);
      } catch (IOException e) {
         throw new IllegalStateException(e);
      }
      HashMap<String, String> defaults = new HashMap<String, String>();
      defaults.put("user.autosave_interval", "10");
      UserPreferences.init(new Properties(distr), defaults, "fred", false);
      Intl.setCurrentLocale("de", "DE", "");
      initialized = true;
   }

   /** Tests that point UserPreferences at a node of their own call this when they remove it. */
   public static synchronized void forget() {
      initialized = false;
   }

   /**
    * Saves the pool as FredMain's UserSave does (pool.xml in a working dir, the dir zipped to
    * data.fred) and loads data.fred back as its LoadPoolFileAction does (unzip, new FredPool).
    */
   public static FredPool saveAndReload(FredPool pool, File dir) throws Exception {
      File work = new File(dir, "work");
      work.mkdirs();
      pool.save(new File(work, "pool.xml").getAbsolutePath());
      File dataFred = new File(dir, "data.fred");
      Stuff.zip(dataFred, work.listFiles(), null);
      File load = new File(dir, "load");
      load.mkdirs();
      Stuff.unzip(dataFred, load);
      return new FredPool(new File(load, "pool.xml"), new AbstractAction() {
         public void execute() {
         }

         public String getName() {
            return "Laden";
         }

         public int progressDialogLevel() {
            return 0;
         }
      });
   }
}
