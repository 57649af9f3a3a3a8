package de.talvano.fred.model.metadata;

/**
 * Lists the kinds of metadata value, each with the German display label that getName returns.
 */
public enum MetadataType {
	BOUNDED_STRING("Aufzählung"),
	STRING("Text"),
	TEXT("Langer Text"),
	DATE("Datum"),
	INT("Zahl"), 
	DOUBLE("Dezimalzahl");
	
	private String name; 
	
	MetadataType(String name) {
		this.name = name;		
	}

	public final String getName() {
		return name;
	}	
}
