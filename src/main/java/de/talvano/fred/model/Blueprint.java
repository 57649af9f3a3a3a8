/*
 * Exam blueprint, serialized with XStream under the shown aliases. It holds a name, a main
 * metadata key with min-max counts per value, a list of check conditions, a total vignette count
 * and a search time. equals and hashCode compare these by value. createCopy and update deep-copy
 * the min-max map but share the CheckCondition objects, and the getters hand out the live
 * collections.
 */
package de.talvano.fred.model;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

@XStreamAlias("blueprint")
public class Blueprint {

    @XStreamAlias("mainCondition")
    private String mainCondition;

    @XStreamAlias("mainConditionValues")
    private HashMap<String, MinMaxTupel> mainConditionValues;

    /**
     * Defaults to an empty list, but the constructor replaces it with whatever list is passed in.
     */
    @XStreamAlias("checkConditions")
    private List<CheckCondition> checkConditions = new ArrayList<CheckCondition>();

    @XStreamAlias("name")
    private String name;

    @XStreamAlias("totalVignettes")
    private int totalVignettes;

    @XStreamAlias("searchTime")
    private int searchTime;

    public Blueprint(String name, String mainCondition, HashMap<String, MinMaxTupel> mainConditionValues,
                     List<CheckCondition> checkConditions, int totalVignettes, int searchTime) {
        this.name = name;
        this.mainCondition = mainCondition;
        this.mainConditionValues = mainConditionValues;
        this.checkConditions = checkConditions;
        this.totalVignettes = totalVignettes;
        this.searchTime = searchTime;
    }

    public final String getName() {
        return name;
    }

    /**
     * Check conditions are compared as an unordered collection: equal size plus containment of
     * each entry. The main condition key is not compared.
     */
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final Blueprint bp = (Blueprint) other;
        if ((name != null) ? (!name.equals(bp.name)) : (bp.name != null)) {
            return false;
        }


        if (bp.searchTime != searchTime) {
            return false;
        }

        if (bp.totalVignettes != totalVignettes) {
            return false;
        }

        if (bp.checkConditions.size() != checkConditions.size()) {
            return false;
        }

        for (CheckCondition cc : checkConditions) {
            if (!bp.checkConditions.contains(cc)) {
                return false;
            }
        }

        if (!bp.mainConditionValues.equals(mainConditionValues)) {
            return false;
        }

        return true;
    }

    public int hashCode() {
        // Example with only the name set: the result starts at 29 times the name's hash, and each
        // later field then multiplies by 29 and adds its own hash or value.
        int result = 29 * ((name != null) ? name.hashCode() : 0);
        // Hashing the conditions as a HashSet keeps the hash independent of list order, which
        // matches equals.
        result = 29 * result + ((checkConditions != null) ? new HashSet<CheckCondition>(checkConditions).hashCode() : 0);
        result = 29 * result + ((mainConditionValues != null) ? mainConditionValues.hashCode() : 0);
        result = 29 * result + totalVignettes;
        result = 29 * result + searchTime;
        return result;
    }

    final void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return name;
    }

    public final Blueprint createCopy() {
        final HashMap<String, MinMaxTupel> mainConditions = copyMainConditions();

        final ArrayList<CheckCondition> checks = new ArrayList<CheckCondition>(checkConditions);
        // The copy gets " (Kopie)" appended to its name; its list is new but holds the same
        // CheckCondition instances.
        return new Blueprint(name + " (Kopie)", mainCondition, mainConditions, checks, totalVignettes, searchTime);
    }

    @NotNull
    private HashMap<String, MinMaxTupel> copyMainConditions() {
        final HashMap<String, MinMaxTupel> mainConditions = new HashMap<String, MinMaxTupel>();
        for (Map.Entry<String, MinMaxTupel> stringMinMaxTupelEntry : mainConditionValues.entrySet()) {
            mainConditions.put(stringMinMaxTupelEntry.getKey(),
                    new MinMaxTupel(stringMinMaxTupelEntry.getValue().min, stringMinMaxTupelEntry.getValue().max));
        }
        return mainConditions;
    }

    /**
     * Overwrites every field from newSettings, copying the min-max map and the check-condition
     * list so that later changes to newSettings' containers do not leak in.
     */
    public final void update(Blueprint newSettings) {
        name = newSettings.name;
        mainCondition = newSettings.mainCondition;
        mainConditionValues = newSettings.copyMainConditions();

        checkConditions = new ArrayList<CheckCondition>(newSettings.checkConditions);
        searchTime = newSettings.searchTime;
        totalVignettes = newSettings.totalVignettes;
    }

    /**
     * Returns the live map, so changes made through it alter this blueprint's equality and hash.
     */
    public final HashMap<String, MinMaxTupel> getMainConditionValues() {
        return mainConditionValues;
    }

    public final List<CheckCondition> getCheckConditionValues() {
        return checkConditions;
    }

    public final int getTotalVignettes() {
        return totalVignettes;
    }

    public final int getSearchTime() {
        return searchTime;
    }

    public final String getMainConditionKey() {
        return mainCondition;
    }
}
