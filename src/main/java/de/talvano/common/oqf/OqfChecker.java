/*
 * Reads an XML document once with a validating SAX parser to count its elements and to take the
 * VERSION attribute from the QUESTIONNAIRE element. The inner handler writes straight into the
 * outer instance's fields, so getFoundVersion only means something after analyze has returned
 * normally. Configuration, parse and I/O failures are logged and turned into an ImportException,
 * with a user-facing message for the last two.
 */
package de.talvano.common.oqf;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.ImportException;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OqfChecker {

  private static final Logger LOG = Logger.getLogger(OqfChecker.class);

  private int totalNumElements;
  /**
   * Stays 0 when the document has no QUESTIONNAIRE element; if there are several, the last one
   * read wins.
   */
  private int foundVersion;

  final class CheckParser extends DefaultHandler {

    private CheckParser() {

    }

    @Override
    public final void startElement(final String uri, final String localName,
        final String qName, final Attributes attributes)
        throws SAXException {
      totalNumElements++;
      // The factory is not made namespace aware, so qName holds the element name as written in the
      // document.
      if (qName.equals("QUESTIONNAIRE")) {
        foundVersion = OqfImporter.itg(attributes, "VERSION");
        return;
      }
    }
  }

  public final void analyze(final InputSource source) throws ImportException {
    final SAXParserFactory factory;

    factory = SAXParserFactory.newInstance();
    factory.setValidating(true);

    // Parsing runs only inside this try, so every listed failure below ends the analysis with an
    // ImportException.
    try {
      // Keep DTD validation, but do not resolve external general entities
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      final SAXParser parser;
      parser = factory.newSAXParser();
      parser.parse(source, new CheckParser());
    } catch (ParserConfigurationException e) {
      LOG.fatal("pce", e);
      // Only this case is also passed to the collector, and the exception is created without a
      // message.
      ExceptionCollector.errorOccured("Parserkonfigurationsfehler", e, false, null, getClass());
      throw new ImportException(null);
    } catch (SAXException e) {
      LOG.error("SaxEx", e);
      throw new ImportException("Konnte die Datei nicht einlesen.");
    } catch (IOException e) {
      LOG.error("ioex", e);
      throw new ImportException("Fehler beim Öffnen einer Datei.");
    }
  }

  /**
   * Returns the value from the most recent analyze call, or 0 before any call.
   */
  public final int getFoundVersion() {
    return foundVersion;
  }

}
