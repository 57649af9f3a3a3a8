/*
 * Replaces the pool's metadata specifications in one undoable step and brings the vignettes'
 * metadata and the filter list in line with them. doIt snapshots the old specs, each vignette's
 * metadata and the filters. It then clears dropped keys, fills or remaps values for the new specs
 * through the list mapping, swaps the spec list and removes filters on vanished keys. undoIt puts
 * the snapshots back, so it relies on doIt having run first.
 */
package de.talvano.fred.model;

import de.talvano.common.Stuff;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Aktion zum Ersetzen der Metadaten-Spezifikationen. Passt die Metadaten der
 * Vignetten an und entfernt Filter auf nicht mehr vorhandene Metadaten.
 */
final class UpdateMetadatasAction extends UndoAction {

	private List<MetadataSpec> newMs;
	private List<MetadataSpec> preMetadataSpecs;
	private HashMap<String, HashMap<String, String>> preVignetteMetaValues;
	/**
	 * For each vignette serial string, these are the keys that doIt filled with a default; undo
	 * sets them back to null.
	 */
	private HashMap<String, List<String>> newDefaults;
	private List<VignetteFilter> oldFilters = new ArrayList<VignetteFilter>();
	private MetadataListMapping listMapping;

	UpdateMetadatasAction(List<MetadataSpec> newMs,
			MetadataListMapping listMapping) {
		this.newMs = newMs;
		this.listMapping = listMapping;
	}

	/**
	 * Vignette metadata is copied before it changes, keyed by author serial string, so undo can
	 * restore it.
	 */
	@Override
	public final Collection<FredEvent> doIt(FredPoolData pd) {
		this.preMetadataSpecs = new ArrayList<MetadataSpec>();
		this.preVignetteMetaValues = new HashMap<String, HashMap<String, String>>();
		this.newDefaults = new HashMap<String, List<String>>();
		boolean firstLoop = true;
		for (MetadataSpec ms : pd.metadataspecs) {
			this.preMetadataSpecs.add(ms.getCopy());
			for (Vignette v : pd.vignettes) {
				if (firstLoop) {
					HashMap<String, String> copy = v.copyMetadata();
					this.preVignetteMetaValues
							.put(v.getAuthorSerialString(), copy);
				}
				boolean renamed = this.listMapping.isRenamed(ms.getKey());
				// A value is cleared unless the new list holds an equal spec or its key is marked
				// as renamed. A renamed value stays under its old key so it can be read below.
				if (!this.newMs.contains(ms) &&!renamed ) {
					v.setMetadata(ms.getKey(), null);
				}
			}
			firstLoop = false;
		}
		// The new specs are applied once to every vignette, after all dropped values are cleared.
		for (Vignette v : pd.vignettes) {
			// Without old specs there was no first pass, so the copy for undo is taken here.
			if (firstLoop)
				this.preVignetteMetaValues.put(v.getAuthorSerialString(), v.copyMetadata());
			for (MetadataSpec newM : this.newMs) {
				boolean renamedTo = this.listMapping
						.metadataKeyRenamedTo(newM.getKey());
				// For a renamed spec the current value is looked up under the original key, where
				// the vignette still stores it.
				String keyNew = renamedTo ? this.listMapping
						.getOriginalKeyName(newM.getKey()) : newM.getKey();
				// An empty value gets the default and is recorded for undo; continue skips the
				// validity check.
				if (Stuff.isEmptyString(v.getMetadata(keyNew))) {
					v.setMetadata(newM.getKey(), newM.getDefaultValue());
					List<String> vnew = this.newDefaults.get(v.getAuthorSerialString());
					vnew = vnew == null ? new ArrayList<String>() : vnew;
					vnew.add(newM.getKey());
					this.newDefaults.put(v.getAuthorSerialString(), vnew);
					continue;
				} else {
					if (this.listMapping.containsValuesForKey(newM.getKey())) {
						String orig = v.getMetadata(keyNew);
						// A mapped value replaces the old one. Without a mapping, a renamed key's
						// original value is copied to the new key unchanged.
						String renameIn = this.listMapping.get(newM.getKey(), orig);
						if (renameIn != null)
							v.setMetadata(newM.getKey(), renameIn);
						else if (renamedTo)
							v.setMetadata(newM.getKey(), orig);

					}
				}
				// Any remaining value the new spec rejects falls back to its default.
				if (!newM.isValidValue(v.getMetadata(newM.getKey()))) {
					v.setMetadata(newM.getKey(), newM.getDefaultValue());
				}
			}
		}
		pd.metadataspecs.clear();
		pd.metadataspecs.addAll(this.newMs);
		HashSet<VignetteFilter> fil = new HashSet<VignetteFilter>();

		// A filter is kept when it does not test metadata or its key equals some new spec's key.
		for (VignetteFilter fi : pd.filters) {
			if (fi.isNonMetadataFilter()) {
				fil.add(fi);
				continue;
			}
			for (MetadataSpec ms : this.newMs) {
				if (ms.getKey().equals(fi.getMetadataKey()))
					fil.add(fi);
			}
		}
		this.oldFilters.clear();
		this.oldFilters.addAll(pd.filters);
		Collection<FredEvent> ev = new LinkedList<FredEvent>();
		for (Iterator<VignetteFilter> it = pd.filters.iterator(); it.hasNext();) {
			VignetteFilter fi = it.next();
			if (!fil.contains(fi)) {
				it.remove();
			}

		}
		ev.add(FredEvent.createFilterEvent(EventType.LOAD, null));
		ev.add(FredEvent.createMetadataEvent(EventType.LOAD));
		return ev;
	}

	@Override
	public final Collection<FredEvent> undoIt(FredPoolData pd) {
		pd.metadataspecs.clear();
		pd.metadataspecs.addAll(this.preMetadataSpecs);
		for (Vignette v : pd.vignettes) {
			HashMap<String, String> meta = this.preVignetteMetaValues.get(v
					.getAuthorSerialString());
			if (meta == null)
				continue;
			for (String s : meta.keySet()) {
				v.setMetadata(s, meta.get(s));
			}
			// These keys are cleared after the snapshot is applied, so a key that was empty before
			// doIt ends up without a value again.
			List<String> delListe = this.newDefaults.get(v.getAuthorSerialString());
			if (delListe != null) {
				for (String s : delListe)
					v.setMetadata(s, null);
			}
		}
		pd.filters.clear();
		pd.filters.addAll(this.oldFilters);
		Collection<FredEvent> ev = new LinkedList<FredEvent>();
		ev.add(FredEvent.createFilterEvent(EventType.LOAD, null));
		ev.add(FredEvent.createMetadataEvent(EventType.LOAD));
		return ev;
	}

}
