/*
 * Defines the built-in metadata specs, all with keys starting "__". It provides their shared
 * collection, the initial values for a new entry, the filling of missing values, and the placement
 * of built-ins in a list of specs.
 */
package de.talvano.fred.model.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public final class BuiltinMetadata
{
	// KEIN builtin key darf mit einem anderen builtin key beginnen!!!!!!

	private static MetadataSpecDate CREATION_DATE = new MetadataSpecDate("__Erzeugt am", true, false); 
	public static final MetadataSpecDate LAST_USAGE = new MetadataSpecDate("__Zuletzt benutzt", true, false);
	public static final MetadataSpecInt NUM_USAGES = new MetadataSpecInt("__Benutzungen", "0", 0, 1000, false, true);
	private static MetadataSpecText USAGE_NOTE = new MetadataSpecText("__Hinweise", true, true);
	public static final MetadataSpecString FTS = new MetadataSpecString("__Volltextsuche", "", false, false, true);
	public static final MetadataSpec AUTHOR_NAME = new MetadataSpecString("__Autor", "", false, false, false);
	
	public static final MetadataSpecDouble DIFFICULTY = new MetadataSpecDouble("__Schwierigkeit (beobachtet)", "NaN", 0d, 1d, false, false);
	
	public static final MetadataSpecDouble DISCRIMINATION = new MetadataSpecDouble("__Trennschärfe (beobachtet)", "NaN", -1d, 1d, false, false);
	
	
	private static Collection<MetadataSpec> all;
	
	/**
	 * Built once on the first call and then returned as the same shared collection; synchronized,
	 * so two first calls cannot both build it.
	 */
	public static synchronized Collection<MetadataSpec> getAll()
	{
		if(all == null)
		{
			all = new ArrayList<MetadataSpec>();
			all.add(FTS);
			all.add(AUTHOR_NAME);
			all.add(CREATION_DATE);
			all.add(USAGE_NOTE);
			all.add(LAST_USAGE);
			all.add(NUM_USAGES);
			all.add(DIFFICULTY);
			all.add(DISCRIMINATION);
		}
		return all;
	}

	public static int count()
	{
		return getAll().size();
	}

	/**
	 * CREATION_DATE gets the time of this call, not the default fixed at class load; FTS and
	 * AUTHOR_NAME get no entry.
	 */
	public static HashMap<String, String> defaultInitial()
	{
		HashMap<String, String> reval = new HashMap<String, String>();
		reval.put(CREATION_DATE.getKey(), MetadataSpecDate.current() );
		reval.put(USAGE_NOTE.getKey(), "");
		reval.put(LAST_USAGE.getKey(), "");
		reval.put(NUM_USAGES.getKey(), "0");
		reval.put(DIFFICULTY.getKey(), DIFFICULTY.getDefaultValue());
		reval.put(DISCRIMINATION.getKey(), DISCRIMINATION.getDefaultValue());
		return reval;
	}

	
	// Sollte für Metadaten ein value bei den Metadatenspec angegeben worden 
	// sein, aber für eine Vignette noch kein value eingetragen sein, so wird dieser
	// eingetragen
	public static void fixMissingValues(HashMap<String, String> stringMetadata)
	{
		for(MetadataSpec spec : getAll())
		{
			// Only absent keys are filled, so a key mapped to an empty string counts as present; a
			// date spec decides by its stored flag, the others by having a non-null default.
			if(stringMetadata.get(spec.getKey()) == null && spec.needsValue() )
			{
				stringMetadata.put(spec.getKey(), spec.getDefaultValue());
			}
		}
		
	}
	
	/**
	 * Relies on MetadataSpec.equals comparing keys only. Example: an empty list first becomes
	 * [AUTHOR_NAME, FTS, DIFFICULTY, DISCRIMINATION]; FTS at index 1 then moves to 0, giving [FTS,
	 * AUTHOR_NAME, DIFFICULTY, DISCRIMINATION], and AUTHOR_NAME already sits at 1.
	 */
	public static void updateExistingMetadatas(List<MetadataSpec> metadataspecs)
	{
		if(!metadataspecs.contains(AUTHOR_NAME)) metadataspecs.add(0, AUTHOR_NAME);
		if(!metadataspecs.contains(FTS)) metadataspecs.add(1, FTS);
		if(!metadataspecs.contains(DIFFICULTY)) metadataspecs.add(DIFFICULTY);
		if(!metadataspecs.contains(DISCRIMINATION)) metadataspecs.add(DISCRIMINATION);
		
		int index;
		
		if((index = metadataspecs.indexOf(FTS)) != 0)
		{
			metadataspecs.remove(index);
			metadataspecs.add(0, BuiltinMetadata.FTS);
		}

		if((index = metadataspecs.indexOf(AUTHOR_NAME)) != 1)
		{
			metadataspecs.remove(index);
			metadataspecs.add(1, BuiltinMetadata.AUTHOR_NAME);
		}
		
	}

}
