package de.talvano.fred.filter;

import de.talvano.fred.gui.FilterConditionBox;
import de.talvano.fred.gui.metadata.MetadataValueEditor;
import de.talvano.fred.gui.metadata.MetadataValueEditorConfiguration;
import de.talvano.fred.model.FredPool;
import de.talvano.fred.model.VignetteFilter;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Editor for one filter of the pool, made of a checkbox, a condition box and a value editor. User
 * edits are written through pool.updateFilter and activate the filter, while updateFields copies
 * the filter into the widgets. The ignore flag keeps these two directions apart.
 */
public final class VignFilterComp implements MetadataValueEditorConfiguration
{
    /**
     * global pool
     */
    private FredPool pool;
    
    /**
     * filter this component displays
     */
    private VignetteFilter filter;
    
    /**
     * panel holding the checkbox, the condition box and the value editor
     */
    private JPanel editor;
    
    /**
     * checkbox activating the filter and showing its name
     */
    private JCheckBox active;
    
    /**
     * condition box assigned to this filter
     */
    private FilterConditionBox ediCondBox;
    
    /**
     * value editor for this comp
     */
    private MetadataValueEditor edi;
    
    /**
     * to prevent endless loops / listeners, we're ignoring some
     */
    private boolean ignore = false;
    
    /**
     * metadata spec this filter deals with
     */
    private MetadataSpec mds;
    
    /**
     * builds the editor for a filter of the pool
     * @param pool global pool
     * @param fil filter to display
     * @param lstr mouse listener added to the editor components
     */
    public VignFilterComp(FredPool pool, VignetteFilter fil, final MouseListener lstr)
    {
        this.pool = pool;
        this.filter = fil;
        // The value editor, and through setupCondBox the condition box, come from the metadata
        // spec of the filter's key.
        mds = pool.findMetadataSpec(filter.getMetadataKey());
        
        this.ediCondBox = new FilterConditionBox ();
            
        ignore = true; /* ediCondBox fires events which trigger an infinite loop without this */
            /* create editor */
            this.edi = mds.createValueEditor(this);
            // Runs while ignore is true, so item events from setting up the box are not written to
            // the pool.
            this.edi.setupCondBox(ediCondBox);
            this.edi.getEditorComponent ().addMouseListener (lstr);

            
            /* fired when the ediCondBox changes for valueeditor edi */
            this.ediCondBox.addItemListener (new ItemListener()
            {
                @Override
                public final void itemStateChanged (ItemEvent ie)
                {
                    // active is created only further down. This listener reaches it only after the
                    // constructor has cleared ignore.
                    if (ignore)
                    {
                        return;
                    }
                    else
                    {
                        // Ignore is raised while ticking the checkbox so its own listener writes
                        // nothing. The single updateFilter below already stores active = true.
                        ignore = true;
                        active.setSelected (true);
                        ignore = false;
                    }
                    // Keeps the stored value, so only the condition changes here.
                    VignFilterComp.this.pool.updateFilter (
                            filter,
                            ediCondBox.getSelectedItem(),
                            filter.getMetadataKey (),
                            filter.getValue (),
                            true);
                }
            });
            
            /* normal box to deactivate filter and show name */
            this.active = new JCheckBox ();
            this.active.setOpaque (false);
            this.active.setFocusPainted(false);
            this.active.addActionListener (new ActionListener ()
            {
                @Override
                public final void actionPerformed(ActionEvent e)
                {
                    if (ignore)
                    {
                        return;
                    }
                    else
                    {
                        // A checkbox click changes only the active state, keeping condition, key
                        // and value.
                        VignFilterComp.this.pool.updateFilter (
                            filter,
                            filter.getCondition(),
                            filter.getMetadataKey (),
                            filter.getValue (),
                            active.isSelected());
                    }
                }

            });
            
            /* layout and add components */
            this.editor = new JPanel ();
            // Three rows: checkbox, condition box, value editor.
            this.editor.setLayout (new GridLayout (3, 1));
            this.editor.add (active);
            this.editor.add (ediCondBox.getComponent());
            this.editor.add (edi.getEditorComponent());

            /* set opaque so the background can show the selection */
            this.editor.setOpaque(true);
            /* add separator */
            this.editor.setBorder (BorderFactory.createEmptyBorder(0, 0, 5, 0));
        
        // Still runs with ignore set and shows the unselected colors.
        this.setSelected (false);
        ignore = false;
        
        // Runs after ignore is cleared, because updateFields sets and clears ignore itself.
        updateFields ();
        
        this.editor.addMouseListener (lstr);
        this.active.addMouseListener (lstr);
    }
    
    @Override
    public final ChangeListener createChangeListener()
    {
        // Change events of the value editor activate the filter and store the editor's value with
        // the current condition.
        return new ChangeListener ()
        {
            @Override
            public final void stateChanged (ChangeEvent ce)
            {
                if (ignore)
                {
                    return;
                }
                else
                {
                    ignore = true;
                    active.setSelected (true);
                    ignore = false;
                }

                pool.updateFilter (
                    filter,
                    filter.getCondition(),
                    filter.getMetadataKey (),
                    edi.getValue(),
                    true);
                return;
            }
        };
    }

    @Override
    public final javax.swing.event.CaretListener createCaretListener()
    {
        return new CaretListener ()
        {
            @Override
            public final void caretUpdate (CaretEvent ce)
            {
                if (ignore)
                {
                    return;
                }

                String updateValue = edi.getValue ();
                // Caret moves that leave the value unchanged, or a null value, write nothing to
                // the pool.
                if ((updateValue != null) && !updateValue.equals (filter.getValue ()))
                {
                    ignore = true;
                    active.setSelected (true);
                    ignore = false;

                    pool.updateFilter (
                        filter,
                        filter.getCondition(),
                        filter.getMetadataKey (),
                        updateValue,
                        true);
            }
            }
        };
    }
    
    /**
     * 
     * @return an item listener that activates the filter
     */
    @Override
    public final ItemListener createItemListener()
    {
        // Stores both the selected condition and the editor's value, and activates the filter.
        return new ItemListener ()
        {
            @Override
            public final void itemStateChanged (ItemEvent ie)
            {
                if (ignore)
                {
                    return;
                }
                else
                {
                    ignore = true;
                    active.setSelected (true);
                    ignore = false;
                }

                pool.updateFilter (
                        filter,
                        ediCondBox.getSelectedItem (),
                        filter.getMetadataKey (),
                        edi.getValue (),
                        true);
            }
        };
    }
    
    @Override
    public final boolean longTextInSmallField()
    {
        return true;
    }
    
    @Override
    public final boolean ignoreEditable()
    {
        return false;
    }
    
    @Override
    public final boolean allowAddForBoundedStrings()
    {
        return true;
    }
    
    @Override
    public final boolean showTakeBox()
    {
        return false;
    }

    /**
     * updates editor displays based on the filter data
     */
    public final void updateFields()
    {
        // Every setter below runs with ignore set, so no widget event writes back to the pool.
        // Ignore is always reset to false afterwards, so callers must not rely on it staying true.
        ignore = true; // IMPORTANT to avoid endless loop
            this.active.setSelected(filter.isActive());
            this.active.setText(filter.getDisplayname(pool));
            this.ediCondBox.setCondition(filter.getCondition ());
            this.edi.update(filter.getValue ());
        ignore = false;
    }

    /**
     * @return component this filtercomp contains
     */
    public final JComponent getComponent ()
    {
        return editor;
    }

    /**
     * @return filter this component displays
     */
    public final VignetteFilter getFilter()
    {
        return this.filter;
    }

    /**
     * shows this component as selected or not selected
     * @param b whether the component is selected
     */
    public final void setSelected(boolean b)
    {
        // The panel is opaque, so this background shows the selection.
        this.editor.setBackground(b ? SystemColor.textHighlight : SystemColor.text);
        this.active.setForeground (b ? SystemColor.textHighlightText : SystemColor.textText);
    }
}
