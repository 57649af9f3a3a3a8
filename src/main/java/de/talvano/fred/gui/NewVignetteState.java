/*
 * Wizard state for creating a vignette. It records whether the complex path was chosen, the single
 * question or the complex editor, a pending metadata key and value, and the metadata map.
 */
package de.talvano.fred.gui;

import de.talvano.common.wizard.WizardState;
import de.talvano.fred.model.FredQuestion;
import de.talvano.fred.model.metadata.BuiltinMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class NewVignetteState implements WizardState {
	private List<FredQuestion> questions = new ArrayList<>();

    
	public boolean complexChoosen;
    public FredQuestion singleQuestion;
    
	public CreateComplexVignetteEditor complexVignetteEditor;

    public String newMetaKey;
    public String newMetaValue;

	// ---- METAdaten
	private HashMap<String, String> metadata;
	
	/**
	 * Copies each entry into a fresh map, so later changes to the caller's map don't reach this
	 * state. A null argument throws a NullPointerException.
	 */
	public final void setMetadata(HashMap<String, String> initial) {
		metadata = new HashMap<>();
		for (String key : initial.keySet()) {
			metadata.put(key, initial.get(key));
		}
	}
    public final HashMap<String, String> getMetadata() {
    	// Until setMetadata runs, the defaults are returned but not stored, so the field stays
    	// null.
    	if (metadata != null) {
    		return metadata;
    	} else {
    		return BuiltinMetadata.defaultInitial();
    	}
    }
}
