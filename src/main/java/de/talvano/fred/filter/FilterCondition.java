/*
 * Lists the conditions a filter can apply, each with the German label that toString returns for
 * display, and checks whether a value string suits the condition.
 */
package de.talvano.fred.filter;

import java.util.Date;

public enum FilterCondition
{
    NOT_CONTAINS ("enthält nicht"),
    CONTAINS ("enthält"),
    BEFORE ("ist vor"),
    AFTER ("ist nach"),
    LESS_OR_EQ ("ist höchstens"),
    MORE_OR_EQ ("ist mindestens"),
    EQUALS ("ist"),
    NOT_EQUALS ("ist nicht");

    private String name;

    private FilterCondition(String tname)
    {
        this.name = tname;
    }
    
    /**
     * Only the range and date conditions are checked. For example, "12.5" passes LESS_OR_EQ but
     * fails BEFORE, because BEFORE and AFTER need a whole Long count of milliseconds. Every other
     * condition accepts any value.
     */
    public final boolean valuePlausible(String value)
    {
        if ((this == LESS_OR_EQ) || (this == MORE_OR_EQ))
        {
            try
            {
                Double.parseDouble(value);
            }
            catch (NumberFormatException ex)
            {
                return false;
            }
        }
        
        if ((this == BEFORE) || (this == AFTER))
        {
            /* the value must be a number of milliseconds that fits into a Long;
             * negative numbers are accepted as well */
            try
            {
                Long dateAsMillis = Long.parseLong(value);
                new java.util.Date(dateAsMillis);
            }
            catch (NumberFormatException ex)
            {
                return false;
            }
        }
        
        return true;
    }

    @Override
    public final String toString()
    {
        return this.name;
    }
}
