/*
 * Shows one multi-line text metadata value in a text area of three rows and forty columns, placed
 * in a scroll pane that has no vertical bar and a horizontal bar only when needed.
 * getEditorComponent loads the spec's default into the area and returns the scroll pane; update
 * replaces the text and getValue reads it back. For filtering, it offers the contains and
 * does-not-contain conditions.
 */
package de.talvano.fred.gui.metadata;

import de.talvano.common.GuiUtils;
import de.talvano.fred.filter.FilterCondition;
import de.talvano.fred.gui.FilterConditionBox;
import de.talvano.fred.gui.FredTextArea;
import de.talvano.fred.model.metadata.MetadataSpec;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JScrollPane;

/**
 * MetadataEditor, in dem ein mehrzeiliger Text eingegeben werden kann.
 *
 */
public final class MetadataTextAreaEditor extends MetadataValueEditor {

	private FredTextArea area;
	
	private JScrollPane pain;
	
	private MetadataSpec spec;
	
	/**
	 * Konstruktor.
	 */
	public MetadataTextAreaEditor(final String key, final MetadataSpec spec, final boolean editable, final boolean needsStandardValue) {
		super(key, needsStandardValue);
		
		this.spec = spec;
		area = new FredTextArea(3, 40);
		area.setEditable(editable);
		
		pain = GuiUtils.createScrollPane(area, JScrollPane.VERTICAL_SCROLLBAR_NEVER, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		// The pane is sized to the area's preferred size plus 10 pixels of width, and its maximum
		// is pinned to that size so layouts do not stretch it.
		pain.setPreferredSize(new Dimension(area.getPreferredSize().width + 10, area.getPreferredSize().height));
		pain.setMaximumSize(pain.getPreferredSize());
	}
	
	public final void update(final String st) {
		super.update(st);
		area.setText(st);
	}

	public final Component getEditorComponent() {
		// Each call reloads the spec's default, which replaces any text typed before.
		update(spec.getDefaultValue());
		return pain;
	}

	public final String getValue() {
		return area.getText();
	}
	
	public final void setupCondBox(final FilterConditionBox box) {
		box.setupConditions(FilterCondition.CONTAINS, FilterCondition.NOT_CONTAINS);
	}
	
	protected final void setEditorComponentEnabled(final boolean enabled) {
		// Both the pane and the area are toggled, so the scroll bar and the text show the same
		// state.
		pain.setEnabled(enabled);
		area.setEnabled(enabled);
	}
}
