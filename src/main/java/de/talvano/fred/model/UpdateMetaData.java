package de.talvano.fred.model;

import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;
import de.talvano.fred.model.metadata.MetadataType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/**
 * 
 * Dieses Objekt repräsentiert die Aktion des Setzens von Metadaten für eine
 * Menge von Vignetten.
 * 
 * 
 *
 */
final class UpdateMetaData extends UndoAction {

	private List<Vignette> vigns;
	private HashMap<String, String> newValues = null;
	private List<HashMap<String, String>> prevValuesForVigns;
	private HashMap<String, String> newBoundedValues;
	private String newMetadataKey, newMetaDataValue;
	private MetadataSpecBoundedString mbsNew;

	/**
	 * 
	 * @param vigns
	 *            die Vignetten, denen Metadaten gesetzt werden sollen
	 * @param newValues
	 *            Die zu setzenden Metadaten (Key und Wert). Für
	 *            MetadataSpecBoundedStrings wird dabei die entsprechende
	 *            Werteliste ergänzt, falls der Wert dort noch fehlt. Wird eine
	 *            solche Ergänzung vorgenommen, so wird dies in einer
	 *            entsprechenden Änderung der Prüfung dokumentiert
	 *            (MetadataEvent ergänzt).
	 * @param newMetaDataKey
	 *            Metadatenkey, die den Vignetten zusätzlich zum oben erwähnten
	 *            Hashmap gesetzt werden soll und zwar mit dem folgenden Wert
	 * @param newMetaDataValue
	 *            Metadatenvalue, dass allen Vignetten gesetzt werden soll. Dazu
	 *            muss dieses Metadatum allerdings neu angelegt werden.
	 */
	public UpdateMetaData(List<Vignette> vigns, HashMap<String, String> newValues,
			String newMetaDataKey, String newMetaDataValue) {
		this.vigns = vigns;
		this.newValues = newValues;
		this.newMetadataKey = newMetaDataKey;
		this.newMetaDataValue = newMetaDataValue;
		// Previous values are taken now, one map per vignette in list order. Undo pairs them with
		// vigns by index, so the list must not be reordered in between. Only keys in newValues are
		// recorded.
		this.prevValuesForVigns = new ArrayList<HashMap<String, String>>();
		for (Vignette vi : vigns) {
			HashMap<String, String> preValues = new HashMap<String, String>();
			for (String key : newValues.keySet()) {
				preValues.put(key, vi.getMetadata(key));
			}
			this.prevValuesForVigns.add(preValues);
		}

	}

	@Override
	public final Collection<FredEvent> doIt(FredPoolData pd) {
		// Reset so that undo removes only a spec created by the latest run.
		this.mbsNew = null;
		List<FredEvent> evs = new ArrayList<FredEvent>();
		boolean newValue = false;
		/**
		 * Wir übernehmen nur die Einträge. d.h. wir schauen in der Liste der
		 * Metadaten, ob ihr Wert bisher nicht zur MetadataspecList hinzugefügt
		 * wurde, und ändern diese Liste entsprechend.
		 */
		for (String key : this.newValues.keySet()) {
			String nV = this.newValues.get(key);
			// A value missing from a bounded string's list is added to it and remembered in
			// newBoundedValues, so undo removes exactly the values this action added.
			for (MetadataSpec spe : pd.metadataspecs) {
				if (spe.getKey().equals(key)) {
					if (spe.getType() == MetadataType.BOUNDED_STRING) {
						MetadataSpecBoundedString bo = (MetadataSpecBoundedString) spe;
						if (!bo.contains(nV)) {
							bo.add(nV);
							newValue = true;
							if (this.newBoundedValues == null) {
								this.newBoundedValues = new HashMap<String, String>();
							}
							this.newBoundedValues.put(key, nV);
						}
					}
				}

			}
		}
		// When both a new key and a new value are given, a new bounded string spec is created with
		// that single value.
		if (this.newMetadataKey != null && this.newMetaDataValue != null) {
			List<String> vals = new ArrayList<String>();
			vals.add(this.newMetaDataValue);
			this.mbsNew = new MetadataSpecBoundedString(this.newMetadataKey,
					vals, this.newMetaDataValue, true, true);
			pd.metadataspecs.add(this.mbsNew);
			// The LOAD event covers the spec change, so the UPDATE event is left out.
			newValue = false;
			evs.add(FredEvent.createMetadataEvent(EventType.LOAD));
		}
		for (Vignette v : this.vigns) {
			for (String key : this.newValues.keySet()) {
				String nV = this.newValues.get(key);
				v.setMetadata(key, nV);
			}
			if (this.newMetadataKey != null && this.newMetaDataValue != null) {
				v.setMetadata(this.newMetadataKey, this.newMetaDataValue);
			}
		}
		if (newValue)
			evs.add(FredEvent.createMetadataEvent(EventType.UPDATE));
		evs.add(FredEvent.createVignetteEvent(EventType.UPDATE, this.vigns));
		return evs;
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pd) {
		List<FredEvent> evs = new ArrayList<FredEvent>();
		boolean newValue = false;
		// Removes the list values that doIt added.
		if (this.newBoundedValues != null) {
			newValue = true;
			for (String key : this.newBoundedValues.keySet()) {
				for (MetadataSpec spe : pd.metadataspecs) {
					if (spe.getKey().equals(key)) {
						MetadataSpecBoundedString bo = (MetadataSpecBoundedString) spe;
						bo.remove(this.newBoundedValues.get(key));
						newValue = true;
					}
				}
			}
		}
		for (int i = 0; i < this.vigns.size(); i++) {
			Vignette v = this.vigns.get(i);
			HashMap<String, String> prevValues = this.prevValuesForVigns.get(i);
			for (String key : prevValues.keySet()) {
				v.setMetadata(key, prevValues.get(key));
			}

		}
		// Removing the created spec sends LOAD in place of UPDATE, as in doIt.
		if(mbsNew!=null){
			pd.metadataspecs.remove(mbsNew);
			newValue = false;
			evs.add(FredEvent.createMetadataEvent(EventType.LOAD));
		}
		if (newValue)
			evs.add(FredEvent.createMetadataEvent(EventType.UPDATE));
		evs.add(FredEvent.createVignetteEvent(EventType.UPDATE, this.vigns));
		return evs;
	}
}
