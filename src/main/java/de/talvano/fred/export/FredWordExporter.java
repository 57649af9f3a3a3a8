/*
 * Specializes the RTF exporter only in how millimetres become pixels, delegating that to
 * Stuff.mmToPixels; every constructor argument goes unchanged to the parent.
 */
package de.talvano.fred.export;

import de.talvano.common.Stuff;
import de.talvano.fred.model.Exam;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.event.ActionListener;
import java.util.List;

public final class FredWordExporter extends FredRtfExporter {

	public FredWordExporter(String templateFile, Exam exam,
			List<MetadataSpec> usedMetadataSpecs, ActionListener parent,
			boolean printSolutions, boolean memoryUsageOptimization, boolean createTeachereditions) {
		super(templateFile, exam, usedMetadataSpecs, parent, printSolutions, 
				memoryUsageOptimization, createTeachereditions);
	}


	/**
	 * Final here, so no further subclass can change the conversion the inherited export uses.
	 */
	@Override
	final int toPixel(int mm) {
		return Stuff.mmToPixels(mm);
	}

}
