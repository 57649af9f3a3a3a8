/*
 * Imports a zipped Klaus archive by extracting its question XML and delegating all later work to a
 * FredOqfImporter. The constructor looks for fragen.xml first and klausur.xml second. If neither
 * can be extracted it throws ImportException, and IO errors are also turned into ImportException.
 * parse and imageFile forward to the inner importer, while requiredMetadata returns null.
 */
package de.talvano.fred.export;

import de.talvano.common.ImportException;
import de.talvano.common.ProgressSource;
import de.talvano.common.Stuff;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Start des Fred Import für Klaus
 */
public class FredKlausImporter implements FredImporter {

    private static final Logger LOG = Logger.getLogger( FredKlausImporter.class );
	
	private FredOqfImporter oqfImporter;

    public FredKlausImporter(File sourceFile, FredAuthor author, FredPool pool)
            throws ImportException
    {
        try {
            File f = Stuff.unzipFileWithName( sourceFile, "fragen.xml" );

            // A null result means the entry is absent, so klausur.xml is tried as a fallback.
            if ( f == null ) {
            	f = Stuff.unzipFileWithName( sourceFile, "klausur.xml" );
            	if(f == null){
            		LOG.error( "Error in .klaus file, no fragen.xml" );
            		throw new ImportException("Die Klaus-Datei enthält keine von Fred lesbare Klausur." +
            				"\nÖffnen Sie die Datei mit einer aktuellen Version von Klaus und speichern Sie sie neu ab.\n" + sourceFile);
            	}else{
                	oqfImporter = new FredOqfImporter( f, author, pool );
            	}
            } else {
            	oqfImporter =  new FredOqfImporter( f, author, pool );
            }
            
        } catch ( IOException e ) {
            LOG.error( "Error occured while reading .klaus file", e );
            // The IOException is only logged; it is not attached as the cause of the
            // ImportException.
            throw new ImportException("Konnte die Datei nicht einlesen: " + sourceFile);
        }

    }

    @Override
    public final List<Vignette> parse( ProgressSource progSource ) throws ImportException {
        return oqfImporter.parse(progSource);
    }

    @Override
    public final List<MetadataSpec> requiredMetadata() {
        return null;
    }

    @Override
    public final File imageFile( Integer fileId ) throws IOException {
        return oqfImporter.imageFile(fileId);
    }
}
