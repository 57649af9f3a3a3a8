package de.talvano.fred.gui;

import de.talvano.common.images.ImageLoader;

import java.awt.Component;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;

/**
 * An action that can be on an item in the GUI.
 * 
 * @param <T> Type of the target the tool acts on.
 * 
 */
public abstract class FredTool<T> {

  /**
   * Internal storage for a the default button (icon or label).
   * 
   */
  private JButton butt;

  /**
   * The current target of the actions.
   * 
   */
  private T value;

  /**
   * An optional click listener to call. If set.
   * 
   */
  private ActionListener clickListener;

  /**
   * Disable the whole thing.
   * 
   */
  private boolean disableOverride;

  /**
   * Returns the reason why the action cannot be done or {@code null} if it can be done.
   * 
   * @param val
   * @return Null if executable or otherwise a message how the problem can be solved.
   */
  public String reasonNotEnabled(T val) {
    // By default a tool is always enabled.
    return null;
  }

  /**
   * Performs the actual action on the target.
   * 
   * @param item
   */
  public abstract void action(T item);

  /**
   * Name of the tool as a label. May be null.
   * 
   * @return The label or null.
   */
  public String getName() {
    return null;
  }

  /**
   * Creates a new component which executes the tool.
   * 
   * A call to {@link #setTarget(Object)} must be done to configure the component.
   * 
   * @return The component.
   */
  public Component createComponent() {
    // A name alone gives a text button. If an icon prefix is also set, the block below replaces
    // this button, so the icon wins and the label is not shown.
    if (getName() != null)
      butt = new JButton(getName());

    // Icon file names are the prefix plus a state suffix. For example, prefix "tools/save" loads
    // "tools/save_unselect.png", "tools/save_rollover.png" and so on.
    if (getIconFilePrefix() != null) {
      butt = new JButton(createIcon("_unselect.png"));

      butt.setRolloverIcon(createIcon("_rollover.png"));
      butt.setDisabledIcon(createIcon("_inaktiv.png"));
      butt.setPressedIcon(createIcon("_select.png"));

      butt.setIconTextGap(0);
      butt.setMargin(new Insets(0, 0, 0, 0));
    }

    // Neither a name nor an icon prefix is set, so there is nothing to show.
    if (butt == null)
      throw new IllegalStateException("FredTool needs either a name or an icon");

    butt.setToolTipText(getTooltip());
    butt.addActionListener(new ActionListener() {

      @Override
      public final void actionPerformed(final ActionEvent evt) {
        // The click listener runs before the action, and it gets a null event instead of the Swing
        // one.
        if (clickListener != null)
          clickListener.actionPerformed(null);

        // This acts on the last value passed to setTarget, which is null if setTarget was never
        // called.
        action(value);
      }
    });
    return butt;
  }

  /**
   * Sets the listener which observes the button click on the component. This is called in addition to the
   * main action.
   * 
   * @param listener
   */
  public final void setClickListener(final ActionListener listener) {
    clickListener = listener;
  }

  /**
   * A description of the tool, shown as tooltip on the component.
   * 
   * @return The tooltip or null.
   */
  public String getTooltip() {
    return null;
  }

  /**
   * Relative image prefix to the icon files. Specifies the prefix of the image icons.
   * 
   * @return The prefix or null.
   */
  String getIconFilePrefix() {
    // Null means the button has text only, and getName must then be non-null.
    return null;
  }

  private ImageIcon createIcon(final String postfix) {
    if (getIconFilePrefix() != null)
      return ImageLoader.getImageIcon(getIconFilePrefix() + postfix);
    return null;
  }

  /**
   * Sets the target for the tool and updates the enabled state and tooltip of the component.
   * 
   * @param val
   * @see #createComponent()
   */
  public final void setTarget(T val) {
    // The value is stored even when no component exists yet, so later clicks and
    // setDisableOverride still see it.
    value = val;

    JComponent comp;

    if ((comp = actionComponent()) != null) {
      String reason;
      boolean enabled = (reason = reasonNotEnabled(val)) == null;

      // An active override keeps the component disabled whatever reasonNotEnabled says.
      comp.setEnabled(!disableOverride && enabled);

      updateToolTip(reason);
    }
  }

  /**
   * A reason replaces the normal tooltip. Without a reason, the tooltip from getTooltip is shown
   * again.
   */
  private void updateToolTip(final String reason) {
    JComponent comp = actionComponent();

    if (reason != null || comp == null)
      comp.setToolTipText(reason);
    else
      comp.setToolTipText(getTooltip());
  }

  /**
   * Standard component to change for actions.
   * 
   * @return The component or null.
   */
  JComponent actionComponent() {
    // Returns null until createComponent has run.
    return butt;
  }

  /**
   * Disables this tool, or restores its normal enabled state.
   * 
   */
  final void setDisableOverride(boolean disable) {
    // The flag is kept so that later setTarget calls keep the tool disabled while the override is
    // active.
    disableOverride = disable;

    JComponent comp;

    if ((comp = actionComponent()) != null)
      if (disable) {
        comp.setEnabled(false);
        updateToolTip("Nicht möglich");
      } else {
        // With no target the tool stays disabled, and reasonNotEnabled is not asked.
        if (value == null) {
          comp.setEnabled(false);
          updateToolTip("Keine Auswahl");
        } else {
          String reason;
          // Lifting the override recomputes the enabled state from the current target.
          comp.setEnabled((reason = reasonNotEnabled(value)) == null);
          updateToolTip(reason);
        }
      }
  }

  /**
   * Default test for tools.
   * 
   * @param allowed Whether the tool may be used at all.
   * @return Null if allowed and a value is set, otherwise a reason string.
   */
  public final String noValueReason(boolean allowed) {
    // Helper for reasonNotEnabled implementations. It gives a reason both when the tool is not
    // allowed and when nothing is selected.
    return allowed && value != null ? null : "Nichts ausgewählt.";
  }
}
