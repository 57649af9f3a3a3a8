package de.talvano.fred.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Shows a toolbar with tools on the left and on the right side.
 * 
 * @param <T> Type of the target the tools act on.
 * 
 */
public final class FredToolbar<T> implements ActionListener {
  /**
   * The main component to show.
   * 
   */
  private JComponent content;

  /**
   * The right tools.
   * 
   */
  private List<? extends FredTool<T>> rightTools;

  /**
   * Left side bar tools.
   * 
   */
  private List<? extends FredTool<T>> leftTools;

  /**
   * Notified on every tool click, because this toolbar registers itself as each tool's click
   * listener.
   */
  private List<ActionListener> clickListeners;

  private static Color TOOLBAR_COLOR = new Color(240, 248, 252);

  /**
   * Each tool's createComponent is called here exactly once.
   */
  public FredToolbar(List<? extends FredTool<T>> leftTools, List<? extends FredTool<T>> rightTools) {
    this.leftTools = leftTools;
    this.rightTools = rightTools;
    clickListeners = new ArrayList<ActionListener>();

    content = new JPanel();
    content.setLayout(new BoxLayout(content, BoxLayout.X_AXIS));

    // Linke Seite
    for (FredTool<T> tool : leftTools) {
      tool.setClickListener(this);
      content.add(tool.createComponent());
      // A 4 px gap follows each left tool and comes before each right tool, so every button has
      // space on both sides.
      content.add(Box.createHorizontalStrut(4));
    }

    // Gummis in der Mitte
    content.add(Box.createHorizontalGlue());

    // Rechte Seite
    for (FredTool<T> tool : rightTools) {
      tool.setClickListener(this);
      content.add(Box.createHorizontalStrut(4));
      content.add(tool.createComponent());
    }

    // The closing strut gives the right padding, since the border below has no right inset.
    content.add(Box.createHorizontalStrut(4));

    content.setBackground(TOOLBAR_COLOR);
    content.setOpaque(true);
    content.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 0));
    Dimension pref = content.getPreferredSize();
    // The height stays at the preferred height, while the width can grow up to 10000 px inside a
    // BoxLayout parent.
    content.setMaximumSize(new Dimension(10000, pref.height));
    content.setMinimumSize(pref);
  }

  public final JComponent getComponent() {
    return content;
  }

  /**
   * Every tool gets the same target, left side first.
   */
  public final void updateTools(T val) {
    for (FredTool<T> tool : leftTools)
      tool.setTarget(val);

    for (FredTool<T> tool : rightTools)
      tool.setTarget(val);
  }

  /**
   * Sets that all tools shall be disabled.
   * 
   * @param disableOverride
   */
  public final void setDisableOverride(boolean disableOverride) {
    for (FredTool<T> tool : leftTools)
      tool.setDisableOverride(disableOverride);

    for (FredTool<T> tool : rightTools)
      tool.setDisableOverride(disableOverride);
  }

  /**
   * Adds an action listener which is raised if a tool button is clicked.
   * 
   * @param listener
   */
  public final void addActionListener(final ActionListener listener) {
    clickListeners.add(listener);
  }

  @Override
  public final void actionPerformed(final ActionEvent evt) {
    // Listeners get a null event, not the original click event.
    for (ActionListener listener : clickListeners)
      listener.actionPerformed(null);
  }
}
