package de.talvano.fred.gui;

import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;

import javax.swing.JPanel;
import javax.swing.Scrollable;

/**
 * Dies ist eine besondere {@link JPanel} Variante für die Verwendung in einem 
 * JScrollPane. Sie wird immer genauso breit wie der ViewPort, passt ihre Höhe 
 * aber nicht an den ViewPort an.
 */
public final class ComponentsList extends JPanel implements Scrollable {
	public ComponentsList(GridBagLayout layout) {
		super(layout);
	}
	
	@Override
	public final Dimension getPreferredScrollableViewportSize() {
		return new Dimension(10,10);
	}

	/**
	 * The step is 50 pixels for both unit and block scrolling, in every orientation and direction.
	 */
	@Override
	public final int getScrollableUnitIncrement(final Rectangle visibleRect,
			final int orientation, final int direction) {
		return 50;
	}

	@Override
	public final int getScrollableBlockIncrement(final Rectangle visibleRect,
			final int orientation, final int direction) {
		return 50;
	}

	/**
	 * Tracking the width keeps the panel exactly as wide as the viewport. Not tracking the height
	 * leaves the panel at its own height, which then scrolls vertically.
	 */
	@Override
	public final boolean getScrollableTracksViewportWidth() {
		return true;
	}

	@Override
	public final boolean getScrollableTracksViewportHeight() {
		return false;
	}

}
