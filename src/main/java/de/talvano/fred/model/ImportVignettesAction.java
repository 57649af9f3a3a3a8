/*
 * Imports a list of vignettes as one undoable step. doIt sets the given metadata on each vignette
 * and adds values that bounded-string specs lack. For a complex vignette with an image, it copies
 * the image from the importer into the workspace under a fresh file id. It then puts the vignettes
 * at the front of the pool. undoIt removes the vignettes and the recorded bounded values. Each
 * method returns a vignette event, preceded by a metadata UPDATE when specs changed.
 */
package de.talvano.fred.model;

import de.talvano.common.ExceptionCollector;
import de.talvano.common.GenericFileLocator;
import de.talvano.fred.FredMain;
import de.talvano.fred.export.FredImporter;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;
import de.talvano.fred.model.metadata.MetadataType;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Eine Action, um neue Vignetten einzulesen und damit auch die Metadaten
 * festzulegen. Dabei werden auch ggf. fehlende bounded strings nachgetragen.
 * 
 * 
 */
class ImportVignettesAction extends UndoAction {
	private static final Logger LOG = Logger.getLogger(ImportVignettesAction.class);
	
	private List<Vignette> vigns;
	private HashMap<String, String> metaDatas;
	// neu dazugekommene bounded strings
	private HashMap<String, String> newBoundedValues;
	private FredImporter importer;
	// ursprüngliche Datei-Ids der Bilder im Importer
	private IdentityHashMap<FredImageQuestion, Integer> originalFileIds = new IdentityHashMap<FredImageQuestion, Integer>();
	
	
	public ImportVignettesAction(List<Vignette> vigns, HashMap<String, String> metaDatas, FredImporter importer) {
		this.vigns = vigns;
		this.metaDatas = metaDatas;
		this.importer = importer;
	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData data) {
		ArrayList<FredEvent> list = new ArrayList<FredEvent>();
		boolean metadataChanged = false;
		
		// metadaten übernehmen, ggf. die neuen bounded-werte dazufügen
		for(Vignette v : vigns) {			
			for(String key : metaDatas.keySet()){
				String value = metaDatas.get(key);
				// bounded string anpassen
				for(MetadataSpec ms : data.metadataspecs) {
					if(ms.getKey().equals(key) && ms.getType() == MetadataType.BOUNDED_STRING){
						MetadataSpecBoundedString msbs = (MetadataSpecBoundedString) ms;
						// Only values missing from the spec are added and recorded, so undo
						// removes just what this import introduced and never a value that was
						// already allowed.
						if(!msbs.contains(value)){
							msbs.add(value);
							metadataChanged = true;
							
							if(newBoundedValues == null) {
								newBoundedValues = new HashMap<String, String>();
							}
							newBoundedValues.put(key, value);
						}
					}
				}
				
				// neue Metadaten an der Vignette setzen
				v.setMetadata(key, value);
			}
			
			// ggf. die passende Bilddatei suchen und im Workspace ablegen
			if(v.isComplex() && v.getImage() != null && importer != null) {
				try {
					FredImageQuestion fiq = (FredImageQuestion) v.getImage();
					// putIfAbsent keeps the id from the first run; on a redo after undo, the
					// lookup would otherwise pass the workspace id set by setFileId below to
					// importer.imageFile instead of the id from the import.
					originalFileIds.putIfAbsent(fiq, fiq.getFileId());
					File sourceFile = importer.imageFile(originalFileIds.get(fiq));
					int newFileId = data.nextImageFileId();
					FredMain.createNewImageFile(sourceFile, newFileId,
							GenericFileLocator.getExtension(sourceFile));				
										
					fiq.setFileId(newFileId);
					
				} catch (IOException e) {
					ExceptionCollector.errorOccured("Die Bilddatei konnte nicht eingelesen werden", 
							e, true, null, getClass());
					LOG.error("Die Datei konnte nicht kopiert werden", e);
				}
			}
		}
		
		// neue Vignetten an den Anfang setzen
		for(int i = vigns.size(); i > 0 ; i--) {
			Vignette v = vigns.get(i-1);
			data.vignettes.add(0, v);
		}
		
		if(metadataChanged){
			list.add(FredEvent.createMetadataEvent(EventType.UPDATE));
		}
				
		list.add(FredEvent.createVignetteEvent(EventType.CREATE, vigns));		
		
		return list;
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData data) {
		ArrayList<FredEvent> list = new ArrayList<FredEvent>();
		boolean metadataChanged = false;
		
		// alle importierten Vignetten löschen
		for(Vignette v : vigns) {
			data.vignettes.remove(v);
		}
		
		// alle neuen Bounded Strings wieder entfernen
		if(newBoundedValues != null){
			metadataChanged = true;
			for(String key : newBoundedValues.keySet()){
				for(MetadataSpec ms : data.metadataspecs){
					// The cast has no type check and relies on doIt having recorded only keys of
					// bounded-string specs.
					if(ms.getKey().equals(key)){
						MetadataSpecBoundedString msbs = (MetadataSpecBoundedString) ms;
						msbs.remove(newBoundedValues.get(key));
					}
				}
			}
		}
		
		if(metadataChanged) {
			list.add(FredEvent.createMetadataEvent(EventType.UPDATE));
		}

		list.add(FredEvent.createVignetteEvent(EventType.DELETE, vigns));
		
		return list;
	}

}
