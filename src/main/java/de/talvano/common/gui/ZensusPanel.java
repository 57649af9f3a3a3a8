package de.talvano.common.gui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.miginfocom.layout.AC;
import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;
import net.miginfocom.layout.UnitValue;
import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

/**
 * JPanel laid out by MigLayout that acts as its own scrolling client inside a JScrollPane.
 */
public class ZensusPanel extends JPanel implements Scrollable {
  private static final Logger LOG = Logger.getLogger(ZensusPanel.class);

  private Boolean scrollableTracksViewportWidth = null;

  public ZensusPanel() {
    this(new LC(), null, null);
  }

  public ZensusPanel(LC layoutConstraints) {
    this(layoutConstraints, null, null);
  }

  public ZensusPanel(LC layoutConstraints, AC colConstr, AC rowConstr) {
    this(new MigLayout(layoutConstraints, colConstr, rowConstr));
  }

  private ZensusPanel(MigLayout migLayout) {
    setLayout(migLayout);
    Object lc = migLayout.getLayoutConstraints();
    LC lconst = null;
    // Default insets and debug settings apply only when the layout constraints are an LC object.
    if (lc instanceof LC) {
      lconst = (LC) lc;
    }
    //ensure insets are what we want if no inset is provided
    if (lconst != null) {
      UnitValue[] insets = lconst.getInsets();
      if (insets == null) {
        lconst.insetsAll("6");
      }
    }
    //when debugger is switched on, then show debug grids
    if (LOG.isDebugEnabled()) {
      if (lconst != null) {
        // The layout grid is repainted every 1000 ms.
        lconst.setDebugMillis(1000);
      }
      // Adds a "ZP" label pinned to the bottom right corner, at index 0.
      add(new JLabel("ZP"), (new CC()).pos("(visual.x2-pref)", "(visual.y2-pref)"), 0);
    }
  }

  public Dimension getPreferredScrollableViewportSize() {
    return getPreferredSize();
  }

  /**
   * sets if the width of the instance shall track the width of the viewport.
   * <p/>
   * This is primarily useful when the scrollpane has a horizontal scrollbar policy of
   * <code>JScrollPane.HORIZONTAL_SCROLLBAR_NEVER</code>. If true then the width of the
   * Scrollable tracks the width of the viewport and so the horizontal scrollbar will not appear. If false then the
   * width of the Scrollable is its usual preferred width, and as the viewport changes width to become smaller than the
   * preferred width the horizontal scrollbar will appear.
   * <p/>
   * As long as no value is set, the width is tracked only if the viewport is wider than the preferred width.
   * @param value true to track the viewport width, false otherwise.
   */
  public final void setScrollableTracksViewportWidth(boolean value) {
    scrollableTracksViewportWidth = value;
  }

  public int getScrollableUnitIncrement(Rectangle rectangle, int orientation, int direction) {
    switch (orientation) {
      case SwingConstants.HORIZONTAL:
        // One unit is a tenth of the visible extent, e.g. 30 px for a 300 px wide view.
        return rectangle.width / 10;
      case SwingConstants.VERTICAL:
        return rectangle.height / 10;
      default:
        throw new IllegalArgumentException("Invalid orientation: " + orientation);
    }
  }

  public int getScrollableBlockIncrement(Rectangle rectangle, int orientation, int direction) {
    switch (orientation) {
      case SwingConstants.HORIZONTAL:
        return rectangle.width;
      case SwingConstants.VERTICAL:
        return rectangle.height;
      default:
        throw new IllegalArgumentException("Invalid orientation: " + orientation);
    }
  }

  public boolean getScrollableTracksViewportWidth() {
    // An explicit setting wins over the automatic rule.
    if (scrollableTracksViewportWidth != null) {
      return scrollableTracksViewportWidth;
    }
    // Stretches to the viewport only while the viewport is wider than the preferred width, so a
    // narrower one gets a scrollbar instead.
    Container parent = SwingUtilities.getUnwrappedParent(this);
    if (parent instanceof JViewport &&
        parent.getWidth() > getPreferredSize().width) {
      return true;
    }
    return false;
  }

  public boolean getScrollableTracksViewportHeight() {
    // Same rule for height, with no override.
    Container parent = SwingUtilities.getUnwrappedParent(this);
    if (parent instanceof JViewport &&
        parent.getHeight() > getPreferredSize().height) {
      return true;
    }
    return false;
  }
}
