package de.talvano.fred.filter;

import de.talvano.fred.gui.VignettesTableModel;
import de.talvano.fred.model.FredListener;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.Vignette;
import de.talvano.fred.model.VignetteEvent;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.VignetteListener;

import java.util.ArrayList;

import javax.swing.RowFilter;
import javax.swing.table.TableRowSorter;

/**
 * Row filter for the vignettes table built from the pool's active filters. Rows are re-filtered
 * whenever a vignette or a filter of the pool changes.
 */
public final class TopLevelFilter extends RowFilter<VignettesTableModel, Integer>
{
    private TableRowSorter<VignettesTableModel> sorter;
    private FredPool pool;
    private boolean ignoreVignetteEvents = false;
    
    public TopLevelFilter(FredPool pool)
    {
        super ();
        this.pool = pool;
        
        /* listen for vignettes changed in any way, then tell RowSorter to
         * completely refresh its rows.
         * 
         * Ineffizient, da RowSorter alle Indizes neu mapped */
        
        pool.addVignetteListener (new VignetteListener ()
        {
            @Override
            public final void actionPerformed (VignetteEvent ve)
            {
                if (ignoreVignetteEvents)
                {
                    return;
                }                
                else
                {
                    updateMatches();
                }
            }
            
            @Override
            public final int getTier ()
            {
                return VignetteListener.Tier.GUI;
            }
        });
        
        pool.addFilterListener (new FredListener()
        {
            @Override
            public final void actionPerformed (Object o)
            {
                updateMatches();
            }                
        });
        
        // The sorter is still null here, so this does nothing. Filtering starts once setRowSorter
        // installs the filter.
        this.updateMatches();
    }
    
    /**
     * Registers this object as the sorter's row filter; sorter must not be null.
     */
    public final void setRowSorter (TableRowSorter<VignettesTableModel> sorter)
    {
        this.sorter = sorter;
        this.sorter.setRowFilter (this);
    }
    
    public final TableRowSorter<VignettesTableModel> getSorter ()
    {
        return this.sorter;
    }
    
    private void updateMatches ()
    {
        /* tell the sorter that all rows have changed; vignette events
         * fired meanwhile are ignored */
        if (sorter!= null)
        {
            ignoreVignetteEvents = true;
            this.sorter.allRowsChanged();
            ignoreVignetteEvents = false;
        }
    }
    
    /* this method is the whole point of this class */
    @Override
    public final boolean include (RowFilter.Entry<? extends VignettesTableModel, ? extends Integer> entry)
    {
        // The entry identifier is the model row index of the vignette.
        Vignette akt = entry.getModel().getVignette(entry.getIdentifier());
        boolean matches = true;
        
        /* active filters on the same metadata key are combined with or,
         * the resulting groups with and */
        ArrayList<VignetteFilter> checked = new ArrayList<VignetteFilter> ();
        // Example: active filters A1 and A2 on key "a" and B on key "b" give (A1 or A2) and B.
        // With no active filters every row is included.
        ArrayList<VignetteFilter> actFilters = new ArrayList<VignetteFilter> ();
        for (int i = 0; i < pool.countFilters(); i++)
        {
            VignetteFilter aktFilter = pool.getFilter (i);
            if (aktFilter.isActive ())
            {
                actFilters.add(aktFilter);
            }
        }
        
        for (VignetteFilter check : actFilters)
        {
            boolean matchesLoc = true;
            
            // A filter already evaluated in an earlier group leaves matchesLoc true, so it cannot
            // change the result a second time.
            if (!checked.contains(check))
            {
                checked.add(check);
                matchesLoc = check.matches(akt);
                
                for (VignetteFilter other : actFilters)
                {
                    if (other.getMetadataKey().equals(check.getMetadataKey())
                            && !checked.contains(other))
                    {
                        /* wenn mindestens einer zutrifft, reicht es für ein Teilmatch */
                        matchesLoc = matchesLoc || other.matches(akt);
                        checked.add(other);
                    }
                }
            }
            matches = matches && matchesLoc;
            /* stop at the first group that does not match */
            if (!matches)
            {
                return false;
            }
        }
        return matches;
    }
}
