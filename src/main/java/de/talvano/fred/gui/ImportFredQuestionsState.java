/*
 * Holds the choices made across an import wizard: the import source, text format, source file,
 * encoding, rounding method, importer, imported vignettes and metadata. Import sources are fixed
 * descriptors, and two of them are offered only when a licensed feature is enabled. Most fields
 * are package-visible, so wizard pages read and write them directly, while metadata is kept behind
 * a copying setter.
 */
package de.talvano.fred.gui;

import de.talvano.common.Feature;
import de.talvano.common.RoundMethod;
import de.talvano.common.TextEncoding;
import de.talvano.common.wizard.WizardState;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.FredImporter;
import de.talvano.fred.model.Vignette;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class ImportFredQuestionsState implements WizardState
{

   /**
    * Int constants for the textFormat field.
    */
   static final class TextFormat
   {
      public static final int COMPLEX = 1;
      public static final int SIMPLE  = 2;
   }

   /**
    * Describes one import source: the file extension, the label shown to the user, a suggested
    * file name, and whether the source carries metadata.
    */
   static final class ImportSource
   {
      private String  extension;
      private String  description;
      private String  defaultName;
      private boolean hasMetadata;

      ImportSource(String extension, String description, String defaultName, boolean hasMetadata)
      {
         this.extension = extension;
         this.description = description;
         this.defaultName = defaultName;
         this.hasMetadata = hasMetadata;
      }

      public final String getExtension()
      {
         return extension;
      }

      public final String getDescription()
      {
         return description;
      }

      public final String getDefaultName()
      {
         return defaultName;
      }

      public final boolean hasMetadata()
      {
         return hasMetadata;
      }
   }

   static ImportSource TXT       = new ImportSource("txt",
                                       "Textdatei",
                                       "fragen.txt",
                                       false);

   static ImportSource XML       = new ImportSource("xml",
                                       "Prüfungsexport-Datei (XML)",
                                       "fragen.xml",
                                       false);

   static ImportSource KLAUS     = new ImportSource("klaus",
                                       "Klaus-Datei",
                                       "klausur.klaus",
                                       false);

   static ImportSource CLIPBOARD = new ImportSource("",
                                       "Aus der Zwischenablage",
                                       "",
                                       false);

   /**
    * PSAV and KAISEREXAM are the only sources marked as having metadata.
    */
   static ImportSource PSAV      = new ImportSource("csv",
                                       "AkadVet-Aufgabenliste",
                                       "Neue-Aufgaben.csv",
                                       true);

   /**
    * Shares the txt extension with TXT and differs from it in label, default name and the metadata
    * flag.
    */
   static ImportSource KAISEREXAM      = new ImportSource("txt",
         "KaiserExam-Datei",
         "KaiserExamExport.txt",
         true);


   /**
    * Builds a new list on each call: the four basic sources in fixed order, followed by PSAV and
    * KAISEREXAM only when their features are enabled.
    */
   static List<ImportSource> availalbeImportSources()
   {
      List<ImportSource> importSources = new ArrayList<ImportSource>();

      importSources.add(TXT);
      importSources.add(XML);
      importSources.add(KLAUS);
      importSources.add(CLIPBOARD);

      if (FredMain.checkFeature(Feature.FRED_PSAV_IMPORT))
         importSources.add(PSAV);

      if (FredMain.checkFeature(Feature.FRED_KAISEREXAM_IMPORT))
         importSources.add(KAISEREXAM);

      return importSources;
   }

   ImportSource              source;
   int                       textFormat;

   File                      sourceFile;
   List<Vignette>            vignettes;
   private HashMap<String, String> metadata;
   boolean                   selectNewMetadata = true;
   FredImporter              importer;

   public TextEncoding textEncondig = TextEncoding.defaultEncoding();
   public RoundMethod roundMethod;

   /**
    * Stores a copy of the entries, so later changes to the caller's map do not affect this state;
    * passing null throws a NullPointerException.
    */
   public final void setMetadata(HashMap<String, String> metadata)
   {
      this.metadata = new HashMap<String, String>();
      for (String key : metadata.keySet())
      {
         String value = metadata.get(key);
         this.metadata.put(key, value);
      }
   }

   /**
    * Returns the stored copy itself, not a new one; it is null until setMetadata has been called.
    */
   public final HashMap<String, String> getMetadata()
   {
      return metadata;
   }
}
