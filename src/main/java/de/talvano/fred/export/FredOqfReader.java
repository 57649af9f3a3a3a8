/*
 * Base SAX handler for the OQF readers. It holds the author, the target pool and the list of
 * vignettes built during parsing. Subclasses use createSingleQVignette to wrap a lone question in
 * a vignette with default initial metadata. They may override imageFile, which returns null here.
 */
package de.talvano.fred.export;

import de.talvano.common.oqf.OqfImporter;
import de.talvano.fred.model.FredAuthor;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class FredOqfReader extends OqfImporter {

	/**
	 * Package-private so FredOqfImporter can read the result directly after parsing.
	 */
	ArrayList<Vignette> vigns;
	protected FredAuthor author;
	protected FredPool pool;
	
	
	public FredOqfReader(FredAuthor author, FredPool pool) {
		this.author = author;
		this.pool = pool;
		this.vigns = new ArrayList<Vignette>();
	}

	
    protected final Vignette createSingleQVignette( FredQuestion question ) {

        final List<FredQuestion> questions = new ArrayList<FredQuestion>();

        questions.add( question );

        return new Vignette( questions, BuiltinMetadata.defaultInitial(), author );
    }
    
    public File imageFile(Integer fileId) {
    	return null;
    }
	
}
