/*
 * Tests a vignette's date metadata against the filter's date value. Both strings go through
 * MetadataSpecDate.parseValue, and a BEFORE condition asks for a strictly earlier date.
 */
package de.talvano.fred.filter;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.metadata.MetadataSpecDate;

import java.util.Date;

@XStreamAlias("datefilter")
public class DateFilter extends VignetteFilter
{
    public DateFilter(String metadatakey, FilterCondition condition, String value)
    {
        super(metadatakey, condition, value);
    }
    
    @Override
    public final boolean matches(Vignette vignette)
    {
    	String mdatestr = vignette.getMetadata (getMetadataKey ());
        Date d1 = MetadataSpecDate.parseValue(mdatestr);

        String fdatestr = getValue();
        Date d4 = MetadataSpecDate.parseValue(fdatestr);
        
        // A null result from either parse means no match, whatever the condition.
        if ((d1 == null) || (d4 == null))
        {
            return false;
        }
        else
        {
            if (this.getCondition () == FilterCondition.BEFORE)
            {
            	return d1.before (d4);
            }
            else // nach -> also nicht vor
            {
            	// Any condition other than BEFORE ends up here and accepts equal dates: with both
            	// dates the same, BEFORE gives false and this branch gives true.
            	if (d1.before (d4)) return false;
            	return true;
            }        	
        }
    }
}
