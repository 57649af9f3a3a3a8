package de.talvano.fred.export;

import de.talvano.common.ImportException;
import de.talvano.common.ProgressSource;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Converts one import source into vignettes. parse runs the import, and imageFile resolves image
 * ids found in it.
 */
public interface FredImporter {

    /**
     * Both implementations shown here return null instead of a list.
     */
    public List<MetadataSpec> requiredMetadata();

    public List<Vignette> parse( ProgressSource progressSource ) throws ImportException;

    /**
     * gibt, falls dies für das Importformat unterstützt wird, die auf einem
     * Dateisystem existierende Bilddatei zurück
     * @throws IOException
     */
    public File imageFile( Integer fileId ) throws IOException;

}
