/*
 * Serializes a list of Vignette objects into a UTF-8 XML export file. init must run before
 * execute, because execute reads the output path and the list that init stores. execute first adds
 * each vignette to a VignettesExport while reporting progress. It then writes an XML declaration
 * followed by the XStream serialization of that export object. IO failures in either phase are
 * logged and rethrown as ExecutionFailedException.
 */
package de.talvano.fred.export;

import com.thoughtworks.xstream.XStream;

import de.talvano.common.actions.AbstractAction;
import de.talvano.common.actions.ExecutionFailedException;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignettesExport;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Exportiert eine Liste an Aufgaben in eine Exportdatei.
 */
public class ExportVignettes extends AbstractAction {

    protected static final Logger LOG = Logger.getLogger( ExportVignettes.class );

    private List<Vignette> vigns;

    private String outFile;

    @Override
    public void execute() throws ExecutionFailedException {
        final VignettesExport ve = new VignettesExport();
        for ( int i = 0; i < vigns.size(); ++i ) {
            fireProgress( i, vigns.size(), 0, 70,
                    "Exportiere Aufgabe", vigns.get( i ).getName() );

            try {
                ve.addVignette( vigns.get( i ) );
            } catch ( IOException io ) {
                LOG.error( "Konnte Aufgabe nicht exportieren.", io );
                throw new ExecutionFailedException( "Aufgaben konnten nicht exportiert werden.", io );
            }
        }

        fireProgress( 85, "Schreibe Exportdatei", outFile );
        final XStream xs = FredPool.createXStreamInstance();

        try {
            final OutputStreamWriter wt = new OutputStreamWriter(
                    new FileOutputStream(outFile), "UTF-8"
                    );
            try {

            // The declaration is written by hand before toXML and names UTF-8 to match the
            // writer's encoding.
            wt.write( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" );

            xs.toXML( ve, wt );
            // Serializes the export a second time, only for the debug log.
            LOG.debug( xs.toXML(ve) );
            } finally {
                // Closing in finally releases the file handle even when serialization throws.
                wt.close();
            }
        } catch ( IOException e ) {
            LOG.error( "", e );
            throw new ExecutionFailedException("Exportdatei konnte nicht geschrieben werden.", e);
        }

    }

    @Override
    public final int progressDialogLevel() {
        return 1;
    }

    @Override
    public String getName() {
        return "Aufgaben exportieren";
    }

    /**
     * Stores only the references; execute reads them later, so this call must come first.
     */
    public final void init( final String outFile, List<Vignette> vigns ) throws IOException {
        this.outFile = outFile;
        this.vigns = vigns;
    }

}
