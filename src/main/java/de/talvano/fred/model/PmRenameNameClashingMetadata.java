/*
 * Pool migration that renames user-defined metadata specs whose keys clash with the difficulty and
 * discrimination builtin keys once the builtin keys' first two characters are dropped. Each
 * clashing spec is rebuilt under a prefixed name at the same list position. Vignette metadata
 * values then move to the new key, filters on the old key are removed, and every exam's pre- and
 * post-vignette layout texts have the old key replaced. performRename drives all of these steps
 * for one spec, and the helper methods rewrite the layout texts.
 */
package de.talvano.fred.model;

import de.talvano.common.Stuff;
import de.talvano.fred.model.metadata.BuiltinMetadata;
import de.talvano.fred.model.metadata.MetadataSpec;
import de.talvano.fred.model.metadata.MetadataSpecBoundedString;
import de.talvano.fred.model.metadata.MetadataSpecDate;
import de.talvano.fred.model.metadata.MetadataSpecDouble;
import de.talvano.fred.model.metadata.MetadataSpecInt;
import de.talvano.fred.model.metadata.MetadataSpecString;
import de.talvano.fred.model.metadata.MetadataSpecText;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;

@SuppressWarnings("UnusedDeclaration")
public final class PmRenameNameClashingMetadata extends PoolMigration {
    @Override
    public final String getId() {
        return "rename_name_clashing_metadata";
    }

    @Override
    public final Date getCreationDate() {
        return new GregorianCalendar(2017, GregorianCalendar.JULY, 23, 12, 0).getTime();
    }

    @Override
    public final void apply(FredPoolData pool) {
        // The builtin keys are compared without their first two characters, so a custom spec whose
        // key equals that remainder counts as clashing.
        String[] specialKeys = new String[] {BuiltinMetadata.DIFFICULTY.getKey().substring(2), BuiltinMetadata.DISCRIMINATION.getKey().substring(2)};
        String translation = "gesichert: ";

        // Iterates a copy because performRename removes and re-inserts specs in pool.metadataspecs
        // while the loop runs.
        for (MetadataSpec specialSpec : new ArrayList<MetadataSpec>(pool.metadataspecs)) {
            for (String specialKey : specialKeys) {
                if (specialKey.equals(specialSpec.getKey())) {
                    performRename(pool, specialSpec, translation + specialKey);
                }
            }
        }
    }

    private void performRename(FredPoolData pool, MetadataSpec specialSpec, String newName) {
        // The index is captured before removal so the replacement can be inserted at the same
        // position, which preserves the order of the specs.
        int indexToActivate = pool.metadataspecs.indexOf(specialSpec);
        pool.metadataspecs.remove(specialSpec);

        MetadataSpec spec;
        // Each case rebuilds a spec of the same class under newName, taking its settings from the
        // old spec.
        switch (specialSpec.getType()) {
            case INT:
                MetadataSpecInt numSpec = (MetadataSpecInt) specialSpec;
                spec = new MetadataSpecInt(newName,
                        numSpec.getDefaultValue(),
                        numSpec.getMin(),
                        numSpec.getMax(),
                        numSpec.isValueEditable(),
                        numSpec.isActive());
                break;

            case DATE:
                MetadataSpecDate dateSpec = (MetadataSpecDate) specialSpec;
                spec = new MetadataSpecDate(newName,
                        dateSpec.getDefaultValue(),
                        dateSpec.needsValue(),
                        dateSpec.isValueEditable(),
                        dateSpec.isActive());
                break;

            case TEXT:
                MetadataSpecText textSpec = (MetadataSpecText) specialSpec;
                spec = new MetadataSpecText(newName,
                        textSpec.isValueEditable(),
                        textSpec.isActive());
                break;

            case DOUBLE:
                MetadataSpecDouble doubleSpec = (MetadataSpecDouble) specialSpec;
                spec = new MetadataSpecDouble(newName,
                        doubleSpec.getDefaultValue(),
                        doubleSpec.getMin(),
                        doubleSpec.getMax(),
                        doubleSpec.isValueEditable(),
                        doubleSpec.isActive());
                break;

            case STRING:
                MetadataSpecString stringSpec = (MetadataSpecString) specialSpec;
                spec = new MetadataSpecString(
                        newName,
                        stringSpec.getDefaultValue(),
                        stringSpec.isValueEditable(),
                        stringSpec.isActive(),
                        stringSpec.isHidden());
                break;

            case BOUNDED_STRING:
                MetadataSpecBoundedString boundedStringSpec = (MetadataSpecBoundedString) specialSpec;

                spec = new MetadataSpecBoundedString(
                        newName,
                        boundedStringSpec.getPossibleValues(),
                        boundedStringSpec.getDefaultValue(),
                        boundedStringSpec.isActive(),
                        boundedStringSpec.isValueEditable()
                );
                break;
            // Any other type aborts the migration with an exception, and by then the old spec has
            // already been removed from the list.
            default:
                throw new IllegalArgumentException("Spec of type " + specialSpec.getType() + " ist not supported here");
        }

        pool.metadataspecs.add(indexToActivate, spec);

        // next rename metadata values in vignettes
        String oldKey = specialSpec.getKey();
        for (Vignette vignette : pool.vignettes) {
            // The old key is cleared on every vignette; its value is copied to newName only when
            // non-empty, so empty values are simply dropped.
            String value = vignette.getMetadata(oldKey);
            vignette.setMetadata(oldKey, null);
            if (!Stuff.isEmptyString(value)) {
                vignette.setMetadata(newName, value);
            }
        }

        // update filters
        final Iterator<VignetteFilter> iterator = pool.filters.iterator();
        while (iterator.hasNext()) {
            VignetteFilter filter = iterator.next();
            // Filters on the old key are deleted rather than pointed at the new name, and removal
            // goes through the iterator to avoid concurrent modification of pool.filters.
            if (filter.getMetadataKey().equals(oldKey)) {
                iterator.remove();
            }
        }

        // update Variable in Exams
        for (Exam exam : pool.exams) {
            // Only the pre- and post-vignette layout values are rewritten; other layout keys keep
            // any text that mentions the old key.
            FredLayoutKey[] layoutKeys = new FredLayoutKey[]{FredLayoutKey.PRE_VIGNETTE, FredLayoutKey.POST_VIGNETTE};

            replaceVariableInBogenLayoutValues(exam, oldKey, newName, layoutKeys);
            replaceVariableInSampleSolutionLayoutValues(exam, oldKey, newName, layoutKeys);
        }
    }

    /**
     * Rewrites the exam's sample-solution layout texts for the given keys; an empty text is
     * written back as an empty string.
     */
    private void replaceVariableInSampleSolutionLayoutValues(Exam exam, String oldKey, String newName, FredLayoutKey[] layoutKeys) {
        for (FredLayoutKey layoutKey : layoutKeys) {
            String oldValue = exam.getSampleSolutionLayoutValue(layoutKey);
            String newValue = renameVariable(oldValue, oldKey, newName);
            exam.setSampleSolutionValue(layoutKey, newValue);
        }
    }

    /**
     * Returns the empty string when oldValue is empty; otherwise returns the result of
     * Stuff.replace with oldKey swapped for newName.
     */
    private static String renameVariable(String oldValue, String oldKey, String newName) {
        String newValue = "";
        if (!Stuff.isEmptyString(oldValue)) {
            newValue = Stuff.replace(oldValue, oldKey, newName);
        }
        return newValue;
    }

    /**
     * Same rewrite as the sample-solution variant, applied to the exam's Bogen layout values.
     */
    private void replaceVariableInBogenLayoutValues(Exam exam, String oldKey, String newName, FredLayoutKey[] layoutKeys) {
        for (FredLayoutKey layoutKey : layoutKeys) {
            String oldValue = exam.getBogenLayoutValue(layoutKey);
            String newValue = renameVariable(oldValue, oldKey, newName);
            exam.setBogenLayoutValue(layoutKey, newValue);
        }
    }
}
