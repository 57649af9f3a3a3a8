/*
 * Imports an unzipped OQF XML file into Vignette objects by choosing a version-specific SAX
 * reader. The constructor reads the whole file into a string, lets OqfChecker detect its format
 * version and picks a reader. It uses FredOqfReaderV6 for versions 6 to 12, and V14, V15 or V16
 * for exactly those versions; any other version is rejected. parse then runs a SAX parser over the
 * same string with that reader as handler and returns the list the reader collected. imageFile
 * forwards to the chosen reader, so its answer depends on what that reader recorded during
 * parsing.
 */
package de.talvano.fred.export;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.ImportException;
import de.talvano.common.ProgressSource;
import de.talvano.common.Stuff;
import de.talvano.common.oqf.OqfChecker;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class FredOqfImporter implements FredImporter {
    private static final Logger LOG = Logger.getLogger( FredOqfImporter.class );

    private OqfChecker checker;

    private String sourceXml;

    private FredOqfReader importer;

    private List<Vignette> vigns;
	private FredAuthor author;

    /**
     * @param file
     *            zu importierende Datei. Dies darf <b>keine</b> gezippte Datei
     *            sein.
     * @throws ImportException
     */
    public FredOqfImporter(File file, FredAuthor author, FredPool pool) throws ImportException {

        checker = new OqfChecker();
        this.author = author;

        try {
            // Kept as a string so the version check and the later parse both read the same content
            // without reopening the file.
            sourceXml = Stuff.readFileIntoString(file, true);

            checker.analyze(new InputSource( new StringReader(sourceXml) ));

            // Version 13 matches neither this range nor the exact checks; for example, a found
            // version of 13 lands in the unsupported branch.
            if (checker.getFoundVersion() >= 6 && checker.getFoundVersion() < 13)
                importer = new FredOqfReaderV6(this.author);
            else if (checker.getFoundVersion() == 14) {
                importer = new FredOqfReaderV14(this.author, pool);
            } else if (checker.getFoundVersion() == 15) {
                importer = new FredOqfReaderV15(this.author, pool);
            } else if (checker.getFoundVersion() == 16) {
                importer = new FredOqfReaderV16(this.author, pool);
            } else {
                throw new ImportException(new StringBuilder().append("Dateiversion wird nicht unterstützt:")
                                          .append(checker.getFoundVersion())
                                          .append(" . Sie benötigen eine Datei in der Version 6 bis 16")
                                          .toString());
            }

        } catch (IOException e) {
            LOG.error("Error occured on reading source file", e);
            // The IOException is only logged; the ImportException carries the file but not the
            // cause.
            throw new ImportException("Konnte die Datei nicht einlesen: " + file);
        }
    }

    @Override
    public final List<Vignette> parse(ProgressSource progressSource) throws ImportException {

        // Reports progress at 30 before parsing starts.
        progressSource.fireProgress(30, "Importiere Fragen", "Lade Fragen");

        final SAXParserFactory spf = SAXParserFactory.newInstance();
        try {
            // keine externen Entities aus der importierten Datei auflösen
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            final SAXParser parser = spf.newSAXParser();

            parser.parse(new InputSource( new StringReader(sourceXml) ), importer);
            // The reader fills its package-private vigns list as SAX callbacks arrive; after parse
            // returns, the list holds every vignette built.
            vigns = importer.vigns;

        } catch ( ParserConfigurationException e ) {
            LOG.fatal("pce", e);
            ExceptionCollector.errorOccured("Parserkonfigurationsfehler", e, false, null, getClass());
            // Thrown with a null message after the error has been reported through
            // ExceptionCollector.
            throw new ImportException(null);
        } catch ( SAXException e ) {
            LOG.error("SaxEx", e);
            throw new ImportException("Konnte die Datei nicht einlesen.");
        } catch ( IOException e ) {
            LOG.error("ioex", e);
            throw new ImportException("Fehler beim Öffnen einer Datei.");
        }

        return vigns;
    }

    @Override
    public final List<MetadataSpec> requiredMetadata() {
        // Returns null, not an empty list.
        return null;
    }

	@Override
	public final File imageFile(Integer fileId) throws IOException {
		return importer.imageFile(fileId);
	}


}
