package de.talvano.fred;

import de.talvano.common.CommandLine;
import de.talvano.common.ErrorDialogListener;
import de.talvano.common.ExceptionCollector;
import de.talvano.common.Feature;
import de.talvano.common.FinishedListener;
import de.talvano.common.GenericFileLocator;
import de.talvano.common.GuiUtils;
import de.talvano.common.Intl;
import de.talvano.common.MacApplication;
import de.talvano.common.OS;
import de.talvano.common.ProgressGlassPaneApplication;
import de.talvano.common.Stuff;
import de.talvano.common.UpdateFile;
import de.talvano.common.UserPreferences;
import de.talvano.common.WindowsRegistry;
import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ActionRunner;
import de.talvano.common.actions.CancelListener;
import de.talvano.common.actions.ErrorListener;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.common.actions.InfiniteAction;
import de.talvano.common.actions.infrastructure.DownloadUpdate;
import de.talvano.common.actions.infrastructure.ExpandUpdate;
import de.talvano.common.actions.infrastructure.OnlineUpdaterAction;
import de.talvano.common.actions.infrastructure.QueryForUpdate;
import de.talvano.common.backup.Backup;
import de.talvano.common.backup.LockFile;
import de.talvano.common.graphics.GuiEnviroment;
import de.talvano.common.gui.DialogCanceledListener;
import de.talvano.common.gui.DialogSubmitListener;
import de.talvano.common.gui.PopUpEventQueue;
import de.talvano.common.gui.components.ProgressGlassPane;
import de.talvano.common.gui.dialogs.ActionDialog;
import de.talvano.common.gui.dialogs.ParameterBasedDownloadOnlineUpdateDialog;
import de.talvano.common.images.ImageLoader;
import de.talvano.common.secure.Licence;
import de.talvano.fred.gui.ActiveExamPane;
import de.talvano.fred.gui.ExamPane;
import de.talvano.fred.gui.FredAboutDialog;
import de.talvano.fred.gui.FredFreshWizard;
import de.talvano.fred.gui.FredLicenceDialog;
import de.talvano.fred.gui.FredPreferencesDialog;
import de.talvano.fred.gui.FredTextArea;
import de.talvano.fred.gui.ImportVignettesWizard;
import de.talvano.fred.gui.PoolMetadataDialog;
import de.talvano.fred.gui.PoolPane;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.FilterEvent;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.MetadataEvent;
import de.talvano.fred.model.PermutedVignette;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteEvent;
import de.talvano.fred.model.VignetteListener;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NonNls;

/**
 * Main class of the Fred application.
 * This class initializes the Configfile and starts the GUI.
 */
public class FredMain implements ProgressGlassPaneApplication, PoolSource {
   /**
    * The log4j logger.
    */
   private final static Logger LOG = Logger.getLogger(FredMain.class);

   /**
    * The activated features.
    */
   private static HashMap<Feature, Boolean> activatedFeatures;

   /**
    * The default base URLs used for querying the updates (setting "update.url").
    */
   @NonNls
   public static final String[] UPDATE_QUERY_BASE_URLS = {"https://updates.example/updates/"};

   /**
    * Font for titels.
    */
   public static final Font FONT_HUGE = new Font("SansSerif", Font.PLAIN, 16);

   /**
    * Default font.
    */
   public static final Font FONT_DEFAULT = new Font("SansSerif", Font.PLAIN, 12);

   /**
    * Default size.
    */
   private static final Dimension DEFAULT_SIZE = new Dimension(990, 700);
   /**
    * Retoo background blue.
    */
   public static final Color BACKGROUND = new Color(0, 143, 211);
   /**
    * The background of title panels.
    */
   public static final Color TITLE_BACKGROUND = new Color(217, 238, 248);
   /**
    * The background of title panels on hover.
    */
   public static final Color TITLE_BACKGROUND_HOVER = new Color(217, 238, 248);
   /**
    * The main instance.
    */
   private static FredMain fredMain;

   /**
    * The main frame.
    */
   JFrame mainFrame;
   /**
    * The cardlayout.
    */
   private CardLayout cardLayout;
   /**
    * The content.
    */
   private JPanel mainContent;
   /**
    * the pool.
    */
   FredPool openPool;

   /**
    * The card, that is currently shown.
    */
   String currentCard;

   /**
    * True, when the app runs in expert mode, allowing access to developer features.
    */
   private boolean expertMode;

   @Override
   public final FredPool getPool() {
      return openPool;
   }

   /**
    * The poolPane content.
    */
   PoolPane poolPane;
   /**
    * The examPane.
    */
   private ExamPane examPane;
   /**
    * The import wizard.
    */
   ImportVignettesWizard importWizard;

   /**
    * The dialog to change pool metadata.
    */
   PoolMetadataDialog poolMetadataDialog;

   /**
    * The data directory.
    */
   private static File dataDir;

   /**
    * The tmp working directory.
    */
   private static File tmpWorkingDir;

   /**
    * The user save action.
    */
   static UserSave userSave;

   /**
    * The tab that we can switch to pool from.
    */
   private TopTab poolTab;

   /**
    * The tab that we can go to examPanel from.
    */
   private TopTab examTab;

   /**
    * True if freshly run Fred Wizard already gave us a demo pool.
    */
   private boolean freshlyFinishedAsDemo = false;
   /**
    * FreshWizard for initial run.
    */
   private FredFreshWizard ffw;

   /**
    * An empty data.dir, e.g. on first run, goes straight to the wizard. A set but unusable dir
    * shows the reason first and then the wizard.
    */
   private void start() {
      userSave = new UserSave();
      String dataDirStr = getProperty("data.dir");
      if (Stuff.isEmptyString(dataDirStr)) {
         showFreshFredWizard();
      } else {
         try {
            dataDir = new File(dataDirStr);
            if (!Stuff.isDirAndExists(dataDir)) {
               throw new PoolLoadingException("Kein Datenverzeichnis vorhanden im Ordner:\n" + dataDirStr);
            }
            if (!Stuff.dirValidForWriting(dataDir)) {
               throw new PoolLoadingException("Kein Schreibrecht im Datenverzeichnis:\n" + dataDirStr);
            }

            // The pool lives in data.fred inside the data dir; the folder checks above must pass
            // before it is looked at.
            File dataFile = new File(dataDir, "data.fred");
            if (!Stuff.fileValid(dataFile)) {
               throw new PoolLoadingException("Im Datenverzeichnis ist kein Aufgabenpool:\n" + dataDirStr);
            }
            // Folders are valid
            loadPool(true);
         } catch (PoolLoadingException e) {
            GuiUtils.showErrorPopup("Aufgabenpool kann nicht geladen werden", e.getMessage());
            showFreshFredWizard();
         }
      }
   }

   private void showFreshFredWizard() {
      FinishedListener fl = new FinishedListener() {
         public void actionFinished() {
            // The program cannot continue without a writable data dir, so leaving the wizard
            // without one exits with status 0.
            dataDir = ffw == null ? null : new File(ffw.getDataDir());
            if (!Stuff.dirValidForWriting(dataDir)) {
               // no dir, no good, we need to exit
               System.exit(0);
            }
            freshlyFinishedAsDemo = ffw.finishedAsDemo();
            loadPool(true);
         }
      };
      CancelListener cl = new CancelListener() {
         public void actionCanceled(String reason) {
            System.exit(0);
         }
      };
      // openPool is null on the first run and holds the current pool when the wizard is shown
      // after a load failure.
      ffw = new FredFreshWizard(fl, cl, openPool);
      ActionRunner.execute(ffw);
   }

   /**
    * Exception is thrown when pool file cannot be loaded.
    */
   final class PoolLoadingException extends Exception {
      /**
       * Cosntructor.
       *
       * @param message The message.
       */
      public PoolLoadingException(String message) {
         super(message);
      }
   }

   /**
    * Loads the pool, either on start or on pool changing.
    *
    * @param firstLoad True when this is the initial load. we need to initialise program stuff when this is the case.
    */
   private void loadPool(final boolean firstLoad) {
      // check for lockfile
      final File lockFile = new File(dataDir, "fred.lock");
      // A non-null result is an error text. The program then exits before unpacking anything.
      String lockError = LockFile.startLockFileMonitor(lockFile, 5, expertMode);
      if (lockError != null) {
         GuiUtils.showErrorPopup(lockError + "\nDas Programm wird nun beendet.");
         System.exit(-1);
         return;
      }

      // first check if the backup is newer
      File backup = Backup.findBackup2File(new File(dataDir, "data.fred"), "fred");
      if (backup == null)
         backup = Backup.findBackupFile(new File(dataDir, "data.fred"), "fred");
      File dataFile = new File(dataDir, "data.fred");
      File fileToLoad;
      // The backup wins only when it is newer than data.fred. A backup from an autosave after the
      // last save therefore brings back changes that were never saved by hand. findBackup2File is
      // consulted before findBackupFile.
      if (Stuff.fileNewer(backup, dataFile)) {
         fileToLoad = backup;
      } else {
         fileToLoad = dataFile;
      }

      // create the tmp dirs
      createTmpDirs();

      FinishedListener ffl = new FinishedListener() {
         public void actionFinished() {
            // LoadPoolFileAction sets openPool to null when the user chooses to fetch a newer
            // program version. This guard then keeps continueLoading from building the GUI on a
            // pool that was dropped.
            if (openPool != null)
               continueLoading(firstLoad);
         }
      };
      LoadPoolFileAction lpfa = new LoadPoolFileAction(fileToLoad);
      final File finalBackup = backup;
      lpfa.setErrorListener(new ErrorListener() {
         public void actionError(String errorMessage, Throwable error) {
            if (finalBackup != null) {
               // suggest backup
               Date backupDate = new Date(finalBackup.lastModified());
               boolean ok = GuiUtils.askForConfirmation("Sicherung benutzen",
                       "Der Fragenpool konnte nicht geladen werden, es wurde aber eine Sicherung vom " + DateFormat.getDateInstance().format(backupDate) +
                               " gefunden.\nM\u00f6chten Sie diese Sicherung laden?");
               if (ok) {
                  // load backup
                  createTmpDirs();
                  try {
                     Stuff.unzip(finalBackup, tmpWorkingDir);
                  } catch (Exception e) {
                     ExceptionCollector.errorOccured("Konnte die Sicherung des Fragenpools nicht laden.", e, true, null, this.getClass());
                     saveProperty("data.dir", null);
                     showFreshFredWizard();
                     return;
                  }
                  LoadPoolFileAction lpfa = new LoadPoolFileAction(new File(tmpWorkingDir, "pool.xml"));
                  lpfa.setErrorListener(new ErrorListener() {
                     public void actionError(String errorMessage, Throwable error) {
                        ExceptionCollector.errorOccured("Konnte die Sicherung des Fragenpools nicht laden.", error, true, null, this.getClass());
                        saveProperty("data.dir", null);
                        showFreshFredWizard();
                     }
                  });
                  lpfa.setFinishedListener(ffl);
                  ActionRunner.executeAction(lpfa);
               }
            } else {
               // With no backup to offer, data.dir is cleared so the next start shows the wizard.
               // The lock is dropped because the wizard's choice starts a new one in loadPool.
               saveProperty("data.dir", null);
               lockFile.delete();
               ExceptionCollector.errorOccured("Der Aufgabenpool konnte nicht geladen werden.", error, true, null, this.getClass());
               showFreshFredWizard();
            }
         }
      });
      lpfa.setFinishedListener(ffl);
      ActionRunner.executeAction(lpfa);
   }

   /**
    * Continues loading after loading the file has succeeded.
    *
    * @param firstLoad The firstLoad parameter from the calling loadPool method.
    */
   public final void continueLoading(boolean firstLoad) {
      // clean up old backup file
      Backup.deleteOldBackup(new File(dataDir, "data.fred"), "fred");

      // add redraw listener
      openPool.addVignetteListener(new VignetteListener() {
         public void actionPerformed(VignetteEvent ve) {
            mainFrame.repaint();
            updateFrameTitle(openPool.getLicence(), openPool.isDemo(), openPool.countVignettes());
         }

         public int getTier() {
            return Tier.GUI;
         }
      });

      if (firstLoad) {
         // init main frame
         mainFrame = new JFrame("Fred");
         mainFrame.setSize(DEFAULT_SIZE);
         mainFrame.setIconImage(ImageLoader.getImage("fred_icon.png"));
         // Every quit path (menu, Mac quit, window close) disposes the frame. This listener then
         // runs exitFred, so the save prompt appears once.
         mainFrame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
         mainFrame.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent we) {
               exitFred();
            }
         });
         mainFrame.setJMenuBar(createMenuBar(mainFrame, this));

         // add content
         ActionRunner.setProgressFG(BACKGROUND);
         initMainContent();

         // The default of 10 matches the "user.autosave_interval" default set in main.
         Backup.startAutoSave(new AutoSave(), getIntProperty("user.autosave_interval", 10));

         // check for demo
         if (openPool.isDemo() && !freshlyFinishedAsDemo) {
            boolean switchNow = GuiUtils.askForConfirmation("Aktivierung der Vollversion", "Sie nutzen derzeit die Demoversion von Fred. M\u00f6chten Sie die Vollversion jetzt aktivieren?");
            if (switchNow) {
               FredLicenceDialog fld = new FredLicenceDialog(openPool);
               fld.setSubListener(new DialogSubmitListener() {
                  public void submitted() {
                     showScreen();
                  }
               });
               fld.setCancelListener(new DialogCanceledListener() {
                  public void canceled() {
                     showScreen();
                  }
               });
               ActionRunner.execute(fld);
               // switch now
            } else {
               showScreen();
            }
         } else {
            showScreen();
         }
      } else {
         // On a pool change the frame and menu bar are kept. The content is rebuilt and the undo
         // enabler is registered on the new pool.
         initMainContent();
         updateFrameTitle(openPool.getLicence(), openPool.isDemo(), openPool.countVignettes());
         openPool.reInit();
         mainFrame.revalidate();
         addUndoRedoEnabler();
      }
   }

   /**
    * Inits the main Content.
    */
   private void initMainContent() {
      Container container = mainFrame.getContentPane();
      container.setLayout(new BorderLayout());
      // The content pane is cleared because this also runs on a pool change.
      container.removeAll();
      container.add(createSwitchPane(), BorderLayout.NORTH);
      container.add(createActiveExamPane(), BorderLayout.SOUTH);

      // cards
      cardLayout = new CardLayout();
      mainContent = new JPanel(cardLayout);
      mainContent.add(createPoolPane(), "Pool");
      mainContent.add(createExamPane(), "Exam");
      container.add(mainContent, BorderLayout.CENTER);

      // currentCard must match the card shown; undo/redo and TopTab.selected read it.
      cardLayout.show(mainContent, "Pool");
      currentCard = "Pool";

      // create the import wizard
      importWizard = new ImportVignettesWizard(mainFrame, openPool);

      // add to recently used
      String key = dataDir.getAbsolutePath();
      // data.dir is stored so the next start opens this pool.
      UserPreferences.setProperty("data.dir", key);
      addRecentlyUsed(dataDir);
   }

   /**
    * Returns the current vignette (if one is selected).
    *
    * @return The vignette.
    */
   public final Vignette getCurrentlySelectedVignette() {
      return poolPane.getCurrentlySelectedVignette();
   }

   /**
    * Shows the screen.
    * After that, we can savely assume, a licence is set.
    */
   private void showScreen() {
      updateFrameTitle(openPool.getLicence(), openPool.isDemo(), openPool.countVignettes());
      openPool.reInit();
      WindowsRegistry.initMainFrame(mainFrame);
      GuiUtils.centerOnScreen(mainFrame);
      ActionRunner.setGlassPaneApplication(this);
      mainFrame.setVisible(true);
   }

   /**
    * When demo is false, l must not be null. A count is shown only above 1, e.g. 5 gives "Fred -
    * <licensee> - 5 Aufgaben"; a null count omits it.
    */
   private void updateFrameTitle(Licence l, boolean demo, Integer vignettes) {
      StringBuilder title = new StringBuilder();
      title.append("Fred");
      if (demo) {
         title.append(" - Demoversion");
      } else {
         title.append(" - " + l.getLicensee());
         if (l.isTimeRestricted() && !l.isInfinite()) {
            title.append(" - G\u00fcltig bis: " + l.getValidUntilString());
         }
      }
      if (vignettes != null && vignettes > 1) {
         title.append(" - " + vignettes + " Aufgaben");
      }
      mainFrame.setTitle(title.toString());
   }

   /**
    * FredListener that enables or disables the undo or redo actions.
    */
   class UndoRedoEnabler implements FredListener, VignetteListener {
      /**
       * The gui items.
       */
      private final JMenuItem undo, redo;

      /**
       * The default constructor.
       *
       * @param undo The undo menu item.
       * @param redo The redo menu item.
       */
      public UndoRedoEnabler(final JMenuItem undo, final JMenuItem redo) {
         this.undo = undo;
         this.redo = redo;
      }

      public final void actionPerformed(final VignetteEvent ve) {
         doIt();
      }

      /**
       * Does en/disable the undo redo actions.
       */
      private void doIt() {
         // openPool is read at call time, so the same enabler works after a pool change.
         undo.setEnabled(openPool.undoAvailable());
         redo.setEnabled(openPool.redoAvailable());
      }

      public final int getTier() {
         return Tier.GUI;
      }

      /**
       * Returns a listener for Metadatachanges.
       *
       * @return The listener.
       */
      public final FredListener<MetadataEvent> getMetadataListener() {
         return new FredListener<MetadataEvent>() {
            public void actionPerformed(MetadataEvent event) {
               doIt();
            }
         };
      }

      /**
       * Returns a listener for filter events.
       *
       * @return The listener.
       */
      public final FredListener<FilterEvent> getFilterListener() {
         return new FredListener<FilterEvent>() {
            public void actionPerformed(FilterEvent event) {
               doIt();
            }
         };
      }

      /**
       * Raw FredListener entry point, used for the exam listener registration.
       */
      public void actionPerformed(final Object o) {
         doIt();
      }
   }

   /**
    * The MacQuit pseudo dialog.
    */
   final class MacQuitPseudoDia extends ActionDialog {
      /**
       * Main constructor.
       */
      public MacQuitPseudoDia() {
         super("Beenden");
      }

      protected final String reasonNotPlausible() {
         return null;
      }

      public final AbstractAction configureAction() {
         return null;
      }

      public final String getName() {
         return "Beenden";
      }

      protected final void initFields() {
      }

      protected final JComponent createContent() {
         return new JPanel();
      }

      /**
       * Showing this pseudo dialog disposes the main frame, which runs exitFred through the window
       * listener; hiding does nothing.
       */
      public final void setVisible(boolean vis) {
         if (vis)
            mainFrame.dispose();
      }
   }

   /**
    * Creates the menuBar.
    *
    * @param mainFrame The parentframe.
    * @param main      The mainframe.
    * @return The menuBar.
    */
   private JMenuBar createMenuBar(final JFrame mainFrame, final FredMain main) {
      JMenuBar menuBar = new JMenuBar();

      // menus
      JMenu fileMenu = createMenu("Datei");
      JMenuItem save = new JMenuItem("Speichern");
      save.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent ae) {
            ActionRunner.executeAction(userSave);
         }
      });

      final JMenuItem importWizardItem = new JMenuItem("Fragen importieren");
      importWizardItem.addActionListener(new ActionListener() {

         public void actionPerformed(final ActionEvent ae) {
            ActionRunner.execute(importWizard);
         }
      });
      JMenuItem metaData = new JMenuItem("Aufgabeneigenschaften");
      metaData.addActionListener(new ActionListener() {

         public void actionPerformed(final ActionEvent ae) {
            if (poolMetadataDialog == null)
               poolMetadataDialog = new PoolMetadataDialog(mainFrame, main);
            poolMetadataDialog.setVisible(true);
         }
      });
      JMenuItem quit = new JMenuItem("Beenden");
      quit.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent ae) {
            mainFrame.dispose();
         }
      });

      JMenu editMenu = createMenu("Bearbeiten");
      JMenuItem undo = new JMenuItem("R\u00fcckg\u00e4ngig");
      undo.addActionListener(new ActionListener() {

         public void actionPerformed(final ActionEvent ae) {
            // iff one of the text editors is selected, do not perform undo/redo
            if (!(mainFrame.getFocusOwner() instanceof JTextComponent)) {
               if (currentCard.equals("Pool")) {
                  // An open editor is cancelled first so it cannot write stale text back over the
                  // undone state.
                  poolPane.cancelEdit();
               }
               openPool.doUndo();
            }
         }
      });
      final JMenuItem redo = new JMenuItem("Wiederherstellen");
      redo.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent ae) {
            // iff one of the text editors is selected, do not perform undo/redo
            if (!(mainFrame.getFocusOwner() instanceof JTextComponent)) {
               if (currentCard.equals("Pool")) {
                  poolPane.cancelEdit();
               }
               openPool.doRedo();
            }
         }
      });
      // addUndoRedoEnabler needs a loaded pool; the menu bar is only built in continueLoading.
      undoRedoEnabler = new UndoRedoEnabler(undo, redo);
      addUndoRedoEnabler();

      // add settings
      JMenuItem settings = new JMenuItem("Einstellungen");
      settings.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent actionEvent) {
            if (prefsDialog == null)
               prefsDialog = new FredPreferencesDialog(mainFrame, main);
            ActionRunner.execute(prefsDialog);
         }
      });
      // On Mac the preferences dialog is built eagerly for the application menu; the settings item
      // reuses it through its null check.
      if (OS.mac()) {
         // add preferences as Mac pendent
         prefsDialog = new FredPreferencesDialog(mainFrame, main);
         MacApplication.initPrefs(prefsDialog);
         MacApplication.initQuit(new MacQuitPseudoDia());
      }

      // key shortcuts
      redo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, GuiUtils.COMMAND_KEY_MASK));
      undo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, GuiUtils.COMMAND_KEY_MASK));
      save.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, GuiUtils.COMMAND_KEY_MASK));

      // expert menu
      JMenu expertMenu = null;
      if (expertMode) {
         expertMenu = createMenu("Expert");
         JMenuItem infiniteItem = new JMenuItem("Die unendliche Aktion");
         infiniteItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               ActionRunner.executeAction(new InfiniteAction());
            }
         });
         expertMenu.add(infiniteItem);
      }

      // help menu
      FredAboutDialog aboutDialog = new FredAboutDialog(mainFrame);
      JMenuItem about = new JMenuItem("\u00dcber Fred");
      JMenu helpMenu = createMenu("Hilfe");
      // On Mac the about dialog is reached through the application menu instead of the help menu.
      if (OS.mac()) {
         MacApplication.initAbout(aboutDialog);
      } else {
         about.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent ae) {
               aboutDialog.setVisible(true);
            }
         });
         helpMenu.add(about);
      }
      JMenuItem licence = new JMenuItem("Fred aktivieren");
      licence.addActionListener(new ActionListener() {

         public void actionPerformed(ActionEvent ae) {
            FredLicenceDialog fld = new FredLicenceDialog(openPool);
            ActionRunner.execute(fld);
         }
      });
      helpMenu.add(licence);

      // add update
      JMenuItem checkUpdate = new JMenuItem("Nach Updates suchen");
      checkUpdate.addActionListener(new ActionListener() {
         public void actionPerformed(ActionEvent e) {
            QueryForUpdate qfa = new QueryForUpdate(getProperty("update.url").trim().split("\\s+"));
            qfa.setFinishedListener(new QueryResultListener(qfa));
            ActionRunner.executeAction(qfa);
         }
      });
      helpMenu.add(checkUpdate);
      // Each call builds a new item; the first is only tested for null, the second is added.
      if (getManualMenuItem() != null) {
         helpMenu.add(getManualMenuItem());
      }

      // disable redo menuitem
      redo.setEnabled(false);
      redo.setEnabled(false);

      // add menuitems
      fileMenu.add(save);
      fileMenu.add(metaData);
      fileMenu.add(settings);
      fileMenu.add(quit);

      editMenu.add(undo);
      editMenu.add(redo);

      // add menus to menubar
      menuBar.add(fileMenu);
      menuBar.add(editMenu);
      if (expertMenu != null)
         menuBar.add(expertMenu);
      menuBar.add(helpMenu);


      menuBar.setBackground(TITLE_BACKGROUND);

      return menuBar;
   }

   private JMenuItem getManualMenuItem() {
      String localStrs = Intl.intl("mainscreen.main.manual");
      JMenuItem manuMenuItem = null;

      // local resources
      final AbstractAction launchAction;
      final File manual;
      // The manual entry exists only when handbuch/Fred.pdf is under the base dir; otherwise null
      // is returned.
      if ((manual = getManualFile()).exists()) {
         launchAction = new AbstractAction() {
            @Override
            public void execute() throws ExecutionFailedException {
               Stuff.tryLaunchExternalViewer(manual.getAbsolutePath());
            }

            public String getName() {
               return Intl.intl("mainscreen.main.manualaction.title");
            }

            @Override
            public int progressDialogLevel() {
               return 0;
            }
         };
      } else {
         launchAction = null;
      }

      if (launchAction != null) {
         if (FredMain.inExpertMode()) {
            localStrs += " " + Intl.intl("mainscreen.main.manual.local");
         }
         manuMenuItem = new JMenuItem(localStrs);
         manuMenuItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               ActionRunner.executeAction(launchAction);
            }
         });
      }

      if (manuMenuItem != null) {
         // F1 without modifier opens the manual.
         manuMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
      }

      return manuMenuItem;
   }

   private static File getManualFile() {
      File basedir = new File(Stuff.getBasedir(), "handbuch");
      File pdfFile = new File(basedir, "Fred.pdf");
      return pdfFile;
   }

   /**
    * Creates the SwitchPane.
    *
    * @return The Panel.
    */
   private Component createSwitchPane() {
      JPanel mainNavi = new JPanel();
      mainNavi.setBackground(Color.white);
      mainNavi.setLayout(new BoxLayout(mainNavi, BoxLayout.X_AXIS));

      ActionListener poolListener = new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            cardLayout.show(mainContent, "Pool");
            currentCard = "Pool";
            poolTab.repaint();
            examTab.repaint();
         }
      };
      ActionListener examListener = new ActionListener() {
         public void actionPerformed(ActionEvent ae) {
            // Editors are committed before switching, so the exam view sees current pool data.
            poolPane.commitEditors();
            examPane.activate();
            cardLayout.show(mainContent, "Exam");
            currentCard = "Exam";
            poolTab.repaint();
            examTab.repaint();
         }
      };

      // The "_select" image is passed as hoverImage and the "_unselect" image as defaultImage.
      poolTab = new TopTab(poolListener, "Pool", "fred_hauptnav_pool_select.png", "fred_hauptnav_pool_unselect.png", "Pool");
      examTab = new TopTab(examListener, "Pr\u00fcfungen", "fred_hauptnav_pruefung_select.png", "fred_hauptnav_pruefung_unselect.png", "Exam");
      mainNavi.add(poolTab);
      mainNavi.add(Box.createHorizontalStrut(10));
      mainNavi.add(examTab);
      mainNavi.add(Box.createHorizontalGlue());
      mainNavi.add(Box.createHorizontalStrut(30));
      mainNavi.add(new JLabel(ImageLoader.getImageIcon("fred-logo.png")));
      mainNavi.add(Box.createHorizontalStrut(35));

      return mainNavi;
   }

   /**
    * Creates the View for the active exam.
    *
    * @return The view.
    */
   private JComponent createActiveExamPane() {
      return new ActiveExamPane(openPool);
   }

   /**
    * Creates the Pool polling panel.
    *
    * @return The Pool.
    */
   private Component createPoolPane() {
      poolPane = new PoolPane(openPool, mainFrame);
      return poolPane.getContent();
   }

   /**
    * Creates the Exam panel.
    *
    * @return The Panel.
    */
   private Component createExamPane() {
      examPane = new ExamPane(openPool, mainFrame);
      return examPane.getContent();
   }

   /**
    * Returns true, if Fred is run in expert mode.
    *
    * @return True, if expert mode is on.
    */
   public static boolean inExpertMode() {
      return fredMain.expertMode;
   }

   /**
    * Exits fred. Checks, whether there are unsaved changes.
    */
   public static void exitFred() {
      cleanUp();
      System.exit(0);
   }

   /**
    * Cleans up stuff like LockFile, autosaving ...
    */
   private static void cleanUp() {
      // The autosave is stopped first so it cannot write while the user is asked about saving. The
      // lock is released only after that save has run.
      Backup.stopAutoSave();
      checkUnsaved("M\u00f6chten Sie vor dem Beenden die \u00c4nderungen speichern?");
      LockFile.stopLocking();
      // The backup is removed on a normal exit. Otherwise a backup newer than data.fred would be
      // picked by loadPool on the next start, bringing back changes the user just declined to
      // save.
      File backupFile = new File(dataDir, "data.fred.bak");
      if (backupFile.canWrite())
         backupFile.delete();
   }

   private static void checkUnsaved(String question) {
      FredPool pool = fredMain.openPool;
      // An available undo step is the only sign of unsaved changes. UserSave clears the undo data
      // after a successful save.
      while (pool != null && pool.undoAvailable()) {
         // ask if we should save
         JLabel lab = new JLabel(question);
         boolean ok = JOptionPane.showConfirmDialog(WindowsRegistry.getFrame(), lab, "\u00c4nderungen vorhanden", JOptionPane.YES_NO_OPTION) ==
                 JOptionPane.YES_OPTION;
         if (ok) {
            try {
               // The save runs synchronously through execute() rather than ActionRunner, so it
               // finishes before the caller exits or switches pool. A failed save leaves the undo
               // data, so the question is asked again.
               userSave.execute();
            } catch (ExecutionFailedException e) {
               LOG.error("", e);
            }
         } else {
            break;
         }
      }
   }

   /**
    * Main method, starts the application.
    *
    * @param args Cmd line arguments.
    */
   public static void main(String[] args) {
      // prepare activated features map
      activatedFeatures = new HashMap<Feature, Boolean>();
      // set legacymergesort to true
      System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

      // first of all, parse commandLine
      CommandLine cl = new CommandLine(new LinkedHashMap<>(), "Fred");
      cl.parseCommandLine(args, new ArrayList<String>());
      // now, we can configure the logger
      Level l = cl.getVerbosityLevel();
      if (l == null) {
         l = Level.INFO;
      }
      WindowsRegistry.configureRootLogger(null);


      // init look and feel, so we can show Dialogs
      GuiEnviroment.initGuiEnviroment(false);
      // set retoo splitpane design
      UIManager.put("SplitPane.highlight", BACKGROUND);
      UIManager.put("SplitPane.darkshadow", BACKGROUND);
      UIManager.put("SplitPane.background", BACKGROUND);
      UIManager.put("SplitPaneDivider.border", BorderFactory.createEmptyBorder());

      // create the main instance and the error listener
      fredMain = new FredMain();
      // mainFrame is still null here; the frame is built in continueLoading after the pool has
      // loaded.
      ExceptionCollector.addErrorListener(new ErrorDialogListener(fredMain.mainFrame) {
         @Override
         protected String buildContextInformation() {
            final StringBuilder builder = new StringBuilder();
            // Errors may occur before any pool is loaded, so licence and author fall back to
            // "ohne" and "kein Autor".
            final String licInfo = "Lizenz: " + (FredMain.getLicence() != null ? FredMain.getLicence().getLicensee() : "ohne");
            builder.append(licInfo).append("\n");
            builder.append("Datenverzeichnis: " + FredMain.getDataDirPath()).append("\n");
            String username = "kein Autor";
            FredPool pool = fredMain.openPool;
            if (pool != null && pool.getUser() != null) {
               username = pool.getUser().getDisplayName();
            }
            builder.append("Aktiver Autor: " + username).append("\n");
            return builder.toString();
         }

         @Override
         public String programInfo() {
            return WindowsRegistry.getSummary();
         }

         @Override
         public String unreturnedDbStatements() {
            return "";
         }
      });

      // configure defaults for user
      HashMap<String, String> defaults = new HashMap<String, String>();
      defaults.put("user.autosave_interval", "10");
      // Setting "update.url" holds one or more update base URLs separated by whitespace.
      defaults.put("update.url", String.join(" ", UPDATE_QUERY_BASE_URLS));


      // read distribution properties and prepare user properties
      Properties distr = readDistributionProperties();
      // Old user properties are merged into the distribution defaults. The old file is then
      // removed when the JVM exits.
      File oldUserProps = new File(OS.getUserPropertiesPath("fred.properties"));
      if (oldUserProps.exists()) {
         try (FileInputStream in = new FileInputStream(oldUserProps)) {
            distr.load(in);
         } catch (IOException e) {
            LOG.error("Error occured while loading old properties file. Ignoring.", e);
         }
         oldUserProps.deleteOnExit();
      }
      // Lookups check the user layer first and fall back to the distribution values, including the
      // merged old ones.
      Properties user = new Properties(distr);
      UserPreferences.init(user, defaults, "fred", false);

      // now set loglevel
      WindowsRegistry.setRootLoggerLevel(l);
      WindowsRegistry.handleLogFileProperties();

      // The locale is set before the first Intl.intl lookup in the update and startup dialogs.
      Intl.setCurrentLocale(getProperty("locale.language"), getProperty("locale.country"), getProperty("locale.variant"));
      UserPreferences.saveProperties();

      // now, we log information which version of the Software is running.
      StringBuilder msg = new StringBuilder(100);
      msg.append("Starting application: ");
      msg.append(UserPreferences.getProperty("retoo.product.name"));
      msg.append("; ");
      msg.append(UserPreferences.getProperty("retoo.version"));
      msg.append("; ");
      msg.append(UserPreferences.getProperty("retoo.family"));
      msg.append(".");
      msg.append(UserPreferences.getProperty("retoo.product"));
      msg.append("; ");
      msg.append(UserPreferences.getProperty("retoo.installation"));
      msg.append(" ");
      msg.append(UserPreferences.getProperty("retoo.incarnation"));
      msg.append(" ");
      msg.append(UserPreferences.getProperty("retoo.downloadable"));
      msg.append("; ");
      msg.append("Compile: ");
      msg.append(UserPreferences.getProperty("retoo.compiletime"));
      msg.append("; ");
      msg.append("Build: ");
      msg.append(UserPreferences.getProperty("retoo.buildtime"));
      msg.append("; ");
      msg.append(UserPreferences.getProperty("retoo.builder"));
      msg.append("; ");
      msg.append(UserPreferences.getProperty("retoo.ch"));
      LOG.info(msg);


      // see if we have a file to update to
      try {
         // A pending update file makes this run hand over to the updater and exit; in update mode
         // the file is left for ExpandUpdate. If the updater cannot be launched, startup continues
         // normally.
         File update = cl.isUpdateMode() ? null : UserPreferences.getUpdateFile(UpdateFile.getUpdateFileNameKey(false), true);
         if (update != null) {
            // start the updater now
            if (Stuff.tryToLaunchUpdater(update.getAbsolutePath())) {
               // terminate immediatly
               System.exit(0);
               return;
            }
         }
      } catch (IllegalStateException e) {
         LOG.error("Could not update", e);
      }

      // check if we should run in update mode
      if (cl.isUpdateMode()) {
         final ExpandUpdate eu = new ExpandUpdate();
         File basedir = null;
         try {
            ProtectionDomain pd = FredMain.class.getProtectionDomain();
            CodeSource cs = pd.getCodeSource();
            URL loc = cs.getLocation();
            // new File(URI) decodes escapes such as %20 in the install path. For a jar, the base
            // dir is the jar's folder; for a class folder, it is the folder itself.
            basedir = new File(new URI(loc.toString()));
            if (loc.toString().toLowerCase().endsWith(".jar")) {
               basedir = basedir.getParentFile();
            }
         } catch (Throwable e) {
            LOG.error("could not find basedir", e);
            System.exit(1);
         }
         eu.init(basedir);
         ActionRunner.executeActionSync(eu);
         // Update mode expands the update synchronously and exits; the GUI is never started.
         System.exit(0);
      }


      // if we are not headless, prepare dialog for online update
      if (!GraphicsEnvironment.isHeadless()) {
         // check if we should run in expert mode
         if (cl.isRunInExpertMode()) {
            // Expert mode must be set before start(), because createMenuBar and the lock file
            // monitor read it during the first pool load.
            fredMain.expertMode = true;
            PopUpEventQueue.initDebugMig();
         }
         // do not use file cache for images
         ImageIO.setUseCache(false);
      }

      // now init and show progression or write important stuff to system err
      try {
         // This local shadows the static field but refers to the same instance.
         FredMain fredMain = FredMain.fredMain;
         // Both properties skip the online check and start at once. Otherwise every path of
         // askForUpdate's listeners ends in start() or in exiting.
         if (getBooleanProperty("omit_onlineupdate")) {
            LOG.info("Omitting online update...");
            FredMain.fredMain.start();
         } else if (getBooleanProperty("user.no_auto_update_on_startup")) {
            LOG.debug("Online Update disabled by user.");
            FredMain.fredMain.start();
         } else {
            // execute the first progressDialog
            fredMain.askForUpdate();
         }
      } catch (Exception e) {
         LOG.error("Exception", e);
         JOptionPane.showMessageDialog(WindowsRegistry.getFrame(), Stuff.getStackTrace(e), "Interner Fehler", JOptionPane.ERROR_MESSAGE);
         cleanUp();
         System.exit(0);
      }
   }

   /**
    * Asks if we should execute an online update.
    */
   private void askForUpdate() {
      final OnlineUpdaterAction onlineUpdateAction = new QueryForUpdate(getProperty("update.url").trim().split("\\s+"));
      onlineUpdateAction.setCanceledListener(new CancelListener() {
         public void actionCanceled(String technical) {
            // the user canceled the action, we ask if we should disable the automatic check on startup
            boolean ok = JOptionPane.showConfirmDialog(mainFrame,
                    "Sie haben die Suche nach einer Aktualisierung abgebrochen. M\u00f6chten Sie die automatische Suche ab dem n\u00e4chsten Start abschalten?",
                    "Aktualisierungssuche abschalten",
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
            // The answer is stored either way, so answering "no" turns the check on again.
            setBooleanProperty("user.no_auto_update_on_startup", ok);
            FredMain.fredMain.start();
         }
      });

      class UpdateCheckListener implements FinishedListener, ErrorListener, DialogCanceledListener {
         public void actionFinished() {
            String reason = onlineUpdateAction.getReasonNotSuccess();
            if (reason != null) {
               // when we encountered some error, we tell the user and launch the program
               if (onlineUpdateAction.isMaybeNoNetwork()) {
                  boolean ok = JOptionPane.showConfirmDialog(mainFrame,
                          Intl.intl("main.er.update.not.loaded.disable", reason),
                          Intl.intl("main.ti.er.update.not.loaded"),
                          JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                  // Only a likely network problem asks about disabling the check; other failures
                  // are just logged.
                  UserPreferences.setBooleanProperty("user.no_auto_update_on_startup", ok);
               } else {
                  LOG.error("Could not check for update: " + reason);
               }
               FredMain.fredMain.start();
            } else if (!onlineUpdateAction.isAlreadyLatestVersion()) {
               // when we have another version, we slightly distinguish between mac and others
               if (!OS.mac()) {
                  FinishedListener downloadFinished = new FinishedListener() {
                     public void actionFinished() {
                        // After the download the updater is launched if the update file exists.
                        // The program exits with status 99 in both cases and is not started.
                        JOptionPane.showMessageDialog(null, DownloadUpdate.updateReceivedMessage(), "Update empfangen", JOptionPane.INFORMATION_MESSAGE);
                        File update = UserPreferences.getUpdateFile(UpdateFile.getUpdateFileNameKey(false), false);
                        if (update != null) {
                           Stuff.tryToLaunchUpdater(update.getAbsolutePath());
                        }
                        System.exit(99);
                     }
                  };
                  CancelListener downloadCanceled = new CancelListener() {
                     public void actionCanceled(String technical) {
                        FredMain.fredMain.start();
                     }
                  };
                  ParameterBasedDownloadOnlineUpdateDialog dobIu = new ParameterBasedDownloadOnlineUpdateDialog(onlineUpdateAction.getUpdateZipDownloadLink(),
                          onlineUpdateAction.getChangeLogLines(),
                          downloadFinished,
                          this,
                          downloadCanceled,
                          new JFrame());
                  // Cancelling the download dialog reaches canceled() below and starts the
                  // program.
                  dobIu.setCancelListener(this);
                  ActionRunner.execute(dobIu);

               } else {
                  StringBuilder sb = new StringBuilder();
                  sb.append("Es gibt eine neue Version der Software.");
                  sb.append("\n");
                  sb.append("Das automatische Update ist f\u00fcr Ihr Betriebssystem leider nicht verf\u00fcgbar.");
                  sb.append("\n");
                  sb.append("Laden Sie bitte hier die neue Version:").append(selfDownloadUrl());
                  FredTextArea fta = new FredTextArea(sb.toString());
                  JOptionPane.showMessageDialog(null, fta, "Automatisches Update nicht m\u00f6glich", JOptionPane.ERROR_MESSAGE);
                  FredMain.fredMain.start();
               }
            } else {
               // launch program
               FredMain.fredMain.start();
            }
         }

         public void actionError(String errorMessage, Throwable error) {
            // manual update necessary
            StringBuilder builder = new StringBuilder();
            builder.append("Das Update ist fehlgeschlagen.\n");
            if (OS.windowsVista()) {
               builder.append("Ihr Betriebssystem verhindert das Schreiben der Updatedatei im Installationspfad des Programms.\n");
            }
            builder.append("Laden Sie bitte hier die aktuelle Version: ")
                    .append(selfDownloadUrl())
                    .append("\n.F\u00fchren Sie anschlie\u00dfend die Installation von Hand durch (die bestehende k\u00f6nnen Sie \u00fcberschreiben).");
            builder.append("\n\nDer Programmstart wird nun abgebrochen.");
            FredTextArea txtArea = new FredTextArea(builder.toString(), 10, 80);
            JOptionPane.showMessageDialog(null, txtArea, "Update nicht m\u00f6glich", JOptionPane.ERROR_MESSAGE);
            // A failed update ends the program with status 1; start() is not called.
            System.exit(1);
         }

         public void canceled() {
            // we can start the app anyway
            FredMain.fredMain.start();
         }
      }

      ;
      onlineUpdateAction.setFinishedListener(new UpdateCheckListener());
      onlineUpdateAction.setErrorListener(new ErrorListener() {
         /**
          * The cached reason why no update has been possible.
          */
         private String reasonError = onlineUpdateAction.getReasonNotSuccess();

         public void actionError(String errorMessage, Throwable error) {
            reasonError = onlineUpdateAction.getReasonNotSuccess();
            if (reasonError == null) {
               reasonError = errorMessage;
            }
            if (reasonError != null) {
               JOptionPane.showMessageDialog(null, "Kein Update geladen. Grund: " + reasonError + "\nDie bisherige Version wird weiterhin verwendet.");
            }
            FredMain.fredMain.start();
         }
      });
      ActionRunner.executeAction(onlineUpdateAction);
   }

   /**
    * Returns the self download URL.
    *
    * @return The download URL.
    */
   static String selfDownloadUrl() {
      String downloadUrl = UserPreferences.getProperty("download.url");
      if (Stuff.isEmptyString(downloadUrl)) {
         downloadUrl = "http://downloads.example/manuellesupdate";
      }
      return downloadUrl;
   }

   /**
    * Returns the boolean value of the named system property.
    *
    * @param key the name of the system property.
    * @return <code>true</code> iff the value equals true after casing to Boolean.
    */
   public static boolean getBooleanProperty(String key) {
      // Only a value equal to "true", ignoring case, gives true; missing, empty or any other text
      // gives false.
      return getProperty(key) != null && Boolean.valueOf(getProperty(key)).equals(true);
   }

   /**
    * Returns the int value of the named system property.
    *
    * @param key      the name of the system property.
    * @param fallback the fallback value, when we could not parse an int from the property.
    * @return The int value or the fallback iff value is not an int or there is no value set
    */
   public static int getIntProperty(String key, int fallback) {
      // A missing or non-numeric value gives the fallback, e.g. "15" gives 15 and "15min" gives
      // the fallback.
      try {
         if (getProperty(key) == null)
            return fallback;
         return Integer.parseInt(getProperty(key));
      } catch (NumberFormatException e) {
         return fallback;
      }
   }

   /**
    * Returns the value of the named system property.
    *
    * @param key the name of the system property.
    * @return the value of the system property or null if not set
    */
   public static String getProperty(String key) {
      // A null key gives null without querying the preferences.
      if (key == null)
         return null;
      return UserPreferences.getProperty(key);
   }

   /**
    * Saves the value to the property.
    *
    * @param key   the name of the system property.
    * @param value the value.
    */
   public static void saveProperty(String key, String value) {
      UserPreferences.setProperty(key, value);
   }

   /**
    * Sets the property to <code>false</code> or <code>true</code>.
    *
    * @param key     the name of the system property.
    * @param boolVal the value that should be setted to the property
    */
   public static void setBooleanProperty(String key, boolean boolVal) {
      // Stored as the text "true" or "false", which getBooleanProperty reads back.
      String val = boolVal + "";
      UserPreferences.setProperty(key, val);
   }

   /**
    * Initializes the tmpWorkingDir.
    */
   private static void createTmpDirs() {
      //Create application-specific temporary folder
      try {
         // Nothing can be loaded or saved without the working dir, so failure exits with status 1.
         tmpWorkingDir = Stuff.createTempDir("fred");
      } catch (IOException e) {
         GuiUtils.showErrorPopup(Intl.intl("generic.could.not.create.tempdir"));
         System.exit(1);
      }
   }

   /**
    * Creates a temporary file.
    *
    * @param prefix The prefix.
    * @param suffix The suffix.
    * @return The file.
    */
   public static File createTmpFile(String prefix, String suffix, boolean initProperly) throws IOException {
      if (tmpWorkingDir == null) {
         createTmpDirs();
      }
      // The suffix is trimmed and gets a leading dot, e.g. "png" and " .png " both give ".png".
      if (!Stuff.isEmptyString(suffix, true)) {
         suffix = suffix.trim();
         if (!suffix.trim().startsWith(".")) {
            suffix = "." + suffix;
         }
      }
      if (!Stuff.isEmptyString(prefix, true)) {
         prefix = prefix.trim();
      }
      // File.createTempFile rejects prefixes shorter than three characters.
      File tmpFile = File.createTempFile(prefix, suffix, tmpWorkingDir);
      tmpFile.deleteOnExit();
      return tmpFile;
   }

   /**
    * Returns the image File for a given nummber and name.
    *
    * @param number The number of the file.
    * @param name   The name of the file.
    * @return The imageFile.
    */
   public static File getImageFile(final int number, final String name) {
      // The name is number, dot, name, e.g. 12 and "png" give "12.png". UserSave keeps only names
      // whose base parses as an integer.
      return new File(tmpWorkingDir, (number + "." + name));
   }


   /**
    * Creates a new ImageFile in the tmp dir.
    *
    * @param sourceFile The sourceFile.
    * @param number     The number.
    * @param name       The name.
    */
   public static void createNewImageFile(final File sourceFile, final int number, final String name) throws IOException {
      Stuff.copyFile(sourceFile, new File(tmpWorkingDir, (number + "." + name)));
   }

   /**
    * Creates a menu.
    *
    * @param name The name.
    * @return the Menu.
    */
   private static JMenu createMenu(final String name) {
      JMenu menu = new JMenu(name);
      return menu;
   }

   /**
    * Performs the save action.
    */
   public static void performSave() {
      ActionRunner.executeAction(userSave);
   }

   /**
    * Handles an imported licence.
    *
    * @param licence The new licence.
    */
   public static void handleNewLicenceSet(final Licence licence) {
      // A null count leaves the vignette count out of the title.
      fredMain.updateFrameTitle(licence, false, null);
   }

   /**
    * Clears the undo data.
    */
   public final void clearUndo() {
      openPool.clearUndo();
   }

   /**
    * The UserSave Action removes files whose names are not existent in the pool.
    */
   final class UserSave extends AbstractAction {
      /**
       * Main constructor.
       */
      private UserSave() {
      }

      public final void execute() throws ExecutionFailedException {
         try {
            // delete all unneeded image files
            // get all files
            fireProgress(30, "Pool speichern", "Bilddateien aufr\u00e4umen");
            String[] files = tmpWorkingDir.list(new FilenameFilter() {
               public boolean accept(File dir, String name) {
                  // a valid image file has a number as its base name
                  boolean isImage = name.toLowerCase().endsWith(".png") || name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".gif");
                  try {
                     // Only files named "<integer>.<png|jpg|gif>" count as pool images; the
                     // extension check ignores case. For example, "12.png" and "7.JPG" pass, while
                     // "logo.png" and "12.txt" do not. Every other file in the working dir, such
                     // as pool.xml, is never deleted here.
                     Integer.parseInt(GenericFileLocator.getBasename(name));
                     return isImage;
                  } catch (NumberFormatException e) {
                     return false;
                  }
               }
            });
            List<String> filenames = new ArrayList<String>();
            for (String file : files) {
               File f = new File(file);
               filenames.add(f.getName());
            }
            // and remove all images that are used (including imagetask images)
            for (int i = 0; i < openPool.countVignettes(); i++) {
               Vignette vig = openPool.getVignette(i);
               if (vig.isComplex()) {
                  filenames.removeAll(vig.getImageFilenamesOfAllVersions());
               }
            }
            for (int i = 0; i < openPool.countExams(); i++) {
               Exam exam = openPool.getExam(i);
               for (int k = 0; k < exam.countVignettes(); k++) {
                  PermutedVignette vig = exam.getVignette(k);
                  if (vig.isComplex()) {
                     filenames.removeAll(vig.getImageFilenames());
                  }
               }
            }

            // now, we need to delete unneeded files
            for (String fname : filenames) {
               //noinspection ResultOfMethodCallIgnored
               File toDelete = new File(tmpWorkingDir, fname);
               toDelete.delete();
            }

            // now, save it to the user's savefile
            fireProgress(70, "Pool speichern", "Daten sichern");
            // Editors are committed before openPool.save, so text still open in an editor is
            // written too.
            poolPane.commitEditors();

            // save to the user's data file
            String savePath = new File(dataDir, "data.fred").getAbsolutePath();
            if (tmpWorkingDir == null) {
               // create the tmp dirs
               createTmpDirs();
            }
            openPool.save(new File(tmpWorkingDir, "pool.xml").getAbsolutePath());
            boolean saved = false;
            File temp = null;
            try {
               // save to tempdir
               temp = File.createTempFile("fredPool", ".zip");
               Stuff.zip(temp, tmpWorkingDir.listFiles(), null);
               // try to move the temp file to the user data file.
               saved = Stuff.moveFile(temp, new File(savePath));
            } catch (ExecutionFailedException e) {
               // ignore for now
            } catch (IOException e) {
               // ignore for now
            }
            if (!saved) {
               // we could not move, so fall to old version
               if (temp != null)
                  //noinspection ResultOfMethodCallIgnored
                  temp.delete();
               // When the move fails, the zip is written straight over data.fred, and the temp
               // file is removed first.
               Stuff.zip(new File(savePath), tmpWorkingDir.listFiles(), null);
            }
            // delete undo data
            fredMain.clearUndo();
         } catch (ExecutionFailedException e) {
            ExceptionCollector.errorOccured("Pool konnte nicht gespeichert werden", e, false, this, this.getClass());
         }
      }

      public final String getName() {
         return "Speichern";
      }

      public final int progressDialogLevel() {
         return 1;
      }
   }

   public static String getDataDirPath() {
      // Gives null while no data dir has been chosen.
      return dataDir == null ? null : dataDir.getAbsolutePath();
   }

   /**
    * The glass pane that we saved in lastwindow.
    */
   private Component saveGlassPane;
   /**
    * The preferences dialog.
    */
   protected FredPreferencesDialog prefsDialog;

   public final void setAppGlassPane(final ProgressGlassPane gp) {
      // The frame's own glass pane is kept so restoreAppGlassPane can put it back after progress
      // display.
      saveGlassPane = mainFrame.getGlassPane();
      mainFrame.setGlassPane(gp);
   }

   public final void restoreAppGlassPane() {
      if (saveGlassPane == null)
         return;
      mainFrame.setGlassPane(saveGlassPane);
   }

   /**
    * Returns true, if the given feature is valid s.t. the program may use it.
    *
    * @param feature The feature to check.
    * @return True, if the feature may be used.
    */
   public static boolean checkFeature(Feature feature) {
      // openPool must be loaded before this is called.
      Licence licence = fredMain.openPool.getLicence();
      // A valid licence is checked before the cache on every call, so a licence set later still
      // enables a feature that was cached as false.
      if (licence != null && licence.isValid() && licence.checkFeature(feature))
         return true;
      // check user properties
      if (activatedFeatures.containsKey(feature)) {
         return activatedFeatures.get(feature);
      }

      // check by hash
      int hash = UserPreferences.getIntProperty("affirmative.device." + feature.getId());
      // A stored value of 0 counts as not activated without calling validate. The result,
      // including false, is cached for the session.
      boolean res = hash != 0 ? Feature.validate(feature.getId(), hash) : false;
      // store
      activatedFeatures.put(feature, res);
      return res;
   }

   /**
    * The AutoSave Action saves the data in 2 autosave files and renames them when finished.
    */
   final class AutoSave extends AbstractAction {
      /**
       * Sets oneDay in millis.
       */
      private long ONE_DAY = 1000L * 60L * 60L * 24L;

      /**
       * The date format used with the history (without hours etc.).
       */
      private final DateFormat HISTORY_DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

      /**
       * The path to the backup file.
       */
      private String backupPath;

      /**
       * The path to temporarily writing.
       */
      private String backup2Path;

      /**
       * Main constructor.
       */
      private AutoSave() {
      }

      public final void execute() throws ExecutionFailedException {
         try {
            backupPath = new File(dataDir, "data.fred.bak").getAbsolutePath();
            backup2Path = new File(dataDir, "data.fred.bak2").getAbsolutePath();
            File backup = new File(backupPath);
            File backup2 = new File(backup2Path);

            // save to the second backup file
            if (tmpWorkingDir == null) {
               // create the tmp dirs
               createTmpDirs();
            }
            // The autosave writes the same zip as UserSave, but to data.fred.bak2. Only then is it
            // moved over data.fred.bak, so data.fred.bak is replaced by a finished archive.
            openPool.save(new File(tmpWorkingDir, "pool.xml").getAbsolutePath());
            boolean saved = false;
            File temp = null;
            try {
               // save first to temp
               temp = File.createTempFile("fredPool", ".zip");
               Stuff.zip(temp, tmpWorkingDir.listFiles(), null);
               // try to move the temp file to the backup file 2.
               saved = Stuff.moveFile(temp, new File(backup2Path));
            } catch (ExecutionFailedException e) {
               // ignore for now
            } catch (IOException e) {
               // ignore for now
            }
            if (!saved) {
               // we could not move, so fall to old version
               if (temp != null)
                  //noinspection ResultOfMethodCallIgnored
                  temp.delete();
               Stuff.zip(new File(backup2Path), tmpWorkingDir.listFiles(), null);
            }

            // rename the new backup file to the old name
            Stuff.moveFile(backup2, backup);

            // create old history if older than one day
            Long now = System.currentTimeMillis();
            Long lastSave = readLastAutoSave();
            // ONE_DAY is 86,400,000 ms. A last_autosave value of 0 (new or empty file) makes the
            // first autosave archive at once. The copy is named "autosave-" plus the date as
            // yyyy-MM-dd.
            if (now - lastSave > ONE_DAY) {
               StringBuilder sb = new StringBuilder();
               sb.append("autosave");
               sb.append("-");
               sb.append(HISTORY_DATE_FORMAT.format(new Date(now)));
               File archiveFile = new File(dataDir, sb.toString());
               Stuff.copyFile(backup, archiveFile);
               // store new date
               File lastSaveFile = new File(dataDir, "last_autosave");
               storeLastAutoSave(lastSaveFile);
            }

         } catch (IOException e) {
            // Both failure kinds are wrapped with the same user message so the action runner
            // reports one error type.
            throw new ExecutionFailedException("Autobackup konnte nicht gespeichert werden", e);
         } catch (ExecutionFailedException e) {
            throw new ExecutionFailedException("Autobackup konnte nicht gespeichert werden", e);
         }
      }

      /**
       * Reads the last autosave time.
       *
       * @return The time as long.
       * @throws de.talvano.common.actions.ExecutionFailedException open of save file not possible
       */
      private Long readLastAutoSave() throws ExecutionFailedException {
         File f = new File(dataDir, "last_autosave");
         if (!f.exists()) {
            try {
               f.createNewFile();
            } catch (IOException e) {
               LOG.error("Konnte die Sperrdatei nicht anlegen", e);
            }
         }
         BufferedReader is;
         try {
            is = Stuff.createBufferedFileReader(f);
            String line = is.readLine();
            is.close();
            // An empty last_autosave file gets the current time written and counts as never
            // archived (0).
            if (line == null) {
               storeLastAutoSave(f);
               return 0L;
            } else {
               return Long.parseLong(line);
            }
         } catch (IOException e) {
            LOG.error("", e);
            throw new ExecutionFailedException("Konnte Autospeicherdatei nicht aktualisieren. Bitte starten Sie da Programm neu.", e);
         }
      }

      /**
       * Stores the last autosave time.
       *
       * @param f The file.
       * @throws ExecutionFailedException execution failed
       */
      private static void storeLastAutoSave(final File f) throws ExecutionFailedException {
         FileWriter out = null;
         try {
            out = new FileWriter(f);
            // The file holds one line with the epoch millis; readLastAutoSave parses it back with
            // Long.parseLong.
            out.write(System.currentTimeMillis() + "\n");
            out.close();
         } catch (IOException e) {
            LOG.error("", e);
            throw new ExecutionFailedException("Konnte Autospeicherdatei nicht aktualisieren. Bitte starten Sie da Programm neu.", e);
         } finally {
            // Closing a FileWriter that is already closed has no effect. The close in finally
            // covers the path where write failed before the first close.
            if (out != null) {
               try {
                  out.close();
               } catch (IOException e) {
                  LOG.error("While closing filewriter", e);
               }
            }
         }
      }

      public final String getName() {
         return "Speichern";
      }

      public final int progressDialogLevel() {
         return 0;
      }
   }

   /**
    * Loads the pool file.
    */
   final class LoadPoolFileAction extends AbstractAction {
      /**
       * Main constructor.
       *
       * @param fileToLoad The file to load.
       */
      private LoadPoolFileAction(File fileToLoad) {
         loadFile = fileToLoad;
      }

      /**
       * The file to load.
       */
      private File loadFile;

      @Override
      public final void execute() throws ExecutionFailedException {
         try {
            // The zip is unpacked into tmpWorkingDir, and FredPool reads pool.xml from there.
            // Images stay in that dir for the session.
            Stuff.unzip(loadFile, tmpWorkingDir);
            openPool = new FredPool(new File(tmpWorkingDir, "pool.xml"), this);
            // check data version
            String dataVersion = openPool.getDataVersion();
            boolean needUpdate;
            if (Stuff.isEmptyString(dataVersion)) {
               // the whole version tag is new, so there is certainly a version mismatch
               needUpdate = true;
            } else {
               int currentVersion = Stuff.getVersionAsInt(UserPreferences.getProperty("retoo.version"));
               int poolVersion = Stuff.getVersionAsInt(dataVersion);
               // The pool needs a data version upgrade when it was written by an older program
               // version. Both versions are compared as ints from Stuff.getVersionAsInt.
               needUpdate = poolVersion < currentVersion;
            }

            if (needUpdate) {
               // if we have an update, we must save a backup copy of the old file
               // create backup
               String baseName = loadFile.getName();
               // The untouched original is copied next to the loaded file, with its old data
               // version as suffix. For example, data.fred with version 2.3 gives data.fred.2.3,
               // and a null version gives data.fred.1.
               String backupName = baseName + "." + (openPool.getDataVersion() == null ? 1 : openPool.getDataVersion());
               File backup = new File(loadFile.getParentFile(), backupName);
               Stuff.copyFile(loadFile, backup);

               // only update data version
               openPool.updateDataVersion(UserPreferences.getProperty("retoo.version"));
            } else {
               // when the data is newer, the user is asked to load an update
               String version = openPool.getDataVersion();
               boolean showMessage;
               if (Stuff.isEmptyString(version)) {
                  showMessage = false;
               } else {
                  int currentVersion = Stuff.getVersionAsInt(UserPreferences.getProperty("retoo.version"));
                  int poolVersion = Stuff.getVersionAsInt(dataVersion);
                  // A pool written by a newer program cannot be used. The user must either update
                  // or the program exits.
                  showMessage = poolVersion > currentVersion;
               }
               if (showMessage) {
                  // inform system that newer version is installed
                  boolean update = GuiUtils.askForConfirmation("Es wird eine neue Programmversion ben\u00f6tigt",
                          "Konnte den Fragenpool nicht laden, da er aus einer neuen Version von Fred stammt.\nEs wird mindestens folgende Programmversion ben\u00f6tigt: "
                                  + openPool.getDataVersion() + "\nM\u00f6chten Sie das Update jetzt laden?");
                  if (update) {
                     // cleanUp runs before askForUpdate. It stops the autosave, offers to save and
                     // releases the lock file while this pool is still set.
                     cleanUp();
                     // Besides keeping the pool from being saved, the null also stops the finished
                     // listener in loadPool from calling continueLoading.
                     openPool = null; // do not tell the system to save
                     askForUpdate();
                     return;
                  } else {
                     // no update, no fun.
                     GuiUtils.showErrorPopup("Es wird keine neue Version geladen, das Programm beendet sich jetzt.");
                     exitFred();
                  }
               }
            }
         } catch (Exception e) {
            // Every failure, including unzip and parse errors, becomes one
            // ExecutionFailedException. The error listener in loadPool then offers the backup.
            LOG.error("While loading pool from " + dataDir, e);
            throw new ExecutionFailedException("Fehler beim Laden des Fragenpools", e);
         }
      }

      public final String getName() {
         return "Fragenpool laden";
      }

      public final int progressDialogLevel() {
         return 1;
      }
   }

   final class TopTab extends JComponent {
      private Font TITLE_FONT = new Font("SansSerif", Font.BOLD, 18);

      private Dimension SIZE = new Dimension(220, 64);
      private int TOP_SPACE = 10;
      private int ARC = 28;

      private ActionListener listener;
      private Image icon, hoverIcon;
      private String card;
      private boolean hover;
      private String title;

      private TopTab(ActionListener listener, String title, String hoverImage, String defaultImage, String card) {
         this.listener = listener;
         this.icon = ImageLoader.getImage(defaultImage);
         this.hoverIcon = ImageLoader.getImage(hoverImage);
         this.card = card;
         this.title = title;

         this.addMouseListener(new MouseAdapter() {
            public void mouseExited(MouseEvent me) {
               setCursor(GuiUtils.CURSOR_DEFAULT);
               hover = false;
               repaint();
            }

            public void mouseEntered(MouseEvent me) {
               setCursor(GuiUtils.CURSOR_HAND);
               hover = true;
               repaint();
            }

            public void mouseClicked(MouseEvent me) {
               // Clicking the selected tab only repaints. The listener gets a null event, so tab
               // listeners must not use it.
               if (!selected()) {
                  TopTab.this.listener.actionPerformed(null);
               }
               repaint();
            }
         });
      }

      private boolean selected() {
         return card.equals(currentCard);
      }

      /**
       * Minimum, preferred and maximum are all 220x64, so BoxLayout never stretches or shrinks a
       * tab.
       */
      public Dimension getMaximumSize() {
         return getPreferredSize();
      }

      public Dimension getMinimumSize() {
         return getPreferredSize();
      }

      public Dimension getPreferredSize() {
         return SIZE;
      }

      protected void paintComponent(Graphics g) {
         super.paintComponent(g);
         Graphics2D g2 = (Graphics2D) g;
         g2.setRenderingHints(GuiUtils.antiAliasHints());
         if (selected()) {
            g2.setColor(BACKGROUND);
         } else {
            g2.setColor(TITLE_BACKGROUND);
         }
         // Two fills make a tab with round top and square bottom corners. With SIZE 220x64,
         // TOP_SPACE 10 and ARC 28, the round rectangle starts at y=10 and is 64-14-5=45 high. The
         // plain rectangle starts at y=24 and is 64-14-10=40 high, so it covers the lower rounded
         // corners and reaches the bottom edge at y=64.
         g2.fillRoundRect(0, TOP_SPACE, SIZE.width, SIZE.height - ARC / 2 - 5, ARC, ARC);
         g2.fillRect(0, TOP_SPACE + ARC / 2, SIZE.width, SIZE.height - ARC / 2 - TOP_SPACE);

         // This colour is for the title text only: white on a selected or hovered tab, blue
         // otherwise.
         if (hover || selected()) {
            g2.setColor(Color.white);
         } else {
            g2.setColor(BACKGROUND);
         }
         Image img = hover || selected() ? hoverIcon : icon;
         // The 45x45 icon sits at x=20..65, which is why the title below starts at x=70. Hover or
         // selection picks the "_select" image, because the constructor receives it as hoverImage.
         g.drawImage(img, 20, 15, 45, 45, this);

         // draw text
         g.setFont(TITLE_FONT);
         g.drawString(title, 70, 47);
      }
   }

   /**
    * The UndoRedoEnabler.
    */
   private UndoRedoEnabler undoRedoEnabler;

   /**
    * Adds the enabler to the pool.
    */
   private void addUndoRedoEnabler() {
      openPool.addVignetteListener(undoRedoEnabler);
      openPool.addExamListener(undoRedoEnabler);
      openPool.addFilterListener(undoRedoEnabler.getFilterListener());
      openPool.addMetadataListener(undoRedoEnabler.getMetadataListener());
   }

   /**
    * Reads properties that are given with the installation file.
    *
    * @return A Properties object with initial configurations.
    */
   private static Properties readDistributionProperties() {
      // The relative name resolves against Stuff's package. Missing properties end the program
      // with status 1, so the return after exit is never reached.
      try (InputStream is = Stuff.class.getResourceAsStream("application.properties")) {
         if (is != null) {
            Properties res = new Properties();
            res.load(is);
            return res;
         }
      } catch (IOException e) {
         LOG.error("Access error on application properties", e);
      }
      System.err.println("Could not load properties from archive, exiting.");
      System.err.println("Maybe you forgot to call \"ant copyproperties\"?");
      System.exit(1);
      return null;
   }

   /**
    * The query result listener.
    */
   final class QueryResultListener implements FinishedListener, ErrorListener {
      /**
       * The onlineUpdateAction to use.
       */
      private OnlineUpdaterAction onlineUpdateAction;

      /**
       * Main constructor.
       *
       * @param action The action that we need in the actionFinished method.
       */
      QueryResultListener(final OnlineUpdaterAction action) {
         this.onlineUpdateAction = action;
      }

      public final void actionFinished() {
         String reason = onlineUpdateAction.getReasonNotSuccess();
         if (reason != null) {
            // when we encountered some error, we just tell the user
            GuiUtils.showInformationPopUp("Update-Pr\u00fcfung fehlgeschlagen",
                    "Die Update-Pr\u00fcfung ist fehlgeschlagen. Grund:\n" + reason + "\nEs wird kein Update geladen.",
                    true, WindowsRegistry.getFrame());
         } else if (onlineUpdateAction.isAlreadyLatestVersion()) {
            GuiUtils.showInformationPopUp("Updates \u00fcberpr\u00fcft", "Kein Update gefunden. Sie haben bereits die aktuellste Version!", true, WindowsRegistry.getFrame());
         } else {
            // when we have another version, we slightly distinguish between mac and others
            if (!OS.mac()) {
               FinishedListener downloadFinished = new FinishedListener() {
                  public void actionFinished() {
                     JOptionPane.showMessageDialog(null, DownloadUpdate.updateReceivedMessage(), "Update empfangen", JOptionPane.INFORMATION_MESSAGE);
                     // exitFred offers to save unsaved changes before the JVM exits.
                     FredMain.exitFred();
                  }
               };
               CancelListener downloadCanceled = new CancelListener() {
                  // Cancelling a manual update download leaves the running program untouched.
                  public void actionCanceled(String technical) {
                  }
               };
               ParameterBasedDownloadOnlineUpdateDialog dobIu = new ParameterBasedDownloadOnlineUpdateDialog(onlineUpdateAction.getUpdateZipDownloadLink(),
                       onlineUpdateAction.getChangeLogLines(),
                       downloadFinished,
                       this,
                       downloadCanceled,
                       WindowsRegistry.getFrame());
               ActionRunner.execute(dobIu);

            } else {
               StringBuilder sb = new StringBuilder();
               sb.append("Es gibt eine neue Version der Software.");
               sb.append("\n");
               sb.append("Das automatische Update ist f\u00fcr Ihr Betriebssystem leider nicht verf\u00fcgbar.");
               sb.append("\n");
               sb.append("Laden Sie bitte hier die neue Version:").append(selfDownloadUrl());
               FredTextArea fta = new FredTextArea(sb.toString());
               JOptionPane.showMessageDialog(null, fta, "Automatisches Update nicht m\u00f6glich", JOptionPane.ERROR_MESSAGE);
            }
         }
      }


      public void actionError(String errorMessage, Throwable error) {
         // manual update necessary
         StringBuilder builder = new StringBuilder();
         builder.append("Das Update ist fehlgeschlagen.\n");
         if (OS.windowsVista()) {
            builder.append("Ihr Betriebssystem verhindert das Schreiben der Updatedatei im Installationspfad des Programms.\n");
         }
         builder.append("Laden Sie bitte hier die aktuelle Version: ")
                 .append(selfDownloadUrl())
                 .append("\n.F\u00fchren Sie anschlie\u00dfend die Installation von Hand durch (die bestehende k\u00f6nnen Sie \u00fcberschreiben).");
         builder.append("\n\nDer Programmstart wird nun abgebrochen.");
         FredTextArea txtArea = new FredTextArea(builder.toString(), 10, 80);
         JOptionPane.showMessageDialog(null, txtArea, "Update nicht m\u00f6glich", JOptionPane.ERROR_MESSAGE);
      }
   }

   /**
    * Returns a licence or <code>null</code> if no licence isset yet.
    *
    * @return The licence.
    */
   public static Licence getLicence() {
      if (fredMain != null && fredMain.openPool != null) {
         return fredMain.openPool.getLicence();
      } else {
         return null;
      }
   }

   private static void addRecentlyUsed(File dataDir) {
      // load all 3 recently used, create a list
      List<File> sortedRecentlyUsed = new ArrayList<File>();
      sortedRecentlyUsed.add(new File(dataDir.getAbsolutePath()));
      int i = 0;
      String prop;
      // At most three stored entries, recently.used.0 to .2, are read, and the current dir is
      // skipped.
      while (i < 3 && (prop = UserPreferences.getProperty("recently.used." + (i))) != null) {
         File f = new File(prop);
         if (!dataDir.equals(f)) {
            sortedRecentlyUsed.add(f);
         }
         i++;
      }
      for (int k = 0; k < sortedRecentlyUsed.size() && k < 3; k++) {
         UserPreferences.setProperty("recently.used." + k, sortedRecentlyUsed.get(k).getAbsolutePath(), false);
      }
      UserPreferences.saveProperties();
   }

   /**
    * Changes the pool.
    *
    * @param newDataDir The new datadir.
    */
   public static void changePool(File newDataDir) {
      // Choosing the current dir again does nothing.
      if (dataDir.equals(newDataDir)) {
         return;
      }
      // The old pool is offered for saving before its backup and lock are dropped.
      checkUnsaved("M\u00f6chten Sie vor dem Poolwechsel die \u00c4nderungen speichern?");
      // first, delete old backup
      File backup = new File(dataDir, "data.fred.bak");
      if (backup.canWrite())
         backup.delete();
      // remove old stuff
      LockFile.stopLocking();
      dataDir = newDataDir;
      // do NOT set first load to true
      fredMain.loadPool(false);
   }
}
