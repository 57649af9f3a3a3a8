/*
 * Reads vignettes from an XML file deserialized with XStream, and falls back to a questionnaire
 * importer when XStream cannot resolve the class named QUESTIONNAIRE. parse records in subImporter
 * which importer served the file. imageFile forwards to that importer or answers from the parsed
 * export, so it needs a prior parse.
 */
package de.talvano.fred.export;

import com.thoughtworks.xstream.mapper.CannotResolveClassException;

import de.talvano.common.ImportException;
import de.talvano.common.ProgressSource;
import de.talvano.common.Stuff;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignettesExport;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Loads a Fred XML file.
 *
 */
public class FredXmlImporter implements FredImporter {
	
	private static final Logger LOG = Logger.getLogger(FredXmlImporter.class);
	private File file;
	private FredPool pool;
	private VignettesExport parsed;
	/**
	 * Set by parse to this or to the questionnaire importer; null before parse.
	 */
	private FredImporter subImporter;

	/**
	 * @param file the XML file to load
	 * @param pool the pool to import into
	 */
	public FredXmlImporter(File file, FredPool pool) {
		this.file = file;
		this.pool = pool;
	}

	@Override
	public final List<Vignette> parse(ProgressSource source) throws ImportException {
		try (BufferedReader reader = Stuff.createBufferedFileReader(file)) {
			// Assigned before deserializing so that after a normal load imageFile reads from
			// parsed.
			subImporter = this;
			parsed = (VignettesExport) FredPool.createXStreamInstance().fromXML(reader);
		} catch (CannotResolveClassException e) {
			// last try: importing a questionnaire
			if(e.getMessage().equals("QUESTIONNAIRE")) { 
				subImporter = new FredOqfImporter(file, pool.getUser(), pool);
				// The fallback's vignettes are returned directly, and parsed stays unset.
				return subImporter.parse(source);
			} else {
				// Any other unresolvable class is rethrown unchanged as XStream's runtime
				// exception, not wrapped in ImportException.
				throw e;
			}
		} catch (IOException e) {
			LOG.error("Could not load xml file", e);
			throw new ImportException("Die Datei konnte nicht gelesen werden: " + file.getName());
		} 
		// Reached only after a successful XML load.
		return parsed.getVignettes();
	}

	@Override
	public final List<MetadataSpec> requiredMetadata() {
		// we have no import decisions
		return null;
	}

	@Override
	public final File imageFile(Integer imageId) throws IOException {
		if (subImporter != this) {
			return subImporter.imageFile(imageId);
		}
		return parsed.getImageFile(imageId);
	}

}
