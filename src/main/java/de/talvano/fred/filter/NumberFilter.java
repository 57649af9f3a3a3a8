/*
 * Compares a vignette's metadata value with the filter value as numbers. LESS_OR_EQ is treated as
 * at most and every other condition as at least, with near-equal values counted as equal.
 */
package de.talvano.fred.filter;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteFilter;

@XStreamAlias("numberfilter")
public class NumberFilter extends VignetteFilter
{
    public NumberFilter(String metadatakey, FilterCondition condition, String value)
    {
        super(metadatakey, condition, value);
    }
    
    @Override
    public final boolean matches(Vignette vignette)
    {
        double numMeta = 0;
        double numSearchtext = 0;
        
        try
        {
            numMeta = Double.parseDouble(vignette.getMetadata (getMetadataKey ()));
            numSearchtext = Double.parseDouble(getValue());
        }
        catch (NumberFormatException | NullPointerException ex)
        {
            /* missing or unparseable values never match */
            return false;
        }
        
        if (getCondition() == FilterCondition.LESS_OR_EQ)
        {
            if ((numMeta < numSearchtext) || sameDouble(numMeta, numSearchtext))
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            // This branch is reached for any condition but LESS_OR_EQ, so a NumberFilter set to
            // some other condition still tests at least.
            if ((numMeta > numSearchtext) || sameDouble(numMeta, numSearchtext))
            {
                return true;
            }
            else
            {
                return false;
            }            
        }
    }

    /**
     * Counts two doubles as equal when they are identical or less than 0.001 apart. For example,
     * 2.9995 against 3 differs by 0.0005, so it matches both LESS_OR_EQ and MORE_OR_EQ with value
     * 3.
     */
    private static boolean sameDouble (double d1, double d2)
    {
        /* sehr unsauber */
        if (d1 == d2)
        {
            return true;
        }
        if (Math.abs (d1 - d2) < 0.001)
        {
            return true;
        }
        return false;
    }
}
