/*
 * Copies every FredLayoutKey value from a source exam onto a target exam as one undoable step,
 * using the Bogen layout when preview is true and the sample-solution layout otherwise. doIt first
 * records the target's current values of that layout in a map keyed by key.getKey(), then
 * overwrites them with the source's values. undoIt writes the recorded values back, so it relies
 * on doIt having run first. Both methods return one exam UPDATE event for the target.
 */
package de.talvano.fred.model;

import java.util.Collection;
import java.util.HashMap;

/**
 * Importiert die Layout-Einstellungen für Klausur-Bögen und Musterlösungen.
 * 
 */
public final class ImportLayoutSettings extends UndoAction {
	private Exam source;
	private Exam target;
	private HashMap<String, String> oldLayoutBogen = new HashMap<String, String>();
	private HashMap<String, String> oldLayoutSampleSolution = new HashMap<String, String>();
	/**
	 * Selects which of the two layouts doIt and undoIt touch; the other layout is never changed,
	 * and its map stays empty.
	 */
	private boolean preview;
	
	public ImportLayoutSettings(Exam source, Exam target, boolean preview){
		this.source = source;
		this.target = target;
		this.preview = preview;
	}
	
	/**
	 * Klausur-Layout der Klausur bzw. der Musterlösung übernehmen.
	 */
	@Override
	final Collection<FredEvent> doIt(FredPoolData data) {
		// old values
		for(FredLayoutKey key : FredLayoutKey.values()){
			if(preview){
				oldLayoutBogen.put(key.getKey(), target.getBogenLayoutValue(key));			
			}else{
				oldLayoutSampleSolution.put(key.getKey(), target.getSampleSolutionLayoutValue(key));			
			}
		}
		// new values setzen
		for(FredLayoutKey key : FredLayoutKey.values()){
			if(preview){
				target.setBogenLayoutValue(key, source.getBogenLayoutValue(key));
			}else{
				target.setSampleSolutionValue(key, source.getSampleSolutionLayoutValue(key));
			}
		}
		
		return coll(FredEvent.createExamEvent(EventType.UPDATE, target));
	}

	@Override
	final Collection<FredEvent> undoIt(FredPoolData data) {
		// old values
		for(FredLayoutKey key : FredLayoutKey.values()){
			if(preview){
				target.setBogenLayoutValue(key, oldLayoutBogen.get(key.getKey()));			
			}else{
				target.setSampleSolutionValue(key, oldLayoutSampleSolution.get(key.getKey()));			
			}
		}
		
		return coll(FredEvent.createExamEvent(EventType.UPDATE, target));
	}

}
